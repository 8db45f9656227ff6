/*
 * Robolectric tests of the clock widget. Each test places one ClockWidgetProvider widget in the
 * shadow AppWidgetManager and reads its drawn views. Taps go through the widget's click handling,
 * and the WidgetSyncService this starts is run by hand until it stops itself. Intents built here
 * reach the service directly to test stale and refused bookings.
 */
package de.velrerix.chroniva;

import static de.velrerix.chroniva.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import de.velrerix.chroniva.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ShadowAppWidgetManager host;
    private int widget;

    @Before public void start() throws Exception {
        server = Host.start();
        host = shadowOf(AppWidgetManager.getInstance(app));
        widget = host.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
    }

    private View view(int id) { return host.getViewFor(widget).findViewById(id); }
    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    /** Runs WidgetSyncService until it stops itself, which it does only after its last drawing of the widget. */
    private void run(Intent intent) throws InterruptedException {
        // create, then onStartCommand with flags 0 and start id 1, as the system would call them.
        WidgetSyncService service = Robolectric.buildService(WidgetSyncService.class, intent).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Taps a widget button as the launcher does, then runs the service that the receiver started. */
    private void tap(int button, String expectedStatus) throws InterruptedException {
        view(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent of the service started by the tap, which run delivers to a new
        // WidgetSyncService.
        run(shadowOf(app).getNextStartedService());
        assertEquals(expectedStatus, text(R.id.widget_status));
    }

    @Test public void showsEachStateAndBooksTaps() throws Exception {
        assertEquals("Bitte in der App anmelden", text(R.id.widget_status));
        assertEquals("↗ App öffnen", text(R.id.widget_start));
        Host.login("1002", "0815");
        await(() -> text(R.id.widget_status).equals("●  Bereit zum Einstempeln"));
        assertEquals("▶ Einstempeln", text(R.id.widget_start));
        assertEquals(View.GONE, view(R.id.widget_action_row).getVisibility());

        tap(R.id.widget_start, "●  Arbeitszeit läuft");
        Chronometer work = (Chronometer) view(R.id.widget_work_time);
        assertEquals(View.VISIBLE, work.getVisibility());
        // The chronometer's base is in elapsedRealtime time, so a base at or before now means it
        // counts up from the start.
        assertTrue(work.getBase() <= SystemClock.elapsedRealtime());
        assertEquals(View.VISIBLE, view(R.id.widget_stop).getVisibility());
        assertEquals("Ⅱ Pause", text(R.id.widget_pause));

        tap(R.id.widget_pause, "Ⅱ  Pause aktiv");
        assertEquals(View.GONE, view(R.id.widget_work_time).getVisibility());
        // While paused, the running chronometer is hidden and the time so far shows as fixed HH:MM
        // text.
        assertTrue(text(R.id.widget_work_time_static).matches("\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, view(R.id.widget_pause_row).getVisibility());
        assertEquals("▶ Fortsetzen", text(R.id.widget_pause));
        assertEquals("BISHER", text(R.id.widget_work_label));

        tap(R.id.widget_stop, "●  Bereit zum Einstempeln");
        // Refresh books nothing, so the status stays the same.
        tap(R.id.widget_refresh, "●  Bereit zum Einstempeln");
    }

    @Test public void refusesStaleTapsMissingLoginAndReportsServerErrors() throws Exception {
        view(R.id.widget_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bitte in der App anmelden", text(R.id.widget_status));
        // Logged out, the tap starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        Host.login("1002", "0815");
        // EXTRA_TAPPED_AT is a wall-clock time in milliseconds; 30 s in the past is old enough for
        // the service to refuse the booking.
        Intent stale = new Intent(app, WidgetSyncService.class).putExtra(WidgetSyncService.EXTRA_ACTION, "start")
                .putExtra(WidgetSyncService.EXTRA_TAPPED_AT, System.currentTimeMillis() - 30_000);
        run(stale);
        assertEquals("Aktion veraltet – erneut tippen", text(R.id.widget_status));

        // A pause while not clocked in is refused by the server with HTTP 409, which the widget
        // shows as an unclear booking.
        Intent refused = new Intent(app, WidgetSyncService.class).putExtra(WidgetSyncService.EXTRA_ACTION, "pause")
                .putExtra(WidgetSyncService.EXTRA_TAPPED_AT, System.currentTimeMillis());
        run(refused);
        assertEquals("Buchung unklar (HTTP 409) – ↻", text(R.id.widget_status));
    }
}
