package avox.agoniamap.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Loads player face images once per UUID in the background (mc-heads.net) and registers them as
 * textures. get(uuid) returns the face's Identifier when ready, otherwise null (a neutral dot is drawn
 * until the head arrives).
 */
public final class HeadCache {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .build();
    /**
     * Shared by every HeadCache instance: at most 4 face downloads run at once across all of them.
     */
    private static final Semaphore SLOTS = new Semaphore(4);
    private final Map<String, Identifier> ready = new ConcurrentHashMap<>();
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Sentinel for a failed load. get() compares it by identity, so a failed UUID is not retried
     * while this cache lives.
     */
    private static final Identifier MISSING = Identifier.fromNamespaceAndPath("agoina-map", "head_missing");

    /** Head texture for uuid if loaded, else null (draws a dot, then real head when it arrives). */
    public Identifier get(String uuid) {
        if (uuid == null || uuid.isEmpty()) return null;
        Identifier id = ready.get(uuid);
        if (id == MISSING) return null;
        if (id != null) return id;
        // add() is false while a download for this UUID is pending, so repeated calls each frame
        // start only one request.
        if (inFlight.add(uuid)) load(uuid);
        return null;
    }

    /**
     * Texture paths allow only a limited character set, so everything but lowercase letters and
     * digits is dropped, e.g. "AB-12" becomes "ab12".
     */
    private static String safe(String uuid) {
        return uuid.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    private void load(String uuid) {
        if (!SLOTS.tryAcquire()) { inFlight.remove(uuid); return; }   // at cap, skip; retried on a later get
        String url = System.getProperty("agoniamap.heads", "https://mc-heads.net/avatar/") + uuid + "/32";
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create(url))
                        .header("User-Agent", "AgoniaMap-mod")
                        .timeout(java.time.Duration.ofSeconds(20))
                        .GET().build(), HttpResponse.BodyHandlers.ofByteArray())
            .whenComplete((res, err) -> {
                // Released before any early return, so every outcome gives the slot back.
                SLOTS.release();
                // Non-200 statuses arrive as normal responses and are stored as MISSING, like
                // network errors.
                if (err != null || res == null || res.statusCode() != 200) {
                    ready.put(uuid, MISSING);
                    inFlight.remove(uuid);
                    return;
                }
                byte[] bytes = res.body();
                // inFlight is cleared only in the finally, after registration, so a get() during
                // decoding cannot start a second download.
                Minecraft.getInstance().execute(() -> {   // GL on the render thread
                    try {
                        NativeImage img = NativeImage.read(bytes);
                        AbstractTexture tex = new DynamicTexture(() -> "", img);
                        Identifier id = Identifier.fromNamespaceAndPath("agoina-map", "head/" + safe(uuid));
                        Minecraft.getInstance().getTextureManager().register(id, tex);
                        ready.put(uuid, id);
                    } catch (Exception e) {
                        ready.put(uuid, MISSING);
                    } finally { inFlight.remove(uuid); }
                });
            });
    }
}
