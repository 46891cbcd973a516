package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the map's servers, run on its own: {@code --port N --seed FILE --web DIR}.
 * Under /api/ the map service (JSON over HTTP) on an in-memory store seeded from the JSON file,
 * with real creation, update, deletion, sharing and leaving; every other path is a file of the web
 * folder (tiles/, icons/, heads/), or 404.
 */
public final class MapServer {
    private static final Gson GSON = new Gson();

    /** pois and roads by dimension name, players, markers, folders, descriptions, descriptionRequests. */
    private final JsonObject store;
    /** Player uuid to name, from the seed's players and users and from the requests that name the user. */
    private final Map<String, String> users = new HashMap<>();
    private final Path web;
    private final HttpServer http;
    private int nextId = 1;

    private MapServer(int port, Path seed, Path web) throws IOException {
        this.store = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        for (String k : List.of("markers", "folders", "players", "descriptionRequests")) {
            if (!store.has(k)) store.add(k, new JsonArray());
        }
        if (!store.has("descriptions")) store.add("descriptions", new JsonObject());
        for (JsonElement p : store.getAsJsonArray("players")) learn(str(p, "uuid"), str(p, "name"));
        if (store.has("users")) store.getAsJsonObject("users").entrySet().forEach(u -> learn(u.getKey(), u.getValue().getAsString()));
        this.web = web.toAbsolutePath().normalize();
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static MapServer start(int port, Path seed, Path web) throws IOException {
        return new MapServer(port, seed, web);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        MapServer s = start(Integer.parseInt(o.getOrDefault("port", "8765")),
                Path.of(o.getOrDefault("seed", "stubs/server/seed.json")), Path.of(o.getOrDefault("web", "stubs/server/web")));
        System.out.println("map server on http://127.0.0.1:" + s.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The live store, for tests that read or change what the server holds. */
    public JsonObject store() {
        return store;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private void learn(String uuid, String name) {
        if (uuid != null && name != null && !name.isEmpty()) users.put(uuid, name);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        String type = "application/json";
        try {
            if (path.startsWith("/api/")) {
                Map<String, String> query = new HashMap<>();
                String raw = ex.getRequestURI().getRawQuery();
                if (raw != null) {
                    for (String kv : raw.split("&")) {
                        String[] p = kv.split("=", 2);
                        query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
                    }
                }
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                JsonElement res;
                synchronized (this) {
                    res = api(ex.getRequestMethod(), path.substring(5).split("/"), query, body);
                }
                if (res == null) status = 404;
                out = GSON.toJson(res == null ? JsonNull.INSTANCE : res).getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = web.resolve(path.substring(1)).normalize();
                if (file.startsWith(web) && Files.isRegularFile(file)) {
                    out = Files.readAllBytes(file);
                    type = "image/png";
                } else {
                    status = 404;
                    out = new byte[0];
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            out = GSON.toJson(e.toString()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** One API call; null is "not found". */
    private JsonElement api(String method, String[] p, Map<String, String> q, JsonObject body) {
        String route = method + " " + p[0] + (p.length > 2 ? "/*/" + p[2] : p.length > 1 ? "/*" : "");
        switch (route) {
            case "GET pois", "GET roads" -> {
                JsonObject byDim = store.getAsJsonObject(p[0]);
                JsonElement list = byDim == null ? null : byDim.get(q.getOrDefault("dim", ""));
                return list == null ? new JsonArray() : list;
            }
            case "GET players", "GET descriptions" -> {
                return store.get(p[0]);
            }
            case "GET description-requests" -> {
                return store.get("descriptionRequests");
            }
            case "GET folders" -> {
                String uuid = q.getOrDefault("uuid", "");
                learn(uuid, q.get("name"));
                JsonArray out = new JsonArray();
                for (JsonElement f : store.getAsJsonArray("folders")) {
                    if (canSee(f.getAsJsonObject(), uuid)) {
                        JsonObject o = new JsonObject();
                        for (String k : List.of("id", "name", "ownerUuid")) o.add(k, f.getAsJsonObject().get(k));
                        out.add(o);
                    }
                }
                return out;
            }
            case "GET markers" -> {
                List<String> folders = Arrays.asList(q.getOrDefault("folders", "").split(","));
                JsonArray out = new JsonArray();
                for (JsonElement e : store.getAsJsonArray("markers")) {
                    JsonObject m = e.getAsJsonObject();
                    if (!q.getOrDefault("dim", "").equals(str(m, "dimension"))) continue;
                    if (m.get("isPublic").getAsBoolean() || q.getOrDefault("uuid", "").equals(str(m, "ownerUuid"))
                            || folders.contains(str(m, "folderId"))) out.add(m);
                }
                return out;
            }
            case "POST markers" -> {
                learn(str(body, "ownerUuid"), str(body, "owner"));
                body.addProperty("id", "m" + nextId++);
                body.addProperty("isPublic", false);
                store.getAsJsonArray("markers").add(body);
                return idOf(body);
            }
            case "PATCH markers/*" -> {
                JsonObject m = find("markers", p[1]);
                if (m == null) return null;
                for (String k : List.of("name", "color", "folderId", "global")) {
                    m.add(k, body.has(k) ? body.get(k) : JsonNull.INSTANCE);
                }
                return m;
            }
            case "DELETE markers/*", "DELETE folders/*" -> {
                JsonObject o = find(p[0], p[1]);
                if (o == null) return null;
                store.getAsJsonArray(p[0]).remove(o);
                // A deleted folder's markers stay, unfiled.
                if (p[0].equals("folders")) {
                    for (JsonElement m : store.getAsJsonArray("markers")) {
                        if (p[1].equals(str(m, "folderId"))) m.getAsJsonObject().add("folderId", JsonNull.INSTANCE);
                    }
                }
                return o;
            }
            case "POST folders" -> {
                learn(str(body, "ownerUuid"), str(body, "owner"));
                body.addProperty("id", "f" + nextId++);
                body.add("shared", new JsonArray());
                store.getAsJsonArray("folders").add(body);
                return idOf(body);
            }
            case "POST folders/*/share", "POST folders/*/leave" -> {
                JsonObject f = find("folders", p[1]);
                if (f == null) return null;
                JsonArray shared = f.getAsJsonArray("shared");
                String name = p[2].equals("share") ? str(body, "name") : users.get(str(body, "uuid"));
                if (name == null) return null;
                shared.remove(new com.google.gson.JsonPrimitive(name.toLowerCase()));
                if (p[2].equals("share")) shared.add(name.toLowerCase());
                return f;
            }
            case "POST description-requests" -> {
                body.addProperty("id", "d" + nextId++);
                store.getAsJsonArray("descriptionRequests").add(body);
                return idOf(body);
            }
            default -> {
                return null;
            }
        }
    }

    /** The owner sees a folder, and so does every player it is shared with by name. */
    private boolean canSee(JsonObject folder, String uuid) {
        if (uuid.equals(str(folder, "ownerUuid"))) return true;
        String name = users.get(uuid);
        for (JsonElement s : folder.getAsJsonArray("shared")) {
            if (name != null && s.getAsString().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private JsonObject find(String list, String id) {
        for (JsonElement e : store.getAsJsonArray(list)) if (id.equals(str(e, "id"))) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject idOf(JsonObject o) {
        JsonObject r = new JsonObject();
        r.add("id", o.get("id"));
        return r;
    }
}
