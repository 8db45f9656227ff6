/*
 * Handles Firebase Cloud Messaging callbacks. While SecretStore holds a login token, it registers
 * new push tokens with the backend and turns incoming messages into notifications. Title and body
 * come from the notification payload, or else from the data map, with fallbacks. App-update
 * messages are dropped unless their version_code is above the running build, and an accepted code
 * is saved to shared preferences. Each notification shown opens MainActivity and then refreshes
 * all widgets.
 */
package de.velrerix.chroniva;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.Executors;

public class ChronivaMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL = "chroniva_updates";

    @Override
    public void onNewToken(@NonNull String token){
        super.onNewToken(token);
        // Push tokens are only registered while logged in.
        if (new SecretStore(this).token() == null) return;
        // Registration runs on the PushRegistration.IO executor, and any exception is swallowed,
        // so a failed registration is not retried here.
        PushRegistration.IO.execute(() -> {
            try {
                new ApiClient(getApplicationContext()).registerPush(token);
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage m){
        if (new SecretStore(this).token() == null) return;
        // If a notification payload exists, both fields are taken from it even when null; the data
        // keys are read only when there is no notification payload.
        String title = m.getNotification() != null ? m.getNotification().getTitle() : m.getData().get("title");
        String body  = m.getNotification() != null ? m.getNotification().getBody() : m.getData().get("body");
        if (title == null || title.isEmpty()) title = "Chroniva";
        if (body == null) body = "Es gibt eine neue Mitteilung.";
        // On API 33 and above without POST_NOTIFICATIONS, the message is dropped before a channel
        // is created, and the widget refresh at the end is skipped too.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Chroniva Mitteilungen", NotificationManager.IMPORTANCE_DEFAULT));
        boolean isAppUpdate = "app_update".equals(m.getData().get("type"));
        Intent openIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (isAppUpdate) {
            int code = 0;
            // A missing or non-numeric version_code leaves code at 0, so the check below drops the
            // message unless this build's code is negative.
            try { code = Integer.parseInt(m.getData().get("version_code")); } catch (Exception ignored) {}
            if (code <= BuildConfig.VERSION_CODE) return; // only builds newer than this one are notified
            openIntent.putExtra("chroniva_show_update", true);
            getSharedPreferences("chroniva_update", MODE_PRIVATE).edit().putInt("notified_code", code).apply();
        }
        // Request codes 10 and 11 keep the update intent, with its extra, from being overwritten
        // through FLAG_UPDATE_CURRENT by an ordinary message, and the other way round.
        PendingIntent pi = PendingIntent.getActivity(this, isAppUpdate ? 11 : 10, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_chroniva)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi);
        // The ID is the current time masked to a non-negative int, so each notification normally
        // gets a new slot instead of replacing the last one.
        nm.notify((int)(System.currentTimeMillis() & 0x7fffffff), b.build());
        // Also refresh any widgets right away.
        ClockWidgetProvider.refreshAll(this);
    }
}
