/*
 * Checks the Spelare tab from the map opened at overworld (10420, -63200). Search filters the
 * list, and a row starts following a player into his dimension. The player panel shows his health,
 * dimension and position, and the test moves him by editing his entry in the server store.
 */
package avox.agoniamap.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import avox.agoniamap.Game;

import com.google.gson.JsonObject;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The player list, the player panel and following. */
class PlayersTest {
    @Test
    void searchFollowAndThePlayerPanel() {
        Game.at(Level.OVERWORLD, 10420, -63200, 0);
        Game.openMap();
        Game.click("Spelare");
        assertTrue(Game.drew("Alex", false) && Game.drew("Kaja", false) && Game.drew("Steve", false));
        Game.click("Sök spelare…");
        // The search ignores case: "st" keeps Steve and drops Alex.
        Game.type("st");
        assertFalse(Game.drew("Alex", false));

        // Clicking a sidebar row (x < 168) follows the player, switching to the Nether and
        // centring on him. Clicking his map label (x >= 168) opens the panel.
        Game.click(Game.all("Steve").stream().filter(o -> o.center().x < 168).findFirst().orElseThrow());
        assertTrue(Game.find("Följer Steve").isPresent());
        assertTrue(Game.find("Nether").isPresent());
        assertEquals("X 1320  Z -7880", Game.coordsAt(404, 200));

        Game.click(Game.all("Steve").stream().filter(o -> o.center().x >= 168).findFirst().orElseThrow());
        assertTrue(Game.find("Health: 12 / 20").isPresent());
        assertTrue(Game.find("Dimension: Nether").isPresent());
        assertTrue(Game.find("X 1320   Z -7880").isPresent());
        // The health bar is 148 px at full health, so 12 of 20 fills 148 * 12 / 20 = 88 px.
        assertTrue(Game.frame().stream().anyMatch(o -> o.color() == 0xFFEF4444 && o.x2() - o.x1() == 148 * 12 / 20));
        Game.click("Sluta följa");
        Game.click("Följ");

        // Steve goes through a portal: the map follows him into the overworld.
        JsonObject steve = Game.held("players", "name", "Steve");
        // Editing his held entry moves him. While the map is following him, it changes dimension
        // with him.
        steve.addProperty("world", "world");
        steve.addProperty("x", 10000.0);
        steve.addProperty("z", -63000.0);
        Game.waitFor(() -> Game.coordsAt(404, 200).equals("X 10000  Z -63000"));
        assertTrue(Game.find("Dimension: Overworld").isPresent());

        // Dragging ends following. When Steve moves on, only the panel updates, and the centre
        // keeps its dragged spot at 9970.
        Game.drag(450, 200, 30, 0);
        assertTrue(Game.find("Följ").isPresent());
        steve.addProperty("x", 10100.0);
        Game.waitFor(() -> Game.find("X 10100   Z -63000").isPresent());
        assertEquals("X 9970  Z -63000", Game.coordsAt(404, 200));
    }
}
