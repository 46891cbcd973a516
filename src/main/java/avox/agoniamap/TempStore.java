/*
 * Keeps map pings (x, z, dimension) in a memory list backed by a JSON array file in the loader's
 * config directory. The file is read lazily, once, on the first call to any public method, and
 * each add or remove rewrites the whole file. Load and save failures are only logged, leaving the
 * in-memory list as it stands.
 */
package avox.agoniamap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Local, temporary map pings (the "Temp" marker). Persisted to a small file in the config dir;
 * they're removed only when you delete them.
 */
public final class TempStore {
    private TempStore() {
    }

    public record Temp(int x, int z, Data.Dim dim) {
    }

    private static final Gson GSON = new Gson();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("agonia-map-temp.json");
    /**
     * Copy-on-write lets callers iterate the list returned by list() while adds and removes
     * happen.
     */
    private static final List<Temp> LIST = new CopyOnWriteArrayList<>();
    private static boolean loaded = false;

    private static synchronized void ensureLoaded() {
        if (loaded) return;
        // Marked loaded before reading, so a failed load is never retried and entries parsed
        // before the failure stay in the list.
        loaded = true;
        try {
            if (Files.exists(FILE)) {
                JsonArray arr = GSON.fromJson(Files.readString(FILE), JsonArray.class);
                if (arr != null) {
                    for (JsonElement el : arr) {
                        JsonObject o = el.getAsJsonObject();
                        // An unknown dimension name throws here and aborts the rest of the load.
                        Data.Dim d = Data.Dim.valueOf(o.get("dim").getAsString());
                        LIST.add(new Temp(o.get("x").getAsInt(), o.get("z").getAsInt(), d));
                    }
                }
            }
        } catch (Exception e) {
            AgoinaMap.LOGGER.warn("temp waypoints load failed: {}", e.toString());
        }
    }

    private static void save() {
        try {
            JsonArray arr = new JsonArray();
            for (Temp t : LIST) {
                JsonObject o = new JsonObject();
                o.addProperty("x", t.x());
                o.addProperty("z", t.z());
                o.addProperty("dim", t.dim().name());
                arr.add(o);
            }
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(arr));
        } catch (Exception e) {
            AgoinaMap.LOGGER.warn("temp waypoints save failed: {}", e.toString());
        }
    }

    public static List<Temp> list() {
        ensureLoaded();
        // Returns the live list; changes made through it bypass save().
        return LIST;
    }

    /** Add a temp at fixed map coordinates. */
    public static Temp add(int x, int z, Data.Dim dim) {
        ensureLoaded();
        Temp t = new Temp(x, z, dim);
        LIST.add(t);
        save();
        return t;
    }

    public static void remove(Temp t) {
        ensureLoaded();
        // Record equality removes the first ping with equal x, z and dim, so duplicates go one per
        // call.
        LIST.remove(t);
        save();
    }
}
