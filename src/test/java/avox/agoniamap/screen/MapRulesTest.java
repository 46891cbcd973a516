/*
 * Checks the arithmetic behind the map with no game running. It covers how MapCamera turns world
 * blocks into screen pixels and back, how PoiCategory sorts places, how TileCache picks a tile
 * zoom, and how MapScreen places markers and temporary points that belong to another dimension.
 */
package avox.agoniamap.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import avox.agoniamap.Data;
import avox.agoniamap.Data.Dim;
import avox.agoniamap.TempStore;

import org.junit.jupiter.api.Test;

/** The rules under the map: camera mapping, POI categories, tile zoom, and projection between dimensions. */
class MapRulesTest {
    @Test
    void cameraMapsBothWaysAndZoomsAroundTheCursor() {
        // The argument is the sidebar width. With an 800 px view, centerX is 168 + (800 - 168) / 2
        // = 484, and x 167 falls outside the viewport at the end of the test.
        MapCamera c = new MapCamera(168);
        c.resize(800, 400);
        c.moveTo(100, -200);
        assertEquals(484, c.centerX());
        assertEquals(484, c.screenX(100));
        // screenY(-100) = 250 puts a point 100 blocks from the centre z -200 at 50 px from centre
        // y 200, so the view starts at 0.5 px per block. zoomLevel reports that scale as 6.
        assertEquals(200 + 50, c.screenY(-100));
        assertEquals(-100, c.worldZ(250), 1e-9);
        assertEquals(6.0, c.zoomLevel(), 1e-9);
        // At 0.5 px per block, a 100 px pan moves the centre 200 blocks, from x 100 to -100.
        c.panByPixels(100, 0);
        assertEquals(-100, c.x, 1e-9);
        double wx = c.worldX(700), wz = c.worldZ(50);
        // A factor of 2 takes the scale from 0.5 to 1. The last two arguments bound the scale, so
        // the factor 100 below stops at 8. Both times the world point under (700, 50) must stay
        // there.
        c.zoomAround(700, 50, 2, 1.0 / 512, 8);
        assertEquals(1.0, c.scale);
        assertEquals(wx, c.worldX(700), 1e-9);
        assertEquals(wz, c.worldZ(50), 1e-9);
        c.zoomAround(700, 50, 100, 1.0 / 512, 8);
        assertEquals(8, c.scale);
        assertEquals(wx, c.worldX(700), 1e-9);
        assertFalse(c.inViewport(167));
        assertTrue(c.inViewport(168));
    }

    @Test
    void poiCategoriesByCapitalIconAndName() {
        // Name matching ignores case and outer spaces. A squaremarker icon makes a city, but not a
        // capital.
        Data.Poi capital = new Data.Poi("  Novem CITY ", 0, 0, "");
        Data.Poi iconCity = new Data.Poi("Hamnstad", 0, 0, "squaremarker_marker_icon_");
        assertEquals(PoiCategory.Kind.CITY, PoiCategory.of(capital));
        assertTrue(PoiCategory.isCapital(capital));
        assertTrue(PoiCategory.isCity(iconCity));
        assertFalse(PoiCategory.isCapital(iconCity));
        assertEquals(PoiCategory.Kind.ENDPORTAL, PoiCategory.of(new Data.Poi("Nya End  Portal", 0, 0, null)));
        assertEquals(PoiCategory.Kind.OTHER, PoiCategory.of(new Data.Poi(null, 0, 0, null)));
        assertEquals("Stad", PoiCategory.label(PoiCategory.Kind.CITY));
        assertEquals("Plats", PoiCategory.label(PoiCategory.Kind.OTHER));
    }

    @Test
    void tileZoomFollowsTheScaleWithinZeroToSeven() {
        // Tile edges double with each zoom step down from 512 blocks at 7, giving 512 * 2^7 =
        // 65536 at 0. The zoom follows log2(scale) + 7, clamped to 0..7, so scale 16 gives 7 and
        // scale 1/4096 gives 0.
        assertEquals(512, TileCache.tileWorldSize(7));
        assertEquals(65536, TileCache.tileWorldSize(0));
        assertEquals(7, TileCache.zoomForScale(1));
        assertEquals(6, TileCache.zoomForScale(0.5));
        assertEquals(7, TileCache.zoomForScale(16));
        assertEquals(0, TileCache.zoomForScale(1.0 / 4096));
    }

    @Test
    void markersAndTempsProjectBetweenOverworldAndNether() {
        MapScreen s = new MapScreen();
        s.dim = Dim.NETHER;
        // From the Nether, overworld positions are divided by 8 and rounded down (-9 to -2, 17 to
        // 2), but only for global markers. From the overworld, Nether ones are multiplied by 8,
        // and "NETHER" still matches.
        assertArrayEquals(new int[]{5, 6}, s.markerPos(marker(5, 6, "nether", false)));
        assertNull(s.markerPos(marker(-9, 17, "overworld", false)));
        assertArrayEquals(new int[]{-2, 2}, s.markerPos(marker(-9, 17, "overworld", true)));
        assertNull(s.markerPos(marker(1, 1, "end", true)));
        assertArrayEquals(new int[]{-2, 2}, s.projectTemp(new TempStore.Temp(-9, 17, Dim.OVERWORLD)));
        s.dim = Dim.OVERWORLD;
        assertArrayEquals(new int[]{-8, 24}, s.markerPos(marker(-1, 3, "NETHER", true)));
        assertArrayEquals(new int[]{-8, 24}, s.projectTemp(new TempStore.Temp(-1, 3, Dim.NETHER)));
        assertNull(s.projectTemp(new TempStore.Temp(1, 1, Dim.END)));
    }

    static Data.Marker marker(int x, int z, String dim, boolean global) {
        return new Data.Marker("id", "m", x, z, 0, dim, null, false, global);
    }
}
