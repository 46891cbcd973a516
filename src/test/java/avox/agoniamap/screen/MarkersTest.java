/*
 * Works the Markörer tab through the test host, opened at overworld (10420, -63200). The tests
 * create, edit and delete markers and create, share, delete and leave folders. They check the
 * server store through Game.held as well as what is drawn. A sidebar row and its map label share
 * their text, so the two are told apart by x against the 168 px sidebar edge.
 */
package avox.agoniamap.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import avox.agoniamap.Game;
import avox.agoniamap.WaypointStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.gui.GuiGraphicsExtractor.Op;
import net.minecraft.client.main.Main;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Own markers and shared folders. */
class MarkersTest {
    @BeforeEach
    void open() {
        Game.at(Level.OVERWORLD, 10420, -63200, 0);
        Game.openMap();
        Game.click("Markörer");
    }

    /**
     * Returns the sidebar copy of a label: the first op with this text centred left of x 168,
     * where the map viewport begins.
     */
    static Op row(String name) {
        return Game.all(name).stream().filter(o -> o.center().x < 168).findFirst().orElseThrow();
    }

    @Test
    void createEditAndDeleteAMarker() {
        Game.click("＋ Lägg till");
        // In placement mode, a 50 px drag left puts the new marker 100 blocks east, at 10520.
        Game.drag(450, 200, -50, 0);
        Game.click("Placera här");
        assertTrue(Game.find("Ny markör @ 10520,-63200").isPresent());
        Game.click("Namn");
        Game.type("Bas");
        Game.click("Mapp: Ingen mapp");
        Game.click("Global Waypoint");
        Game.click("Skapa");
        // m is the object held in the store. The later check on m after Spara depends on the save
        // changing this same object.
        JsonObject m = Game.held("markers", "name", "Bas");
        assertEquals(10520, m.get("x").getAsInt());
        assertEquals("seed-f1", m.get("folderId").getAsString());
        assertEquals(Game.UUID, m.get("ownerUuid").getAsString());
        assertTrue(m.get("global").getAsBoolean());
        Game.waitFor(() -> Game.drew("Bas", false));

        // Clicking the marker's label on the map, right of x 168, opens the editor. Three
        // backspaces then clear "Bas" before the new name is typed.
        Game.click(Game.all("Bas").stream().filter(o -> o.center().x >= 168).findFirst().orElseThrow());
        assertTrue(Game.find("Redigera @ 10520,-63200").isPresent());
        Game.click("Bas");
        for (int i = 0; i < 3; i++) Main.press(GLFW.GLFW_KEY_BACKSPACE);
        Game.type("Hem");
        Game.click("Spara");
        assertEquals("Hem", m.get("name").getAsString());

        Game.waitFor(() -> Game.drew("Hem", false));
        // The pencil of the Hem row is the one with the same top y.
        Op edit = Game.all("✎").stream().filter(o -> o.y1() == row("Hem").y1()).findFirst().orElseThrow();
        Game.click(edit);
        Game.click("Ta bort");
        assertNull(Game.held("markers", "id", m.get("id").getAsString()));
    }

    @Test
    void rowsCentreFilterAndToggleTheirWaypoint() {
        // After the drag away, clicking the Lagret row centres the view on it at (10600, -63050).
        Game.drag(450, 200, 100, 100);
        Game.click(row("Lagret"));
        assertEquals("X 10600  Z -63050", Game.coordsAt(404, 200));

        Op lagret = row("Lagret");
        // A click at x 131, just below the row's top, hits its waypoint toggle and hides waypoint
        // m:seed-2.
        Game.clickAt(131, lagret.y1() + 3, 0);
        assertFalse(WaypointStore.shown("m:seed-2", true));

        // The search ignores case: "lag" keeps Lagret.
        Game.click("Sök…");
        Game.type("lag");
        assertTrue(Game.drew("Lagret", false));
        assertFalse(Game.drew("Novem City", false));
    }

    @Test
    void foldersAreCreatedSharedDeletedAndLeft() {
        Game.click("Ny mapp");
        Game.type("Resor");
        Main.press(GLFW.GLFW_KEY_ENTER);
        JsonObject f = Game.held("folders", "name", "Resor");
        assertEquals(Game.UUID, f.get("ownerUuid").getAsString());
        Game.waitFor(() -> Game.find("📁 Resor").isPresent());

        Game.click("🔗");
        assertTrue(Game.find("Dela \"Resor\" med:").isPresent());
        Game.type("Alex");
        Main.press(GLFW.GLFW_KEY_ENTER);
        // Sharing stores the typed name lower-cased.
        assertEquals("alex", f.getAsJsonArray("shared").get(0).getAsString());

        // The folder's x button is found by matching the folder header's top y.
        Game.click(Game.all("x").stream().filter(o -> o.y1() == Game.find("📁 Resor").get().y1()).findFirst().orElseThrow());
        assertNull(Game.held("folders", "name", "Resor"));

        // This folder belongs to another owner and is shared only with tester. It is added to the
        // store directly, so the map is reopened to fetch it. Clicking lämna empties its shared
        // list.
        JsonObject other = JsonParser.parseString("{\"id\": \"t1\", \"name\": \"Fika\", \"ownerUuid\": \"x\", "
                + "\"shared\": [\"tester\"]}").getAsJsonObject();
        Game.SERVER.store().getAsJsonArray("folders").add(other);
        Game.openMap();
        Game.click("Markörer");
        Game.click(Game.all("lämna").stream().filter(o -> o.y1() == Game.find("📁 Fika").get().y1()).findFirst().orElseThrow());
        assertTrue(other.getAsJsonArray("shared").isEmpty());
        Game.waitFor(() -> !Game.find("📁 Fika").isPresent());
    }
}
