package avox.agoniamap;

import avox.agoniamap.screen.PoiCategory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * All waypoints unified: city POIs, public map markers, and the signed-in player's
 * markers. Each carries a stable id and its own defaultShown (cities off, everything else on).
 *
 * Public markers are treated like cities (city id, always global); other markers keep their
 * own id and use marker.global() to decide cross-dimension rendering.
 */
public final class WaypointData {
    private WaypointData() {
    }

    /** A pinned location the player can toggle and see in the world. */
    public record Waypoint(
            String id,           // stable; keys WaypointStore
            String name,
            int x, int z,
            int argb,            // display colour
            boolean city,        // city POI or public marker
            Data.Dim dim,        // dimension this point lives in
            boolean global) {    // mirrored in both worlds (nether ↔ overworld coord-converted)

    }

    /**
     * Example: cityId(NETHER, 10, -4) gives "c:nether/10/-4".
     */
    public static String cityId(Data.Dim d, int x, int z) {
        return "c:" + d.name().toLowerCase() + "/" + x + "/" + z;
    }

    public static String markerId(String id) {
        return "m:" + id;
    }

    /** Stable id for a temporary (client-local) waypoint. */
    public static String tempId(Data.Dim d, int x, int z) {
        return "t:" + d.name().toLowerCase() + "/" + x + "/" + z;
    }

    /** Baseline visibility: cities off by default, everything else on. */
    public static boolean defaultShown(boolean isCity) {
        return !isCity;
    }

    private static volatile List<Waypoint> waypoints = new ArrayList<>();
    private static long lastRefresh = 0L;
    private static Data.Dim lastDim = null;
    private static final long REFRESH_MS = 15_000L;

    public static List<Waypoint> get() {
        return waypoints;
    }

    /**
     * Rebuild the waypoint list off-thread (at most every 15 s unless the dimension changed):
     * cities and markers from the overworld, the nether and the current dimension.
     */
    public static void maybeRefresh(Data.Dim cur) {
        long now = System.currentTimeMillis();
        // lastDim starts null, so the first call always refreshes. A dimension change refreshes at
        // once; otherwise at most once per REFRESH_MS.
        if (cur == lastDim && now - lastRefresh < REFRESH_MS) return;
        lastDim = cur;
        // The timestamp is taken before the fetch finishes, so a slow or failing fetch still waits
        // the full interval before the next try.
        lastRefresh = now;
        CompletableFuture.runAsync(() -> {
            try {
                String uuid = Mc.uuid();
                // fetchMarkers folder param: this user's folder ids.
                List<String> fids = new ArrayList<>();
                for (Data.Folder f : Data.fetchFolders(uuid)) fids.add(f.id());

                List<Waypoint> out = new ArrayList<>();
                // EnumSet drops duplicates and iterates in enum order. In the overworld or nether
                // only two dimensions are fetched.
                Set<Data.Dim> dims = EnumSet.of(Data.Dim.OVERWORLD, Data.Dim.NETHER, cur);
                for (Data.Dim dim : dims) {
                    for (Data.Poi p : Data.fetchPois(dim)) {
                        if (PoiCategory.isCity(p)) {
                            out.add(new Waypoint(cityId(dim, p.x(), p.z()), p.name(),
                                    p.x(), p.z(), 0xFFF0B840, true, dim, true));
                        }
                    }
                    for (Data.Marker m : Data.fetchMarkers(dim, uuid, fids)) {
                        boolean priv = !m.isPublic();
                        // Public markers get a city-style id and city=true, so they share shown
                        // overrides with a city at the same spot, are hidden by default and are
                        // always global. Private markers keep an "m:" id and their own global
                        // flag.
                        out.add(new Waypoint(priv ? markerId(m.id()) : cityId(dim, m.x(), m.z()),
                                m.name(), m.x(), m.z(), m.color(), !priv, dim, !priv || m.global()));
                    }
                }
                // The list is swapped in whole only after a full rebuild. On any failure the
                // previous list stays, and readers never see a half-built list.
                waypoints = out;
            } catch (Exception e) {
                AgoinaMap.LOGGER.warn("waypoint refresh failed: {}", e.toString());
            }
        });
    }
}
