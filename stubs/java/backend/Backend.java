package backend;

import com.google.gson.Gson;
import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback,
 * written from the app's callers. It signs users in (by password, or by a Google token listed for
 * the user: checking Google tokens is a sign-in service and is not rebuilt), returns their maps,
 * the area id page of a map, download links, previews, and the forecast archive, built on each
 * request from the images in stubs/data. Billing is not rebuilt either: every map is unpaid until
 * a test's own call to {@link #pay} records a payment.
 */
public class Backend {

    static class User {
        String email, password, google_token, auth_token, trial_end;
        boolean premium_activated, trial_available;
        List<Integer> maps;
    }

    static class MapEntry {
        int id, aid;
        String name, min_price, url;
    }

    static class Data {
        List<User> users;
        List<MapEntry> maps;
    }

    private static final Path DATA = Paths.get("stubs", "data");
    private static final int HOURS = 4;

    private final Gson gson = new Gson();
    private final Data data;
    private final Map<String, Long> payments = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Pause between the archive's chunks, so that a transfer can be stopped midway. */
    public volatile int chunkDelayMillis = 0;

    private Backend() throws IOException {
        data = gson.fromJson(Files.readString(DATA.resolve("backend.json")), Data.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the stand-in on a free loopback port. */
    public static Backend start() throws IOException {
        return new Backend();
    }

    public String uri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Records that the user paid for the map until the given time (unix seconds). */
    public void pay(String email, int mapId, long paidTo) {
        payments.put(email + "/" + mapId, paidTo);
    }

    private long paidTo(User user, int mapId) {
        return payments.getOrDefault(user.email + "/" + mapId, -1L);
    }

    private boolean paid(User user, MapEntry map) {
        return paidTo(user, map.id) * 1000L >= System.currentTimeMillis();
    }

    private void handle(HttpExchange ex) throws IOException, InterruptedException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/users/sign_in.js")) {
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            User user = null;
            for (User u : data.users) {
                boolean byPassword = u.email.equals(form.get("user[email]")) && u.password.equals(form.get("user[password]"));
                if (byPassword || u.google_token.equals(form.get("access_token"))) user = u;
            }
            if (user == null) sendJson(ex, 401, Map.of("error", "Invalid email or password."));
            else sendJson(ex, 200, userJson(user));
        } else if (path.equals("/api/maps")) {
            User user = byToken(query.get("auth_token"));
            if (user == null) sendJson(ex, 403, Map.of("error", "Unknown token."));
            else sendJson(ex, 200, userJson(user));
        } else if (path.startsWith("/api/maps/")) {
            MapEntry map = mapWhere(m -> path.equals("/api/maps/" + m.id));
            if (map == null) send(ex, 404, "text/html", "<p>No such map</p>".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "text/html", ("<div class=\"map\" data-aid=\"" + map.aid + "\">" + map.name + "</div>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/v2/forecasts.js")) {
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            User user = byToken(form.get("auth_token"));
            MapEntry map = mapWhere(m -> String.valueOf(m.aid).equals(form.get("aid")));
            if (user == null) {
                sendJson(ex, 403, Map.of("error", "Unknown token."));
            } else if (map == null) {
                sendJson(ex, 404, Map.of("error", "No such area."));
            } else if (!paid(user, map)) {
                sendJson(ex, 401, Map.of("error", "This map is not paid for: check your payments."));
            } else {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("datalink", uri() + "/downloads/" + map.aid);
                info.put("filesize", Math.max(1, archive(hourZero()).length / 1024));
                info.put("error", "");
                info.put("id", map.id);
                info.put("preview", Map.of("wind", uri() + "/previews/" + map.aid + "/wind.png",
                        "wave", uri() + "/previews/" + map.aid + "/wave.png"));
                sendJson(ex, 200, info);
            }
        } else if (path.startsWith("/downloads/") || path.startsWith("/previews/")) {
            MapEntry map = mapWhere(m -> path.startsWith("/downloads/" + m.aid) || path.startsWith("/previews/" + m.aid + "/"));
            User user = byToken(query.get("auth_token"));
            if (user == null || map == null || !paid(user, map)) {
                sendJson(ex, 403, Map.of("error", "Not allowed."));
            } else if (path.startsWith("/previews/")) {
                send(ex, 200, "image/png", Files.readAllBytes(DATA.resolve(path.endsWith("wave.png") ? "wave.png" : "wind.png")));
            } else {
                long hour = hourZero();
                byte[] body = archive(hour);
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + map.name + "_" + hour + "\"");
                ex.getResponseHeaders().set("Content-Type", "application/x-gzip");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                for (int i = 0; i < body.length; i += 256) {
                    out.write(body, i, Math.min(256, body.length - i));
                    out.flush();
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> userJson(User user) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (int id : user.maps) {
            MapEntry map = mapWhere(m -> m.id == id);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", map.id);
            entry.put("name", map.name);
            entry.put("paid_to", paidTo(user, map.id));
            entry.put("min_price", map.min_price);
            entry.put("url", map.url);
            maps.add(entry);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("auth_token", user.auth_token);
        json.put("email", user.email);
        json.put("trial_available", user.trial_available);
        json.put("premium_activated", user.premium_activated);
        json.put("trial_end", user.trial_end);
        json.put("maps", maps);
        return json;
    }

    /** The first forecast hour: the start of the current hour, so the later ones are to come. */
    private static long hourZero() {
        return System.currentTimeMillis() / 1000L / 3600L * 3600L;
    }

    /** One folder per forecast hour, named by its unix seconds, each with a wind and a wave map. */
    private static byte[] archive(long hourZero) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Stored, not compressed: like real maps, whose images hardly shrink, the archive keeps its
        // content's size, so a transfer runs over several kilobytes.
        TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes) {{ def.setLevel(Deflater.NO_COMPRESSION); }});
        for (int i = 0; i < HOURS; i++) {
            String hour = String.valueOf(hourZero + i * 3 * 3600L);
            tar.putNextEntry(new TarEntry(hour + "/"));
            tar.closeEntry();
            for (String image : new String[] {"wind.png", "wave.png"}) {
                byte[] content = Files.readAllBytes(DATA.resolve(image));
                TarEntry entry = new TarEntry(hour + "/" + image);
                entry.setSize(content.length);
                tar.putNextEntry(entry);
                tar.write(content);
                tar.closeEntry();
            }
        }
        tar.close();
        return bytes.toByteArray();
    }

    private User byToken(String token) {
        for (User u : data.users) {
            if (u.auth_token.equals(token)) return u;
        }
        return null;
    }

    private MapEntry mapWhere(java.util.function.Predicate<MapEntry> test) {
        for (MapEntry m : data.maps) {
            if (test.test(m)) return m;
        }
        return null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
