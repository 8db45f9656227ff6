/*
 * Keeps the app's private on-device state in one SharedPreferences file: the session token, a
 * device id and a snapshot of the current shift. The token is encrypted with AES-GCM under a key
 * held in the Android Keystore and stored as Base64 IV and ciphertext joined by a colon. A shift
 * snapshot records the server's worked and paused seconds together with the local clocks at save
 * time. Later reads add the time elapsed since then, so counters can advance without another
 * server call until saveShiftSnapshot or clearShiftSnapshot replaces or resets them.
 */
package de.velrerix.chroniva;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecretStore {
    private static final String PREFS = "chroniva_private";
    private static final String ALIAS = "chroniva_mobile_session_v1";
    private final SharedPreferences preferences;

    public SecretStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing Keystore key under ALIAS, or creates a 256-bit AES key limited to GCM
     * without padding. Every later token read and write then reuses that key.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) return (SecretKey) keyStore.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Returns null when no session is stored, when the stored value is malformed or when
     * decryption fails. Synchronized with saveToken, so a read never sees a half-finished write
     * from another thread on the same instance.
     */
    public synchronized String token() {
        String stored = preferences.getString("session", "");
        if (stored.isEmpty()) return null;
        try {
            // Base64 output contains no colon, so the first colon always separates the IV from the
            // ciphertext.
            String[] parts = stored.split(":", 2);
            if (parts.length != 2) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the GCM default that saveToken produces; a changed
            // key or altered data makes doFinal throw instead of returning wrong text.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // An unreadable session is removed, so later calls return null at once instead of
            // failing to decrypt again.
            preferences.edit().remove("session").apply();
            return null;
        }
    }

    public synchronized void saveToken(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher creates a fresh one for each save; it is read back
        // below and stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        preferences.edit().putString("session", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply();
    }

    public void clearToken() {
        preferences.edit().remove("session").apply();
    }

    public String deviceId() {
        String id = preferences.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the new id is on disk before it is returned and
            // later calls get the same id.
            preferences.edit().putString("device_id", id).commit();
        }
        return id;
    }

    public void saveShiftState(String shift) {
        preferences.edit().putString("last_shift", shift).apply();
    }

    public String shiftState() {
        return preferences.getString("last_shift", "idle");
    }

    /**
     * Ignores replies that have no shift object. worked_seconds is floored at 0.
     */
    public void saveShiftSnapshot(JSONObject status) {
        JSONObject shift = status.optJSONObject("shift");
        if (shift == null) return;
        String state = shift.optString("state", "idle");
        int worked = Math.max(0, shift.optInt("worked_seconds", 0));
        int paused = 0;
        if ("paused".equals(state)) {
            try {
                String since = shift.optString("pause_started_at", "");
                String serverClock = status.optString("server_time", "");
                if (!since.isEmpty() && !serverClock.isEmpty()) {
                    // The pause start has no offset of its own, so it is read in the offset of
                    // server_time. Example: a pause that began 300 s before server_time gives
                    // paused = 300.
                    ZoneOffset offset = OffsetDateTime.parse(serverClock).getOffset();
                    OffsetDateTime start = LocalDateTime.parse(since,
                            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atOffset(offset);
                    long seconds = Duration.between(start, OffsetDateTime.parse(serverClock)).getSeconds();
                    // Negative spans become 0 and spans too large for an int are capped; parse
                    // errors leave paused at 0.
                    paused = (int) Math.max(0, Math.min(Integer.MAX_VALUE, seconds));
                }
            } catch (RuntimeException ignored) {}
        }
        preferences.edit()
                .putString("last_shift", state)
                .putInt("worked_seconds_snapshot", worked)
                .putInt("pause_seconds_snapshot", paused)
                .putLong("snapshot_elapsed", SystemClock.elapsedRealtime())
                .putLong("snapshot_wall", System.currentTimeMillis())
                .putBoolean("has_shift_snapshot", true)
                .commit();
    }

    public boolean hasShiftSnapshot() {
        return preferences.getBoolean("has_shift_snapshot", false);
    }

    public int workSecondsNow() {
        return secondsNow("worked_seconds_snapshot", "running".equals(shiftState()));
    }

    public int pauseSecondsNow() {
        return secondsNow("pause_seconds_snapshot", "paused".equals(shiftState()));
    }

    /**
     * Adds elapsed time only when the stored state matches the counter and a snapshot exists.
     * Example: worked 3600 saved while running, read 90.5 s later, returns 3690, because the
     * division floors the milliseconds.
     */
    private int secondsNow(String key, boolean advance) {
        long value = Math.max(0, preferences.getInt(key, 0));
        if (advance && hasShiftSnapshot()) {
            long elapsedMillis = SystemClock.elapsedRealtime() - preferences.getLong("snapshot_elapsed", 0L);
            // Monotonic clock went backwards (reboot): fall back to wall clock
            if (elapsedMillis < 0) elapsedMillis = System.currentTimeMillis() -
                    preferences.getLong("snapshot_wall", 0L);
            value += Math.max(0, elapsedMillis) / 1000;
        }
        return (int) Math.min(Integer.MAX_VALUE, value);
    }

    /**
     * After this, hasShiftSnapshot is false and both counters read 0 with state idle.
     */
    public void clearShiftSnapshot() {
        preferences.edit()
                .putString("last_shift", "idle")
                .remove("worked_seconds_snapshot")
                .remove("pause_seconds_snapshot")
                .remove("snapshot_elapsed")
                .remove("snapshot_wall")
                .remove("has_shift_snapshot")
                .commit();
    }
}
