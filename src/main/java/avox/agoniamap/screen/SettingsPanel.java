/*
 * Draws the settings tab as a column of toggles, each flipping one boolean on the MapScreen.
 * s.toggle returns the y below its row, so each call places the next. Sub-options are indented to
 * x 22 and appear only while their parent is on: place filters under "Platser", and road kinds
 * under "Travel Overlay". Turning a parent off hides its sub-toggles but leaves their values
 * unchanged.
 */
package avox.agoniamap.screen;

import avox.agoniamap.Data;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class SettingsPanel {
    private SettingsPanel() {
    }

    static void render(MapScreen s, GuiGraphicsExtractor g, int y) {
        y = s.toggle(g, 8, y, "Karta", s.showTiles, () -> s.showTiles = !s.showTiles);
        y = s.toggle(g, 8, y, "Platser", s.showPlaces, () -> s.showPlaces = !s.showPlaces);
        if (s.showPlaces) {
            y = s.toggle(g, 22, y, "Egna", s.showOwn, () -> s.showOwn = !s.showOwn);
            y = s.toggle(g, 22, y, "End portals", s.showEndPortals, () -> s.showEndPortals = !s.showEndPortals);
            y = s.toggle(g, 22, y, "Cities", s.showCities, () -> s.showCities = !s.showCities);
            y = s.toggle(g, 22, y, "Annat", s.showOther, () -> s.showOther = !s.showOther);
            // The overworld-markers filter is offered only in the Nether.
            if (s.dim == Data.Dim.NETHER) {
                y = s.toggle(g, 22, y, "Overworld markers", s.showOverworld,
                        () -> s.showOverworld = !s.showOverworld);
            }
        }
        y = s.toggle(g, 8, y, "Spelare", s.showPlayers, () -> s.showPlayers = !s.showPlayers);
        y = s.toggle(g, 8, y, "Rutnät", s.showGrid, () -> s.showGrid = !s.showGrid);
        y = s.toggle(g, 8, y, "Travel Overlay", s.showHighways, () -> s.showHighways = !s.showHighways);
        if (s.showHighways) {
            y = s.toggle(g, 22, y, "Isvägar", s.showIce, () -> s.showIce = !s.showIce);
            y = s.toggle(g, 22, y, "Railways", s.showRail, () -> s.showRail = !s.showRail);
            y = s.toggle(g, 22, y, "Visa ovanpå taket", s.showRoof, () -> s.showRoof = !s.showRoof);
            y = s.toggle(g, 22, y, "Visa under taket", s.showUnder, () -> s.showUnder = !s.showUnder);
        }
    }
}
