/*
 * Checks the two config files under Game.DIR/config. Each test writes its file first and then
 * reads through the store. The waypoint overrides hold an id only while its shown value differs
 * from the default the caller passes in. The temp-ping list is written out in full as a JSON array
 * after each change.
 */
package avox.agoniamap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The config files: waypoint shown overrides and temp pings, each loaded once and rewritten on change. */
class StoresTest {
    @Test
    void waypointOverridesLoadAndKeepOnlyWhatDiffersFromTheDefault() throws Exception {
        Path file = Game.DIR.resolve("config/agonia-map-waypoints.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"m:a\":false}");
        // The second argument is the default. m:a is overridden to false; m:b and c:x have no
        // entry and follow their defaults.
        assertFalse(WaypointStore.shown("m:a", true));
        assertTrue(WaypointStore.shown("m:b", true));
        assertFalse(WaypointStore.shown("c:x", false));

        // toggle flips c:x from its false default to true, which differs from the default, so the
        // entry is kept.
        WaypointStore.toggle("c:x", false);
        assertTrue(WaypointStore.shown("c:x", false));
        WaypointStore.setShown("m:a", true);
        // Setting m:a to true matches its true default, so m:a drops out and only c:x remains.
        assertEquals("{\"c:x\":true}", Files.readString(file));
        WaypointStore.toggle("c:x", false);
        WaypointStore.set("m:b", false, true);
        // Toggling c:x back to false matches its default and removes it. m:b stored as false
        // against a true default is kept.
        assertEquals("{\"m:b\":false}", Files.readString(file));
    }

    @Test
    void tempPingsLoadAndAreSavedOnEachChange() throws Exception {
        Path file = Game.DIR.resolve("config/agonia-map-temp.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[{\"x\":1,\"z\":2,\"dim\":\"NETHER\"}]");
        TempStore.Temp first = new TempStore.Temp(1, 2, Data.Dim.NETHER);
        assertEquals(List.of(first), TempStore.list());

        TempStore.add(1, 2, Data.Dim.NETHER);
        TempStore.add(-5, 7, Data.Dim.END);
        TempStore.remove(first);
        // The duplicate add made two equal NETHER entries, and remove took out only one of them,
        // leaving one plus the END ping.
        assertEquals(List.of(first, new TempStore.Temp(-5, 7, Data.Dim.END)), TempStore.list());
        assertEquals("[{\"x\":1,\"z\":2,\"dim\":\"NETHER\"},{\"x\":-5,\"z\":7,\"dim\":\"END\"}]", Files.readString(file));
    }
}
