/*
 * Exercises the waypoint list and the HUD. One test drives refreshes by hand: it reads ids built
 * as "c:dim/x/z" for cities and "m:" plus the server id for markers, and it checks that a second
 * refresh for the same dimension is held back. A change of dimension is let through. The other
 * test places temp pings and reads the HUD's distance labels. A ping is converted between
 * overworld and nether at 8 to 1, and it is not drawn in the end.
 */
package avox.agoniamap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.Optional;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The waypoint list's refresh and ids, and the HUD's conversion between dimensions. */
class WaypointTest {
    static Optional<WaypointData.Waypoint> waypoint(String id) {
        return WaypointData.get().stream().filter(w -> w.id().equals(id)).findFirst();
    }

    /** Waits without ticking: the tick would refresh the list itself. */
    static void poll(String id) throws InterruptedException {
        // Polls up to 250 times at 20 ms each, which is 5 seconds, before the assert fails.
        for (int i = 0; i < 250 && waypoint(id).isEmpty(); i++) Thread.sleep(20);
        assertTrue(waypoint(id).isPresent(), id);
    }

    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @Test
    void refreshIsRateLimitedUnlessTheDimensionChangesAndGivesStableIds() throws Exception {
        WaypointData.maybeRefresh(Data.Dim.OVERWORLD);
        poll("c:overworld/10400/-63300");
        WaypointData.Waypoint market = waypoint(WaypointData.cityId(Data.Dim.OVERWORLD, 10300, -63150)).orElseThrow();
        assertTrue(market.city() && market.global());
        WaypointData.Waypoint shared = waypoint("m:seed-2").orElseThrow();
        assertFalse(shared.city() || shared.global());
        // The POI Gruvan gets no city waypoint, so only some POIs become city entries.
        assertFalse(waypoint("c:overworld/10520/-63420").isPresent());   // Gruvan is no city

        // Adds an END marker owned by the user straight into the server's store. Only a fetch can
        // bring it into the list.
        Game.SERVER.store().getAsJsonArray("markers").add(JsonParser.parseString("{\"id\": \"n1\", \"name\": \"Ny\", "
                + "\"x\": 1, \"z\": 2, \"color\": 0, \"dimension\": \"end\", \"ownerUuid\": \"" + Game.UUID + "\", "
                + "\"isPublic\": false, \"global\": true}"));
        // The same dimension inside the rate limit fetches nothing new, so after 500 ms the marker
        // is still absent.
        WaypointData.maybeRefresh(Data.Dim.OVERWORLD);
        Thread.sleep(500);
        assertFalse(waypoint("m:n1").isPresent());
        // Switching to END bypasses the limit.
        WaypointData.maybeRefresh(Data.Dim.END);
        poll("m:n1");
        // The marker's dimension text "end" ends up as Dim.END.
        assertEquals(Data.Dim.END, waypoint("m:n1").get().dim());
    }

    @Test
    void hudConvertsGlobalPointsBetweenOverworldAndNetherOnly() {
        TempStore.add(800, 1600, Data.Dim.OVERWORLD);
        // Yaw 0 faces +z, so the converted ping sits straight ahead at a distance of 200 - 100 =
        // 100.
        Game.at(Level.NETHER, 100, 100, 0);            // (100, 200) in the nether, 100 blocks ahead
        Game.MC.setScreen(null);
        assertTrue(Game.find("Temp").isPresent());
        assertTrue(Game.find("100m").isPresent());
        Game.at(Level.END, 100, 100, 0);
        // No conversion applies between the end and the other two dimensions, so the overworld
        // ping is not shown.
        assertFalse(Game.find("Temp").isPresent());
        TempStore.add(10, 30, Data.Dim.NETHER);
        Game.at(Level.OVERWORLD, 80, 0, 0);             // (80, 240) in the overworld
        // Standing at (80, 0) facing +z, the ping at z 240 is 240 blocks ahead.
        assertTrue(Game.find("240m").isPresent());
        TempStore.add(4000, 0, Data.Dim.OVERWORLD);
        Game.at(Level.OVERWORLD, 0, 0, -90);
        // Yaw -90 faces +x, so (4000, 0) is 4000 blocks ahead. Distances of that size are labelled
        // in thousands as "4.0k".
        assertTrue(Game.find("4.0k").isPresent());
    }
}
