/*
 * Runs one widget clock action in a short-lived foreground service and reports the result on the
 * widget. onStartCommand enters the foreground first, then hands the action to a single background
 * thread. The busy flag lets only one action run at a time. process calls the API, saves a shift
 * snapshot through SecretStore on success and renders a short German message for each failure
 * kind. When the work ends, the finally block clears busy, removes the notification and stops the
 * service.
 */
package de.velrerix.chroniva;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class WidgetSyncService extends Service {
    public static final String EXTRA_ACTION = "clock_action";
    public static final String EXTRA_TAPPED_AT = "tapped_at";
    private static final int NOTIFICATION_ID = 11828;
    private static final String CHANNEL = "chroniva_widget_actions";
    private static final String TAG = "ChronivaWidget";
    /**
     * One thread, so actions never run in parallel; busy also keeps a second one from being
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True from accepting an action until its work finishes or cannot be submitted.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Called before any check, since a service started with startForegroundService must
            // enter the foreground soon after it starts.
            showForegroundNotification();
        } catch (RuntimeException error) {
            Log.e(TAG, "Cannot enter foreground service: " + error.getClass().getSimpleName(), error);
            ClockWidgetProvider.render(this, "Widget-Dienst blockiert – App öffnen");
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while an action runs is dropped; the running action's finally block later
        // removes the notification and stops the service.
        if (intent == null || !busy.compareAndSet(false, true)) return START_NOT_STICKY;
        String action = intent.getStringExtra(EXTRA_ACTION);
        long tappedAt = intent.getLongExtra(EXTRA_TAPPED_AT, 0);
        if (!"refresh".equals(action) && !"start".equals(action)
                && !"stop".equals(action) && !"pause".equals(action)
                && !"resume".equals(action)) {
            // Unknown actions reset busy at once, because no task will run to clear it.
            busy.set(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            executor.execute(() -> {
                try {
                    process(action, tappedAt);
                } catch (Throwable error) {
                    Log.e(TAG, "Unexpected widget failure", error);
                    ClockWidgetProvider.render(this, "Widget-Fehler – App öffnen");
                } finally {
                    busy.set(false);
                    // Runs after every outcome, including thrown errors, so the notification never
                    // outlives the action.
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
            });
        } catch (RuntimeException error) {
            // Submission failed, so no finally block will run; this path does the same cleanup
            // itself.
            busy.set(false);
            Log.e(TAG, "Could not submit widget action", error);
            ClockWidgetProvider.render(this, "Aktion nicht gestartet – App öffnen");
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void process(String action, long tappedAt) {
        boolean refresh = "refresh".equals(action);
        // Booking taps older than 25 s are rejected to avoid replaying stale actions
        if (!refresh && (tappedAt <= 0
                || Math.abs(System.currentTimeMillis() - tappedAt) > 25_000)) {
            ClockWidgetProvider.render(this, "Aktion veraltet – erneut tippen");
            return;
        }
        SecretStore secrets = new SecretStore(this);
        // Checked again here, since the token may have been cleared after the receiver ran.
        if (secrets.token() == null) {
            ClockWidgetProvider.render(this, "Bitte in der App anmelden");
            return;
        }
        ApiClient api = new ApiClient(this);
        try {
            Log.i(TAG, "Attempt " + action + " (foreground)");
            JSONObject result = refresh ? api.status()
                    : api.clock(action, UUID.randomUUID().toString());
            JSONObject shift = result.optJSONObject("shift");
            // Success needs a shift object with a state; any other reply keeps the old snapshot
            // and asks the user to refresh.
            if (shift != null && shift.has("state")) {
                secrets.saveShiftSnapshot(result);
                ClockWidgetProvider.render(this, null);
                Log.i(TAG, "Confirmed " + action + ": " + secrets.shiftState());
            } else {
                Log.w(TAG, "API reply missing shift state after " + action);
                ClockWidgetProvider.render(this, "Serverstatus unklar – ↻ prüfen");
            }
        } catch (ApiClient.ApiError error) {
            Log.e(TAG, "API error " + error.code + " for " + action + ": "
                    + error.getMessage(), error);
            // 401 clears both the token and the snapshot, so the widget and app show the
            // logged-out state.
            if (error.code == 401) {
                secrets.clearToken();
                secrets.clearShiftSnapshot();
                ClockWidgetProvider.render(this, "Sitzung abgelaufen – App öffnen");
            } else {
                ClockWidgetProvider.render(this,
                        refresh ? "HTTP " + error.code + " – ↻ prüfen"
                                : "Buchung unklar (HTTP " + error.code + ") – ↻");
            }
        } catch (Exception error) {
            Log.e(TAG, "Widget " + action + " failed: "
                    + error.getClass().getName() + " - " + error.getMessage(), error);
            String message;
            // Exception types are checked from most specific to a general fallback label; bookings
            // are reported as unclear, since the server may have recorded them.
            if (error instanceof UnknownHostException) message = "DNS-Fehler";
            else if (error instanceof ConnectException) message = "Verbindungsfehler";
            else if (error instanceof SocketTimeoutException) message = "Zeitüberschreitung";
            else if (error instanceof SSLException) message = "HTTPS-Fehler";
            else message = "Abruf fehlgeschlagen";
            ClockWidgetProvider.render(this,
                    refresh ? message + " – ↻ prüfen" : "Buchung unklar (" + message + ") – ↻");
        }
    }

    private void showForegroundNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) throw new IllegalStateException("NotificationManager unavailable");
        // Low importance keeps this brief notification quiet; creating an existing channel again
        // does not add a second one.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Chroniva Stempeluhr",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Kurzzeitige Synchronisation nach einer Widget-Aktion");
        manager.createNotificationChannel(channel);
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 113, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_chroniva)
                .setContentTitle("Chroniva")
                .setContentText("Stempelaktion wird mit dem Server abgeglichen")
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
        // From API 29 the data sync type is passed when entering the foreground; older versions
        // take no type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Shutting down lets a running task finish but accepts no new ones; onBind returns null, so
     * the service cannot be bound.
     */
    @Override public void onDestroy() { executor.shutdown(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
