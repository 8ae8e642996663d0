// Stand-in for the signage server, which can't be had here. A small loopback HTTP server that answers
// the player's API from its own data folder (stubs/data, or system property "disploy.stub.data").
package com.alteto.disploy.stubs;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pairing, playlist, preview history, app details and media files for one sample screen. */
public final class SignageServer {
    /** How long a pairing code stays valid; a screen asking again within it gets the same code. */
    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern APP_PREVIEW = Pattern.compile("/apps/([^/]+)/preview\\.json");
    private static final Map<String, String> TYPES = Map.of("png", "image/png", "mp4", "video/mp4",
            "m3u8", "application/vnd.apple.mpegurl", "ts", "video/mp2t", "pdf", "application/pdf",
            "txt", "text/plain; charset=utf-8");

    private record Code(String otp, long issuedAt) {}

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path data = Path.of(System.getProperty("disploy.stub.data", "stubs/data")).toAbsolutePath().normalize();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Code> codes = new HashMap<>();   // by MAC, guarded by this
    private final Set<String> paired = new HashSet<>();        // guarded by this
    private final List<JsonObject> history = Collections.synchronizedList(new ArrayList<>());

    private SignageServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "signage-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts serving on 127.0.0.1:[port]; 0 picks any free port. */
    public static SignageServer start(int port) {
        try {
            SignageServer server = new SignageServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Pairs the screen holding the unexpired code [otp]; false when no screen holds it. */
    public synchronized boolean pair(String otp) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Code> e : codes.entrySet()) {
            if (e.getValue().otp().equals(otp) && now - e.getValue().issuedAt() < CODE_TTL_MS) {
                paired.add(e.getKey());
                codes.remove(e.getKey());
                return true;
            }
        }
        return false;
    }

    /** The preview-history records received so far, oldest first. */
    public List<JsonObject> history() {
        synchronized (history) { return List.copyOf(history); }
    }

    public static void main(String[] args) throws InterruptedException {
        SignageServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
        System.out.println("[server] signage server stand-in at " + server.baseUrl() + " (data " + server.data + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        int status;
        try {
            status = route(ex);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            status = send(ex, 400, "text/plain", e.toString());
        } catch (Exception e) {
            status = send(ex, 500, "text/plain", e.toString());
        }
        System.out.println("[server] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
        ex.close();
    }

    private int route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        if (method.equals("POST")) {
            switch (path) {
                case "/api/GeneratePreview": return generatePreview(ex, body(ex).get("macid"));
                case "/api/PairScreen": {
                    JsonElement otp = body(ex).get("otp");
                    boolean ok = otp != null && otp.isJsonPrimitive() && pair(otp.getAsString());
                    return json(ex, ok ? 200 : 404, object("status", ok));
                }
                case "/api/SavePreviewHistory":
                    history.add(body(ex));
                    return json(ex, 200, object("status", true));
                default: return send(ex, 404, "text/plain", "not found");
            }
        }
        if (!method.equals("GET")) return send(ex, 405, "text/plain", "method not allowed");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Matcher preview = APP_PREVIEW.matcher(path);
        if (path.equals("/api/PreviewHistory")) {
            JsonArray all = new JsonArray();
            history().forEach(all::add);
            return json(ex, 200, all);
        } else if (path.equals("/api/GetAllAppDetails")) {
            String id = query.getOrDefault("mediaID", "");
            boolean known = readJson("apps.json").has(id);
            return json(ex, 200, object("data", known ? baseUrl() + "apps/" + id + "/preview.json" : null));
        } else if (preview.matches()) {
            JsonElement app = readJson("apps.json").get(preview.group(1));
            if (app == null) return send(ex, 404, "text/plain", "no such app");
            JsonObject answer = new JsonObject();
            answer.add("apps", app);
            return json(ex, 200, answer);
        } else if (path.equals("/apps/embed")) {
            String name = "App " + escape(query.getOrDefault("mediaID", "?"));
            return send(ex, 200, "text/html; charset=utf-8", "<!doctype html><html><head><meta name=\"viewport\" "
                    + "content=\"width=device-width\"><title>" + name + "</title></head><body style=\"margin:0;height:100vh;"
                    + "display:flex;align-items:center;justify-content:center;background:#123;color:#fff;"
                    + "font:48px sans-serif\">" + name + "</body></html>");
        } else if (path.startsWith("/media/")) {
            Path root = data.resolve("media"), file = root.resolve(path.substring(7)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) return send(ex, 404, "text/plain", "no such file");
            String name = file.getFileName().toString();
            String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
            return send(ex, 200, type, Files.readAllBytes(file));
        }
        return send(ex, 404, "text/plain", "not found");
    }

    /** An unpaired MAC gets its pairing code (new after [CODE_TTL_MS]); a paired one the sample screen. */
    private int generatePreview(HttpExchange ex, JsonElement macField) throws IOException {
        String mac = macField == null || macField.isJsonNull() ? "" : macField.getAsString().trim();
        if (mac.isEmpty()) return json(ex, 400, object("status", 400));
        String otp;
        synchronized (this) {
            if (paired.contains(mac)) {
                otp = null;
            } else {
                long now = System.currentTimeMillis();
                Code code = codes.get(mac);
                if (code == null || now - code.issuedAt() >= CODE_TTL_MS) {
                    code = new Code(freshCode(now), now);
                    codes.put(mac, code);
                }
                otp = code.otp();
            }
        }
        JsonObject answer = object("status", 200);
        answer.addProperty("otp", otp);
        if (otp == null) {
            JsonObject screen = readJson("screen.json");
            answer.add("data", screen.get("data"));
            answer.add("myScreenOperatingHours", screen.get("myScreenOperatingHours"));
            answer.add("userID", screen.get("userID"));
        }
        return json(ex, 200, answer);
    }

    /** A random six-digit code no other screen holds unexpired. Caller holds the lock. */
    private String freshCode(long now) {
        while (true) {
            String otp = String.format("%06d", random.nextInt(1_000_000));
            if (codes.values().stream().noneMatch(c -> c.otp().equals(otp) && now - c.issuedAt() < CODE_TTL_MS)) return otp;
        }
    }

    /** A data-folder JSON file with every "{base}" replaced by this server's base URL. */
    private JsonObject readJson(String name) throws IOException {
        String text = Files.readString(data.resolve(name)).replace("{base}", baseUrl());
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value == null ? JsonNull.INSTANCE : GSON.toJsonTree(value));
        return o;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int json(HttpExchange ex, int status, JsonElement body) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int status, String type, String body) {
        try {
            return send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return status;   // the client went away; nothing left to answer
        }
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        return status;
    }
}
