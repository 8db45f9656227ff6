package de.velrerix.chroniva;

import static de.velrerix.chroniva.Host.await;
import static de.velrerix.chroniva.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import de.velrerix.chroniva.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        MainActivity a = Host.login(" 1001 ", "4711");
        assertEquals(View.VISIBLE, a.findViewById(R.id.dashboardPanel).getVisibility());
        await(() -> text(a, R.id.employeeName).equals("Anna Becker"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.loginPanel).getVisibility());
        await(() -> text(again, R.id.employeeName).equals("Anna Becker") && text(again, R.id.statToday).equals("0,00 h"));
    }

    @Test public void wrongPinShowsServerErrorAndKeepsNoToken() throws Exception {
        MainActivity a = Host.login("1001", "0000");
        assertEquals("Personalnummer oder PIN ist falsch.", text(a, R.id.topMessage));
        assertNull(new SecretStore(RuntimeEnvironment.getApplication()).token());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginPanel).getVisibility());
    }
}
