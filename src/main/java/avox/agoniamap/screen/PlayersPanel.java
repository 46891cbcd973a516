/*
 * Renders the players tab: a search field, a "Följer" line with a button that stops following, and
 * a scrollable list of players. The list is sorted by name without regard to case and filtered by
 * substring. Clicking a player starts following them and centres the camera. The list uses the
 * same scissor and scroll-clamp pattern as the markers tab, with its own playerScroll and
 * playerMaxScroll.
 */
package avox.agoniamap.screen;

import avox.agoniamap.Data;

import java.util.Comparator;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Sidebar panel: searchable player list (dot colour shows the dimension;
 * click to follow and center on a player).
 */
final class PlayersPanel {
    private PlayersPanel() {
    }

    static void render(MapScreen s, GuiGraphicsExtractor g, int y) {
        s.field(g, y, 14, "Sök spelare…", s.playerSearch, s.focus == Focus.PSEARCH, () -> s.focus = Focus.PSEARCH);
        y += 18;

        // Shown only while a player is followed. The ❌ button clears followName.
        if (s.followName != null) {
            g.text(s.uiFont(), "Följer " + MapScreen.trim(s.followName, 12), 8, y, MapColors.GREEN);
            s.hoverBg(g, 132, y - 1, 162, y + 9);
            g.text(s.uiFont(), "❌", 134, y, MapColors.RED);
            s.clicks.add(new Clickable(132, y, 162, y + 9, () -> s.followName = null));
            y += 13;
        }

        Data.Snapshot snap = s.data;
        if (snap == null) {
            return;
        }
        String q = s.playerSearch.trim().toLowerCase();
        int listTop = y;
        s.listClipTop = listTop;
        g.enableScissor(0, listTop, MapScreen.SIDEBAR_W, s.uiH());
        int yy = listTop - s.playerScroll;
        // Sorts a new list every frame, leaving the snapshot's list as it is.
        for (Data.Player p : snap.players().stream()
                .sorted(Comparator.comparing(Data.Player::name, String.CASE_INSENSITIVE_ORDER)).toList()) {
            // An empty query shows every player. Otherwise the lower-cased name must contain the
            // query.
            if (!q.isEmpty() && !p.name().toLowerCase().contains(q)) {
                continue;
            }
            if (s.rowVisible(yy)) {
                s.hoverBg(g, 4, yy - 1, 162, yy + 9);
                // The dot colour shows the dimension: red for the Nether, pale yellow for the End,
                // and green for anything else.
                g.fill(6, yy + 1, 10, yy + 5,
                        MapScreen.dimFromWorld(p.world()) == Data.Dim.NETHER ? MapColors.RED
                                : MapScreen.dimFromWorld(p.world()) == Data.Dim.END ? 0xFFDDE685 : MapColors.GREEN);
                g.text(s.uiFont(), MapScreen.trim(p.name(), 22), 14, yy, MapColors.TEXT);
                s.clicks.add(new Clickable(6, yy, 162, yy + 9, () -> {
                    s.followPlayer(p);
                    s.cam.moveTo(p.x(), p.z());
                }));
            }
            yy += MapScreen.ROW_H;
        }
        g.disableScissor();
        // Clamped so the offset stays valid when filtering shortens the list.
        s.playerMaxScroll = s.updateScroll(s.playerScroll, yy, listTop);
        if (s.playerScroll > s.playerMaxScroll) {
            s.playerScroll = s.playerMaxScroll;
        }
    }
}
