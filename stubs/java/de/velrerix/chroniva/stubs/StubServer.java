/*
 * Routes every request by path through one synchronized handler, so requests run one at a time
 * against the in-memory state, and turns a Refusal into its status with a JSON error and any other
 * exception into 400. Login hands out a random hex token, and mobile() resolves the Bearer header
 * to an employee through that session map before dispatching the action. Clock actions move an
 * employee between idle, running and paused, and each action_id is remembered so that a repeated
 * one returns the current status without booking again; status and history derive worked seconds
 * from the entries by the replaceable clock field. Leave requests count the Monday to Friday days
 * between their dates and are stored as pending, and the leave action sums vacation days by status
 * into a balance. The update action reports the loaded release with the file's size and SHA-256,
 * and download.php streams that file.
 */
package de.velrerix.chroniva.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Chroniva's server, which is not here: api/mobile.php as ApiClient calls it, and
 * api/app_update.php with download.php as AppUpdateManager calls them. HTTPS on this machine's
 * loopback, port 443, with the certificate of javax.net.ssl.keyStore; state in memory, employees
 * from stubs/employees.json, the release from a release.properties that the build writes.
 */
public final class StubServer {
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<String> LEAVE_TYPES = Set.of("vacation", "sick", "special", "other");
    private static StubServer running;

    /** The server's clock; a test may move it on. */
    public volatile Clock clock = Clock.systemDefaultZone();
    private final Map<String, Employee> employees = new LinkedHashMap<>();
    private final Map<String, Employee> sessions = new LinkedHashMap<>();
    private Properties release;
    private Path releaseFile;

    private static final class Entry {
        final Instant start;
        Instant end, pauseStart;
        long pauseSeconds;
        Entry(Instant start) { this.start = start; }
    }

    private static final class Employee {
        final JSONObject data;
        String state = "idle";
        Entry open;
        final List<Entry> entries = new ArrayList<>();
        final List<JSONObject> leave = new ArrayList<>();
        final Set<String> actionIds = new HashSet<>();
        final Map<String, String> pushTokens = new LinkedHashMap<>();
        Employee(JSONObject data) { this.data = data; }
    }

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    /** Starts the server once for this JVM and returns it. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            StubServer stub = new StubServer();
            stub.reset();
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            running = stub;
        }
        return running;
    }

    /** Usage: StubServer [release.properties] */
    public static void main(String[] args) throws Exception {
        StubServer stub = start();
        if (args.length > 0) stub.release(Paths.get(args[0]));
        System.out.println("Stand-in server for server.chroniva.example on 127.0.0.1:443");
    }

    /** Reads the employees anew and forgets sessions, bookings, requests and the release. */
    public synchronized void reset() throws Exception {
        employees.clear();
        sessions.clear();
        JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/employees.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            employees.put(list.getJSONObject(i).getString("personalnummer"), new Employee(list.getJSONObject(i)));
        }
        release(null);
    }

    /** Offers the release that a release.properties names (file, version_code, ...); null offers none. */
    public synchronized void release(Path properties) throws IOException {
        release = null;
        releaseFile = null;
        if (properties == null) return;
        release = new Properties();
        try (InputStream input = Files.newInputStream(properties)) { release.load(input); }
        releaseFile = properties.resolveSibling(release.getProperty("file"));
    }

    /** Ends every session, as an expiry on the server does. */
    public synchronized void endSessions() { sessions.clear(); }

    /** The push tokens that an employee's devices registered, with their device labels. */
    public synchronized Map<String, String> pushTokens(String personalNumber) {
        return new LinkedHashMap<>(employees.get(personalNumber).pushTokens);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/mobile.php": reply = mobile(exchange); break;
                case "/api/app_update.php": reply = update(); break;
                case "/download.php":
                    if (releaseFile == null) throw new Refusal(404, "Keine Freigabe vorhanden.");
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    exchange.sendResponseHeaders(200, Files.size(releaseFile));
                    try (OutputStream output = exchange.getResponseBody()) { Files.copy(releaseFile, output); }
                    return;
                default: throw new Refusal(404, "Nicht gefunden.");
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = error(refusal.getMessage());
        } catch (Exception failure) {
            status = 400;
            reply = error("Ungültige Anfrage.");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("ok", false).put("error", message); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    private JSONObject update() throws Exception {
        if (release == null) return new JSONObject().put("ok", true).put("available", false);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(releaseFile))) sha.append(String.format("%02x", b & 0xff));
        return new JSONObject().put("ok", true).put("available", true)
                .put("version_code", Integer.parseInt(release.getProperty("version_code")))
                .put("version_name", release.getProperty("version_name"))
                .put("release_notes", release.getProperty("release_notes", ""))
                .put("bytes", Files.size(releaseFile)).put("sha256", sha)
                .put("download_url", "https://server.chroniva.example/download.php");
    }

    private JSONObject mobile(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject();
        String action = "";
        if ("POST".equals(exchange.getRequestMethod())) {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            action = body.optString("action");
        } else if (exchange.getRequestURI().getQuery() != null && exchange.getRequestURI().getQuery().startsWith("action=")) {
            action = exchange.getRequestURI().getQuery().substring(7);
        }
        if ("login".equals(action)) return login(body);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        Employee employee = sessions.get(token);
        if (employee == null) throw new Refusal(401, "Sitzung ungültig oder abgelaufen.");
        switch (action) {
            case "status": return status(employee);
            case "history": return history(employee);
            case "leave": return leave(employee);
            case "clock": return clock(employee, body.optString("clock_action"), body.optString("action_id"));
            case "request_leave": return requestLeave(employee, body);
            case "register_push":
                if (body.optString("fcm_token").isEmpty()) throw new Refusal(400, "Push-Token fehlt.");
                employee.pushTokens.put(body.getString("fcm_token"), body.optString("device_label"));
                return new JSONObject().put("ok", true);
            case "logout":
                sessions.remove(token);
                return new JSONObject().put("ok", true);
            default: throw new Refusal(400, "Unbekannte Aktion.");
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        Employee employee = employees.get(body.optString("personalnummer"));
        if (employee == null || !employee.data.getString("pin").equals(body.optString("pin"))) {
            throw new Refusal(403, "Personalnummer oder PIN ist falsch.");
        }
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) token.append(String.format("%02x", b & 0xff));
        sessions.put(token.toString(), employee);
        return new JSONObject().put("ok", true).put("token", token)
                .put("employee", new JSONObject().put("name", employee.data.getString("name")));
    }

    /** Worked seconds of an entry until its end or now, pauses not counted. */
    private long worked(Entry entry, Instant now) {
        Instant end = entry.end != null ? entry.end : now;
        long pause = entry.pauseSeconds + (entry.pauseStart != null ? Duration.between(entry.pauseStart, end).getSeconds() : 0);
        return Duration.between(entry.start, end).getSeconds() - pause;
    }

    private static double hours(long seconds) { return Math.round(seconds / 36.0) / 100.0; }

    private JSONObject status(Employee employee) throws Exception {
        Instant now = clock.instant();
        LocalDate today = LocalDate.now(clock), monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        long todaySeconds = 0, weekSeconds = 0;
        for (Entry entry : employee.entries) {
            LocalDate day = entry.start.atZone(clock.getZone()).toLocalDate();
            if (day.equals(today)) todaySeconds += worked(entry, now);
            if (!day.isBefore(monday)) weekSeconds += worked(entry, now);
        }
        JSONObject shift = new JSONObject().put("state", employee.state)
                .put("worked_seconds", employee.open == null ? 0 : worked(employee.open, now));
        if ("paused".equals(employee.state)) shift.put("pause_started_at", LOCAL.format(employee.open.pauseStart.atZone(clock.getZone())));
        return new JSONObject().put("ok", true)
                .put("employee", new JSONObject().put("name", employee.data.getString("name")))
                .put("shift", shift)
                .put("stats", new JSONObject().put("today_hours", hours(todaySeconds)).put("week_hours", hours(weekSeconds)))
                .put("server_time", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now(clock).truncatedTo(ChronoUnit.SECONDS)));
    }

    private JSONObject clock(Employee employee, String action, String actionId) throws Exception {
        if (actionId.isEmpty()) throw new Refusal(400, "action_id fehlt.");
        if (employee.actionIds.contains(actionId)) return status(employee).put("message", "Buchung war bereits gespeichert.");
        Instant now = clock.instant();
        String state = employee.state, message;
        Entry open = employee.open;
        if ("start".equals(action) && "idle".equals(state)) {
            employee.open = new Entry(now);
            employee.entries.add(0, employee.open);
            employee.state = "running";
            message = "Eingestempelt. Gute Schicht!";
        } else if ("pause".equals(action) && "running".equals(state)) {
            open.pauseStart = now;
            employee.state = "paused";
            message = "Pause gestartet.";
        } else if (("resume".equals(action) && "paused".equals(state)) || ("stop".equals(action) && !"idle".equals(state))) {
            if (open.pauseStart != null) open.pauseSeconds += Duration.between(open.pauseStart, now).getSeconds();
            open.pauseStart = null;
            employee.state = "running";
            message = "Pause beendet.";
            if ("stop".equals(action)) {
                open.end = now;
                employee.open = null;
                employee.state = "idle";
                message = "Ausgestempelt. Schönen Feierabend!";
            }
        } else if (!Set.of("start", "pause", "resume", "stop").contains(action)) {
            throw new Refusal(400, "Unbekannte Stempelaktion.");
        } else {
            throw new Refusal(409, "Diese Buchung passt nicht zum aktuellen Status.");
        }
        employee.actionIds.add(actionId);
        return status(employee).put("message", message);
    }

    private JSONObject history(Employee employee) throws Exception {
        Instant now = clock.instant();
        JSONArray entries = new JSONArray();
        for (Entry entry : employee.entries) {
            long pause = entry.pauseSeconds + (entry.pauseStart != null ? Duration.between(entry.pauseStart, now).getSeconds() : 0);
            entries.put(new JSONObject()
                    .put("started_at", LOCAL.format(entry.start.atZone(clock.getZone())))
                    .put("ended_at", entry.end == null ? JSONObject.NULL : LOCAL.format(entry.end.atZone(clock.getZone())))
                    .put("hours", entry.end == null ? JSONObject.NULL : hours(worked(entry, now)))
                    .put("pause_seconds", pause));
        }
        return new JSONObject().put("ok", true).put("entries", entries);
    }

    /** Whole days print without ".0", as the app shows them. */
    private static Object days(double value) { return value == Math.rint(value) ? (Object) (long) value : value; }

    private JSONObject leave(Employee employee) throws Exception {
        double used = 0, pending = 0;
        JSONArray requests = new JSONArray();
        for (JSONObject request : employee.leave) {
            requests.put(request);
            if (!"vacation".equals(request.getString("leave_type"))) continue;
            if ("approved".equals(request.getString("status"))) used += request.getDouble("days");
            if ("pending".equals(request.getString("status"))) pending += request.getDouble("days");
        }
        double allowance = employee.data.getDouble("allowance"), carryover = employee.data.getDouble("carryover");
        return new JSONObject().put("ok", true).put("requests", requests).put("balance", new JSONObject()
                .put("allowance", days(allowance)).put("carryover", days(carryover)).put("used", days(used))
                .put("pending", days(pending)).put("available", days(allowance + carryover - used - pending)));
    }

    private JSONObject requestLeave(Employee employee, JSONObject body) throws Exception {
        String type = body.optString("leave_type");
        if (!LEAVE_TYPES.contains(type)) throw new Refusal(400, "Unbekannte Abwesenheitsart.");
        LocalDate start, end;
        try {
            start = LocalDate.parse(body.optString("start_date"));
            end = LocalDate.parse(body.optString("end_date"));
        } catch (RuntimeException e) {
            throw new Refusal(400, "Bitte gültige Daten angeben.");
        }
        if (end.isBefore(start)) throw new Refusal(400, "Das Ende liegt vor dem Beginn.");
        int workdays = 0;
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) workdays++;
        }
        employee.leave.add(0, new JSONObject().put("leave_type", type).put("start_date", start.toString())
                .put("end_date", end.toString()).put("days", workdays).put("status", "pending")
                .put("note", body.optString("note")));
        return new JSONObject().put("ok", true).put("message", "Antrag eingereicht.");
    }
}
