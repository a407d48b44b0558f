/*
 * Replacement for the stories API server, which can't be had here. It serves, on the JDK's
 * com.sun.net.httpserver, the stories of a JSON data file read afresh on each request:
 * GET /api/stories, GET /api/feed/classic and GET /media/<file>. Start it in-process, or with
 * main(port); route() sends every url that the app names to it.
 */
package io.curio.stubs;

import com.silkimen.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoriesServer {
    private final Path dataFile;
    private final Path mediaDir;
    private final HttpServer server;

    public StoriesServer(Path dataFile, Path mediaDir, int port) throws IOException {
        this.dataFile = dataFile;
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new StoriesServer(Paths.get("stubs/stories/stories.json"), Paths.get("stubs/stories/media"), port);
        System.out.println("stories API on http://127.0.0.1:" + port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends every url that HttpRequest opens to this server, keeping its path and query. */
    public void route() {
        final String base = "http://127.0.0.1:" + port();
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws IOException {
                return (HttpURLConnection) new URL(base + url.getFile()).openConnection();
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return create(url);
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                Path file = mediaDir.resolve(path.substring(7)).normalize();
                if (!file.startsWith(mediaDir.normalize()) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "audio/wav", Files.readAllBytes(file));
                return;
            }
            String host = "http://" + exchange.getLocalAddress().getHostString() + ":" + port();
            JSONObject body;
            if (path.equals("/api/stories"))
                body = stories(query(exchange), host);
            else if (path.equals("/api/feed/classic"))
                body = feed(host);
            else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject stories(Map<String, String> query, String host) throws IOException, JSONException {
        List<JSONObject> all = load(host);
        Instant since = null;
        if (query.containsKey("updatedSince"))
            since = Instant.parse(query.get("updatedSince"));
        else if (query.containsKey("updatedSinceUnixTime"))
            since = Instant.ofEpochSecond(Long.parseLong(query.get("updatedSinceUnixTime")));
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;

        JSONArray data = new JSONArray();
        JSONArray deleted = new JSONArray();
        String lastUpdatedAt = null;
        for (JSONObject story : all) {
            String changed = story.has("deletedAt") ? story.getString("deletedAt") : story.getString("updatedAt");
            if (lastUpdatedAt == null || Instant.parse(changed).isAfter(Instant.parse(lastUpdatedAt)))
                lastUpdatedAt = changed;
            boolean newer = since == null || Instant.parse(changed).isAfter(since);
            if (story.has("deletedAt")) {
                if (since != null && newer)
                    deleted.put(new JSONObject().put("id", story.getString("id")));
            } else if (newer && data.length() < limit) {
                data.put(story);
            }
        }
        return new JSONObject().put("data", data).put("deleted", deleted).put("lastUpdatedAt", lastUpdatedAt);
    }

    private JSONObject feed(String host) throws IOException, JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject story : load(host))
            if (!story.has("deletedAt"))
                data.put(new JSONObject().put("id", story.getString("id")));
        return new JSONObject().put("data", data);
    }

    /** All stories, newest published first, with media.Url made absolute on this server. */
    private List<JSONObject> load(String host) throws IOException, JSONException {
        JSONArray stories = new JSONArray(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject story = stories.getJSONObject(i);
            JSONObject media = story.getJSONObject("media");
            media.put("Url", host + "/media/" + media.getString("Url"));
            all.add(story);
        }
        all.sort((a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));
        return all;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
