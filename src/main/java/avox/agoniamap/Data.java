package avox.agoniamap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The map service: dimensions, the records the screens read, and the HTTP client for the server's
 * JSON API (base address from the setting {@code agoniamap.api}). A failed call logs a warning and
 * gives an empty list or null; it never throws into the screen.
 */
public final class Data {
    private Data() {
    }

    public enum Dim {
        OVERWORLD("Overworld", "world"),
        NETHER("Nether", "world_nether"),
        END("End", "world_the_end");

        /** Shown on the dimension chips. */
        public final String label;
        /** The server's world name, in players' {@code world} and in tile paths. */
        public final String world;

        Dim(String label, String world) {
            this.label = label;
            this.world = world;
        }

        /**
         * Parses the text of {@code level.dimension().toString()}, e.g.
         * "ResourceKey[minecraft:dimension / minecraft:the_nether]". Anything else is the overworld.
         */
        public static Dim fromMcKey(String key) {
            if (key != null && key.contains("the_nether")) return NETHER;
            if (key != null && key.contains("the_end")) return END;
            return OVERWORLD;
        }

        /** A marker's dimension name, in any case; an unknown or missing one is the overworld. */
        public static Dim fromName(String name) {
            for (Dim d : values()) if (d.name().equalsIgnoreCase(name)) return d;
            return OVERWORLD;
        }
    }

    public record Poi(String name, int x, int z, String icon) {
    }

    public record Marker(String id, String name, int x, int z, int color, String dimension, String folderId,
                         boolean isPublic, boolean global) {
    }

    public record Folder(String id, String name, String ownerUuid) {
    }

    public record Player(String name, String uuid, String world, double x, double z, int health) {
    }

    public record Road(String name, int color, String kind, String material, int lanes, String walls, int rating,
                       String placement, int sx, int sz, int ex, int ez) {
    }

    /** Descriptions are keyed "dim/x/z", as MapScreen.descKey builds it. */
    public record Snapshot(List<Road> roads, List<Poi> pois, List<Player> players, List<Marker> markers,
                           List<Poi> overworldPois, List<Folder> folders, Map<String, String> descriptions) {
    }

    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private static String q(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static String dim(Dim d) {
        return d.name().toLowerCase();
    }

    /** Sends one request and parses the answer as {@code type}; null on any failure. */
    private static <T> T call(String method, String path, JsonObject body, Type type) {
        try {
            String base = System.getProperty("agoniamap.api", "https://maps.example/api/");
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
                    .header("User-Agent", "AgoniaMap-mod").header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(20))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
            HttpResponse<String> res = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() / 100 != 2) {
                AgoinaMap.LOGGER.warn("{} {} failed: HTTP {}", method, path, res.statusCode());
                return null;
            }
            return GSON.fromJson(res.body(), type);
        } catch (Exception e) {
            AgoinaMap.LOGGER.warn("{} {} failed: {}", method, path, e.toString());
            return null;
        }
    }

    private static <T> List<T> list(String path, Class<T[]> type) {
        T[] arr = call("GET", path, null, type);
        return arr == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(arr));
    }

    /** A JSON body from name/value pairs. */
    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    /** The id in a {"id": …} answer, or null. */
    private static String id(JsonObject res) {
        return res == null || !res.has("id") ? null : res.get("id").getAsString();
    }

    // ---- reads ----

    /**
     * The whole snapshot for the map: the dimension's roads and POIs, all players, the user's
     * folders, the markers the user sees in every dimension, the overworld POIs projected into the
     * nether, and the descriptions.
     */
    public static CompletableFuture<Snapshot> fetchAll(Dim dim, String uuid, String name) {
        return CompletableFuture.supplyAsync(() -> {
            List<Folder> folders = list("folders?uuid=" + q(uuid) + "&name=" + q(name), Folder[].class);
            List<String> ids = new ArrayList<>();
            for (Folder f : folders) ids.add(f.id());
            List<Marker> markers = new ArrayList<>();
            for (Dim d : Dim.values()) markers.addAll(fetchMarkers(d, uuid, ids));
            Map<String, String> desc = call("GET", "descriptions", null,
                    new TypeToken<Map<String, String>>() { }.getType());
            return new Snapshot(list("roads?dim=" + dim(dim), Road[].class), fetchPois(dim), fetchPlayers(), markers,
                    dim == Dim.NETHER ? fetchOverworldProjected() : new ArrayList<>(), folders,
                    desc == null ? new HashMap<>() : desc);
        });
    }

    public static List<Poi> fetchPois(Dim dim) {
        return list("pois?dim=" + dim(dim), Poi[].class);
    }

    public static List<Player> fetchPlayers() {
        return list("players", Player[].class);
    }

    /** Folders the user owns or that are shared with them. */
    public static List<Folder> fetchFolders(String uuid) {
        return list("folders?uuid=" + q(uuid), Folder[].class);
    }

    /** The dimension's markers the user sees: their own, those in the given folders, and public ones. */
    public static List<Marker> fetchMarkers(Dim dim, String uuid, List<String> folderIds) {
        return list("markers?dim=" + dim(dim) + "&uuid=" + q(uuid) + "&folders=" + q(String.join(",", folderIds)),
                Marker[].class);
    }

    /** Overworld POIs at nether coordinates (÷8, rounded down). */
    public static List<Poi> fetchOverworldProjected() {
        List<Poi> out = new ArrayList<>();
        for (Poi p : fetchPois(Dim.OVERWORLD)) {
            out.add(new Poi(p.name(), Math.floorDiv(p.x(), 8), Math.floorDiv(p.z(), 8), p.icon()));
        }
        return out;
    }

    // ---- writes ----

    /** Returns the new marker's id, or null when the server did not create it. */
    public static String createMarker(Dim dim, String uuid, String owner, String name, int color, int x, int z,
                                      String folderId, boolean global) {
        return id(call("POST", "markers", json("dimension", dim(dim), "ownerUuid", uuid, "owner", owner,
                "name", name, "color", color, "x", x, "z", z, "folderId", folderId, "global", global), JsonObject.class));
    }

    public static void updateMarker(String id, String name, int color, String folderId, boolean global) {
        call("PATCH", "markers/" + q(id), json("name", name, "color", color, "folderId", folderId, "global", global),
                JsonObject.class);
    }

    public static void deleteMarker(String id) {
        call("DELETE", "markers/" + q(id), null, JsonObject.class);
    }

    public static void createFolder(String uuid, String owner, String name) {
        call("POST", "folders", json("ownerUuid", uuid, "owner", owner, "name", name), JsonObject.class);
    }

    /** Shares the folder with a player by name. */
    public static void shareFolder(Folder f, String playerName) {
        call("POST", "folders/" + q(f.id()) + "/share", json("name", playerName), JsonObject.class);
    }

    public static void deleteFolder(String id) {
        call("DELETE", "folders/" + q(id), null, JsonObject.class);
    }

    public static void leaveFolder(Folder f, String uuid) {
        call("POST", "folders/" + q(f.id()) + "/leave", json("uuid", uuid), JsonObject.class);
    }

    /** Suggests a description for the place at (x, z); the server keeps it for review. */
    public static void submitDescriptionRequest(Dim dim, int x, int z, String name, String text, String author) {
        call("POST", "description-requests", json("dim", dim(dim), "x", x, "z", z, "name", name, "text", text,
                "author", author), JsonObject.class);
    }
}
