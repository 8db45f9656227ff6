/*
 * Sends JSON requests to the configured mobile API and turns each reply into a JSONObject or an
 * ApiError. Every public call goes through request. Calls that carry a body are POSTed to the bare
 * API URL with the action named inside the body, while status, history and leave are GETs with the
 * action in the query string. All calls except login need a bearer token from SecretStore and fail
 * with a 401 ApiError while it holds none.
 */
package de.velrerix.chroniva;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ApiClient {
    private final SecretStore store;
    private final int connectTimeoutMs;
    /**
     * Both timeouts are in milliseconds and apply to each request separately.
     */
    private final int readTimeoutMs;

    public ApiClient(Context context) {
        this(context, 10_000, 15_000);
    }

    /**
     * Package-private so callers inside the package can pick their own timeouts. The public
     * constructor uses 10 s to connect and 15 s to read.
     */
    ApiClient(Context context, int connectTimeoutMs, int readTimeoutMs) {
        store = new SecretStore(context);
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    /**
     * A non-null body makes the request a POST and null makes it a GET. The result is returned
     * only when the status is below 300 and the reply is JSON with ok set to true. Everything else
     * is thrown as IOException or ApiError.
     */
    private JSONObject request(String actionPath, JSONObject body, boolean authenticated) throws Exception {
        // An empty actionPath gives the bare URL, while for example "status" appends
        // ?action=status.
        URL url = new URL(BuildConfig.API_URL + (actionPath.isEmpty() ? "" : "?action=" + actionPath));
        if (!"https".equals(url.getProtocol())) throw new IOException("Chroniva benötigt HTTPS.");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // Redirects are not followed, so any 3xx reaches the check below and becomes an
            // ApiError instead of being resent elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (authenticated) {
                String token = store.token();
                // Throws before anything is sent, reusing 401 as the code for a missing session.
                if (token == null) throw new ApiError(401, "Bitte anmelden.");
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) throw new ApiError(status, "Unerwartete Serverweiterleitung.");
            // The error stream may be null, and then text stays empty. Parsing the empty string
            // then fails and surfaces as "Ungültige Serverantwort" with the status.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (input != null) {
                try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        // The size is checked after each chunk, so a body is rejected once it
                        // passes 131072 bytes.
                        if (output.size() > 128 * 1024) throw new IOException("Serverantwort zu groß.");
                    }
                    text = output.toString(StandardCharsets.UTF_8.name());
                }
            }
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                throw new IOException("Ungültige Serverantwort (HTTP " + status + ").");
            }
            // A 200 reply without ok:true also throws, carrying code 200 and the server's error
            // text if present.
            if (status >= 400 || !json.optBoolean("ok", false)) {
                throw new ApiError(status, json.optString("error", "Serverfehler (" + status + ")"));
            }
            return json;
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect();
        }
    }

    /**
     * Sent without a token but with the stored device id.
     */
    public JSONObject login(String personalNumber, String pin) throws Exception {
        return request("", new JSONObject()
                .put("action", "login")
                .put("personalnummer", personalNumber)
                .put("pin", pin)
                .put("device_id", store.deviceId()), false);
    }

    public JSONObject status() throws Exception { return request("status", null, true); }
    public JSONObject history() throws Exception { return request("history", null, true); }
    public JSONObject leave() throws Exception { return request("leave", null, true); }

    public JSONObject clock(String clockAction, String actionId) throws Exception {
        return request("", new JSONObject()
                .put("action", "clock")
                .put("clock_action", clockAction)
                .put("action_id", actionId), true);
    }

    public JSONObject requestLeave(String type, String start, String end, String note) throws Exception {
        return request("", new JSONObject()
                .put("action", "request_leave")
                .put("leave_type", type)
                .put("start_date", start)
                .put("end_date", end)
                .put("note", note), true);
    }

    /**
     * The label is the manufacturer and model joined by a space. The server reply is discarded.
     */
    public void registerPush(String token) throws Exception {
        String deviceLabel = Build.MANUFACTURER + " " + Build.MODEL;
        request("", new JSONObject()
                .put("action", "register_push")
                .put("fcm_token", token)
                .put("device_label", deviceLabel), true);
    }

    public void logout() throws Exception {
        request("", new JSONObject().put("action", "logout"), true);
    }

    /**
     * Extends IOException, so a catch for IOException also receives it. code holds the HTTP
     * status, or 401 for a missing token.
     */
    public static final class ApiError extends IOException {
        public final int code;
        public ApiError(int code, String message) { super(message); this.code = code; }
    }
}
