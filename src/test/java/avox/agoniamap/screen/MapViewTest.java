/*
 * Drives the whole map screen through the Game and Main test host and reads back each frame's draw
 * operations: blits by texture path, fills by colour and text by label. Each test starts with the
 * map open at overworld (10420, -63200). The coordinate readout at (404, 200), the centre of the
 * map area, tells where the view is.
 */
package avox.agoniamap.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import avox.agoniamap.Data;
import avox.agoniamap.Game;
import avox.agoniamap.TempStore;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor.Op;
import net.minecraft.client.main.Main;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The map view, its overlays and the layer toggles. */
class MapViewTest {
    MapScreen s;

    @BeforeEach
    void open() {
        Game.at(Level.OVERWORLD, 10420, -63200, 0);
        s = Game.openMap();
    }

    /**
     * Counts the frame's textured ops whose path starts with the prefix. Tile paths run
     * tile/<world>/<zoom>/, so a prefix can select one world and zoom.
     */
    static long blits(String prefix) {
        return Main.frame().ops().stream().filter(o -> o.texture() != null && o.texture().path().startsWith(prefix)).count();
    }

    /**
     * True when any fill in the frame has exactly this colour, alpha included.
     */
    static boolean filled(int color) {
        return Game.frame().stream().anyMatch(o -> o.kind().equals("fill") && o.color() == color);
    }

    @Test
    void tilesLoadAndCoarserLayersStandInUnderThem() {
        // Nine zoom-7 tiles cover the first view. One notch out loads a single zoom-6 tile. Back
        // at 7, that tile is drawn first, beneath the nine, which makes ten.
        Game.waitFor(() -> blits("tile/world/7/") == 9);
        assertEquals(0, blits("tile/world/6/"));
        Main.scroll(404, 200, -1);                      // zoom 6 fetches its tile
        Game.waitFor(() -> blits("tile/world/6/") == 1);
        Main.scroll(404, 200, 1);                       // back at 7, the loaded 6 draws beneath
        List<Op> tiles = Main.frame().ops().stream().filter(o -> o.texture() != null && o.texture().path().startsWith("tile/")).toList();
        assertTrue(tiles.get(0).texture().path().startsWith("tile/world/6/"));
        assertEquals(10, tiles.size());
    }

    @Test
    void dragPansWheelZoomsAroundTheCursorAndCentreReturns() {
        assertEquals("X 10420  Z -63200", Game.coordsAt(404, 200));
        // A 50 px drag left moves the centre 100 blocks east, so the view starts at half a pixel
        // per block. One notch in doubles that. The block under (550, 100), which is 146 px right
        // of and 100 px above the centre, stays put, so the centre shifts by 146 and -100 blocks.
        Game.drag(450, 200, -50, 0);
        assertEquals("X 10520  Z -63200", Game.coordsAt(404, 200));
        String under = Game.coordsAt(550, 100);
        Main.scroll(550, 100, 1);
        assertEquals(under, Game.coordsAt(550, 100));
        assertEquals("X 10666  Z -63300", Game.coordsAt(404, 200));
        // The C key and the Centrera button both bring the view back to the player.
        Main.press(GLFW.GLFW_KEY_C);
        assertEquals("X 10420  Z -63200", Game.coordsAt(404, 200));
        Game.drag(450, 200, 80, 40);
        Game.click(Game.all("Centrera").get(0));
        assertEquals("X 10420  Z -63200", Game.coordsAt(404, 200));
    }

    @Test
    void elytraZoneShowsInTheOverworldWhenZoomedOut() {
        // Both fills of the zone appear only after three notches out, and they vanish in the
        // Nether.
        assertFalse(filled(0xCCEF4444));
        for (int i = 0; i < 3; i++) Main.scroll(404, 200, -1);
        assertTrue(filled(0xCCEF4444) && filled(0x22EF4444));
        Game.click("Nether");
        assertFalse(filled(0xCCEF4444));
    }

    @Test
    void dimensionChipsSwitchAndReload() {
        Game.click("Nether");
        // Switching dimension reloads data and tiles. The Nether has two roads and four zoom-3
        // tiles, and the End has no roads.
        Game.waitFor(() -> s.data.roads().size() == 2);
        Game.waitFor(() -> blits("tile/world_nether/3/") == 4);
        Game.click("End");
        Game.waitFor(() -> s.data.roads().isEmpty() && s.data.pois().get(0).name().equals("Yttre ön"));
    }

    @Test
    void overlaysDrawByCategoryAndZoom() {
        for (String t : List.of("Novem City", "Hamnstad", "End Portal", "Gruvan", "Alex", "Marknaden", "Lagret")) {
            assertTrue(Game.drew(t, true), t);
        }
        TempStore.add(10500, -63100, Data.Dim.OVERWORLD);
        assertTrue(Game.drew("Temp 10500,-63100", true));
        for (int i = 0; i < 3; i++) Main.scroll(404, 200, -1);   // zoom level 3: other places hide
        // At level 3, plain places such as Gruvan drop out, while the end portal and the capital
        // stay.
        assertFalse(Game.drew("Gruvan", true));
        assertTrue(Game.drew("End Portal", true) && Game.drew("Novem City", true));
    }

    @Test
    void anIconIdWithASpaceLoadsLikeAnyOther() {
        // The POI goes straight into the shared server store, so the map is reopened to load it,
        // and finally removes it again for the other tests. The icon id is fetched as
        // stora_torget_, lower-cased with its space turned into an underscore.
        JsonArray pois = Game.SERVER.store().getAsJsonObject("pois").getAsJsonArray("overworld");
        JsonObject torget = new Gson().fromJson("{\"name\": \"Torget\", \"x\": 10420, \"z\": -63250, \"icon\": \"Stora torget\"}", JsonObject.class);
        pois.add(torget);
        try {
            Game.openMap();
            assertTrue(Game.drew("Torget", true));
            Game.waitFor(() -> blits("icon/stora_torget_") == 1 && blits("icon/squaremarker") == 2);
        } finally {
            pois.remove(torget);
        }
    }

    @Test
    void netherShowsRoadsAndProjectedOverworldPlacesAndPlayers() {
        Game.at(Level.NETHER, 1300, -7900, 0);
        s = Game.openMap();
        Game.waitFor(() -> s.data.roads().size() == 2);
        for (String t : List.of("Nethernavet", "Steve", "Alex", "Novem City", "Hamnstad")) assertTrue(Game.drew(t, true), t);
        // Alex stands at (10460.5, -63180.5) in the overworld: (1307, -7898) here, 7 px right of the centre at scale 1.
        s.cam.scale = 1;
        // Scale 1 makes one block one pixel, so the 7-block offset becomes 7 px from the map
        // centre at x 404.
        Op alex = Game.find("Alex").orElseThrow();
        assertEquals(1307 - 1300 + 404, alex.center().x, 25);
        assertTrue(filled(-16733441) && filled(-5952982));
        // The public, global overworld marker Marknaden (10300, -63150) shows at (1287, -7894) here.
        assertEquals(1287 - 1300 + 404, Game.find("Marknaden").orElseThrow().center().x, 25);
        Game.click("End");                           // where it has no position: neither drawn nor listed
        Game.click("Markörer");
        assertTrue(Game.all("Marknaden").isEmpty());
    }

    @Test
    void eachLayerToggleHidesItsLayer() {
        Game.click("Inställningar");
        Map<String, String> layers = Map.of("Spelare", "Alex", "Platser", "Novem City", "Cities", "Hamnstad",
                "Egna", "Lagret", "End portals", "End Portal", "Annat", "Gruvan");
        // Each toggle is clicked twice, hiding and then restoring its layer. That way every round
        // starts with all layers shown, whatever order Map.of iterates in.
        layers.forEach((toggle, shown) -> {
            Game.click(toggle);
            assertFalse(Game.drew(shown, true), toggle);
            Game.click(toggle);
            assertTrue(Game.drew(shown, true), toggle);
        });
        // Tiles must be loaded first, or zero blits after Karta would prove nothing.
        Game.waitFor(() -> blits("tile/") > 0);
        Game.click("Karta");
        assertEquals(0, blits("tile/"));
        // Rutnät turns on the grid, which is drawn as fills of this colour.
        Game.click("Rutnät");
        assertTrue(filled(0x18FFFFFF));
    }
}
