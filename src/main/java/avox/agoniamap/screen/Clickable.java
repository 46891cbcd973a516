package avox.agoniamap.screen;

/** A hit box registered while drawing; {@code hit} is inclusive on all four edges. */
record Clickable(int x1, int y1, int x2, int y2, Runnable onClick) {
    boolean hit(double x, double y) {
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }
}
