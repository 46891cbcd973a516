package avox.agoniamap.screen;

import avox.agoniamap.Data;
import avox.agoniamap.Mc;
import avox.agoniamap.TempStore;
import avox.agoniamap.WaypointData;
import avox.agoniamap.WaypointStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * Fullscreen pannable/zoomable map of cities, markers, players and roads per
 * dimension, with layer filters and a marker editor. UI is Swedish.
 *
 * <p>Sidebar panels ({@code InfoPanels}, {@code MarkersPanel}, {@code PlayersPanel},
 * {@code SettingsPanel}) render through the package-private state and helpers below.</p>
 */
public class MapScreen extends Screen {

    static final int SIDEBAR_W = 168;
    /** Refuse to draw the basemap if a tile call would need more tiles than this. */
    private static final int MAX_TILES = 512;
    /** Sidebar list row height. */
    static final int ROW_H = 11;
    /** Taller bottom bar holding the logged-in player + center button. */
    private static final int LOGIN_BAR_H = 20;
    /** Zoom: smallest ~ a whole dimension on screen, largest ~ pixel level. */
    private static final double MIN_SCALE = 1.0 / 512;
    /**
     * Scale is GUI pixels per block: 1/512 shows 512 blocks per pixel, 8 shows one block as 8 px.
     */
    private static final double MAX_SCALE = 8;

    /** Zoom level a player/city jumps to and tracks (just above pixel detail). */
    private static final double FOLLOW_ZOOM = 1.0;
    /** Zoom a marker click jumps to (block-level). */
    static final double MARKER_ZOOM = 2.0;

    /** Server-wide refresh intervals (ticks): players frequent, POIs slow. */
    private static final int PLAYER_REFRESH_TICKS = 20;   // ~every second
    /**
     * Ticks count from screen open, even before data arrives. Because 400 is a multiple of 20,
     * every 20th player refresh runs together with a POI refresh.
     */
    private static final int SERVER_REFRESH_TICKS = 400;  // every 20s

    /** Overworld spawn — default view center for the overworld. */
    private static final int SPAWN_OW_X = 10342;
    /**
     * Also the overworld fallback when no capital POI is loaded.
     */
    private static final int SPAWN_OW_Z = -63150;

    /** Zoom tiers (scale). */
    private static final double ZOOM_CLOSE = 1.0;    // pixel/street detail
    private static final double ZOOM_MID   = 0.5;    // neighborhood
    /**
     * At 1/32, a 1000 px wide map area spans 32000 blocks.
     */
    private static final double ZOOM_WORLD = 1.0 / 32; // wide overview

    /** Elytra zone boundary on the overworld; the zone is everything north of this Z. */
    private static final int ELYTRA_Z = -65000;
    /** The zone wash shows only when zoomed out past this (i.e. world view). */
    private static final double ELYTRA_FILL_MAX_SCALE = 0.10;

    /** Sidebar views. */
    private enum View { MENU, MARKERS, PLAYERS, SETTINGS }

    private View view = View.MENU;
    volatile Data.Dim dim = Data.Dim.NETHER; // read by the async fetches too
    /**
     * Written by async fetch callbacks and read on the render thread. Readers copy it into a local
     * first, so one pass works on a single snapshot.
     */
    volatile Data.Snapshot data;

    /**
     * The sidebar width is given to the camera so its center is the map area's center, not the
     * screen's.
     */
    final MapCamera cam = new MapCamera(SIDEBAR_W);
    private final TileCache tiles = new TileCache();
    private final IconCache icons = new IconCache();
    private final HeadCache heads = new HeadCache();
    /** Logged-in player name (shown in the sidebar bottom bar) and uuid. */
    private final String me = Mc.name();
    final String myUuid = Mc.uuid();
    /**
     * Deferred because POIs arrive asynchronously. It is consumed on the first frame that has a
     * snapshot.
     */
    private boolean wantCapitalCenter;

    /** Info-panel target: city, road, player or temp mark (at most one is set). */
    CityRef infoCity;
    Data.Road infoRoad;
    Data.Player infoPlayer;
    TempStore.Temp infoTemp;

    /** Player currently followed by the camera (cleared on manual pan). */
    String followName;

    /** Description editor (while editing the city's description). */
    boolean descEditing, descSent;
    String descBuf = "";

    private int ticks;

    /** Scroll offsets per tab and their limits, and the content-area y where the list starts. */
    int markerScroll, playerScroll, markerMaxScroll, playerMaxScroll;
    int listClipTop;
    /** Last cursor position, captured each frame for screen-space hover highlights. */
    int hoverX, hoverY;
    /** Tooltip text for the topmost control under the cursor, if any. */
    String tooltipText;

    /**
     * Cleared on press in the map and set by any drag, so a pan never also triggers a click on
     * release.
     */
    private boolean dragged;
    /**
     * Fractional wheel deltas carry across events.
     */
    private double scrollAccum;

    // layer toggles (see SettingsPanel)
    boolean showTiles = true, showPlaces = true, showOwn = true, showEndPortals = true, showCities = true, showOther = true, showOverworld = true, showPlayers = true, showGrid = false, showHighways = true, showIce = true, showRail = true, showRoof = true, showUnder = false;

    // marker drafting state
    boolean placing, formOpen, newShow = true, formGlobal;
    int pendX, pendZ, colorSel = MapColors.PALETTE[0];
    String folderSel;
    Data.Marker editMarker; // non-null when the open form is editing an existing marker

    // folder sharing target chosen in the folder list
    Data.Folder selFolder;

    // text field that receives typed characters
    Focus focus = Focus.NONE;
    String nameBuf = "";
    String folderNameBuf = "";
    String shareBuf = "";
    String markerSearch = "", playerSearch = "";

    /** Hit-target buttons rebuilt each frame for mouse routing. */
    final List<Clickable> clicks = new ArrayList<>();

    /** Map chips pushed while rendering, hit-tested topmost first on click. */
    private final List<Clickable> mapClicks = new ArrayList<>();

    /** Roads drawn this frame, hit-tested on map click. */
    private final List<Data.Road> visibleRoads = new ArrayList<>();

    public MapScreen() {
        super(Component.literal("Agonia Map"));
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        // With a player, start on their position and dimension. Otherwise open the overworld and
        // center on the capital once POIs load.
        if (mc.player != null) {
            cam.moveTo(mc.player.getX(), mc.player.getZ());
            if (mc.level != null) dim = Data.Dim.fromMcKey(mc.level.dimension().toString());
        } else {
            dim = Data.Dim.OVERWORLD;
            wantCapitalCenter = true; // center on the capital once POIs load
        }
        load();
    }

    /**
     * Asynchronous: data keeps the previous snapshot, possibly for another dim, until this fetch
     * completes. A fetch that completes after the dim has changed again is dropped.
     */
    void load() {
        Data.Dim d = dim;
        Data.fetchAll(d, myUuid, me).thenAccept(s -> {
            synchronized (this) { if (dim == d) this.data = s; }
        });
    }

    /**
     * Sets the active dimension and positions the camera for it: jump to the
     * player if they're in that dimension, otherwise frame a default view —
     * overworld spawn at mid zoom, nether at world zoom, and the END origin
     * at close zoom.
     */
    private void setDim(Data.Dim d) {
        // No-op when the dim is unchanged. applyFollow calls this every frame, so without the
        // guard the camera would jump to the default view and refetch all data every frame.
        if (d == dim) return;
        dim = d;
        positionCameraForDim(d);
        load();
    }

    private void positionCameraForDim(Data.Dim d) {
        Minecraft mc = Minecraft.getInstance();
        boolean playerHere = mc.player != null && mc.level != null
                && Data.Dim.fromMcKey(mc.level.dimension().toString()) == d;
        if (playerHere) {
            cam.moveTo(mc.player.getX(), mc.player.getZ());
            cam.scale = FOLLOW_ZOOM;
            return;
        }
        switch (d) {
            case END -> { cam.moveTo(0, 0); cam.scale = ZOOM_CLOSE; }
            case NETHER -> { cam.moveTo(0, 0); cam.scale = ZOOM_WORLD; }
            case OVERWORLD -> { cam.moveTo(SPAWN_OW_X, SPAWN_OW_Z); cam.scale = ZOOM_MID; }
        }
    }

    @Override
    public void tick() {
        ticks++;
        // No periodic refresh runs until the first full snapshot exists, since both refreshes copy
        // from it.
        if (data == null) return;
        if (ticks % PLAYER_REFRESH_TICKS == 0) refreshPlayers();
        if (ticks % SERVER_REFRESH_TICKS == 0) refreshServerPois();
    }

    /** Refresh the global player positions asynchronously. */
    private void refreshPlayers() {
        // The fetch runs off the render thread. Every field except players is copied from whatever
        // snapshot is current when the fetch finishes; the copy and the volatile write happen under
        // the screen's lock, so no other writer slips in between.
        CompletableFuture.runAsync(() -> {
            List<Data.Player> players = Data.fetchPlayers();
            synchronized (this) {
                Data.Snapshot cur = data;
                if (cur != null)
                    data = new Data.Snapshot(cur.roads(), cur.pois(), players, cur.markers(),
                            cur.overworldPois(), cur.folders(), cur.descriptions());
            }
        });
    }

    /** Slow server + overworld POI refresh. */
    private void refreshServerPois() {
        Data.Dim d = dim;
        CompletableFuture.runAsync(() -> {
            List<Data.Poi> pois = Data.fetchPois(d);
            // Projected overworld POIs are drawn only in the nether, so in any other dim the list
            // is replaced with an empty one.
            List<Data.Poi> ow = d == Data.Dim.NETHER ? Data.fetchOverworldProjected() : new ArrayList<>();
            // Dropped when the dim changed during the fetch: load() brings that dim's POIs.
            synchronized (this) {
                Data.Snapshot cur = data;
                if (cur != null && dim == d)
                    data = new Data.Snapshot(cur.roads(), pois, cur.players(), cur.markers(),
                            ow, cur.folders(), cur.descriptions());
            }
        });
    }

    /** Center the camera on the logged-in player. */
    private void centerOnSelf() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) centerZoom(mc.player.getX(), mc.player.getZ());
    }

    /** Center on a point and zoom in to at least marker zoom. */
    void centerZoom(double x, double z) {
        cam.moveTo(x, z);
        // Only zooms in, never out.
        cam.scale = Math.max(cam.scale, MARKER_ZOOM);
    }

    /** Center the overworld view on the capital city (default view). */
    private void centerOnCapital() {
        Data.Snapshot snap = data;
        if (snap != null) {
            // The first capital in the list wins.
            for (Data.Poi p : snap.pois()) {
                if (PoiCategory.isCapital(p)) {
                    cam.moveTo(p.x(), p.z());
                    cam.scale = ZOOM_MID;
                    return;
                }
            }
        }
        cam.moveTo(SPAWN_OW_X, SPAWN_OW_Z); // fallback: spawn
        cam.scale = ZOOM_MID;
    }

    static Data.Dim dimFromWorld(String world) {
        // Unknown world names fall back to the overworld.
        for (Data.Dim d : Data.Dim.values()) if (d.world.equals(world)) return d;
        return Data.Dim.OVERWORLD;
    }

    // ---- coordinate helpers (forward to the shared camera) ----

    private double mapCx() { return cam.centerX(); }

    private double mapCy() { return cam.centerY(); }

    private int sx(double worldX) { return cam.screenX(worldX); }

    private int sy(double worldZ) { return cam.screenY(worldZ); }

    private double wx(double px) { return cam.worldX(px); }

    private double wz(double py) { return cam.worldZ(py); }

    private boolean inMap(double px) { return cam.inViewport(px); }

    private double zoomLevel() { return cam.zoomLevel(); }

    /** Whether a POI chip should be drawn, per layer filter + zoom gate. */
    private boolean poiVisible(Data.Poi p) {
        if (!showPlaces) return false;
        PoiCategory.Kind c = PoiCategory.of(p);
        // The switch expression must cover every Kind, so adding a kind fails to compile until it
        // is handled here and below.
        boolean on = switch (c) {
            case CITY -> showCities;
            case ENDPORTAL -> showEndPortals;
            case OTHER -> showOther;
        };
        if (!on) return false;
        double z = zoomLevel();
        return switch (c) {
            case CITY -> true;
            case ENDPORTAL -> z >= 2.0;   // detail view only
            case OTHER -> z >= 4.0;       // only when fully zoomed in
        };
    }

    /** A CityRef aliasing a server POI (so it shares the city info panel). */
    CityRef cityOf(Data.Poi p) {
        return new CityRef(p.name(), p.x(), p.z(), icons.get(p.icon()), 0,
                PoiCategory.label(PoiCategory.of(p)), dim);
    }

    /** A CityRef aliasing a shared marker. */
    CityRef cityOf(Data.Marker m) {
        // The alias takes the active dim and the marker's position in it (markerPos), so its
        // description key is built from those.
        int[] p = markerPos(m);
        return new CityRef(m.name(), p[0], p[1], null, m.color(), "Stad", dim);
    }

    /** Project a marker to the active dim. Non-global markers render only in their
     *  own dim; global markers project Nether↔Overworld by the ÷8/×8 scale. */
    int[] markerPos(Data.Marker m) {
        Data.Dim md = Data.Dim.fromName(m.dimension());
        if (md == dim) return new int[]{m.x(), m.z()};
        if (!m.global()) return null; // non-global markers stay in their own dim
        if (dim == Data.Dim.NETHER && md == Data.Dim.OVERWORLD)
            return new int[]{Math.floorDiv(m.x(), 8), Math.floorDiv(m.z(), 8)};
        if (dim == Data.Dim.OVERWORLD && md == Data.Dim.NETHER)
            return new int[]{m.x() * 8, m.z() * 8};
        return null; // other dims don't project
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractRenderState(g, mouseX, mouseY, delta);
        // Hit lists are rebuilt every frame. Input between frames uses what the last frame
        // registered.
        clicks.clear();
        mapClicks.clear();
        visibleRoads.clear();
        hoverX = mouseX;
        hoverY = mouseY;
        tooltipText = null; // set by tooltip() during the sidebar pass; drawn topmost

        // Resize before follow and capital centering so both use the current viewport.
        cam.resize(width, height);
        if (followName != null) applyFollow();
        if (wantCapitalCenter && data != null) {
            centerOnCapital();
            wantCapitalCenter = false;
        }

        // Map area (right of sidebar): dim backdrop + tiles. Clip everything in
        // this region so the per-frame draws stop at the viewport edge.
        g.fill(SIDEBAR_W, 0, width, height, MapColors.MAP_BG);
        g.enableScissor(SIDEBAR_W, 0, width, height);
        if (showTiles) drawTiles(g);
        if (showGrid) drawGrid(g);
        drawElytraZone(g); // between tiles and overlays, before roads/markers
        Data.Snapshot snap = data;
        if (snap != null) drawOverlays(g, snap);
        else g.centeredText(font, Component.literal("Laddar…"), (int) mapCx(), height / 2, MapColors.TEXT_WHITE);
        g.disableScissor();
        drawDimChips(g);

        if (placing) drawPlacingCrosshair(g);
        if (inMap(mouseX)) drawHoverCoords(g, mouseX, mouseY);

        // Draw order is stacking order: sidebar over map chips, context menu over everything
        // except the tooltip.
        drawSidebar(g);
        drawLoginBar(g);

        // Context menu above everything except the tooltip.
        if (ctxOpen) drawContextMenu(g);
        drawTooltip(g);
    }

    /** True when (hoverX,hoverY) is inside the given rect. */
    boolean hovered(int x1, int y1, int x2, int y2) {
        // Inclusive on all four edges.
        return hoverX >= x1 && hoverX <= x2 && hoverY >= y1 && hoverY <= y2;
    }

    /** Register a tooltip for a region; only the last one drawn per frame wins,
     *  so the topmost control under the cursor is what appears. */
    void tooltip(int x1, int y1, int x2, int y2, String text) {
        if (hovered(x1, y1, x2, y2)) this.tooltipText = text;
    }

    /** Subtle full-width hover wash, drawn behind a list row's content. */
    void hoverBg(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
        if (hovered(x1, y1, x2, y2)) g.fill(x1, y1, x2, y2, 0x2AFFFFFF);
    }

    /** Brighten an ARGB color slightly (for hover states). */
    static int lighten(int c) {
        // >>> keeps alpha from sign-extending. Each channel moves a quarter of the way to 255, so
        // 0xFF3A2F45 becomes 0xFF6B6373.
        int a = c >>> 24, r = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, b = c & 0xFF;
        r += (255 - r) / 4; gg += (255 - gg) / 4; b += (255 - b) / 4;
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }

    /** Dark tooltip box near the cursor. */
    private void drawTooltip(GuiGraphicsExtractor g) {
        if (tooltipText == null) return;
        int tw = font.width(tooltipText);
        int tx = hoverX + 8, ty = hoverY - 4;
        // Only flips left and does not clamp at x 0.
        if (tx + tw + 3 > width) tx = hoverX - tw - 8; // flip left if it'd overflow
        // dark body with an accent line on top
        g.fill(tx - 3, ty - 2, tx + tw + 3, ty + 10, 0xF0140F14);
        g.fill(tx - 3, ty - 2, tx + tw + 3, ty - 1, MapColors.BORDER);
        g.text(font, tooltipText, tx, ty, MapColors.TEXT_WHITE);
    }

    /** The taller bar at the bottom of the sidebar with the logged-in player. */
    private void drawLoginBar(GuiGraphicsExtractor g) {
        int top = height - LOGIN_BAR_H;
        g.fill(0, top, SIDEBAR_W, height, MapColors.SIDEBAR_BG);
        g.fill(0, top, SIDEBAR_W, top + 1, MapColors.BORDER);

        // "Inloggad" label (small/gray) above the name.
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix(); pose.translate(8, top + 4); pose.scale(0.5f, 0.5f);
        g.text(font, "Inloggad", 0, 3, MapColors.DIM);
        g.text(font, trim(me, 26), 0, 14, MapColors.TEXT);
        pose.popMatrix();

        // "Centrera" button targeting the logged-in player (smaller text).
        int bw = 42, bh = 12, bx = SIDEBAR_W - bw - 6, by = top + (LOGIN_BAR_H - bh) / 2;
        g.fill(bx, by, bx + bw, by + bh, hovered(bx, by, bx + bw, by + bh) ? lighten(MapColors.BORDER) : MapColors.BORDER);
        pose.pushMatrix(); pose.translate(bx + bw / 2f, by + 3); pose.scale(0.6f, 0.6f);
        g.centeredText(font, Component.literal("Centrera"), 0, 1, MapColors.TEXT_WHITE); pose.popMatrix();
        clicks.add(new Clickable(bx, by, bx + bw, by + bh, this::centerOnSelf));
    }

    /**
     * Overworld only: shade the area north of Z = {@link #ELYTRA_Z} when zoomed
     * out past {@link #ELYTRA_FILL_MAX_SCALE}, and draw a line at that Z
     * whenever it is on screen.
     */
    private void drawElytraZone(GuiGraphicsExtractor g) {
        if (dim != Data.Dim.OVERWORLD) return;
        int lineY = sy(ELYTRA_Z);

        if (cam.scale < ELYTRA_FILL_MAX_SCALE) {
            // Negative Z is up on screen, so the zone runs from the top down to the line. A lineY
            // of 0 or less means the zone is entirely off screen.
            int bottom = Math.min(height, lineY);
            if (bottom > 0) g.fill(SIDEBAR_W, 0, width, bottom, MapColors.ELYTRA_FILL);
        }
        if (lineY >= 0 && lineY <= height) {
            g.fill(SIDEBAR_W, lineY - 1, width, lineY + 1, MapColors.ELYTRA_LINE);
        }
    }

    /** Small "X .. Z .." readout of the cursor's world position (lower-left of the map). */
    private void drawHoverCoords(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        String t = "X " + (int) Math.round(wx(mouseX)) + "  Z " + (int) Math.round(wz(mouseY));
        // The text is drawn at half scale, so its box uses half the font width.
        int tw = (int) (font.width(t) * 0.5f);
        int bx = SIDEBAR_W + 4, by = height - 11;
        g.fill(bx - 2, by - 1, bx + tw + 3, by + 6, 0xC0000000);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix(); pose.translate(bx, by); pose.scale(0.5f, 0.5f);
        g.text(font, t, 0, 0, MapColors.MUTED);
        pose.popMatrix();
    }

    /** Reticle drawn at map center while in placing mode. */
    private void drawPlacingCrosshair(GuiGraphicsExtractor g) {
        int cx = (int) mapCx(), cy = (int) mapCy();
        int c = MapColors.CROSSHAIR;
        g.fill(cx - 9, cy, cx + 10, cy + 1, c);
        g.fill(cx, cy - 9, cx + 1, cy + 10, c);
        g.centeredText(font, Component.literal("Panorera för att sikta → tryck \"Placera här\""),
                cx, height - 22, c);
    }

    private void drawOverlays(GuiGraphicsExtractor g, Data.Snapshot snap) {
        // roads
        if (dim == Data.Dim.NETHER && showHighways) {
            for (Data.Road r : snap.roads()) {
                // Kinds other than "minecart" follow the ice toggle, and placements other than
                // "under" follow the roof toggle.
                boolean kindOk = "minecart".equals(r.kind()) ? showRail : showIce;
                boolean placeOk = "under".equals(r.placement()) ? showUnder : showRoof;
                if (!kindOk || !placeOk) continue;
                drawRoad(g, r, sameRoad(infoRoad, r));
                // Only roads actually drawn are hit-testable.
                visibleRoads.add(r);
            }
        }
        // non-city POIs — below everything else
        drawPoiLayer(g, snap, poi -> PoiCategory.of(poi) != PoiCategory.Kind.CITY);
        // my markers (private)
        if (showPlaces && showOwn) {
            for (Data.Marker m : snap.markers()) {
                // Private markers only. Public ones are drawn later with the cities.
                if (m.isPublic()) continue;
                int[] p = markerPos(m);
                if (p == null) continue;
                chipLabel(g, sx(p[0]), sy(p[1]), null, m.color(), m.name(), () -> openEdit(m), isEditing(m), 0);
            }
        }
        // temp markers
        for (TempStore.Temp t : TempStore.list()) {
            int[] pos = projectTemp(t);
            if (pos == null) continue;
            int border = (dim == Data.Dim.NETHER && t.dim() == Data.Dim.OVERWORLD) ? MapColors.GREEN : 0;
            chipLabel(g, sx(pos[0]), sy(pos[1]), null, MapColors.CROSSHAIR,
                    "Temp " + t.x() + "," + t.z(), () -> openTemp(t),
                    infoTemp != null && infoTemp.equals(t), border);
        }
        // live players in this dim, plus overworld players projected into the nether
        if (showPlayers) {
            for (Data.Player pl : snap.players()) {
                if (!pl.world().equals(dim.world)) continue;
                playerChip(g, pl, (int) pl.x(), (int) pl.z(), MapColors.BLUE, 0);
            }
            if (dim == Data.Dim.NETHER && showOverworld) {
                for (Data.Player pl : snap.players()) {
                    if (!pl.world().equals(Data.Dim.OVERWORLD.world)) continue;
                    // The (int) cast truncates toward zero before floorDiv. Example: x -9.5
                    // becomes -9, then -2.
                    playerChip(g, pl, Math.floorDiv((int) pl.x(), 8), Math.floorDiv((int) pl.z(), 8), MapColors.GREEN, MapColors.GREEN);
                }
            }
        }
        // cities (server POIs + shared markers) — above player heads, below capital
        drawPoiLayer(g, snap, p -> PoiCategory.isCity(p) && !PoiCategory.isCapital(p));
        if (showPlaces && showCities) {
            for (Data.Marker m : snap.markers()) {
                if (!m.isPublic()) continue;
                int[] p = markerPos(m);
                if (p == null) continue;
                chipLabel(g, sx(p[0]), sy(p[1]), null, m.color(), m.name(), () -> openCity(cityOf(m)), isInfoCity(p[0], p[1]), 0);
            }
        }
        // capital — top-most, always above every POI/player
        drawPoiLayer(g, snap, PoiCategory::isCapital);
    }

    /** Draw the POIs matching {@code match} that pass {@link #poiVisible}: this dim's
     *  POIs, plus (in the nether) projected overworld POIs as outlined chips.
     *  Click = info panel. */
    private void drawPoiLayer(GuiGraphicsExtractor g, Data.Snapshot snap, Predicate<Data.Poi> match) {
        for (Data.Poi p : snap.pois()) {
            if (!poiVisible(p) || !match.test(p)) continue;
            chipLabel(g, sx(p.x()), sy(p.z()), icons.get(p.icon()), 0,
                    p.name(), () -> openCity(cityOf(p)), isInfoCity(p.x(), p.z()), 0);
        }
        if (dim == Data.Dim.NETHER && showOverworld) {
            for (Data.Poi p : snap.overworldPois()) {
                if (!poiVisible(p) || !match.test(p)) continue;
                // The icon takes precedence over the swatch, so the green swatch shows only for
                // icon-less POIs. The border marks them as projected either way.
                chipLabel(g, sx(p.x()), sy(p.z()), icons.get(p.icon()), MapColors.OW_TINT,
                        p.name(), () -> openCity(cityOf(p)), isInfoCity(p.x(), p.z()), MapColors.GREEN);
            }
        }
    }

    /** A player head chip; clicking follows the player and opens their info. */
    private void playerChip(GuiGraphicsExtractor g, Data.Player pl, int wx, int wz, int color, int border) {
        Identifier head = heads.get(pl.uuid());
        boolean selected = isInfoPlayer(pl.name()) || (followName != null && followName.equalsIgnoreCase(pl.name()));
        // Falls back to a colored swatch while the head texture is unavailable.
        chipLabel(g, sx(wx), sy(wz), head, head != null ? 0 : color, pl.name(), () -> { followPlayer(pl); openPlayer(pl); }, selected, border);
    }

    Identifier playerHead(String uuid) { return heads.get(uuid); }

    private boolean isInfoCity(int x, int z) {
        // Identity is by coordinates only. Every chip at the same x,z is highlighted as the open
        // city.
        return infoCity != null && infoCity.x() == x && infoCity.z() == z;
    }

    private boolean isInfoPlayer(String name) {
        return infoPlayer != null && infoPlayer.name().equalsIgnoreCase(name);
    }

    private boolean isEditing(Data.Marker m) {
        // Objects.equals tolerates null ids.
        return editMarker != null && Objects.equals(editMarker.id(), m.id());
    }

    private static boolean sameRoad(Data.Road a, Data.Road b) {
        // Matches on endpoints only: kind, color and placement are ignored, and a reversed segment
        // does not match.
        return a != null && b != null && a.sx() == b.sx() && a.sz() == b.sz()
                && a.ex() == b.ex() && a.ez() == b.ez();
    }

    /** World position of a temp mark in the active dim, or null if not shown here. */
    int[] projectTemp(TempStore.Temp t) {
        if (t.dim() == dim) return new int[]{t.x(), t.z()};
        if (dim == Data.Dim.NETHER && t.dim() == Data.Dim.OVERWORLD)
            return new int[]{Math.floorDiv(t.x(), 8), Math.floorDiv(t.z(), 8)};
        if (dim == Data.Dim.OVERWORLD && t.dim() == Data.Dim.NETHER)
            return new int[]{t.x() * 8, t.z() * 8};
        return null;
    }

    /** Closes every open info panel (city/road/player/temp). */
    void clearInfo() {
        infoCity = null; infoRoad = null; infoPlayer = null; infoTemp = null;
    }

    void openCity(CityRef c) {
        clearInfo();
        infoCity = c;
        descEditing = false; descSent = false; descScroll = 0; descBuf = "";
    }

    /** Stable text key for the description store (poi + marker alias share it). */
    String descKey(CityRef c) {
        // Built from the CityRef's dim and coordinates only, so a POI and a marker alias at the
        // same spot share a description. Example: "overworld/100/-200".
        return c.dim().name().toLowerCase() + "/" + c.x() + "/" + c.z();
    }

    /** Current description text for the open city (empty if none / not loaded). */
    String currentDesc() {
        Data.Snapshot snap = data;
        return (snap != null && infoCity != null)
                ? snap.descriptions().getOrDefault(descKey(infoCity), "") : "";
    }

    void beginDescEdit() {
        descBuf = currentDesc();
        descEditing = true; descSent = false;
        focus = Focus.DESC;
    }

    void submitDesc() {
        // Blank text is not sent, but the panel still switches to its sent state.
        if (infoCity != null && !descBuf.isBlank())
            Data.submitDescriptionRequest(infoCity.dim(), infoCity.x(), infoCity.z(), infoCity.name(), descBuf.trim(), me);
        descEditing = false; descSent = true; focus = Focus.NONE;
    }

    // ---- description editor (multiline, scrollable) ----
    int descScroll, descMaxScroll;

    /** Word-wrap text to the font width, keeping explicit line breaks. */
    List<String> wrapText(String text, int maxWidth) {
        // An empty or null text gives an empty list. The -1 limit keeps trailing empty paragraphs,
        // so "a\n" wraps to ["a", ""] and a newline just typed shows as its own line.
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        for (String para : text.split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ")) {
                String test = line.isEmpty() ? word : line + " " + word;
                // A single word wider than maxWidth is never split. It gets a line of its own,
                // which may overflow.
                if (font.width(test) > maxWidth && !line.isEmpty()) { out.add(line); line = word; }
                else line = test;
            }
            out.add(line);
        }
        return out;
    }

    void openRoad(Data.Road r) {
        clearInfo();
        infoRoad = r;
    }

    void openPlayer(Data.Player p) {
        clearInfo();
        infoPlayer = p;
    }

    void openTemp(TempStore.Temp t) {
        clearInfo();
        infoTemp = t;
    }

    /** Freshest live snapshot for a player (position updates while panel open). */
    Data.Player livePlayer(Data.Player p) {
        Data.Snapshot snap = data;
        if (snap != null) {
            // Matched by name ignoring case. If the player is gone, the stale copy is returned.
            for (Data.Player q : snap.players()) if (q.name().equalsIgnoreCase(p.name())) return q;
        }
        return p;
    }

    /** Start following a player: camera tracks them and the view switches to
     *  their dimension; stays on their live position until panning away. */
    void followPlayer(Data.Player p) {
        // setDim may reset the scale to the dim's default view. Clamping afterwards keeps at least
        // FOLLOW_ZOOM. Per-frame recentering happens in applyFollow.
        followName = p.name();
        setDim(dimFromWorld(p.world()));
        cam.scale = Math.max(cam.scale, FOLLOW_ZOOM);
    }

    /** Re-center the camera on the followed player's live position. */
    private void applyFollow() {
        Data.Snapshot snap = data;
        if (snap == null) return;
        // If the followed player is missing from the snapshot, the camera stays put and followName
        // is kept, so tracking resumes once they reappear.
        for (Data.Player p : snap.players()) {
            if (p.name().equalsIgnoreCase(followName)) {
                setDim(dimFromWorld(p.world()));
                cam.moveTo(p.x(), p.z());
                return;
            }
        }
    }

    /** Draw the dimension's basemap as a grid of cached tiles: up to two coarser
     *  cached layers first as fallback, then the current-zoom layer on top. */
    private void drawTiles(GuiGraphicsExtractor g) {
        // tile level for the CURRENT real view size (GUI px * gui-scale)
        int z = TileCache.zoomForScale(cam.scale * Minecraft.getInstance().getWindow().getGuiScale());
        // coarse fallback first (not fetched) so edge tiles never flash empty
        for (int dz = 2; dz >= 1; dz--) {
            if (z - dz < 0) continue;
            drawTileLayer(g, z - dz, false);
        }
        drawTileLayer(g, z, true);
    }

    /** Draw one zoom layer; {@code fetch} requests missing tiles (current level only). */
    private void drawTileLayer(GuiGraphicsExtractor g, int z, boolean fetch) {
        int tws = TileCache.tileWorldSize(z);
        // floorDiv maps negative world positions to the right tile index. Example: with tile size
        // 512, world x -1 falls in tile -1, not 0.
        int txMin = Math.floorDiv((int) Math.floor(wx(SIDEBAR_W)), tws);
        int txMax = Math.floorDiv((int) Math.floor(wx(width)), tws);
        int tyMin = Math.floorDiv((int) Math.floor(wz(0)), tws);
        int tyMax = Math.floorDiv((int) Math.floor(wz(height)), tws);
        // Multiply as long so a huge tile range can't overflow int. Example: a 40 x 20 tile range
        // is 800 tiles, over 512, so this layer is skipped instead of requested.
        if ((long) (txMax - txMin + 1) * (tyMax - tyMin + 1) > MAX_TILES) return;
        // Round the tile's pixel size up and add 1 px so neighbouring tiles overlap slightly.
        // Example: tile world size 512 at scale 0.25 draws 129 px, which hides seams from sx/sy
        // rounding.
        int dst = (int) Math.ceil(tws * cam.scale) + 1;

        for (int tx = txMin; tx <= txMax; tx++) {
            for (int ty = tyMin; ty <= tyMax; ty++) {
                Identifier id = fetch ? tiles.get(dim.world, z, tx, ty) : tiles.peek(dim.world, z, tx, ty);
                if (id == null) continue;
                // Sources are 512x512 textures stretched to dst.
                g.blit(RenderPipelines.GUI_TEXTURED, id, sx((double) tx * tws), sy((double) ty * tws),
                        0, 0, dst, dst, 512, 512, 512, 512);
            }
        }
    }

    /** Light grid lines spaced at least 48 GUI px apart (step capped at 8192 blocks). */
    private void drawGrid(GuiGraphicsExtractor g) {
        int step = 16;
        while (step * cam.scale < 48 && step < 8192) step *= 2;

        // Aligned to multiples of step so lines fall on world coordinates 0, plus or minus step,
        // and so on.
        long x0 = (long) (Math.floor(wx(SIDEBAR_W) / step) * step);
        for (long x = x0; x <= wx(width); x += step) {
            g.fill(sx(x), 0, sx(x) + 1, height, MapColors.GRID);
        }
        long z0 = (long) (Math.floor(wz(0) / step) * step);
        for (long z = z0; z <= wz(height); z += step) {
            g.fill(SIDEBAR_W, sy(z), width, sy(z) + 1, MapColors.GRID);
        }
    }

    /** Draw a road as a filled rectangle rotated to the segment. Dashed when
     *  underground; the outline color depends on placement and kind. */
    private void drawRoad(GuiGraphicsExtractor g, Data.Road r, boolean highlight) {
        int x1 = sx(r.sx()), y1 = sy(r.sz()), x2 = sx(r.ex()), y2 = sy(r.ez());
        double len = Math.hypot(x2 - x1, y2 - y1);
        // Segments under half a pixel are skipped, which also avoids an undefined angle.
        if (len < 0.5) return;
        boolean under = "under".equals(r.placement());
        int outline = under ? MapColors.UNDER_OUTLINE : ("minecart".equals(r.kind()) ? MapColors.RAIL_OUTLINE : MapColors.ROAD_OUTLINE);
        int lenPx = (int) Math.round(len);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x1, y1);
        pose.rotate((float) Math.atan2(y2 - y1, x2 - x1));
        int line = highlight ? 0xFFFFFFFF : r.color();
        // Outline spans y -1 to 2 around a 1 px line at y 0.
        g.fill(0, -1, lenPx, 2, outline);
        if (under) { // dashed interior
            // Dashes 5 px on, 3 px off, with the last dash cut at the segment end.
            for (int d = 0; d < lenPx; d += 8) g.fill(d, 0, Math.min(d + 5, lenPx), 1, line);
        } else {
            g.fill(0, 0, lenPx, 1, line);
        }
        pose.popMatrix();
    }

    /**
     * Map chip centered on (cx, cy): dark box with an optional icon or color
     * swatch and a small label. A border is drawn when highlighted or when
     * {@code border} is non-zero. Chips well off-screen are skipped.
     * @param onClick action on click, or null for a non-interactive label.
     */
    private void chipLabel(GuiGraphicsExtractor g, int cx, int cy, Identifier icon, int swatch, String name, Runnable onClick, boolean highlight, int border) {
        // Chips within roughly half a chip of the edge are still drawn so partly visible ones
        // don't pop.
        if (cx < SIDEBAR_W - 30 || cy < -20 || cx > width + 30 || cy > height + 20) return;
        float textScale = 0.75f;
        boolean showText = name != null && !name.isEmpty();
        int ic = icon != null ? 8 : (swatch != 0 ? 6 : 0);
        int pad = 2, gap = ic > 0 ? 3 : 0;
        int tw = showText ? (int) (font.width(name) * textScale) : 0;
        // Example: icon plus a 30 px label gives 2+8+3+30+2 = 45 px wide, left edge at cx - 22.
        int w = pad + ic + gap + tw + pad, h = 11;
        int x = cx - w / 2, y = cy - h / 2;

        // Highlight color overrides any border color.
        int bcol = highlight ? MapColors.SELECT : border;
        if (bcol != 0) {
            g.fill(x - 1, y - 1, x + w + 1, y, bcol);
            g.fill(x - 1, y + h, x + w + 1, y + h + 1, bcol);
            g.fill(x - 1, y, x, y + h, bcol);
            g.fill(x + w, y, x + w + 1, y + h, bcol);
        }
        g.fill(x, y, x + w, y + h, MapColors.CHIP_BG);
        if (icon != null) g.blit(RenderPipelines.GUI_TEXTURED, icon, x + pad, y + 1, 0, 0, ic, ic, 32, 32, 32, 32);
        else if (swatch != 0) g.fill(x + pad, y + 2, x + pad + ic, y + 2 + ic, swatch);
        if (showText) {
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(x + pad + ic + gap, y + 3);
            pose.scale(textScale, textScale);
            g.text(font, name, 0, 0, MapColors.TEXT_WHITE);
            pose.popMatrix();
        }
        // Only the box is clickable, not its 1 px border.
        if (onClick != null) mapClicks.add(new Clickable(x, y, x + w, y + h, onClick));
    }

    private void drawDimChips(GuiGraphicsExtractor g) {
        Data.Dim[] all = Data.Dim.values();
        // With three dims this is 3 x 74 + 2 x 6 = 234 px, centered on the map area.
        int chipW = 74, gap = 6, total = all.length * chipW + (all.length - 1) * gap;
        int x0 = (int) (mapCx() - total / 2.0), y = 8;
        for (int i = 0; i < all.length; i++) {
            Data.Dim d = all[i];
            int x = x0 + i * (chipW + gap);
            boolean active = d == dim;
            int base = active ? MapColors.ACCENT_ACTIVE : MapColors.CHIP_BG;
            g.fill(x, y, x + chipW, y + 18, hovered(x, y, x + chipW, y + 18) ? lighten(base) : base);
            g.centeredText(font, Component.literal(d.label), x + chipW / 2, y + 5, active ? MapColors.TEXT_WHITE : MapColors.MUTED);
            clicks.add(new Clickable(x, y, x + chipW, y + 18, () -> setDim(d)));
        }
    }

    // ---- Sidebar ----
    private void drawSidebar(GuiGraphicsExtractor g) {
        g.fill(0, 0, SIDEBAR_W, height, MapColors.SIDEBAR_BG);
        g.fill(SIDEBAR_W - 1, 0, SIDEBAR_W, height, MapColors.BORDER);

        // Info panels replace the menu entirely. clearInfo keeps at most one set.
        if (infoCity != null) { InfoPanels.city(this, g); return; }
        if (infoRoad != null) { InfoPanels.road(this, g); return; }
        if (infoPlayer != null) { InfoPanels.player(this, g); return; }
        if (infoTemp != null) { InfoPanels.temp(this, g); return; }

        int y = 10;
        if (view == View.MENU) {
            g.text(font, "Agonia Map", 10, y, MapColors.TEXT); y += 18;
            y = menuRow(g, y, "Markörer", View.MARKERS);
            y = menuRow(g, y, "Spelare", View.PLAYERS);
            y = menuRow(g, y, "Inställningar", View.SETTINGS);
        } else {
            // Going back also discards any open marker form.
            y = backHeader(g, y, title(view), () -> { view = View.MENU; cancelForm(); });
            switch (view) {
                case MARKERS -> MarkersPanel.render(this, g, y);
                case PLAYERS -> PlayersPanel.render(this, g, y);
                case SETTINGS -> SettingsPanel.render(this, g, y);
                default -> {}
            }
        }
    }

    private static String title(View v) {
        return switch (v) {
            case MARKERS -> "Markörer"; case PLAYERS -> "Spelare"; case SETTINGS -> "Inställningar"; default -> "";
        };
    }

    int backHeader(GuiGraphicsExtractor g, int y, String title, Runnable onBack) {
        g.fill(6, y, 22, y + 14, hovered(6, y, 22, y + 14) ? lighten(MapColors.BACK_BTN) : MapColors.BACK_BTN);
        g.centeredText(font, Component.literal("<"), 14, y + 3, MapColors.TEXT_WHITE);
        clicks.add(new Clickable(6, y, 22, y + 14, onBack));
        g.text(font, title, 28, y + 3, MapColors.TEXT);
        return y + 20;
    }

    private int menuRow(GuiGraphicsExtractor g, int y, String label, View v) {
        g.fill(6, y, 162, y + 20, hovered(6, y, 162, y + 20) ? lighten(MapColors.ROW_BG) : MapColors.ROW_BG);
        g.text(font, label, 12, y + 6, MapColors.TEXT);
        // Switching views resets both list scrolls.
        clicks.add(new Clickable(6, y, 162, y + 20, () -> { view = v; markerScroll = 0; playerScroll = 0; }));
        return y + 24;
    }

    /** Draw a text field (focused fields get a different background) and make it focusable. */
    void field(GuiGraphicsExtractor g, int y, int h, String placeholder, String val, boolean foc, Runnable onFocus) {
        int bg = foc ? MapColors.FIELD_FOCUS : MapColors.ROW_BG;
        if (hovered(8, y, 160, y + h)) bg = lighten(bg);
        g.fill(8, y, 160, y + h, bg);
        g.text(font, trim(val.isEmpty() ? placeholder : val, 22), 12, y + (h - 8) / 2,
                val.isEmpty() ? MapColors.PLACEHOLDER : MapColors.TEXT_WHITE);
        clicks.add(new Clickable(8, y, 160, y + h, onFocus));
    }

    int button(GuiGraphicsExtractor g, int x, int y, int w, String label, int bg, Runnable r) {
        g.fill(x, y, x + w, y + 16, hovered(x, y, x + w, y + 16) ? lighten(bg) : bg);
        g.centeredText(font, Component.literal(label), x + w / 2, y + 5, MapColors.TEXT_WHITE);
        clicks.add(new Clickable(x, y, x + w, y + 16, r));
        return y + 20;
    }

    int toggle(GuiGraphicsExtractor g, int x, int y, String label, boolean v, Runnable t) {
        if (hovered(x, y, 162, y + 10)) g.fill(x - 2, y - 1, 162, y + 11, 0x22FFFFFF);
        g.fill(x, y, x + 10, y + 10, v ? MapColors.GREEN : MapColors.GRAY);
        g.text(font, label, x + 15, y + 1, MapColors.TEXT);
        clicks.add(new Clickable(x, y, 162, y + 10, t));
        return y + 14;
    }

    /** True if a list row's vertical extent is inside the visible clip region. */
    boolean rowVisible(int y) {
        // Partly visible rows count as visible.
        return y + ROW_H >= listClipTop && y <= uiH();
    }

    Font uiFont() { return font; }

    /** Usable sidebar height above the login bar. */
    int uiH() {
        return height - LOGIN_BAR_H;
    }

    /** Open the marker editor pre-filled from an existing marker. */
    void openEdit(Data.Marker m) {
        clearInfo();
        editMarker = m; selFolder = null;
        nameBuf = m.name() == null ? "" : m.name();
        // Editing keeps the marker's position. Only name, color, folder and global are sent.
        colorSel = m.color(); folderSel = m.folderId(); formGlobal = m.global();
        formOpen = true; placing = false; view = View.MARKERS;
    }

    /**
     * Cycles null, first folder, and so on to the last folder, then back to null. With folders A
     * and B: null to A to B to null. An id no longer in the list resets to null.
     */
    void cycleFolder() {
        Data.Snapshot snap = data;
        if (snap == null || snap.folders().isEmpty()) { folderSel = null; return; }
        List<Data.Folder> fs = snap.folders();
        if (folderSel == null) { folderSel = fs.get(0).id(); return; }
        for (int i = 0; i < fs.size(); i++) {
            if (fs.get(i).id().equals(folderSel)) { folderSel = i + 1 < fs.size() ? fs.get(i + 1).id() : null; return; }
        }
        folderSel = null;
    }

    void submitMarker() {
        if (editMarker != null) {
            // A blank name while editing keeps the marker's current name, or "Namnlös". A new
            // marker falls back to "Markör x,z".
            String name = nameBuf.isBlank() ? safeName(editMarker) : nameBuf;
            Data.updateMarker(editMarker.id(), name, colorSel, folderSel, formGlobal);
        } else {
            String name = nameBuf.isBlank() ? "Markör " + pendX + "," + pendZ : nameBuf;
            String id = Data.createMarker(dim, myUuid, me, name, colorSel, pendX, pendZ, folderSel, formGlobal);
            // Waypoint visibility is stored only when creation returned an id.
            if (id != null) WaypointStore.setShown(WaypointData.markerId(id), newShow);
        }
        // Reset the form before reloading so the refreshed list shows the new or changed marker.
        cancelForm();
        load();
    }

    void cancelForm() {
        formOpen = false; placing = false; nameBuf = ""; shareBuf = "";
        folderSel = null; editMarker = null; focus = Focus.NONE;
    }

    /** List-filter helper: substring match on the lowercased name (empty query = pass). */
    boolean matches(Data.Marker m, String q) {
        // The query is not lowercased here, so callers must pass it already lowercased or
        // uppercase queries never match.
        return q.isEmpty() || safeName(m).toLowerCase().contains(q);
    }

    boolean matches(String name, String q) {
        return q.isEmpty() || (name != null && name.toLowerCase().contains(q));
    }

    // ---- scrolling ----

    /** Maximum scroll for a list: how far its content overflows the visible area. */
    int updateScroll(int scroll, int listEnd, int listTop) {
        // listEnd is measured after the current scroll offset has been applied, so adding scroll
        // back gives the full content height. Example: listTop 60, listEnd 300, scroll 40 makes
        // content 280; with uiH 240 the visible area is 180, so the max scroll is 100.
        int contentH = (listEnd - listTop) + scroll;
        return Math.max(0, contentH - (uiH() - listTop));
    }

    static String safeName(Data.Marker m) {
        return (m.name() == null || m.name().isEmpty()) ? "Namnlös" : m.name();
    }

    static String trim(String s, int n) {
        if (s == null) return "";
        // Keeps n-1 characters plus the ellipsis, so the result is n characters long. n must be at
        // least 1 whenever s is non-empty.
        return s.length() > n ? s.substring(0, n - 1) + "…" : s;
    }

    private static int clampScroll(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }

    // ---- Input ----
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        double mx = event.x(), my = event.y();
        // Only a press in the map (below) clears this, so the release of a click that a button,
        // the menu or its closing took is not also a map click.
        dragged = true;
        // Buttons are checked in registration order, and the first hit wins and consumes the
        // click.
        for (Clickable c : clicks) {
            if (c.hit(mx, my)) { c.onClick().run(); return true; }
        }
        // A right click in the map always opens the menu, moving it if already open. Any other
        // unhandled click closes it.
        if (event.button() == 1 && mx >= SIDEBAR_W) { openContextMenu(mx, my); return true; }
        if (ctxOpen) { ctxOpen = false; return true; } // any other click closes it
        // A press in the map only resets the drag flag. Chip and road clicks run on release.
        if (mx >= SIDEBAR_W) {
            dragged = false;
            return true;
        }
        // A click on empty sidebar space drops text focus.
        focus = Focus.NONE;
        return true;
    }

    /** Context menu at the right-click pixel, its world position, and the dim it was opened in. */
    private boolean ctxOpen;
    /**
     * World position and dim are captured at open time, so later panning or a dim switch does not
     * move the menu's target.
     */
    private int ctxSx, ctxSy, ctxWx, ctxWz;
    private Data.Dim ctxDim = Data.Dim.NETHER;

    /** Open the right-click context menu at the cursor, at the clicked map
     *  coordinates for the CURRENT dimension. */
    private void openContextMenu(double mx, double my) {
        ctxOpen = true;
        ctxSx = (int) mx; ctxSy = (int) my;
        ctxWx = (int) Math.round(wx(mx)); ctxWz = (int) Math.round(wz(my));
        ctxDim = dim;
    }

    private void drawContextMenu(GuiGraphicsExtractor g) {
        int w = 150, rh = 16, h = 2 * rh + 4;
        // Clamped so the menu stays fully on screen near the right and bottom edges.
        int x = Math.min(ctxSx, width - w - 2), y = Math.min(ctxSy, height - h - 2);
        g.fill(x, y, x + w, y + h, 0xF0201826);
        g.fill(x, y, x + w, y + 1, MapColors.BORDER);
        ctxItem(g, x, y + 2, w, "Kopiera koordinater", () -> {
            // Clipboard text looks like "120 ~ -340".
            Minecraft.getInstance().keyboardHandler.setClipboard(ctxWx + " ~ " + ctxWz);
            ctxOpen = false;
        });
        ctxItem(g, x, y + 2 + rh, w, "Skapa temporär markör", () -> {
            TempStore.add(ctxWx, ctxWz, ctxDim);
            ctxOpen = false;
        });
    }

    private void ctxItem(GuiGraphicsExtractor g, int x, int y, int w, String label, Runnable r) {
        if (hovered(x, y, x + w, y + 16)) g.fill(x, y, x + w, y + 16, 0x22FFFFFF);
        g.text(font, label, x + 6, y + 4, MapColors.TEXT);
        clicks.add(new Clickable(x, y, x + w, y + 16, r));
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Counts as a map click only for the left button, with no drag since the press, inside the
        // map, and not while placing.
        if (event.button() == 0 && !dragged && inMap(event.x()) && !placing) interact(event.x(), event.y());
        return super.mouseReleased(event);
    }

    /**
     * Single map click: chips first (the last drawn, top-most, wins), then
     * roads within 4 px of the cursor.
     */
    private void interact(double mx, double my) {
        // Walk backwards so the chip drawn last, which is topmost on screen, gets the click.
        // drawOverlays' layer order is therefore also the click priority.
        for (int i = mapClicks.size() - 1; i >= 0; i--) {
            Clickable c = mapClicks.get(i);
            if (c.hit(mx, my)) { c.onClick().run(); return; }
        }
        for (Data.Road r : visibleRoads) {
            // Roads are tested in draw order, and the first within 4 px wins. Chips always take
            // priority over roads.
            if (segDist(mx, my, sx(r.sx()), sy(r.sz()), sx(r.ex()), sy(r.ez())) <= 4.0) { openRoad(r); return; }
        }
    }

    private static double segDist(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // Projection parameter clamped to the segment. A zero-length segment measures to its start
        // point. Example: point (5,3) against (0,0)-(10,0) gives t 0.5 and distance 3.
        double t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!inMap(event.x())) return false;
        dragged = true;
        followName = null; // manual pan breaks the chase
        cam.panByPixels(dx, dy);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double h, double v) {
        if (!inMap(mx)) {
            // Cursor over the sidebar: route the wheel to the active scroll container.
            if (infoCity != null && !descEditing)
                descScroll = clampScroll(descScroll - (int) (v * 12), descMaxScroll);
            else if (view == View.MARKERS && !formOpen && !placing)
                markerScroll = clampScroll(markerScroll - (int) (v * 12), markerMaxScroll);
            else if (view == View.PLAYERS) playerScroll = clampScroll(playerScroll - (int) (v * 12), playerMaxScroll);
            return true;
        }
        // Accumulate: touchpads emit tiny fractional v per frame; integer clicks give 1.0.
        scrollAccum += v;
        // Each whole unit of wheel travel doubles or halves the scale around the cursor, and the
        // remainder carries over. Four touchpad events of 0.3 give one zoom-in at 1.2 and leave
        // 0.2. Going from MIN_SCALE to MAX_SCALE takes 12 steps (2^-9 to 2^3).
        while (scrollAccum >= 1) { cam.zoomAround(mx, my, 2.0, MIN_SCALE, MAX_SCALE); scrollAccum -= 1; }
        while (scrollAccum <= -1) { cam.zoomAround(mx, my, 0.5, MIN_SCALE, MAX_SCALE); scrollAccum += 1; }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char c = (char) event.codepoint();
        // Control characters (below 32) never reach the text buffers.
        if (c < 32) return super.charTyped(event);
        switch (focus) {
            case NAME -> nameBuf += c;
            case FOLDER -> folderNameBuf += c;
            case SHARE -> shareBuf += c;
            case MSEARCH -> markerSearch += c;
            case PSEARCH -> playerSearch += c;
            case DESC -> descBuf += c;
            default -> { return super.charTyped(event); }
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        // While a field has focus, Backspace, Enter and Escape belong to the field. Escape here
        // only unfocuses and does not close anything.
        if (focus != Focus.NONE) {
            if (k == GLFW.GLFW_KEY_BACKSPACE) { backspace(); return true; }
            if (k == GLFW.GLFW_KEY_ENTER) {
                // Enter inserts a newline in the description and never commits it.
                if (focus == Focus.DESC) { descBuf += "\n"; return true; }
                commitFocus(); return true;
            }
            if (k == GLFW.GLFW_KEY_ESCAPE) { focus = Focus.NONE; return true; }
        }
        switch (k) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                // Escape peels one layer per press: context menu, then form or placing, then info
                // panel, and only then closes the screen.
                if (ctxOpen) ctxOpen = false;
                else if (placing || formOpen) cancelForm();
                else if (infoCity != null || infoRoad != null || infoPlayer != null || infoTemp != null) clearInfo();
                else onClose();
            }
            case GLFW.GLFW_KEY_C -> centerOnSelf();
            default -> { return super.keyPressed(event); }
        }
        return true;
    }

    /**
     * Only the folder and share fields act on Enter, and they reload after a successful request.
     * Other fields just lose focus.
     */
    private void commitFocus() {
        switch (focus) {
            case FOLDER -> {
                if (!folderNameBuf.isBlank()) { Data.createFolder(myUuid, me, folderNameBuf.trim()); folderNameBuf = ""; load(); }
            }
            case SHARE -> {
                if (!shareBuf.isBlank() && selFolder != null) { Data.shareFolder(selFolder, shareBuf.trim()); shareBuf = ""; load(); }
            }
            default -> {}
        }
        focus = Focus.NONE;
    }

    private void backspace() {
        switch (focus) {
            case NAME -> nameBuf = drop(nameBuf);
            case FOLDER -> folderNameBuf = drop(folderNameBuf);
            case SHARE -> shareBuf = drop(shareBuf);
            case MSEARCH -> markerSearch = drop(markerSearch);
            case PSEARCH -> playerSearch = drop(playerSearch);
            case DESC -> descBuf = drop(descBuf);
            default -> {}
        }
    }

    private static String drop(String s) {
        // Removes one UTF-16 unit. An empty string is returned unchanged.
        return s.isEmpty() ? s : s.substring(0, s.length() - 1);
    }

    @Override
    public boolean isPauseScreen() {
        // Singleplayer keeps running while the map is open, and tick keeps driving refreshes.
        return false;
    }
}
