/*
 * Renders the markers tab of the map sidebar, choosing one of three modes from flags on the
 * MapScreen: the create/edit form while formOpen is set, the placement step while placing is set,
 * and otherwise the searchable list of own markers and cities. All state lives on the MapScreen
 * passed in. Each pass adds Clickables to s.clicks, and their lambdas change that state or call
 * Data/WaypointStore and then reload. The normal order is: "Lägg till" sets placing, then "Placera
 * här" copies the camera centre into pendX/pendZ and opens the form, then submit or cancel goes
 * back to the MapScreen. Each row helper takes a y and returns the y below its row, so the
 * sections chain their layout and the final y sets the scroll range.
 */
package avox.agoniamap.screen;

import avox.agoniamap.Data;
import avox.agoniamap.WaypointData;
import avox.agoniamap.WaypointStore;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;

/**
 * Sidebar panel: own markers grouped by folder, the city list, and the form
 * for placing, creating and editing a marker.
 */
final class MarkersPanel {
    private MarkersPanel() {
    }

    /**
     * formOpen is checked before placing, so the form wins if both flags are set.
     */
    static void render(MapScreen s, GuiGraphicsExtractor g, int y) {
        if (s.formOpen) {
            formEdit(s, g, y);
            return;
        }
        if (s.placing) {
            formPlace(s, g, y);
            return;
        }
        int half = 73;
        // Resets the form state so a new marker starts clean. A null editMarker makes formEdit
        // treat the form as create. The colour starts at the first palette entry, with no folder,
        // shown in the world, and not global.
        s.button(g, 8, y, half, "＋ Lägg till", MapColors.ACCENT, () -> {
            s.placing = true;
            s.editMarker = null;
            s.nameBuf = "";
            s.colorSel = MapColors.PALETTE[0];
            s.folderSel = null;
            s.newShow = true;
            s.formGlobal = false;
        });
        s.button(g, 8 + half + 6, y, half, "Ny mapp", MapColors.BORDER, () -> s.focus = Focus.FOLDER);
        y += 20;
        if (s.focus == Focus.FOLDER) {
            s.field(g, y, 14, "Mappnamn + Enter", s.folderNameBuf, true, () -> {
            });
            y += 18;
        }
        // The share field appears only after a folder's link icon was clicked in folderHeader,
        // which sets both selFolder and this focus.
        if (s.focus == Focus.SHARE && s.selFolder != null) {
            g.text(s.uiFont(), "Dela \"" + MapScreen.trim(s.selFolder.name(), 12) + "\" med:", 8, y, MapColors.MUTED);
            y += 10;
            s.field(g, y, 14, "MC-namn + Enter", s.shareBuf, true, () -> {
            });
            y += 18;
        }
        s.field(g, y, 14, "Sök…", s.markerSearch, s.focus == Focus.MSEARCH, () -> s.focus = Focus.MSEARCH);
        y += 18;
        // Reads the snapshot once so both sections list the same data. Until data exists, only the
        // controls above are drawn.
        Data.Snapshot snap = s.data;
        if (snap == null) {
            return;
        }
        // Trimmed and lower-cased once here, then passed to s.matches for every row.
        String q = s.markerSearch.trim().toLowerCase();
        int listTop = y;
        s.listClipTop = listTop;
        // Clips the list from listTop down to s.uiH() across the sidebar, so rows scrolled above
        // listTop do not draw over the controls.
        g.enableScissor(0, listTop, MapScreen.SIDEBAR_W, s.uiH());
        // Content starts above listTop by the scroll offset. With listTop 80 and scroll 30, the
        // "MINA" header lands at 50 and is clipped.
        int yy = listTop - s.markerScroll;

        yy = mineSection(s, g, yy, snap, q);
        yy = citiesSection(s, g, yy, snap, q);

        g.disableScissor();
        // yy is now the end of the content, so the maximum scroll is recomputed. The clamp pulls
        // the offset back when the list shrinks, for example after typing a search.
        s.markerMaxScroll = s.updateScroll(s.markerScroll, yy, listTop);
        if (s.markerScroll > s.markerMaxScroll) {
            s.markerScroll = s.markerMaxScroll;
        }
    }

    /**
     * Places the marker at the map centre. Display and stored value use the same rounding, so a
     * camera x of 100.6 shows and stores 101.
     */
    private static void formPlace(MapScreen s, GuiGraphicsExtractor g, int y) {
        g.text(s.uiFont(), "Sikta med kartans mitt:", 8, y, MapColors.MUTED);
        y += 11;
        g.text(s.uiFont(), "X " + (int) Math.round(s.cam.x) + "  Z " + (int) Math.round(s.cam.z), 8, y, MapColors.TEXT_WHITE);
        y += 14;
        int hw = 73;
        s.button(g, 8, y, hw, "Placera här", MapColors.GREEN, () -> {
            s.pendX = (int) Math.round(s.cam.x);
            s.pendZ = (int) Math.round(s.cam.z);
            s.placing = false;
            s.formOpen = true;
        });
        s.button(g, 8 + hw + 6, y, hw, "Avbryt", MapColors.GRAY, s::cancelForm);
    }

    /**
     * Each folder header is drawn even when none of its markers match. Under it come the markers
     * whose folderId equals that folder, that have a position here and that match q. After that
     * come loose markers with no folder that are not public. A marker whose folderId is not among
     * snap.folders() passes neither filter.
     */
    private static int mineSection(MapScreen s, GuiGraphicsExtractor g, int yy, Data.Snapshot snap, String q) {
        if (s.rowVisible(yy)) {
            g.text(s.uiFont(), "MINA", 8, yy, MapColors.DIM);
        }
        yy += 12;
        for (Data.Folder f : snap.folders()) {
            yy = folderHeader(s, g, yy, f);
            for (Data.Marker m : snap.markers()) {
                if (!f.id().equals(m.folderId()) || s.markerPos(m) == null || !s.matches(m, q)) {
                    continue;
                }
                yy = markerRow(s, g, yy, m, true);
            }
        }
        for (Data.Marker m : snap.markers()) {
            if (m.folderId() != null || m.isPublic() || s.markerPos(m) == null || !s.matches(m, q)) {
                continue;
            }
            yy = markerRow(s, g, yy, m, false);
        }
        return yy;
    }

    /**
     * The 6 px gap separates this section from the own markers. City POIs of this dimension come
     * first. In the Nether the overworld city POIs follow, then public markers, all converted to
     * CityRef by s.cityOf.
     */
    private static int citiesSection(MapScreen s, GuiGraphicsExtractor g, int yy, Data.Snapshot snap, String q) {
        yy += 6;
        if (s.rowVisible(yy)) {
            g.text(s.uiFont(), "STÄDER", 8, yy, MapColors.DIM);
        }
        yy += 12;
        for (Data.Poi p : snap.pois()) {
            if (!PoiCategory.isCity(p) || !s.matches(p.name(), q)) {
                continue;
            }
            yy = cityRow(s, g, yy, s.cityOf(p));
        }
        if (s.dim == Data.Dim.NETHER) {
            for (Data.Poi p : snap.overworldPois()) {
                if (!PoiCategory.isCity(p) || !s.matches(p.name(), q)) {
                    continue;
                }
                yy = cityRow(s, g, yy, s.cityOf(p));
            }
        }
        // Public markers appear as city rows, where they have a position in this dim.
        for (Data.Marker m : snap.markers()) {
            if (!m.isPublic() || s.markerPos(m) == null || !s.matches(m, q)) {
                continue;
            }
            yy = cityRow(s, g, yy, s.cityOf(m));
        }
        return yy;
    }

    /**
     * A null ownerUuid counts as not owned, since equals is called on myUuid. Owners get share and
     * delete icons, so the name is cut to 12 characters. Others get a wider "lämna" button and 13
     * characters. The height advance happens even for hidden rows so the layout does not shift
     * while scrolling.
     */
    private static int folderHeader(MapScreen s, GuiGraphicsExtractor g, int y, Data.Folder f) {
        boolean owner = s.myUuid.equals(f.ownerUuid());
        if (s.rowVisible(y)) {
            g.text(s.uiFont(), "📁 " + MapScreen.trim(f.name(), owner ? 12 : 13), 10, y, MapColors.FOLDER);
            if (owner) {
                s.hoverBg(g, 138, y - 1, 150, y + 9);
                g.text(s.uiFont(), "🔗", 140, y, MapColors.BLUE);
                s.clicks.add(new Clickable(138, y - 1, 150, y + 9, () -> {
                    s.selFolder = f;
                    s.focus = Focus.SHARE;
                }));
                s.tooltip(138, y - 1, 150, y + 9, "Dela mappen");
                s.hoverBg(g, 152, y - 1, 162, y + 9);
                g.text(s.uiFont(), "x", 154, y, MapColors.RED);
                s.clicks.add(new Clickable(152, y - 1, 162, y + 9, () -> {
                    // Reloads after the delete so the list is rebuilt from fresh data on the next
                    // frame.
                    Data.deleteFolder(f.id());
                    s.load();
                }));
            } else {
                s.hoverBg(g, 126, y - 1, 162, y + 9);
                g.text(s.uiFont(), "lämna", 128, y, MapColors.LEAVE);
                s.clicks.add(new Clickable(126, y - 1, 162, y + 9, () -> {
                    Data.leaveFolder(f, s.myUuid);
                    s.load();
                }));
            }
        }
        return y + MapScreen.ROW_H;
    }

    /**
     * A row outside the visible area draws nothing and registers no click, but still advances y.
     * Indented rows under a folder start at x 16 and cut the name to 10 characters, leaving room
     * for the indent.
     */
    private static int markerRow(MapScreen s, GuiGraphicsExtractor g, int y, Data.Marker m, boolean indent) {
        if (!s.rowVisible(y)) {
            return y + MapScreen.ROW_H;
        }
        int x = indent ? 16 : 10;
        s.hoverBg(g, x, y - 1, 126, y + 9);
        g.fill(x, y + 1, x + 5, y + 6, m.color());
        g.text(s.uiFont(), MapScreen.trim(MapScreen.safeName(m), indent ? 10 : 12), x + 8, y, MapColors.TEXT);
        // The hit area ends at x 126, just before the checkbox at 128. The position is looked up
        // again at click time. The zoom only rises to MARKER_ZOOM and never zooms out.
        s.clicks.add(new Clickable(x, y, 126, y + 9, () -> {
            int[] p = s.markerPos(m);
            if (p != null) {
                s.cam.moveTo(p[0], p[1]);
                s.cam.scale = Math.max(s.cam.scale, MapScreen.MARKER_ZOOM);
            }
        }));
        // Own markers default to shown as a waypoint (true), while city rows pass false and
        // default to hidden.
        String wid = WaypointData.markerId(m.id());
        waypointCheckbox(s, g, 128, y, wid, true);
        s.hoverBg(g, 139, y - 1, 151, y + 9);
        g.text(s.uiFont(), "✎", 142, y, MapColors.BLUE);
        s.clicks.add(new Clickable(139, y - 1, 151, y + 9, () -> s.openEdit(m)));
        s.hoverBg(g, 152, y - 1, 162, y + 9);
        g.text(s.uiFont(), "x", 154, y, MapColors.RED);
        s.clicks.add(new Clickable(152, y - 1, 162, y + 9, () -> {
            Data.deleteMarker(m.id());
            s.load();
        }));
        return y + MapScreen.ROW_H;
    }

    /**
     * An icon is preferred over the colour swatch, and a swatch of 0 draws no square. A null name
     * is shown as "Namnlös".
     */
    private static int cityRow(MapScreen s, GuiGraphicsExtractor g, int y, CityRef c) {
        if (!s.rowVisible(y)) {
            return y + MapScreen.ROW_H;
        }
        s.hoverBg(g, 8, y - 1, 150, y + 9);
        if (c.icon() != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, c.icon(), 10, y - 1, 0, 0, 8, 8, 32, 32, 32, 32);
        } else if (c.swatch() != 0) {
            g.fill(10, y + 1, 15, y + 6, c.swatch());
        }
        g.text(s.uiFont(), MapScreen.trim(c.name() == null ? "Namnlös" : c.name(), 18), 20, y, MapColors.CITY_TEXT);
        s.clicks.add(new Clickable(8, y, 150, y + 9, () -> {
            s.cam.moveTo(c.x(), c.z());
            s.openCity(c);
        }));
        String wid = WaypointData.cityId(c.dim(), c.x(), c.z());
        waypointCheckbox(s, g, 154, y, wid, false);
        return y + MapScreen.ROW_H;
    }

    /**
     * The hit box runs from one pixel above and left of the 7 px square to two pixels past its
     * right edge. The same default is passed to shown and toggle, so an id with no stored state
     * reads and flips from the same starting value.
     */
    private static void waypointCheckbox(MapScreen s, GuiGraphicsExtractor g, int bx, int y, String wid,
            boolean def) {
        int x1 = bx - 1;
        int y1 = y - 1;
        int x2 = bx + 9;
        int y2 = y + 8;
        boolean on = WaypointStore.shown(wid, def);
        int base = on ? MapColors.GREEN : MapColors.GRAY;
        g.fill(bx, y, bx + 7, y + 7, s.hovered(x1, y1, x2, y2) ? MapScreen.lighten(base) : base);
        s.clicks.add(new Clickable(x1, y1, x2, y2, () -> WaypointStore.toggle(wid, def)));
        s.tooltip(x1, y1, x2, y2,
                on ? "Dölj waypoint i världen" : "Visa som waypoint i världen");
    }

    /**
     * Edit mode is chosen by editMarker being non-null. The heading shows the marker's own
     * coordinates, or pendX/pendZ from the placement step.
     */
    private static void formEdit(MapScreen s, GuiGraphicsExtractor g, int y) {
        boolean edit = s.editMarker != null;
        int fx = edit ? s.editMarker.x() : s.pendX;
        int fz = edit ? s.editMarker.z() : s.pendZ;
        g.text(s.uiFont(), (edit ? "Redigera @ " : "Ny markör @ ") + fx + "," + fz, 8, y, MapColors.MUTED);
        y += 12;
        s.field(g, y, 14, "Namn", s.nameBuf, s.focus == Focus.NAME, () -> s.focus = Focus.NAME);
        y += 18;
        y = palette(s, g, y);
        y = folderCycle(s, g, y);
        // When editing, the checkbox writes to WaypointStore at once. When creating, it only flips
        // s.newShow on the form.
        if (edit) {
            String wid = WaypointData.markerId(s.editMarker.id());
            y = s.toggle(g, 8, y, "Visa i världen", WaypointStore.shown(wid, true),
                    () -> WaypointStore.toggle(wid, true));
        } else {
            y = s.toggle(g, 8, y, "Visa i världen", s.newShow, () -> s.newShow = !s.newShow);
        }
        // The extra 4 px sets the buttons apart from the toggles.
        y = s.toggle(g, 8, y, "Global Waypoint", s.formGlobal, () -> s.formGlobal = !s.formGlobal) + 4;
        int half = 73;
        s.button(g, 8, y, half, edit ? "Spara" : "Skapa", MapColors.GREEN, s::submitMarker);
        s.button(g, 8 + half + 6, y, half, "Avbryt", MapColors.GRAY, s::cancelForm);
        y += 20;
        if (edit) {
            // Reads the id first, then closes the form and reloads the data.
            s.button(g, 8, y, 152, "Ta bort", MapColors.DELETE, () -> {
                Data.deleteMarker(s.editMarker.id());
                s.cancelForm();
                s.load();
            });
        }
    }

    /**
     * The 14 px swatches sit 1 px apart starting at x 8. A swatch that would pass x 160 moves left
     * by 152 and down 16. With i = 9, px is 143 and fits. With i = 10, px is 158, which ends at
     * 172, so it moves to px 6 on the next row.
     */
    private static int palette(MapScreen s, GuiGraphicsExtractor g, int y) {
        int sw = 14;
        for (int i = 0; i < MapColors.PALETTE.length; i++) {
            int px = 8 + i * (sw + 1);
            // wrap swatches that would overflow the panel onto the next row
            if (px + sw > 160) {
                px -= 152;
                y += sw + 2;
            }
            boolean hov = s.hovered(px, y, px + sw, y + sw);
            g.fill(px, y, px + sw, y + sw, hov ? MapScreen.lighten(MapColors.PALETTE[i]) : MapColors.PALETTE[i]);
            // A 2 px white bar on top marks the selected colour or the hovered swatch.
            if (MapColors.PALETTE[i] == s.colorSel || hov) {
                g.fill(px, y, px + sw, y + 2, 0xFFFFFFFF);
            }
            // Copied to a local because the loop variable i is not effectively final and cannot be
            // captured by the lambda.
            int c = MapColors.PALETTE[i];
            s.clicks.add(new Clickable(px, y, px + sw, y + sw, () -> s.colorSel = c));
        }
        return y + sw + 6;
    }

    /**
     * Resolves the folderSel id to a name by scanning the snapshot. With no data or an unknown id
     * it keeps "Ingen mapp". The whole row is one button that calls cycleFolder.
     */
    private static int folderCycle(MapScreen s, GuiGraphicsExtractor g, int y) {
        String fname = "Ingen mapp";
        Data.Snapshot snap = s.data;
        if (s.folderSel != null && snap != null) {
            for (Data.Folder f : snap.folders()) {
                if (f.id().equals(s.folderSel)) {
                    fname = f.name();
                }
            }
        }
        g.fill(8, y, 160, y + 14, MapColors.ROW_BG);
        g.text(s.uiFont(), "Mapp: " + MapScreen.trim(fname, 16), 12, y + 3, MapColors.TEXT_WHITE);
        s.clicks.add(new Clickable(8, y, 160, y + 14, s::cycleFolder));
        return y + 20;
    }
}
