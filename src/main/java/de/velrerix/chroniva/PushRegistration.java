package de.velrerix.chroniva;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends this device's FCM token to the backend.
 */
public final class PushRegistration {
    /** One thread sends every token registration, so no call leaves an idle thread behind. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private PushRegistration() {}

    /**
     * Only runs while logged in. The application context avoids holding the activity.
     */
    public static void refresh(Context context) {
        Context app = context.getApplicationContext();
        if (new SecretStore(app).token() == null) return;
        // Success listeners run on the main thread, so the request moves to the IO thread. Failures
        // are dropped and retried on the next refresh.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> IO.execute(() -> {
            try { new ApiClient(app).registerPush(token); } catch (Exception ignored) { }
        }));
    }
}
