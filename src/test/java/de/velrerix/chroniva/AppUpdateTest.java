/*
 * Robolectric tests of the app's update path against StubServer. server.release publishes a
 * release description, or none for null. MainActivity or UpdateCheckWorker then checks it, and the
 * tests follow the result through dialogs, toasts, a notification and the install intent. The
 * check and the download run off the main thread, so the tests poll with Host.await. They also
 * read AppUpdateManager's private static CHECKING flag and IO executor by reflection, so renaming
 * or retyping those fields breaks these tests.
 */
package de.velrerix.chroniva;

import static de.velrerix.chroniva.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import de.velrerix.chroniva.stubs.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Release description read relative to the working directory; tests serve it as it is, or
     * write altered copies beside a copy of target/release/chroniva-1.0.13.apk.
     */
    private static final Path RELEASE = Paths.get("target/release/release.properties");
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception { server = Host.start(); }

    /** Waits until AppUpdateManager's check has finished; it drops a check that starts while another runs. */
    private static void awaitCheckDone() throws Exception {
        // getDeclaredField throws NoSuchFieldException if CHECKING is renamed, and get(null) works
        // only because the field is static.
        Field field = AppUpdateManager.class.getDeclaredField("CHECKING");
        field.setAccessible(true);
        AtomicBoolean checking = (AtomicBoolean) field.get(null);
        await(() -> !checking.get());
    }

    private static AlertDialog dialogTitled(String title) throws Exception {
        // All three parts are needed: a dialog exists, is still showing, and carries exactly this
        // title, so a dismissed or older dialog does not end the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Waiting for the check to end as well means the next tap that starts a check is not
        // dropped as overlapping.
        awaitCheckDone();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void checkOffersNewerBuildLaterSilencesItAndUpToDateSaysSo() throws Exception {
        server.release(RELEASE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper's clock 1.3 s so that work the activity posted with a delay at
        // startup gets to run before the test waits for the offer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        AlertDialog offer = dialogTitled("Chroniva aktualisieren");
        // The message begins with the version and build taken from the served release description.
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Version 1.0.13 (Build 14) ist verfügbar.\n\nStabilere"));
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Started again within 3 hours: no automatic check; and "Später" keeps a later one silent.
        app.getSharedPreferences("chroniva_update", Context.MODE_PRIVATE).edit().putLong("last_check", 1).commit();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        await(() -> app.getSharedPreferences("chroniva_update", Context.MODE_PRIVATE).getLong("last_check", 0) > 1);
        awaitCheckDone();
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog object still being the latest shows that the automatic check opened no
        // new offer for the build that was put off.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        b.findViewById(R.id.btnUpdate).performClick();
        dialogTitled("Chroniva aktualisieren");
        // With no release served, the manual check reports the installed version 1.0.12 in a toast
        // instead of a dialog.
        server.release(null);
        b.findViewById(R.id.btnUpdate).performClick();
        await(() -> "Chroniva ist aktuell (1.0.12).".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Starts a fresh activity, checks by hand and accepts the offer; the controller is returned so
     * callers can drive the activity's lifecycle while the download runs.
     */
    private static ActivityController<MainActivity> download() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btnUpdate).performClick();
        dialogTitled("Chroniva aktualisieren").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return controller;
    }

    @Test public void downloadIsCheckedThenInstalledOncePermitted() throws Exception {
        server.release(RELEASE);
        ActivityController<MainActivity> controller = download();
        // Install permission is missing at first, so the app asks for it; granting it and then
        // pausing and resuming the activity leads to the install intent.
        dialogTitled("Installation erlauben");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://de.velrerix.chroniva.fileprovider/updates/Chroniva-update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** A download that ends after its screen was closed opens no dialog on that screen, whether it passed or failed. */
    @Test public void downloadEndingAfterTheScreenClosedOpensNoDialog() throws Exception {
        Field io = AppUpdateManager.class.getDeclaredField("IO");
        io.setAccessible(true);
        // Build 14 matches the APK and build 15 does not, so the download ends once successfully
        // and once with a failure, and neither may open a dialog.
        for (String code : new String[] {"version_code=14", "version_code=15"}) {
            Path dir = Files.createTempDirectory("release");
            Files.copy(Paths.get("target/release/chroniva-1.0.13.apk"), dir.resolve("chroniva-1.0.13.apk"));
            Files.writeString(dir.resolve("release.properties"), new String(Files.readAllBytes(RELEASE)).replace("version_code=14", code));
            server.release(dir.resolve("release.properties"));
            ActivityController<MainActivity> controller = download();
            shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            controller.pause().stop().destroy();
            ((ExecutorService) io.get(null)).submit(() -> { }).get();
            // After waiting on an empty task queued on AppUpdateManager's static IO executor
            // behind the download, idling the main looper handles whatever that work posted back
            // before the assertion.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    /** A release whose file or announced build does not match is refused and leaves nothing in cache/updates. */
    @Test public void badReleasesAreRefused() throws Exception {
        Path dir = Files.createTempDirectory("release");
        byte[] apk = Files.readAllBytes(Paths.get("target/release/chroniva-1.0.13.apk"));
        Files.write(dir.resolve("chroniva-1.0.13.apk"), apk);
        String properties = new String(Files.readAllBytes(RELEASE));
        Files.writeString(dir.resolve("release.properties"), properties.replace("version_code=14", "version_code=15"));
        server.release(dir.resolve("release.properties"));
        download();
        AlertDialog failed = dialogTitled("Update fehlgeschlagen");
        assertTrue(shadowOf(failed).getMessage().toString().endsWith("APK-Version passt nicht zur Freigabe"));

        server.release(RELEASE);
        download();
        // Flipping the lowest bit of the last byte changes the file without changing its size, so
        // only the SHA-256 comparison against the unchanged description can catch it.
        apk[apk.length - 1] ^= 1; // the file changes on the server after it was announced
        Files.write(dir.resolve("chroniva-1.0.13.apk"), apk);
        Files.writeString(dir.resolve("release.properties"), properties);
        server.release(dir.resolve("release.properties"));
        // The first failure dialog is excluded so that only a new one for this download ends the
        // wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != failed && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Update fehlgeschlagen".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("SHA-256-Prüfsumme stimmt nicht überein"));
        // File.list gives null when the folder does not exist; both that and an empty folder count
        // as nothing left.
        String[] left = new File(app.getCacheDir(), "updates").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test public void backgroundCheckNotifiesOncePerBuildAndOpensTheDialog() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("chroniva_app_updates").get().isEmpty());
        server.release(RELEASE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The worker is run directly rather than through WorkManager, so its result can be checked
        // at once.
        assertEquals(ListenableWorker.Result.success(), worker().doWork());
        Notification notification = shadowOf(manager).getNotification(2026);
        assertNotNull(notification);
        assertEquals("Chroniva-Update verfügbar", shadowOf(notification).getContentTitle().toString());
        manager.cancelAll();
        worker().doWork();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(open);
        dialogTitled("Chroniva aktualisieren");
    }

    private UpdateCheckWorker worker() {
        // Built by hand so doWork can be called directly: Runnable::run as the executor runs tasks
        // on the calling thread, and the null arguments leave the remaining WorkManager services
        // unset.
        return new UpdateCheckWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null));
    }
}
