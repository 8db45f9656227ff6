/*
 * Robolectric tests of ChronivaMessagingService, created with notification permission granted.
 * receive clears all notifications, hands a message to onMessageReceived directly and returns what
 * was posted, and data builds a data-only message from key and value pairs. The tests cover token
 * registration, how messages turn into notifications, the widget refresh and update messages.
 */
package de.velrerix.chroniva;

import static de.velrerix.chroniva.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import de.velrerix.chroniva.stubs.StubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ChronivaMessagingService service;

    @Before public void start() throws Exception {
        server = Host.start();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(ChronivaMessagingService.class);
    }

    /** The notifications that this message posted. */
    private List<Notification> receive(RemoteMessage message) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Clearing first makes the returned list hold only this message's notifications.
        manager.cancelAll();
        service.onMessageReceived(message);
        return shadowOf(manager).getAllNotifications();
    }

    private static RemoteMessage data(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("100000000000@fcm.googleapis.com");
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) builder.addData(pairs[i], pairs[i + 1]);
        return builder.build();
    }

    @Test public void newTokenIsRegisteredOnlyWhileLoggedIn() throws Exception {
        Host.login("1001", "4711");
        service.onNewToken("token-a");
        await(() -> server.pushTokens("1001").containsKey("token-a"));
        // The server stores each token with a device label made of manufacturer and model.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, server.pushTokens("1001").get("token-a"));
        new SecretStore(app).clearToken();
        service.onNewToken("token-b");
        // There is nothing to wait for when a call should not happen, so a fixed half second gives
        // any registration time to arrive before its absence is checked.
        Thread.sleep(500);
        assertFalse(server.pushTokens("1001").containsKey("token-b"));
    }

    @Test public void messagesBecomeNotificationsAndRefreshTheWidget() throws Exception {
        Host.login("1001", "4711");
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        // The widget is first drawn with a busy text, so its later status proves the message
        // redrew it.
        ClockWidgetProvider.render(app, "Buchung wird verarbeitet …");
        Bundle payload = new Bundle();
        // gcm.n.e with the gcm.n.title and gcm.n.body keys makes this a message with a
        // notification part, whose title wins over the plain title data entry.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Schichtplan");
        payload.putString("gcm.n.body", "Neuer Plan für KW 3");
        payload.putString("title", "ignored");
        Notification shown = receive(new RemoteMessage(payload)).get(0);
        assertEquals("Schichtplan", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Neuer Plan für KW 3", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("chroniva_updates", shown.getChannelId());
        TextView status = ((ShadowAppWidgetManager) shadowOf(AppWidgetManager.getInstance(app))).getViewFor(widget).findViewById(R.id.widget_status);
        assertEquals("●  Bereit zum Einstempeln", status.getText().toString());

        shown = receive(data("title", "Urlaub", "body", "Genehmigt")).get(0);
        assertEquals("Urlaub", shown.extras.getString(Notification.EXTRA_TITLE));
        shown = receive(data("type", "info")).get(0);
        // A message without title and body gets the app name and a general text.
        assertEquals("Chroniva", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Es gibt eine neue Mitteilung.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(shown.contentIntent).getSavedIntent().hasExtra("chroniva_show_update"));
    }

    @Test public void appUpdatePushOnlyAboveBuild13AndOnlyLoggedIn() throws Exception {
        Host.login("1001", "4711");
        // Build 13 is not treated as new, so it posts nothing; build 14 does and is remembered as
        // notified_code.
        assertTrue(receive(data("type", "app_update", "version_code", "13")).isEmpty());
        Notification shown = receive(data("type", "app_update", "version_code", "14")).get(0);
        assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("chroniva_show_update", false));
        assertEquals(14, app.getSharedPreferences("chroniva_update", Context.MODE_PRIVATE).getInt("notified_code", 0));
        new SecretStore(app).clearToken();
        // Once logged out, no message is shown at all.
        assertTrue(receive(data("title", "Hallo")).isEmpty());
    }
}
