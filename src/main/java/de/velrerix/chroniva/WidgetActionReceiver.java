/*
 * Receives widget button broadcasts and passes a valid clock action to WidgetSyncService in the
 * foreground. It rejects unknown actions, shows a login hint when no token is stored, and renders
 * an interim message before starting the service. The tap time is attached so the service can
 * refuse stale bookings.
 */
package de.velrerix.chroniva;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class WidgetActionReceiver extends BroadcastReceiver {
    public static final String ACTION_WIDGET = "de.velrerix.chroniva.WIDGET_ACTION";
    private static final String TAG = "ChronivaWidget";

    @Override public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_WIDGET.equals(intent.getAction())) return;
        String clockAction = intent.getStringExtra(WidgetSyncService.EXTRA_ACTION);
        if (!"refresh".equals(clockAction) && !"start".equals(clockAction)
                && !"stop".equals(clockAction) && !"pause".equals(clockAction)
                && !"resume".equals(clockAction)) return;
        Context app = context.getApplicationContext();
        // Checked here so a logged-out user sees the hint without a service being started.
        if (new SecretStore(app).token() == null) {
            ClockWidgetProvider.render(app, "Bitte in der App anmelden");
            return;
        }

        Intent service = new Intent(app, WidgetSyncService.class);
        service.putExtra(WidgetSyncService.EXTRA_ACTION, clockAction);
        service.putExtra(WidgetSyncService.EXTRA_TAPPED_AT, System.currentTimeMillis());
        try {
            ClockWidgetProvider.render(app, "refresh".equals(clockAction)
                    ? "Status wird aktualisiert …" : "Buchung wird verarbeitet …");
            // If starting the foreground service throws, the widget shows a prompt to open the app
            // instead of keeping the interim message.
            app.startForegroundService(service);
        } catch (RuntimeException error) {
            Log.e(TAG, "Foreground service start failed ("
                    + error.getClass().getSimpleName() + ")", error);
            ClockWidgetProvider.render(app, "Aktion nicht gestartet – App öffnen");
        }
    }
}
