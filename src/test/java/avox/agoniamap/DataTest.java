/*
 * Runs the Data client against the server that Game starts, whose address the agoniamap.api
 * property points to. It checks that JSON becomes records and that the nether snapshot gathers
 * every part. It also checks both ways of parsing dimensions. Finally it checks that a bad status
 * or a refused connection yields empty lists, empty maps or null, never an exception.
 */
package avox.agoniamap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The map service client: parsing, the snapshot, dimensions, and failures that never throw. */
class DataTest {
    @BeforeAll
    static void boot() {
        // Game's static block starts the server, sets the properties and boots the client. This
        // empty call only forces that block to run before Data reads the api property.
        Game.boot();
    }

    @Test
    void parsesTheServiceIntoRecordsAndASnapshot() throws Exception {
        assertEquals(new Data.Poi("Novem City", 10400, -63300, "squaremarker_marker_icon_"),
                Data.fetchPois(Data.Dim.OVERWORLD).get(0));
        // The projection uses floorDiv. 10400 / 8 is 1300, and -63300 / 8 is -7912.5, which rounds
        // down to -7913. Rounding toward zero would give -7912.
        assertEquals(new Data.Poi("Novem City", 1300, -7913, "squaremarker_marker_icon_"),
                Data.fetchOverworldProjected().get(0));
        // Only a NETHER snapshot fills overworldPois with the projected list; other dimensions get
        // an empty one.
        Data.Snapshot s = Data.fetchAll(Data.Dim.NETHER, Game.UUID, "Tester").get();
        assertEquals("Östra isvägen", s.roads().get(0).name());
        assertEquals(new Data.Player("Steve", "069a79f4-44e9-4726-a5be-fca90e38aaf5", "world_nether", 1320, -7880, 12),
                s.players().get(1));
        // fetchAll merges the markers of every dimension in Dim order, not just the requested one.
        assertEquals(List.of("seed-1", "seed-2"), s.markers().stream().map(Data.Marker::id).toList());
        assertEquals(new Data.Folder("seed-f1", "Handel", "069a79f4-44e9-4726-a5be-fca90e38aaf5"), s.folders().get(0));
        assertEquals(1300, s.overworldPois().get(0).x());
        assertTrue(s.descriptions().get("overworld/10400/-63300").startsWith("Novem City"));
        // Another uuid gets back only markers with isPublic set.
        assertTrue(Data.fetchAll(Data.Dim.OVERWORLD, "someone else", "X").get().markers().stream().allMatch(Data.Marker::isPublic));
    }

    @Test
    void dimensionsParseFromTheGameAndFromMarkers() {
        assertEquals(Data.Dim.NETHER, Data.Dim.fromMcKey("ResourceKey[minecraft:dimension / minecraft:the_nether]"));
        assertEquals(Data.Dim.END, Data.Dim.fromMcKey("ResourceKey[minecraft:dimension / minecraft:the_end]"));
        assertEquals(Data.Dim.OVERWORLD, Data.Dim.fromMcKey("ResourceKey[minecraft:dimension / minecraft:overworld]"));
        assertEquals(Data.Dim.NETHER, Data.Dim.fromName("nether"));
        // fromName compares against the enum names ignoring case. A null name matches none of them
        // and falls to OVERWORLD.
        assertEquals(Data.Dim.OVERWORLD, Data.Dim.fromName(null));
    }

    @Test
    void failuresGiveEmptyListsOrNullAndNeverThrow() throws Exception {
        // call turns a non-2xx status into a logged warning and null, so this returns normally.
        Data.updateMarker("missing", "x", 0, null, false);      // 404
        Data.leaveFolder(new Data.Folder("missing", "x", "y"), Game.UUID);
        String api = System.getProperty("agoniamap.api");
        int closed;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // requests below are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // call reads the property on every request, so this redirects every later Data call.
        System.setProperty("agoniamap.api", "http://127.0.0.1:" + closed + "/api/");
        try {
            assertTrue(Data.fetchPois(Data.Dim.OVERWORLD).isEmpty());
            // When call fails, id(null) returns null, so createMarker reports that no marker was
            // made.
            assertNull(Data.createMarker(Data.Dim.OVERWORLD, Game.UUID, "Tester", "x", 0, 0, 0, null, false));
            // The future still completes normally: each list falls back to empty, and descriptions
            // falls back to an empty HashMap.
            Data.Snapshot s = Data.fetchAll(Data.Dim.NETHER, Game.UUID, "Tester").get();
            assertTrue(s.players().isEmpty() && s.markers().isEmpty() && s.descriptions().isEmpty());
        } finally {
            // Restored so that later tests in the same JVM reach the server again.
            System.setProperty("agoniamap.api", api);
        }
    }
}
