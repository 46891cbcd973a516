package avox.agoniamap.screen;

/** World<->screen coordinate mapping for the map view: a center, a zoom scale and the
 * map-screen dimensions. */
public final class MapCamera {

    private final int sidebarW;
    private int width, height;

    /**
     * Public and mutable. Callers move the view by writing these fields directly or through
     * moveTo.
     */
    public double x = 0, z = 0;                                 // world point at the centre of the map area
    public double scale = 0.5;                                  // screen px per world block

    public MapCamera(int sidebarW) {
        this.sidebarW = sidebarW;
    }

    /** Cache the current screen size. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // ---- coordinate mapping ----

    /** Horizontal centre of the map area (between sidebar and right edge). */
    public double centerX() {
        // The map area starts right of the sidebar. With width 800 and sidebar 168 the centre is
        // 168 + 316 = 484.
        return sidebarW + (width - sidebarW) / 2.0;
    }

    /** Vertical centre of the map area. */
    public double centerY() {
        return height / 2.0;
    }

    /** Screen x for world x, rounded to whole pixels. */
    public int screenX(double worldX) {
        return (int) Math.round(centerX() + (worldX - x) * scale);
    }

    /** Screen y for world z. */
    public int screenY(double worldZ) {
        return (int) Math.round(centerY() + (worldZ - z) * scale);
    }

    /** World x under a screen-x (inverse of {@link #screenX}). */
    public double worldX(double px) {
        // Divides by scale, so scale must never be 0. zoomAround's min bound is what keeps it
        // positive.
        return x + (px - centerX()) / scale;
    }

    /** World z under a screen-y (inverse of {@link #screenY}). */
    public double worldZ(double py) {
        return z + (py - centerY()) / scale;
    }

    /** Whether a screen-x is to the right of the sidebar (i.e. inside the map viewport). */
    public boolean inViewport(double px) {
        return px >= sidebarW;
    }

    // ---- scale -> zoom level (zoom 7 at scale 1, one level per doubling) ----

    public double zoomLevel() {
        // Scale 0.5 gives level 6, scale 2 gives level 8.
        return 7.0 + Math.log(scale) / Math.log(2.0);
    }

    // ---- camera moves ----

    /** Center the camera on a world position. */
    public void moveTo(double worldX, double worldZ) {
        x = worldX;
        z = worldZ;
    }

    /** Pan by a screen-pixel delta (positive drags the view, i.e. shifts the world opposite). */
    public void panByPixels(double dxPixels, double dyPixels) {
        // Pixels become blocks by dividing by scale. A 100 px drag at scale 0.5 moves 200 blocks.
        x -= dxPixels / scale;
        z -= dyPixels / scale;
    }

    /** Multiply the scale by {@code factor}, clamped to {@code [min, max]}, keeping the world
     * point under the screen point ({@code px}, {@code py}) fixed under the cursor. */
    public void zoomAround(double px, double py, double factor, double min, double max) {
        // The old scale is kept because the anchor point must be found with the pre-zoom mapping.
        double before = scale;
        scale = Math.max(min, Math.min(max, scale * factor));
        double keepX = x + (px - centerX()) / before;
        double keepZ = z + (py - centerY()) / before;
        // Solves for the new centre so that worldX(px) still equals keepX at the new scale.
        x = keepX - (px - centerX()) / scale;
        z = keepZ - (py - centerY()) / scale;
    }
}
