/*
 * Looks up the latest release on a fixed update server, asks the user, downloads the APK into the
 * cache and hands it to the system package installer. check runs readLatest on the single IO
 * thread, then on the main thread compares the release code with BuildConfig.VERSION_CODE and
 * offers a dialog. download streams the file while hashing it, then checks size, SHA-256, package
 * name and version code before calling install. When the install permission is missing, the file
 * stays in the static pendingInstall and awaitingPermission fields, so a later
 * resumeInstallIfAllowed call can continue.
 */
package de.velrerix.chroniva;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** In-app updater for Chroniva. */
public final class AppUpdateManager {
    static final String META_URL = "https://server.chroniva.example/api/app_update.php";
    private static final String DOWNLOAD_URL = "https://server.chroniva.example/download.php";
    /**
     * 100 MiB, which is 104857600 bytes. It caps both the size claimed by the metadata and the
     * bytes actually downloaded.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    /**
     * A single thread, so checks and downloads run one after another and never overlap.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Set while a check runs and cleared in its finally block, so a second check started meanwhile
     * is dropped.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean(false);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile boolean awaitingPermission = false;
    /**
     * Set just before install is called and cleared once the installer intent is built. Between
     * those points it lets resumeInstallIfAllowed retry the same file.
     */
    private static volatile File pendingInstall = null;

    private AppUpdateManager() {}

    static final class Release {
        final int code;
        final String version;
        final String notes;
        final String sha256;
        final long bytes;
        Release(int code, String version, String notes, String sha256, long bytes) {
            this.code = code; this.version = version; this.notes = notes;
            this.sha256 = sha256; this.bytes = bytes;
        }
    }

    /**
     * Accepts only https on the one update host, compared case-insensitively. Redirects are off,
     * so no other host is contacted.
     */
    private static HttpsURLConnection connection(String address) throws Exception {
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol()) || !"server.chroniva.example".equalsIgnoreCase(url.getHost())) {
            throw new SecurityException("Unbekannter Download-Server");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
        return connection;
    }

    static Release readLatest() throws Exception {
        HttpsURLConnection connection = connection(META_URL);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Der Update-Server antwortet mit HTTP " + connection.getResponseCode());
            }
            // A declared length over 32 KiB is rejected at once. An unknown length of -1 passes
            // here and is capped by the read loop.
            if (connection.getContentLengthLong() > 32_768) throw new IOException("Antwort des Update-Servers zu groß");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    if (output.size() > 32_768) throw new IOException("Update-Information zu groß");
                }
            }
            JSONObject json = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            // Returns null rather than throwing when the server says no update is available.
            if (!json.optBoolean("ok") || !json.optBoolean("available")) return null;
            int code = json.optInt("version_code", 0);
            String version = json.optString("version_name", "");
            String sha256 = json.optString("sha256", "");
            long bytes = json.optLong("bytes", 0);
            // Requires a positive code, exactly 64 hex digits and a download_url equal to
            // DOWNLOAD_URL. The size must lie between 20000 bytes and 100 MiB. The download itself
            // always uses the constant, not the JSON value.
            if (code < 1 || !sha256.matches("(?i)[0-9a-f]{64}") || !DOWNLOAD_URL.equals(json.optString("download_url", ""))
                    || bytes < 20_000 || bytes > MAX_APK_BYTES) {
                throw new SecurityException("Ungültige Update-Informationen");
            }
            return new Release(code, version, json.optString("release_notes", ""), sha256, bytes);
        } finally { connection.disconnect(); }
    }

    static void check(MainActivity activity, boolean userInitiated) {
        SharedPreferences preferences = activity.getSharedPreferences("chroniva_update", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Automatic checks are skipped within 3 hours (10800000 ms) of the last successful check.
        // last_check is written only after readLatest succeeds, so a failed check is retried next
        // time.
        if (!userInitiated && now - preferences.getLong("last_check", 0) < 3 * 60 * 60 * 1000L) return;
        // A drop here is silent, even for a user-initiated check.
        if (!CHECKING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try {
                Release release = readLatest();
                preferences.edit().putLong("last_check", System.currentTimeMillis()).apply();
                MAIN.post(() -> {
                    // The activity may have closed while the check ran, and showing UI on it would
                    // fail.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (release == null || release.code <= BuildConfig.VERSION_CODE) {
                        if (userInitiated) {
                            Toast.makeText(activity, "Chroniva ist aktuell (" + BuildConfig.VERSION_NAME + ").", Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    // "Später" stores the offered code, which silences automatic prompts for that
                    // build only. A higher code prompts again, and manual checks always show the
                    // dialog.
                    if (!userInitiated && preferences.getInt("dismissed_code", 0) == release.code) return;
                    String message = "Version " + release.version + " (Build " + release.code + ") ist verfügbar.";
                    if (!release.notes.trim().isEmpty()) {
                        // The trimmed notes are cut to at most 1200 characters.
                        message += "\n\n" + release.notes.trim().substring(0, Math.min(1200, release.notes.trim().length()));
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Chroniva aktualisieren")
                            .setMessage(message)
                            .setNegativeButton("Später", (d, w) -> preferences.edit().putInt("dismissed_code", release.code).apply())
                            .setPositiveButton("Update herunterladen", (d, w) -> download(activity, release))
                            .show();
                });
            } catch (Exception error) {
                // Failures of automatic checks are swallowed without notice.
                if (userInitiated) MAIN.post(() -> Toast.makeText(activity,
                        "Updateprüfung nicht möglich: " + error.getMessage(), Toast.LENGTH_LONG).show());
            } finally { CHECKING.set(false); }
        });
    }

    private static void download(Activity activity, Release release) {
        ProgressBar progress = new ProgressBar(activity);
        // Converts 24 dp to pixels, for example 48 px at density 2.0.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        progress.setPadding(padding, padding, padding, padding);
        AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setTitle("Chroniva wird heruntergeladen …")
                .setView(progress)
                .setCancelable(false)
                .create();
        progressDialog.show();

        // Queued on the same thread as checks, so it starts only after any running check ends.
        IO.execute(() -> {
            File target = null;
            try {
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Downloadordner nicht verfügbar");
                target = new File(directory, "Chroniva-update.apk");
                // Bytes go to a separate partial file, and only a fully verified download is
                // renamed to the target name.
                File partial = new File(directory, "Chroniva-partial.apk");
                HttpsURLConnection connection = connection(DOWNLOAD_URL);
                try {
                    if (connection.getResponseCode() != 200) throw new IOException("Download HTTP " + connection.getResponseCode());
                    if (connection.getContentLengthLong() > MAX_APK_BYTES) throw new IOException("APK zu groß");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    long written = 0;
                    byte[] buffer = new byte[16 * 1024]; int read;
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        while ((read = input.read(buffer)) != -1) {
                            written += read;
                            // Enforced while streaming because the declared length may be missing
                            // or wrong.
                            if (written > MAX_APK_BYTES) throw new IOException("APK zu groß");
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                        }
                    }
                    // The exact byte count must match the metadata, not just stay under the cap.
                    if (written != release.bytes) throw new SecurityException("Dateigröße stimmt nicht überein");
                    StringBuilder checksum = new StringBuilder();
                    // Produces lowercase hex. The comparison below ignores case because the
                    // metadata regex allows uppercase digits.
                    for (byte value : digest.digest()) checksum.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    if (!checksum.toString().equalsIgnoreCase(release.sha256)) {
                        throw new SecurityException("SHA-256-Prüfsumme stimmt nicht überein");
                    }
                    if (target.exists() && !target.delete()) throw new IOException("Alten Download nicht löschbar");
                    if (!partial.renameTo(target)) throw new IOException("Download konnte nicht abgeschlossen werden");
                } finally {
                    connection.disconnect();
                }

                // Reads the package name and version from the renamed file. A file that cannot be
                // parsed yields null and is rejected.
                PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(target.getAbsolutePath(), 0);
                if (packageInfo == null || !activity.getPackageName().equals(packageInfo.packageName)) {
                    throw new SecurityException("APK gehoert nicht zu Chroniva");
                }
                // From API 28 the long version code is read; older versions use the int field.
                if ((Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode)
                        != release.code) {
                    throw new SecurityException("APK-Version passt nicht zur Freigabe");
                }
                // Copied into a local because target is reassigned and cannot be captured by the
                // lambda.
                File installable = target;
                MAIN.post(() -> {
                    // The activity may have closed during the download, and a dialog on it would fail.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    progressDialog.dismiss();
                    pendingInstall = installable;
                    install(activity, installable);
                });
            } catch (Exception error) {
                // Deletes both files on any failure, including a verified download that later
                // fails the package checks.
                if (target != null) target.delete();
                File directory = new File(activity.getCacheDir(), "updates");
                new File(directory, "Chroniva-partial.apk").delete();
                MAIN.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    progressDialog.dismiss();
                    new AlertDialog.Builder(activity)
                            .setTitle("Update fehlgeschlagen")
                            .setMessage("Die APK konnte nicht sicher geladen werden: " + error.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                });
            }
        });
    }

    private static void install(Activity activity, File file) {
        // Returns silently if the file has been removed from the cache meanwhile.
        if (!file.isFile()) return;
        // If installs from this app are not yet allowed, it marks the wait and offers the settings
        // page instead. "Abbrechen" clears only the flag, not pendingInstall.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            awaitingPermission = true;
            new AlertDialog.Builder(activity)
                    .setTitle("Installation erlauben")
                    .setMessage("Android muss einmalig erlauben, dass Chroniva App-Updates installiert. Danach fragt Android vor jedem Update erneut um Bestätigung.")
                    .setNegativeButton("Abbrechen", (d, w) -> awaitingPermission = false)
                    .setPositiveButton("Einstellungen öffnen", (d, w) -> {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(settings);
                    })
                    .show();
            return;
        }
        // Clearing both fields keeps resumeInstallIfAllowed from launching the installer a second
        // time.
        awaitingPermission = false;
        pendingInstall = null;
        // The FileProvider authority is built from the package name plus ".fileprovider". The
        // content URI with a read grant lets the installer open a file in the app's private cache.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A missing handler for the intent is caught and shown as a toast instead of crashing.
        try { activity.startActivity(install); }
        catch (Exception error) {
            Toast.makeText(activity, "Kein Android-Paketinstaller verfügbar.", Toast.LENGTH_LONG).show();
        }
    }

    static void resumeInstallIfAllowed(Activity activity) {
        // Retries only while a permission request is pending, a file is recorded and the
        // permission has since been granted.
        if (awaitingPermission && pendingInstall != null && activity.getPackageManager().canRequestPackageInstalls()) {
            install(activity, pendingInstall);
        }
    }
}
