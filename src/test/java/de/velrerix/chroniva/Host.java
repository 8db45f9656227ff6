/*
 * Shared setup for the Robolectric tests. start prepares the key store stub, the StubServer and
 * the WorkManager and Firebase providers. await polls a condition while running the main looper,
 * and login fills MainActivity's login form and waits until the result is shown.
 */
package de.velrerix.chroniva;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import de.velrerix.chroniva.stubs.AndroidKeyStoreProvider;
import de.velrerix.chroniva.stubs.StubServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part of a run: the device's key store, the providers Android creates, the server. */
final class Host {
    private Host() {}

    static StubServer start() throws Exception {
        AndroidKeyStoreProvider.install();
        StubServer server = StubServer.start();
        server.reset();
        Context context = RuntimeEnvironment.getApplication();
        // Each provider runs only if its library is not yet set up, since WorkManager and
        // FirebaseApp refuse a second initialization of their default instance in one process.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, "de.velrerix.chroniva.androidx-startup");
        }
        if (FirebaseApp.getApps(context).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "de.velrerix.chroniva.firebaseinitprovider");
        }
        return server;
    }

    /** Runs the main looper until the condition holds, as the app's background calls come back. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds with a 25 ms sleep give a condition about 10 s, plus idling time, before the
        // test fails.
        for (int i = 0; i < 400; i++) {
            // Idling first lets results that background threads posted to the main looper run
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static MainActivity login(String number, String pin) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputPerson)).setText(number);
        ((EditText) activity.findViewById(R.id.inputPin)).setText(pin);
        // The wait that follows ends when the checking message is gone and either the dashboard is
        // hidden, as after a refused login, or the employee name has been filled in.
        activity.findViewById(R.id.btnLogin).performClick();
        // Logged in, the dashboard is ready once the status has come.
        await(() -> !text(activity, R.id.topMessage).contains("Anmeldung wird geprüft")
                && (activity.findViewById(R.id.dashboardPanel).getVisibility() != View.VISIBLE || !text(activity, R.id.employeeName).isEmpty()));
        return activity;
    }
}
