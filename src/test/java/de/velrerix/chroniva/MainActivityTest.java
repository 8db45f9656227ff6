/*
 * Robolectric tests of MainActivity against StubServer: the login form, a login kept across
 * activities through SecretStore, clocking in, pausing and out, leave requests, an expired session
 * and logout. Most tests log in with Host.login and then tap through tap, which waits until the
 * previous booking has finished. They poll the shown texts with Host.await, since server calls
 * return on background threads.
 */
package de.velrerix.chroniva;

import static de.velrerix.chroniva.Host.await;
import static de.velrerix.chroniva.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.velrerix.chroniva.stubs.StubServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;

    @Before public void start() throws Exception { server = Host.start(); }

    @Test public void loggedOutShowsLoginAndAsksForBothFields() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginPanel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.dashboardPanel).getVisibility());
        assertEquals("Dein Arbeitsalltag, einfach organisiert.", text(a, R.id.topMessage));
        a.findViewById(R.id.btnLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bitte Personalnummer und PIN eingeben.", text(a, R.id.topMessage));
    }

    @Test public void loginShowsDashboardAndStaysLoggedIn() throws Exception {
        // The spaces around the personnel number show that a padded number still logs in.
        MainActivity a = Host.login(" 1001 ", "4711");
        assertEquals(View.VISIBLE, a.findViewById(R.id.dashboardPanel).getVisibility());
        await(() -> text(a, R.id.employeeName).equals("Anna Becker"));
        // A second activity opens on the dashboard because the stored token outlives the first
        // one; 0,00 h means no hours booked yet.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.loginPanel).getVisibility());
        await(() -> text(again, R.id.employeeName).equals("Anna Becker") && text(again, R.id.statToday).equals("0,00 h"));
    }

    /** A login that ends after its screen was closed is kept, and its follow-up calls are not sent to the closed screen's queue. */
    @Test public void loginEndingAfterTheScreenClosedIsKept() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        ((EditText) a.findViewById(R.id.inputPerson)).setText("1001");
        ((EditText) a.findViewById(R.id.inputPin)).setText("4711");
        a.findViewById(R.id.btnLogin).performClick();
        // Destroying the screen right after the tap leaves the login request still running.
        controller.pause().stop().destroy();
        Field io = MainActivity.class.getDeclaredField("io");
        io.setAccessible(true);
        // awaitTermination returns true only once the executor was shut down and its tasks ended,
        // so this also shows that destroying the activity shut down its io executor.
        assertTrue(((ExecutorService) io.get(a)).awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(new SecretStore(a).token());
    }

    @Test public void wrongPinShowsServerErrorAndKeepsNoToken() throws Exception {
        MainActivity a = Host.login("1001", "0000");
        assertEquals("Personalnummer oder PIN ist falsch.", text(a, R.id.topMessage));
        assertNull(new SecretStore(RuntimeEnvironment.getApplication()).token());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginPanel).getVisibility());
    }

    /** Taps once the last booking has finished: while busy, MainActivity drops taps and disables Abmelden. */
    private static void tap(MainActivity a, int id) throws InterruptedException {
        await(() -> a.findViewById(R.id.btnLogout).isEnabled());
        a.findViewById(id).performClick();
    }

    @Test public void clockingMovesBadgeButtonsTimeAndHours() throws Exception {
        MainActivity a = Host.login("1001", "4711");
        await(() -> text(a, R.id.shiftStatus).equals("○  Bereit zum Einstempeln"));
        tap(a, R.id.btnStart);
        await(() -> text(a, R.id.shiftStatus).equals("●  Arbeitszeit läuft") && text(a, R.id.topMessage).startsWith("Eingestempelt"));
        assertEquals(View.GONE, a.findViewById(R.id.btnStart).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStop).getVisibility());
        // Advancing the looper clock by 5 s lets the shift timer tick; zero-padded HH:MM:SS
        // strings compared as text order like times, and the text doubles as the failure message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(text(a, R.id.shiftTime), text(a, R.id.shiftTime).compareTo("00:00:04") >= 0);
        // Moving the server's clock 30 minutes ahead makes the pause, resume and stop bookings
        // land 30 minutes after the start. Since pause and resume fall at the same moment, the day
        // shows 0,50 h with a 0-minute pause.
        server.clock = Clock.offset(Clock.systemDefaultZone(), Duration.ofMinutes(30));
        tap(a, R.id.btnPause);
        await(() -> text(a, R.id.shiftStatus).equals("Ⅱ  Pause läuft") && text(a, R.id.btnPause).equals("▶  Fortsetzen"));
        tap(a, R.id.btnPause);
        await(() -> text(a, R.id.shiftStatus).equals("●  Arbeitszeit läuft"));
        tap(a, R.id.btnStop);
        await(() -> text(a, R.id.shiftStatus).equals("○  Bereit zum Einstempeln") && text(a, R.id.statToday).equals("0,50 h"));
        assertEquals("0,50 h", text(a, R.id.statWeek));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStart).getVisibility());
        await(() -> text(a, R.id.detailText).contains("0,50 h · Pause 0 Min."));
        assertEquals("Letzte Buchungen", text(a, R.id.detailTitle));
    }

    @Test public void leaveTabShowsBalanceAndNewRequestAsPending() throws Exception {
        MainActivity a = Host.login("1001", "4711");
        tap(a, R.id.btnLeave);
        await(() -> text(a, R.id.detailText).startsWith("Jahresanspruch: 30 Tage\nResturlaub: 2.5 Tage"));
        assertTrue(text(a, R.id.detailText).endsWith("Noch keine Anträge vorhanden."));
        tap(a, R.id.btnLeaveRequest);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bitte beide Daten auswählen.", text(a, R.id.topMessage));
        tap(a, R.id.btnLeaveRequest);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content is a LinearLayout whose second and third children are the buttons
        // that open the start and end date pickers.
        LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
        // DatePickerDialog months count from 0, so month 2 is March; 1 to 5 March 2027 runs Monday
        // to Friday and counts as 5 days.
        pick(box.getChildAt(1), 2027, 2, 1);
        pick(box.getChildAt(2), 2027, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(a, R.id.detailText).contains("• Urlaub · 01.03.2027 – 05.03.2027\n   5 Tage · Offen"));
        assertTrue(text(a, R.id.detailText).contains("In Prüfung: 5 Tage\nVerfügbar: 27.5 Tage"));
    }

    /**
     * Opens the picker from the given button, sets the date on the latest dialog and confirms it,
     * so the picker's listener receives the date.
     */
    private static void pick(View button, int year, int month, int day) {
        button.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void expiredSessionBringsBackLogin() throws Exception {
        MainActivity a = Host.login("1002", "0815");
        // endSessions makes the server reject the existing tokens, so the next refresh is answered
        // as an expired session.
        server.endSessions();
        tap(a, R.id.btnRefresh);
        await(() -> text(a, R.id.topMessage).equals("Sitzung abgelaufen. Bitte neu anmelden."));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginPanel).getVisibility());
        // The app also drops the stored token rather than only showing the login form.
        assertNull(new SecretStore(a).token());
    }

    @Test public void logoutEndsTokenOnServer() throws Exception {
        MainActivity a = Host.login("1002", "0815");
        String token = new SecretStore(a).token();
        tap(a, R.id.btnLogout);
        await(() -> text(a, R.id.topMessage).equals("Abgemeldet."));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginPanel).getVisibility());
        assertNull(new SecretStore(a).token());
        // Calling the API directly with the old token shows that logout ended it on the server,
        // not just on the device; 401 is the answer for a token no longer accepted.
        HttpURLConnection status = (HttpURLConnection) new URL(BuildConfig.API_URL + "?action=status").openConnection();
        status.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, status.getResponseCode());
    }
}
