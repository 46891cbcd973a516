package avox.agoniamap;

import avox.agoniamap.screen.MapScreen;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Vector3fc;

/**
 * Renders map waypoints in the world, projected from the player camera. Every visible point
 * gets a small marker; only points you're basically looking at also get name + distance.
 */
public final class WaypointHud {
    /** Waypoints are projected at this fixed world height. */
    private static final double WAYPOINT_Y = 70;

    private WaypointHud() {
    }

    public static void register() {
        // Last = draw above the other HUD layers.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("agoina-map", "waypoint"),
                WaypointHud::render);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        // No in-world waypoints while the map screen is open.
        if (mc.screen instanceof MapScreen) return;
        // Points render in their own dimension; global ones also show in the other of
        // overworld/nether, coordinate-converted — see posInDim.
        Data.Dim cur = Data.Dim.fromMcKey(mc.level.dimension().toString());

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 c = cam.position();
        Vector3fc fwd = cam.forwardVector();
        Vector3fc up = cam.upVector();
        Vector3fc left = cam.leftVector();
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        // Focal length from the real FOV so labels sit exactly under the point under varying zoom.
        double fov = mc.options.fov().get(); // vertical FOV, degrees
        // Example: a GUI height of 240 with a FOV of 70 gives a focal of 120 / tan(35°) ≈ 171 px,
        // so nearPx ≈ 171 × tan(5°) ≈ 15 px.
        double focal = (h / 2.0) / Math.tan(Math.toRadians(fov) / 2.0);
        double nearPx = focal * Math.tan(Math.toRadians(5.0)); // treat "looking at it" as within 5°
        Font font = mc.font;
        Ctx ctx = new Ctx(g, font, c, fwd, up, left, w, h, focal, nearPx);

        // Waypoints that are shown (override, else default), then the temp pings on top.
        for (WaypointData.Waypoint wp : WaypointData.get()) {
            if (!WaypointStore.shown(wp.id(), WaypointData.defaultShown(wp.city()))) continue;
            int[] pos = posInDim(wp.dim(), wp.x(), wp.z(), wp.global(), cur);
            if (pos != null) plot(ctx, pos[0], pos[1], wp.name(), wp.argb());
        }
        for (TempStore.Temp t : TempStore.list()) {
            // Temps are always treated as global (overworld ↔ nether converted).
            int[] pos = posInDim(t.dim(), t.x(), t.z(), true, cur);
            if (pos != null) plot(ctx, pos[0], pos[1], "Temp", 0xFFFFD166);
        }
    }

    /** Per-frame camera/render state threaded through {@link #plot}. */
    private record Ctx(GuiGraphicsExtractor g, Font font, Vec3 c, Vector3fc fwd, Vector3fc up,
                       Vector3fc left, int w, int h, double focal, double nearPx) {
    }

    /** Project one world point onto the screen and draw it (behind-camera / offscreen skipped). */
    private static void plot(Ctx ctx, int wx, int wz, String name, int argb) {
        // Adding 0.5 aims at the block centre rather than its corner.
        double dx = wx + 0.5 - ctx.c().x;
        // The height is fixed, so a point's screen position ignores the real terrain height.
        double dy = WAYPOINT_Y - ctx.c().y;
        double dz = wz + 0.5 - ctx.c().z;
        double depth = dx * ctx.fwd().x() + dy * ctx.fwd().y() + dz * ctx.fwd().z();
        // The 0.1 cutoff also keeps the divisions below away from a near-zero depth.
        if (depth <= 0.1) return;                                          // behind the camera

        // Negated because the camera supplies a left vector, so screen-right comes out positive.
        double right = -(dx * ctx.left().x() + dy * ctx.left().y() + dz * ctx.left().z());
        double upAmt = dx * ctx.up().x() + dy * ctx.up().y() + dz * ctx.up().z();
        int sx = (int) Math.round(ctx.w() / 2.0 + (right / depth) * ctx.focal());
        // Screen y grows downward, so the up component is subtracted.
        int sy = (int) Math.round(ctx.h() / 2.0 - (upAmt / depth) * ctx.focal());
        // The 100 px margin lets markers just past the edge still draw partly instead of vanishing
        // at the border.
        if (sx < -100 || sx > ctx.w() + 100 || sy < -100 || sy > ctx.h() + 100) return;

        // "Near" means within nearPx of the screen centre, about 5° from the view direction.
        boolean near = Math.hypot(sx - ctx.w() / 2.0, sy - ctx.h() / 2.0) <= ctx.nearPx();
        // Distance is horizontal only (x, z) and truncated to whole blocks. It is measured to the
        // converted position, so it uses the current dimension's scale.
        drawWaypoint(ctx.g(), ctx.font(), sx, sy, name, (int) Math.sqrt(dx * dx + dz * dz), argb, near);
    }

    /**
     * Where a dimension-tagged point renders in the CURRENT dimension, in this dimension's
     * coordinates — or null to not render. A point from the current dimension always renders;
     * global OVERWORLD/NETHER points also show in the other of the two, coordinate-converted
     * (x8). Other cross-dimension pairs never render.
     */
    private static int[] posInDim(Data.Dim from, int wx, int wz, boolean global, Data.Dim cur) {
        if (from == cur) return new int[]{wx, wz};
        if (!global) return null;
        if (cur == Data.Dim.NETHER && from == Data.Dim.OVERWORLD) {
            // floorDiv rounds down, so -9 maps to -2, where plain division would give -1 and fold
            // negatives toward zero.
            return new int[]{Math.floorDiv(wx, 8), Math.floorDiv(wz, 8)};
        }
        if (cur == Data.Dim.OVERWORLD && from == Data.Dim.NETHER) {
            // No bounds check: nether coordinates beyond about ±268 million overflow int.
            return new int[]{wx * 8, wz * 8};
        }
        return null;
    }

    /** Coloured square with the name's first letter; when nearby, name + distance labels below. */
    private static void drawWaypoint(GuiGraphicsExtractor g, Font font, int sx, int sy,
                                     String name, int dist, int argb, boolean nearby) {
        // A tiny coloured square centred on the point.
        final int size = 4;
        int x0 = sx - size / 2, y0 = sy - size / 2;
        g.fill(x0, y0, x0 + size, y0 + size, argb);

        // An empty or null name shows "?".
        String letter = (name != null && !name.isEmpty()) ? name.substring(0, 1).toUpperCase() : "?";
        scaledCentered(g, font, letter, sx, y0 + 1, 0.4f, 0xFFFFFFFF);

        if (nearby) {
            String dtext = formatDist(dist);
            // Backing box behind the name/distance so the label always reads against the terrain.
            int nameW = (int) (font.width(name == null ? "" : name) * 0.21f);
            int distW = (int) (font.width(dtext) * 0.28f);
            int bw = Math.max(nameW, distW);
            int top = y0 + size + 1;
            // The height matches the two scaledCentered advances plus the 1 px top offset and the
            // 1 px gap. With lineHeight 9 that is 2 + 3 + 2 = 7.
            int bh = (int) Math.ceil(font.lineHeight * 0.20f)
                    + (int) Math.ceil(font.lineHeight * 0.25f) + 2;
            g.fill(sx - bw / 2 - 2, top, sx + bw / 2 + 2, top + bh, 0x80000000); // half-transparent
            int y = top + 1;
            y = scaledCentered(g, font, name == null ? "" : name, sx, y, 0.20f, 0xFFFFFFFF) + 1;
            scaledCentered(g, font, dtext, sx, y, 0.25f, 0xFFD9CFEA);
        }
    }

    /**
     * Example: 2999 gives "2999m" and 3000 gives "3.0k". Locale.ROOT keeps the decimal point a
     * dot.
     */
    private static String formatDist(int m) {
        return m >= 3000 ? String.format(Locale.ROOT, "%.1fk", m / 1000.0) : m + "m";
    }

    /**
     * Returns the y just below the drawn text. Empty text draws nothing and does not advance.
     */
    private static int scaledCentered(GuiGraphicsExtractor g, Font font, String text, int cx, int y,
                                      float scale, int color) {
        if (text == null || text.isEmpty()) return y;
        Matrix3x2fStack pose = g.pose();
        // The push/pop pair keeps the translate and scale from leaking into later drawing.
        pose.pushMatrix();
        pose.translate(cx, y);
        pose.scale(scale, scale);
        // The -width/2 offset is in unscaled units, so the text stays centred on cx after scaling.
        g.text(font, text, -font.width(text) / 2, 0, color);
        pose.popMatrix();
        return y + (int) Math.ceil(font.lineHeight * scale);
    }
}
