/*
 * Sets up the client side of the mod when the game starts. It registers the waypoint HUD and binds
 * the map key, then hooks the end of every client tick. There, each queued key press opens the map
 * screen. While a world is loaded, the same hook also asks the waypoint list to refresh for the
 * current dimension.
 */
package avox.agoniamap;

import avox.agoniamap.screen.MapScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint: the in-world waypoint HUD, key M for the map, and the waypoint refresh each tick. */
public class AgoinaMap implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("agoina-map");

    @Override
    public void onInitializeClient() {
        WaypointHud.register();
        KeyMapping open = KeyBindingHelper.registerKeyBinding(
                new KeyMapping("key.agoina-map.open", GLFW.GLFW_KEY_M, KeyMapping.Category.MISC));
        // The while loop drains every press queued since the last tick. Each press sets a fresh
        // MapScreen, so only the last one stays open.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (open.consumeClick()) client.setScreen(new MapScreen());
            // Skipped while client.level is null. The dimension text goes through Dim.fromMcKey,
            // so anything that names neither the nether nor the end counts as the overworld.
            if (client.level != null) WaypointData.maybeRefresh(Data.Dim.fromMcKey(client.level.dimension().toString()));
        });
    }
}
