package avox.agoniamap.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads place icons on demand, one download per id per session, cached as Identifiers.
 */
public final class IconCache {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .build();
    // Cap concurrent downloads; a few at a time.
    private static final Semaphore SLOTS = new Semaphore(6);
    /**
     * Holds real icon ids or MISSING. Both end further downloads for that id.
     */
    private final Map<String, Identifier> ready = new ConcurrentHashMap<>();
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Failure sentinel, compared by identity in get(). A failed id stays blank for this cache's
     * lifetime.
     */
    private static final Identifier MISSING = Identifier.fromNamespaceAndPath("agoina-map", "icon_missing");

    /** Icon texture for iconId if loaded, else null (draws a filled tile, then the real icon when it arrives). */
    public Identifier get(String iconId) {
        if (iconId == null || iconId.isEmpty()) return null;
        Identifier id = ready.get(iconId);
        if (id == MISSING) return null;
        if (id != null) return id;
        // Only the caller that adds the id starts a download. Others get null until it finishes.
        if (inFlight.add(iconId)) load(iconId);
        return null;
    }

    private static String safe(String iconId) {
        // Unlike HeadCache, other characters become '_' rather than being dropped, and '/', '.',
        // '_' and '-' are kept: "Town Hall" becomes "town_hall".
        return iconId.toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
    }

    private void load(String iconId) {
        // tryAcquire never blocks the render thread. Clearing inFlight means a later get() tries
        // again instead of waiting forever.
        if (!SLOTS.tryAcquire()) { inFlight.remove(iconId); return; }   // at cap, skip; retried on a later get
        // The id is percent-encoded (a space as %20), so any id makes a valid address.
        String url = System.getProperty("agoniamap.icons", "https://maps.example/images/icon/registered/")
                + URLEncoder.encode(iconId, StandardCharsets.UTF_8).replace("+", "%20") + ".png";
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "AgoniaMap-mod")
                        .timeout(java.time.Duration.ofSeconds(20))
                        .GET().build(), HttpResponse.BodyHandlers.ofByteArray())
            .whenComplete((res, err) -> {
                // Released first so the slot returns on success, error and failure status alike.
                SLOTS.release();
                if (err != null || res == null || res.statusCode() != 200) {   // HTTP errors don't throw
                    ready.put(iconId, MISSING);
                    inFlight.remove(iconId);
                    return;
                }
                byte[] bytes = res.body();
                Minecraft.getInstance().execute(() -> {   // GL work on the render thread
                    try {
                        NativeImage img = NativeImage.read(bytes);
                        AbstractTexture tex = new DynamicTexture(() -> "", img);
                        // The hash of the raw id keeps ids that safe() folds together apart.
                        Identifier id = Identifier.fromNamespaceAndPath("agoina-map",
                                "icon/" + safe(iconId) + "_" + Integer.toHexString(iconId.hashCode()));
                        Minecraft.getInstance().getTextureManager().register(id, tex);
                        // Registration and the ready entry happen together on the render thread.
                        // get() never returns an id that isn't registered yet.
                        ready.put(iconId, id);
                    } catch (Exception e) {
                        ready.put(iconId, MISSING);
                    } finally { inFlight.remove(iconId); }
                });
            });
    }
}
