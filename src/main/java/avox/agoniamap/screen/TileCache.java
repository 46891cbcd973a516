package avox.agoniamap.screen;

import avox.agoniamap.AgoinaMap;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Downloads map tiles into memory and registers them as textures.
 */
public final class TileCache {
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /** Limits the number of concurrent tile downloads. */
    private static final Semaphore SLOTS = new Semaphore(6);

    /** tile key -> registered texture id, or MISSING when the tile failed. */
    private final Map<String, Identifier> ready = new ConcurrentHashMap<>();
    /**
     * Keys being downloaded right now. A failed add means a request for that tile is already
     * running.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /** Negative sentinel so failed tiles aren't requested every frame. */
    private static final Identifier MISSING = Identifier.fromNamespaceAndPath("agoina-map", "tile_missing");

    /** World-block size of one tile at zoom z (zoom 7 = 512). */
    public static int tileWorldSize(int zoom) {
        // Each zoom step out doubles the size: zoom 6 covers 1024 blocks and zoom 0 covers 65536.
        return 512 << (7 - zoom);
    }

    /** Tile zoom level (0..7) best matching the current view scale (screen px per block). */
    public static int zoomForScale(double pxPerBlock) {
        // zoom 7 = 1 px/block, each zoom step out halves detail.
        int z = (int) Math.round(7 + Math.log(pxPerBlock) / Math.log(2));
        return Math.max(0, Math.min(7, z));
    }

    /**
     * The world is part of the key, so the same tile coordinates in different worlds never
     * collide.
     */
    private static String key(String world, int z, int tx, int ty) {
        return world + "/" + z + "/" + tx + "_" + ty;
    }

    /**
     * Texture for a tile when it is ready, otherwise null; starts the download
     * if the tile is neither loaded nor in flight.
     */
    public Identifier get(String world, int z, int tx, int ty) {
        String k = key(world, z, tx, ty);
        Identifier id = ready.get(k);
        // MISSING is compared by identity and reported to callers as null.
        if (id == MISSING)
            return null;
        if (id != null)
            return id;
        // add is atomic, so only the first caller for a key starts a download.
        if (inFlight.add(k))
            load(world, z, tx, ty, k);
        return null;
    }

    /** An already-loaded tile texture, or null; never starts a download. */
    public Identifier peek(String world, int z, int tx, int ty) {
        Identifier id = ready.get(key(world, z, tx, ty));
        return id == MISSING ? null : id;
    }

    /**
     * When all 6 slots are busy, nothing is queued. The key is dropped from inFlight so a later
     * get tries again.
     */
    private void load(String world, int z, int tx, int ty, String k) {
        if (!SLOTS.tryAcquire()) {
            inFlight.remove(k);
            return; // retried when requested again
        }
        String relative = world + "/" + z + "/" + tx + "_" + ty + ".png";
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create(System.getProperty("agoniamap.tiles", "https://tiles.example/tiles/") + relative))
                .header("User-Agent", "AgoniaMap-mod").timeout(Duration.ofSeconds(20)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray())
                .whenComplete((res, err) -> {
                    // The slot is released first, on every outcome, before any early return.
                    SLOTS.release();
                    if (err != null || res == null || res.statusCode() != 200) {
                        // A failed tile stays MISSING for the life of this cache and is not
                        // fetched again.
                        ready.put(k, MISSING);
                        inFlight.remove(k);
                        return;
                    }
                    byte[] bytes = res.body();
                    // The response arrives on the HTTP client's thread. Decoding and texture
                    // registration are handed to the client thread.
                    Minecraft.getInstance().execute(() -> {
                        try {
                            NativeImage img = NativeImage.read(bytes);
                            DynamicTexture tex = new DynamicTexture(() -> "", img);
                            Identifier id = Identifier.fromNamespaceAndPath("agoina-map", "tile/" + world + "/" + z + "/" + tx + "_" + ty);
                            Minecraft.getInstance().getTextureManager().register(id, tex);
                            ready.put(k, id);
                        } catch (Exception e) {
                            AgoinaMap.LOGGER.warn("tile decode {} failed: {}", k, e.toString());
                            ready.put(k, MISSING);
                        } finally {
                            // ready is always set before the key leaves inFlight, so a concurrent
                            // get never sees neither and never starts a duplicate download.
                            inFlight.remove(k);
                        }
                    });
                });
    }
}
