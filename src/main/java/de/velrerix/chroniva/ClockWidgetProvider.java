/*
 * Draws every placed clock widget from the shift state and timers held in SecretStore, both on
 * system updates and whenever refreshAll or render is called. render first derives logged-in,
 * running and paused flags. It then builds RemoteViews for each widget ID, setting visibility,
 * labels, colours and Chronometer bases from those flags, and a non-null message overrides the
 * status line. Buttons send broadcasts to WidgetActionReceiver carrying a clock_action kind, while
 * the brand area opens MainActivity. onUpdate cancels several named WorkManager jobs before
 * rendering.
 */
package de.velrerix.chroniva;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import java.util.Locale;

public class ClockWidgetProvider extends AppWidgetProvider {
    public static void refreshAll(Context c) {
        render(c, null);
    }

    @Override public void onEnabled(Context c) {}

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        super.onUpdate(c, mgr, ids);
        WorkManager wm = WorkManager.getInstance(c);
        // Cancelling unique work under a name that has nothing enqueued has no effect, so these
        // calls can run on every update.
        wm.cancelUniqueWork("chroniva-widget-sync");
        wm.cancelUniqueWork("chroniva-widget-sync-v4");
        // Remove legacy v3 widget work.
        wm.cancelUniqueWork("chroniva-widget-action-v3");
        wm.cancelUniqueWork("chroniva-widget-refresh-v3");
        render(c, null);
    }

    /**
     * A null message means the status text and colour come from the stored state; with no placed
     * widgets, the loop does nothing.
     */
    public static void render(Context c, String message) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, ClockWidgetProvider.class));
        SecretStore s = new SecretStore(c);
        boolean loggedIn = s.token() != null;
        // When logged out, state is "login", which matches none of the checks below, so the status
        // shows the sign-in prompt and only the start button, relabelled to open the app, stays
        // visible.
        String state = loggedIn ? s.shiftState() : "login";
        boolean running = "running".equals(state);
        boolean paused = "paused".equals(state);
        // Work seconds are read only while running or paused; idle and logged-out widgets show
        // zero.
        int workSeconds = (loggedIn && (running || paused)) ? s.workSecondsNow() : 0;
        int pauseSeconds = loggedIn ? s.pauseSecondsNow() : 0;
        for(int id:ids){
            RemoteViews rv=new RemoteViews(c.getPackageName(), R.layout.clock_widget);
            String status = message != null ? message
                    : running ? "●  Arbeitszeit läuft"
                    : paused ? "Ⅱ  Pause aktiv"
                    : "idle".equals(state) ? "●  Bereit zum Einstempeln"
                    : "Bitte in der App anmelden";
            rv.setTextViewText(R.id.widget_status, status);
            // Messages starting with "Wird" or "Status vom" get one colour and any other message
            // gets another; without a message, the colour depends only on whether the shift is
            // paused.
            int statusColor = message != null
                    ? Color.parseColor(message.startsWith("Wird") || message.startsWith("Status vom") ? "#D8E9FF" : "#FFD79D")
                    : Color.parseColor(paused ? "#FFD79D" : "#A2FBD1");
            rv.setTextColor(R.id.widget_status, statusColor);
            // Chronometer bases use the elapsedRealtime clock: base = now − worked ms. With 90 s
            // worked at 1 000 000 ms, the base is 910 000 and the display reads 01:30. The long
            // factor 1000L keeps totals above about 24.8 days from overflowing int.
            final long nowElapsed=SystemClock.elapsedRealtime();
            // A visible Chronometer ticks by itself.
            rv.setViewVisibility(R.id.widget_work_time, running ? View.VISIBLE : View.GONE);
            // Only while running is the ticking Chronometer shown; otherwise a static text shows
            // either the frozen total while paused or 00:00.
            rv.setViewVisibility(R.id.widget_work_time_static, running ? View.GONE : View.VISIBLE);
            rv.setTextViewText(R.id.widget_work_time_static, paused ? formatElapsed(workSeconds) : "00:00");
            rv.setChronometer(R.id.widget_work_time, nowElapsed-Math.max(0,workSeconds)*1000L, null,loggedIn&&running);
            rv.setChronometer(R.id.widget_pause_time, nowElapsed-Math.max(0,pauseSeconds)*1000L, null,loggedIn&&paused);
            rv.setViewVisibility(R.id.widget_pause_row,(loggedIn&&paused)?View.VISIBLE:View.GONE);
            rv.setTextViewText(R.id.widget_work_label,
                    message!=null&&(message.contains("Verbindung")||message.contains("Offline")||message.contains("Netz"))
                    ? "LETZTER STAND" : (paused?"BISHER":"ARBEITSZEIT"));
            // Start shows when logged out or idle, while the action row, pause and stop show only
            // while running or paused, so the two groups never appear together.
            rv.setViewVisibility(R.id.widget_start,loggedIn&&!"idle".equals(state)?View.GONE:View.VISIBLE);
            rv.setViewVisibility(R.id.widget_action_row,(loggedIn&&(running||paused))?View.VISIBLE:View.GONE);
            rv.setViewVisibility(R.id.widget_pause,loggedIn&&(running||paused)?View.VISIBLE:View.GONE);
            rv.setViewVisibility(R.id.widget_stop,loggedIn&&(running||paused)?View.VISIBLE:View.GONE);
            rv.setTextViewText(R.id.widget_start, loggedIn ? "▶ Einstempeln" : "↗ App öffnen");
            rv.setTextColor(R.id.widget_start, ContextCompat.getColor(c, R.color.ink));
            rv.setTextViewText(R.id.widget_pause,paused?"▶ Fortsetzen":"Ⅱ Pause");
            rv.setTextViewText(R.id.widget_stop,"■ Feierabend");
            rv.setInt(R.id.widget_pause,"setBackgroundResource",paused?R.drawable.bg_widget_secondary:R.drawable.bg_widget_pause);
            rv.setOnClickPendingIntent(R.id.widget_start, action(c, "start", id, 1));
            // The same button sends "resume" while paused and "pause" otherwise, so it toggles
            // according to the rendered state.
            rv.setOnClickPendingIntent(R.id.widget_pause, action(c, paused ? "resume" : "pause", id, 2));
            rv.setOnClickPendingIntent(R.id.widget_stop, action(c, "stop", id, 3));
            rv.setOnClickPendingIntent(R.id.widget_refresh,action(c,"refresh",id,4));
            // Using the widget ID as the request code gives each widget its own activity
            // PendingIntent.
            rv.setOnClickPendingIntent(R.id.widget_brand, PendingIntent.getActivity(c, id, new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
            mgr.updateAppWidget(id,rv);
        }
    }

    /**
     * Negative input is clamped to 0, and hours appear only when nonzero: 3725 s gives h=1, min=2,
     * sec=5, so "1:02:05", while 125 s gives "02:05".
     */
    private static String formatElapsed(int seconds) {
        int safe=Math.max(0,seconds), h=safe/3600, min=(safe%3600)/60, sec=safe%60;
        return h>0 ? String.format(Locale.ROOT,"%d:%02d:%02d",h,min,sec)
                : String.format(Locale.ROOT,"%02d:%02d",min,sec);
    }

    private static PendingIntent action(Context c, String kind, int id, int code) {
        Intent i = new Intent(c, WidgetActionReceiver.class);
        // Every widget and action gets its own request code, so
        // FLAG_UPDATE_CURRENT does not replace another action's extras.
        i.setAction("de.velrerix.chroniva.WIDGET_ACTION");
        i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        i.putExtra("clock_action", kind);
        // For example, widget 7 gets 71 for start, 72 for pause or resume, 73 for stop and 74 for
        // refresh.
        return PendingIntent.getBroadcast(c, id * 10 + code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
