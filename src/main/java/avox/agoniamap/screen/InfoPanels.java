/*
 * Draws the sidebar detail panels for a selected city, road, player or temp marker, each reading
 * its subject from a MapScreen field. Every panel starts with a back header whose callback clears
 * that field, then stacks rows by advancing y by fixed steps and registers its buttons and click
 * areas on the screen for this frame. The city panel shows either an editor or a scrollable view
 * of the description, depending on s.descEditing. The view also writes descMaxScroll back to the
 * screen and clamps descScroll to it.
 */
package avox.agoniamap.screen;

import avox.agoniamap.Data;
import avox.agoniamap.TempStore;
import avox.agoniamap.WaypointData;
import avox.agoniamap.WaypointStore;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The detail screens drawn inside the sidebar for a selected city, road, player or temp marker. */
final class InfoPanels {

    /**
     * Holds only static drawing methods, so it is never instantiated.
     */
    private InfoPanels() {}

    static void city(MapScreen s, GuiGraphicsExtractor g) {
        // backHeader returns the y below the header; clearing infoCity in the callback is what
        // leaves this panel.
        int y = s.backHeader(g, 10, "Info", () -> s.infoCity = null) + 4;
        CityRef c = s.infoCity;
        // A swatch of 0 counts as no glyph, and then the name starts at x 10 instead of 30.
        boolean hasGlyph = c.icon() != null || c.swatch() != 0;
        if (c.icon() != null) {
            // Draws the whole 32x32 texture scaled into a 16x16 square.
            g.blit(RenderPipelines.GUI_TEXTURED, c.icon(), 10, y, 0, 0, 16, 16, 32, 32, 32, 32);
        } else if (c.swatch() != 0) {
            g.fill(10, y + 2, 24, y + 16, c.swatch());
        }
        g.text(s.uiFont(), MapScreen.trim(c.name() == null ? "Namnlös" : c.name(), 18),
                hasGlyph ? 30 : 10, y + 4, MapColors.TEXT_WHITE);
        // Top-right: suggest a (better) description
        s.hoverBg(g, 146, y, 162, y + 14);
        g.text(s.uiFont(), "✎", 150, y + 4, MapColors.BLUE);
        // The click area, hover background and tooltip share the rectangle 146..162 by y..y+14, so
        // they line up.
        s.clicks.add(new Clickable(146, y, 162, y + 14, s::beginDescEdit));
        s.tooltip(146, y, 162, y + 14, "Föreslå beskrivning");
        y += 22;
        g.text(s.uiFont(), "X " + c.x() + "   Z " + c.z(), 10, y, MapColors.MUTED);
        y += 12;
        g.text(s.uiFont(), "Kategori: " + c.category(), 10, y, MapColors.MUTED);
        y += 16;
        s.button(g, 8, y, 152, "Centrera", MapColors.BORDER, () -> s.cam.moveTo(c.x(), c.z()));
        y += 22;
        // Toggle this city on its own in-world waypoint
        String wid = WaypointData.cityId(c.dim(), c.x(), c.z());
        // The waypoint id is built from the dimension and coordinates, so the same city always
        // maps to the same toggle; toggle returns the next free y.
        y = s.toggle(g, 8, y, "Visa i världen", WaypointStore.shown(wid, false), () -> WaypointStore.toggle(wid, false)) + 4;
        if (s.descEditing) {
            descEditor(s, g, y);
        } else {
            descView(s, g, y);
        }
    }

    private static void descEditor(MapScreen s, GuiGraphicsExtractor g, int y) {
        for (String ln : s.wrapText("Beskrivning (skickas för granskning):", 154)) {
            g.text(s.uiFont(), ln, 8, y, MapColors.DIM); y += 10;
        }
        y += 2;
        int top = y;
        // The field ends 44 px above the bottom, and the buttons are drawn 4 px below it.
        int bottom = s.uiH() - 44;   // leave room for the buttons
        g.fill(6, top, 162, bottom, s.focus == Focus.DESC ? MapColors.FIELD_FOCUS : MapColors.ROW_BG);
        // Text is not scrolled here, so wrapped lines below the bottom are cut off by the scissor.
        g.enableScissor(6, top, 162, bottom);
        boolean empty = s.descBuf.isEmpty();
        int col = empty ? MapColors.PLACEHOLDER : MapColors.TEXT_WHITE;
        int yy = top + 3;
        for (String ln : s.wrapText(empty ? "Skriv en beskrivning…" : s.descBuf, 148)) {
            g.text(s.uiFont(), ln, 10, yy, col); yy += 10;
        }
        g.disableScissor();
        // Clicking the field sets focus to DESC, which switches the fill to FIELD_FOCUS on the
        // next frame.
        s.clicks.add(new Clickable(6, top, 162, bottom, () -> s.focus = Focus.DESC));
        int by = bottom + 4;
        // Two 73 px buttons with a 6 px gap, starting at x 8, span 8..160.
        int half = 73;
        s.button(g, 8, by, half, "Skicka", MapColors.GREEN, s::submitDesc);
        s.button(g, 8 + half + 6, by, half, "Avbryt", MapColors.GRAY, () -> { s.descEditing = false; s.focus = Focus.NONE; });
    }

    private static void descView(MapScreen s, GuiGraphicsExtractor g, int y) {
        // The sent banner pushes the description down by 14 px.
        if (s.descSent) {
            g.text(s.uiFont(), "Skickad för granskning ✓", 8, y, MapColors.GREEN);
            y += 14;
        }
        String desc = s.currentDesc();
        if (desc.isEmpty()) {
            g.text(s.uiFont(), "(Ingen beskrivning än)", 10, y, MapColors.PLACEHOLDER);
            return;
        }
        int top = y;
        // Clip to the sidebar width, from the description's top down to the bottom of the UI.
        g.enableScissor(0, top, MapScreen.SIDEBAR_W, s.uiH());
        List<String> lines = s.wrapText(desc, 152);
        // A line is drawn only if part of its 10 px row is between top and uiH.
        int yy = top - s.descScroll;
        for (String ln : lines) {
            if (yy + 9 >= top && yy <= s.uiH()) g.text(s.uiFont(), ln, 8, yy, MapColors.TEXT);
            yy += 10;
        }
        g.disableScissor();
        // For example, 30 lines take 300 px; with uiH 400 and top 200 the maximum scroll is 100.
        // The clamp pulls back a stale offset when the text or layout shrinks.
        s.descMaxScroll = Math.max(0, lines.size() * 10 - (s.uiH() - top));
        if (s.descScroll > s.descMaxScroll) s.descScroll = s.descMaxScroll;
    }


    static void road(MapScreen s, GuiGraphicsExtractor g) {
        int y = s.backHeader(g, 10, "Väg", () -> s.infoRoad = null) + 4;
        Data.Road r = s.infoRoad;
        g.fill(10, y + 2, 24, y + 16, r.color());
        String name = r.name() != null && !r.name().isEmpty() ? r.name() : "Namnlös väg";
        g.text(s.uiFont(), MapScreen.trim(name, 20), 30, y + 4, MapColors.TEXT_WHITE);
        y += 22;
        // Any kind other than "minecart" is labelled Isväg.
        g.text(s.uiFont(), "Typ: " + ("minecart".equals(r.kind()) ? "Minecart" : "Isväg"), 10, y, MapColors.MUTED); y += 12;
        if (!r.material().isEmpty()) { g.text(s.uiFont(), "Material: " + MapScreen.trim(r.material(), 20), 10, y, MapColors.MUTED); y += 12; }
        g.text(s.uiFont(), "Körfält: " + r.lanes(), 10, y, MapColors.MUTED); y += 12;
        if (!r.walls().isEmpty()) { g.text(s.uiFont(), "Väggar: " + MapScreen.trim(r.walls(), 20), 10, y, MapColors.MUTED); y += 12; }
        g.text(s.uiFont(), "Rating: " + r.rating() + " / 5", 10, y, MapColors.MUTED); y += 12;
        // Any placement other than "under" is labelled Ovanpå taket.
        g.text(s.uiFont(), "Placering: " + ("under".equals(r.placement()) ? "Under marken" : "Ovanpå taket"), 10, y, MapColors.MUTED);
        y += 18;
        s.button(g, 8, y, 152, "Centrera", MapColors.BORDER,
                () -> s.cam.moveTo((r.sx() + r.ex()) / 2.0, (r.sz() + r.ez()) / 2.0));
    }

    static void player(MapScreen s, GuiGraphicsExtractor g) {
        int y = s.backHeader(g, 10, "Spelare", () -> s.infoPlayer = null) + 4;
        // Every row below uses this result rather than the stored infoPlayer.
        Data.Player p = s.livePlayer(s.infoPlayer);   // live position/health when online
        Identifier head = s.playerHead(p.uuid());
        if (head != null) {
            g.blit(RenderPipelines.GUI_TEXTURED, head, 10, y, 0, 0, 16, 16, 32, 32, 32, 32);
        } else {
            g.fill(10, y + 2, 24, y + 16, MapColors.BLUE);   // neutral dot until head loads
        }
        g.text(s.uiFont(), MapScreen.trim(p.name(), 18), 30, y + 4, MapColors.TEXT_WHITE);
        y += 24;
        // Health is clamped to 0..20; for example, hp 15 fills 148 × 0.75 = 111 px of the bar.
        int hp = Math.max(0, Math.min(20, p.health()));
        g.text(s.uiFont(), "Health: " + hp + " / 20", 10, y, MapColors.MUTED); y += 11;
        int bw = 148;
        g.fill(10, y, 10 + bw, y + 4, MapColors.ROW_BG);
        g.fill(10, y, 10 + (int) (bw * (hp / 20.0)), y + 4, MapColors.RED);
        y += 12;
        g.text(s.uiFont(), "Dimension: " + MapScreen.dimFromWorld(p.world()).label, 10, y, MapColors.MUTED); y += 12;
        g.text(s.uiFont(), "X " + (int) Math.round(p.x()) + "   Z " + (int) Math.round(p.z()), 10, y, MapColors.MUTED); y += 18;
        // The name match ignores case, and the button's label, colour and action all follow this
        // one flag computed while drawing.
        boolean following = s.followName != null && s.followName.equalsIgnoreCase(p.name());
        int half = 73;
        s.button(g, 8, y, half, following ? "Sluta följa" : "Följ",
                following ? MapColors.GRAY : MapColors.GREEN,
                () -> { if (following) s.followName = null; else s.followPlayer(p); });
        s.button(g, 8 + half + 6, y, half, "Centrera", MapColors.BORDER, () -> s.cam.moveTo(p.x(), p.z()));
    }

    /** Panel for a temporary waypoint the user dropped. */
    static void temp(MapScreen s, GuiGraphicsExtractor g) {
        int y = s.backHeader(g, 10, "Temp-markör", () -> s.infoTemp = null) + 4;
        TempStore.Temp t = s.infoTemp;
        g.fill(10, y + 2, 24, y + 16, MapColors.CROSSHAIR);
        g.text(s.uiFont(), "Temporär waypoint", 30, y + 4, MapColors.TEXT_WHITE);
        y += 22;
        g.text(s.uiFont(), "X " + t.x() + "   Z " + t.z(), 10, y, MapColors.MUTED); y += 12;
        g.text(s.uiFont(), "Skapad i: " + t.dim().label, 10, y, MapColors.MUTED); y += 18;
        g.text(s.uiFont(), "Visas alltid som waypoint.", 10, y, MapColors.DIM); y += 14;
        int half = 73;
        s.button(g, 8, y, half, "Centrera", MapColors.BORDER, () -> {
            // When projectTemp returns null the camera stays where it is.
            int[] p = s.projectTemp(t);
            if (p != null) s.cam.moveTo(p[0], p[1]);
        });
        // Clearing infoTemp after removing the marker closes this panel.
        s.button(g, 8 + half + 6, y, half, "Ta bort", MapColors.DELETE, () -> { TempStore.remove(t); s.infoTemp = null; });
    }


}
