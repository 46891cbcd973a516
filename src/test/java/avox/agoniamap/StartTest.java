package avox.agoniamap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import avox.agoniamap.screen.MapScreen;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The entrypoint from fabric.mod.json, key M, and the in-world waypoints. */
class StartTest {
    @Test
    void keyMOpensTheMapOnTheNextTick() {
        Game.MC.setScreen(null);
        Main.press(GLFW.GLFW_KEY_M);
        assertNull(Game.MC.screen);
        Game.MC.tick();
        assertInstanceOf(MapScreen.class, Game.MC.screen);
    }

    @Test
    void eachTickRefreshesWaypointsAndTheHudDrawsTheShownOnes() {
        // Facing "Lagret" (10600, -63050), a marker in a folder shared with the user: shown by default.
        Game.at(Level.OVERWORLD, 10420, -63200, -50.18f);
        Game.MC.setScreen(null);
        Game.waitFor(() -> WaypointData.get().stream().anyMatch(w -> w.id().equals("m:seed-2")));
        assertTrue(Game.find("Lagret").isPresent());
        assertTrue(Game.find("235m").isPresent());
        // The public marker "Marknaden" is city-like: hidden until toggled on.
        Game.at(Level.OVERWORLD, 10420, -63200, 67.09f);
        assertFalse(Game.find("Marknaden").isPresent());
        WaypointStore.toggle(WaypointData.cityId(Data.Dim.OVERWORLD, 10300, -63150), false);
        assertTrue(Game.find("Marknaden").isPresent());
        // Nothing in the world while the map is open.
        Game.openMap();
        assertFalse(Game.find("M").isPresent());
    }
}
