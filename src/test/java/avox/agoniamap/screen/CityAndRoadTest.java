/*
 * Drives the city and road panels through the booted client by clicking drawn text and GUI
 * positions. The map centre is (404, 200): the middle of the 640 x 400 screen to the right of the
 * 168-pixel sidebar. After Centrera, the coordinates read at that point show where the view went.
 * Submitted description requests are read back from the server's store.
 */
package avox.agoniamap.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import avox.agoniamap.Data;
import avox.agoniamap.Game;
import avox.agoniamap.WaypointData;
import avox.agoniamap.WaypointStore;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The city and road panels. */
class CityAndRoadTest {
    @Test
    void cityPanelShowsCentresTogglesItsWaypointAndSendsADescription() {
        Game.at(Level.OVERWORLD, 10420, -63200, 0);
        Game.openMap();
        Game.click("Novem City");
        // The panel separates X and Z with three spaces, while the cursor readout uses two.
        assertTrue(Game.find("X 10400   Z -63300").isPresent());
        assertTrue(Game.find("Kategori: Stad").isPresent());
        assertTrue(Game.find("Novem City är serverns").isPresent());
        Game.click(Game.all("Centrera").get(0));
        // (404, 200) is the centre of the map area, halfway between x 168 and x 640. After
        // centring, it reads the city's own coordinates.
        assertEquals("X 10400  Z -63300", Game.coordsAt(404, 200));

        String wid = WaypointData.cityId(Data.Dim.OVERWORLD, 10400, -63300);
        Game.click("Visa i världen");
        // City waypoints default to hidden, so one click turns this one on.
        assertTrue(WaypointStore.shown(wid, false));

        Game.click("✎");
        Game.click("Avbryt");
        // Avbryt closes the editor without sending, so the Skicka button is gone.
        assertFalse(Game.find("Skicka").isPresent());
        Game.click("✎");
        // The editor opens pre-filled with the current description, so typed text is appended to
        // it.
        Game.type(" Nytt torg.");
        // Enter inserts a newline instead of submitting, which produces the "\n" checked below.
        Main.press(GLFW.GLFW_KEY_ENTER);
        Game.type("Rad 2");
        Game.click("Skicka");
        assertTrue(Game.find("Skickad för granskning ✓").isPresent());
        String text = Game.held("descriptionRequests", "name", "Novem City").get("text").getAsString();
        assertTrue(text.startsWith("Novem City är serverns") && text.endsWith("mot norr. Nytt torg.\nRad 2"), text);
    }

    @Test
    void aLongDescriptionScrollsUnderTheWheel() {
        // Put into the store before the map opens, so that this snapshot carries it under its
        // "dim/x/z" key.
        Game.SERVER.store().getAsJsonObject("descriptions").addProperty("overworld/10850/-62900",
                "Första raden. " + "Hamnen har kajer och lager. ".repeat(40));
        Game.at(Level.OVERWORLD, 10420, -63200, 0);
        Game.openMap();
        Game.click("Hamnstad");
        assertTrue(Game.find("Första raden. Hamnen har").isPresent());
        // (80, 300) lies in the sidebar (x < 168). A negative delta scrolls down, moving the first
        // line out of view.
        Main.scroll(80, 300, -3);
        Game.frame();
        assertFalse(Game.find("Första raden. Hamnen har").isPresent());
    }

    @Test
    void aClickNearARoadOpensItsPanel() {
        Game.at(Level.NETHER, 1300, -7900, 0);
        MapScreen s = Game.openMap();
        // Waits because the snapshot loads asynchronously and may be drawn before its roads
        // arrive.
        Game.waitFor(() -> s.data.roads().size() == 2);
        // Östra isvägen runs east from the centre at scale 0.5: (1450, -7900) is (479, 200); 3 px off is near enough.
        Game.clickAt(479, 203, 0);
        assertTrue(Game.find("Östra isvägen").isPresent());
        assertTrue(Game.find("Typ: Isväg").isPresent());
        Game.click(Game.all("Centrera").get(0));
        assertEquals("X 1400  Z -7900", Game.coordsAt(404, 200));
        Main.press(GLFW.GLFW_KEY_ESCAPE);
        // At 0.5 px per block, 6 px is 12 blocks from the road. Escape first closed the road
        // panel.
        Game.clickAt(404 + 60, 206, 0);   // 6 px off: nothing opens
        assertFalse(Game.find("Väg").isPresent());
    }
}
