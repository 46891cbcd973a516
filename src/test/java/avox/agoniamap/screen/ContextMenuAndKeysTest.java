/*
 * Covers the map's right-click menu, temp pings and keyboard handling, each starting from a
 * freshly opened map in the overworld at (10420, -63200). Button 1 opens the menu. Copy and temp
 * creation act on the point that was clicked. Escape peels back one layer at a time: the focused
 * field, the menu, the panel, and last of all the screen.
 */
package avox.agoniamap.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import avox.agoniamap.Data;
import avox.agoniamap.Game;
import avox.agoniamap.TempStore;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The right-click menu with temp pings, and the keys. */
class ContextMenuAndKeysTest {
    MapScreen s;

    @BeforeEach
    void open() {
        Game.at(Level.OVERWORLD, 10420, -63200, 0);
        s = Game.openMap();
    }

    @Test
    void copyCoordinatesAndTempMarkers() throws Exception {
        // (500, 300) is 96 px right of and 100 px below the centre (404, 200). At 2 blocks per
        // pixel that gives x 10420 + 192 = 10612 and z -63200 + 200 = -63000.
        Game.clickAt(500, 300, 1);
        Game.click("Kopiera koordinater");
        assertEquals("10612 ~ -63000", Game.MC.keyboardHandler.getClipboard());

        Game.clickAt(500, 300, 1);
        Game.click("Skapa temporär markör");
        // The ping takes the current dimension and is written to the file at once.
        assertEquals(new TempStore.Temp(10612, -63000, Data.Dim.OVERWORLD), TempStore.list().get(0));
        Path file = Game.DIR.resolve("config/agonia-map-temp.json");
        assertEquals("[{\"x\":10612,\"z\":-63000,\"dim\":\"OVERWORLD\"}]", Files.readString(file));

        Game.click("Temp 10612,-63000");
        assertTrue(Game.find("X 10612   Z -63000").isPresent());
        Game.click(Game.all("Centrera").get(0));
        assertEquals("X 10612  Z -63000", Game.coordsAt(404, 200));
        Game.click("Ta bort");
        assertTrue(TempStore.list().isEmpty());
        // Removing the last ping rewrites the file as an empty array.
        assertEquals("[]", Files.readString(file));
        assertFalse(Game.find("Temp-markör").isPresent());
    }

    @Test
    void typingBackspaceAndEscapeOneLayerAtATime() {
        Game.click("Spelare");
        Game.click("Sök spelare…");
        Game.type("Kajx");
        Main.press(GLFW.GLFW_KEY_BACKSPACE);
        // Backspace removed the x, so "Kaj" matches Kaja. Alex is filtered out of the sidebar
        // list.
        assertTrue(Game.find("Kaja").isPresent());
        assertFalse(Game.drew("Alex", false));
        Main.press(GLFW.GLFW_KEY_ESCAPE);           // the field lets go first
        Game.type("z");
        // After Escape the field no longer takes keys, so the typed z is not added and the query
        // stays "Kaj".
        assertTrue(Game.find("Kaj").isPresent());

        Game.click("Novem City");
        Game.clickAt(500, 300, 1);
        Main.press(GLFW.GLFW_KEY_ESCAPE);
        // The first Escape closes only the context menu; the city panel stays open.
        assertFalse(Game.find("Kopiera koordinater").isPresent());
        assertTrue(Game.find("Kategori: Stad").isPresent());
        Main.press(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(Game.find("Kategori: Stad").isPresent());
        assertSame(s, Game.MC.screen);
        Main.press(GLFW.GLFW_KEY_ESCAPE);
        // With the panel closed, the next Escape closes the map screen itself.
        assertNull(Game.MC.screen);
    }
}
