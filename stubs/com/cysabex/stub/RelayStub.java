/*
 * Stand-in for the relay server (its maker's, not to be had here) and for the DSH server's
 * dsh-cost-meter peak-reminder endpoint, written from the app's calls alone. Accounts, codes,
 * tokens and tickets live in memory; devices and the tariff come from a JSON file (stubs/relay.json),
 * read anew on each request. The relay is mounted at /_cysabex (or another given mount), the DSH
 * server at the root.
 *
 * Start: mvn -q test-compile exec:java   (port 8080, stubs/relay.json; args: PORT FILE)
 */
package com.cysabex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayStub {
    public static final String MOUNT = "/_cysabex";
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    private static final long DAY = 86_400_000L;

    private final HttpServer server;
    private final String file;
    private final String mount;
    private final SecureRandom random = new SecureRandom();
    /** email → {password, name, verified ("1" or "0")} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** access token → email */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** login ticket → deviceId */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    /** DSH session token → deviceId */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public RelayStub(int port, String file) throws IOException {
        this(port, file, MOUNT);
    }

    public RelayStub(int port, String file, String mount) throws IOException {
        this.file = file;
        this.mount = mount;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RelayStub stub = new RelayStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("relay: " + stub.base() + "  (the app's server address)");
    }

    /** The address to type into the app. */
    public String base() { return root() + mount; }

    public String root() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The mailbox: the last code "mailed" to this email. */
    public String codeFor(String email) { return codes.get(email); }

    public void stop() { server.stop(0); }

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange x) throws IOException {
        int status = 200;
        String type = "application/json";
        String out;
        try {
            String method = x.getRequestMethod();
            String path = x.getRequestURI().getPath();
            JSONObject body = "POST".equals(method)
                ? new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            if ("GET".equals(method) && (mount + "/go").equals(path)) {
                type = "text/html; charset=utf-8";
                out = go(x.getRequestURI().getRawQuery());
            } else if ("GET".equals(method) && "/remote/api/insights/peak-reminders".equals(path)) {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !sessions.containsKey(auth.replaceFirst("^Bearer ", ""))) throw new Failure(401, "no session");
                out = schedule(System.currentTimeMillis()).toString();
            } else if (path.startsWith(mount + "/api/") && (body != null || "GET".equals(method))) {
                out = api(method + " " + path.substring(mount.length() + 4), body,
                    x.getRequestHeaders().getFirst("Authorization")).toString();
            } else {
                throw new Failure(404, "not found");
            }
        } catch (Failure f) {
            status = f.status;
            out = "{\"message\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            out = "{\"message\":" + JSONObject.quote("bad request: " + e.getMessage()) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject api(String call, JSONObject in, String auth) throws Exception {
        switch (call) {
            case "POST /register": {
                String email = in.optString("email"), password = in.optString("password"), name = in.optString("name");
                if (email.isEmpty() || password.isEmpty() || name.isEmpty()) throw new Failure(400, "email, password and name are required");
                if (password.length() < 8) throw new Failure(400, "password is shorter than 8");
                if (accounts.putIfAbsent(email, new String[]{password, name, "0"}) != null) throw new Failure(409, "email is taken");
                mail(email);
                return new JSONObject();
            }
            case "POST /verify-email": {
                String email = in.optString("email");
                String code = codes.get(email);
                if (code == null || !code.equals(in.optString("code"))) throw new Failure(400, "wrong code");
                accounts.get(email)[2] = "1";
                codes.remove(email);
                return new JSONObject();
            }
            case "POST /resend-code": {
                if (!accounts.containsKey(in.optString("email"))) throw new Failure(404, "unknown email");
                mail(in.optString("email"));
                return new JSONObject();
            }
            case "POST /login": {
                String email = in.optString("email");
                String[] account = accounts.get(email);
                if (account == null || !account[0].equals(in.optString("password"))) throw new Failure(401, "wrong email or password");
                if (!"1".equals(account[2])) throw new Failure(403, "email not verified");
                String token = secret();
                tokens.put(token, email);
                return new JSONObject().put("accessToken", token)
                    .put("account", new JSONObject().put("email", email).put("name", account[1]));
            }
            default:
                break;
        }
        String email = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (email == null) throw new Failure(401, "not signed in");
        JSONArray devices = config().getJSONArray("devices");
        if ("GET /devices/available".equals(call)) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject d = devices.getJSONObject(i);
                list.put(new JSONObject().put("deviceId", d.getString("deviceId")).put("device", d.getString("device"))
                    .put("host", d.optString("host")).put("online", d.optBoolean("online"))
                    .put("bound", boundTo(d, email)));
            }
            return new JSONObject().put("devices", list);
        }
        JSONObject device = null;
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("deviceId").equals(in == null ? null : in.optString("deviceId"))) device = devices.getJSONObject(i);
        }
        if ("POST /devices/request".equals(call)) {
            if (device == null) throw new Failure(404, "unknown device");
            System.out.println("request " + email + " " + device.getString("deviceId"));
            return new JSONObject();
        }
        if ("POST /login-ticket".equals(call)) {
            if (device == null || !boundTo(device, email)) throw new Failure(403, "not bound to this device");
            String ticket = secret();
            tickets.put(ticket, device.getString("deviceId"));
            return new JSONObject().put("ticket", ticket);
        }
        throw new Failure(404, "not found");
    }

    private static boolean boundTo(JSONObject device, String email) {
        JSONArray emails = device.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) if (email.equals(emails.optString(i))) return true;
        return false;
    }

    /** The DSH page's stand-in: it holds a new session token and hands it to the app's bridge. */
    private String go(String query) throws Exception {
        String ticket = null;
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("lt=")) ticket = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
        }
        String deviceId = ticket == null ? null : tickets.remove(ticket);
        if (deviceId == null) throw new Failure(403, "unknown or used ticket");
        String session = secret();
        sessions.put(session, deviceId);
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>DSH</title></head><body>"
            + "<p>DSH · " + deviceId + "</p><script>var token = \"" + session + "\";\n"
            + "if (window.DshApp) DshApp.setPeakReminders(true, token);</script></body></html>";
    }

    /** The cost meter's schedule: peak windows "HH:mm-HH:mm" in Beijing time, for the next 24 h. */
    public JSONObject schedule(long now) throws Exception {
        JSONObject meter = config().getJSONObject("costMeter");
        JSONArray peaks = meter.getJSONArray("peaks");
        long lead = Math.min(30, meter.optLong("leadMinutes", 15)) * 60_000L;
        long validUntil = now + DAY;
        TreeSet<Long> edges = new TreeSet<>();
        LocalDate today = Instant.ofEpochMilli(now).atZone(BEIJING).toLocalDate();
        for (int day = 0; day <= 1; day++) {
            for (int i = 0; i < peaks.length(); i++) {
                for (String t : peaks.getString(i).split("-")) {
                    long at = today.plusDays(day).atTime(LocalTime.parse(t)).atZone(BEIJING).toInstant().toEpochMilli();
                    if (at > now && at <= validUntil) edges.add(at);
                }
            }
        }
        boolean peak = inPeak(peaks, now);
        JSONArray transitions = new JSONArray(), events = new JSONArray();
        boolean state = peak;
        for (long at : edges) {
            if (inPeak(peaks, at) == state) continue;
            state = !state;
            transitions.put(new JSONObject().put("at", at).put("intoPeak", state));
            events.put(new JSONObject().put("at", at).put("intoPeak", state).put("notifyAt", at - lead));
        }
        return new JSONObject().put("ok", true).put("schema", 1).put("source", "dsh-cost-meter")
            .put("available", true).put("enabled", meter.optBoolean("enabled"))
            .put("generatedAt", now).put("validUntil", validUntil)
            .put("phase", new JSONObject().put("intoPeak", peak).put("transitions", transitions))
            .put("events", events);
    }

    /** Whether the Beijing time of t lies in a window; a window may cross midnight. */
    private static boolean inPeak(JSONArray peaks, long t) throws Exception {
        LocalTime time = Instant.ofEpochMilli(t).atZone(BEIJING).toLocalTime();
        for (int i = 0; i < peaks.length(); i++) {
            String[] w = peaks.getString(i).split("-");
            LocalTime start = LocalTime.parse(w[0]), end = LocalTime.parse(w[1]);
            boolean in = start.isBefore(end)
                ? !time.isBefore(start) && time.isBefore(end)
                : !time.isBefore(start) || time.isBefore(end);
            if (in) return true;
        }
        return false;
    }

    private JSONObject config() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    private void mail(String email) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        System.out.println("code " + email + " " + code);
    }

    private String secret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }
}
