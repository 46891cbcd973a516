package avox.agoniamap;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-waypoint shown overrides, keyed by the waypoint's stable id and persisted to the config dir.
 * Only overrides that differ from the default are kept.
 */
public final class WaypointStore {
    private WaypointStore() {
    }

    private static final Gson GSON = new Gson();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("agonia-map-waypoints.json");
    /**
     * Only values that differ from the default are stored. A missing key means the caller's
     * default applies, so the same id can read differently under another default.
     */
    private static final Map<String, Boolean> OVERRIDES = new ConcurrentHashMap<>();
    private static boolean loaded = false;

    /**
     * Loads at most once, and the flag is set first. A non-boolean value throws and stops the
     * load, keeping the entries read so far.
     */
    private static synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                JsonObject o = GSON.fromJson(Files.readString(FILE), JsonObject.class);
                if (o != null) {
                    for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                        OVERRIDES.put(e.getKey(), e.getValue().getAsBoolean());
                    }
                }
            }
        } catch (Exception e) {
            AgoinaMap.LOGGER.warn("waypoints load failed: {}", e.toString());
        }
    }

    private static void save() {
        try {
            JsonObject o = new JsonObject();
            // Rewrites the whole file on every change. A failed write is only logged.
            OVERRIDES.forEach(o::addProperty);
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(o));
        } catch (Exception e) {
            AgoinaMap.LOGGER.warn("waypoints save failed: {}", e.toString());
        }
    }

    /** Effective shown state (override, else the supplied default). */
    public static boolean shown(String id, boolean defaultShown) {
        ensureLoaded();
        return OVERRIDES.getOrDefault(id, defaultShown);
    }

    /** Flip shown and persist (an override equal to the default is dropped). */
    public static void toggle(String id, boolean defaultShown) {
        ensureLoaded();
        // Example for a city (default hidden): with no override, next is true and is stored.
        // Toggling again gives false, which equals the default, so the key is removed.
        boolean next = !shown(id, defaultShown);
        if (next == defaultShown) OVERRIDES.remove(id);
        else OVERRIDES.put(id, next);
        save();
    }

    /** Set an explicit shown state (an override equal to the default is dropped). */
    public static void set(String id, boolean value, boolean defaultShown) {
        ensureLoaded();
        // Storing only differences keeps the file small, and ids left at their default take no
        // space.
        if (value == defaultShown) OVERRIDES.remove(id);
        else OVERRIDES.put(id, value);
        save();
    }

    /** Set an explicit shown state against a default of shown. */
    public static void setShown(String id, boolean value) {
        set(id, value, true);
    }
}
