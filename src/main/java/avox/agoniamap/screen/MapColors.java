package avox.agoniamap.screen;

/**
 * The map screen's colour theme, as 0xAARRGGBB ints.
 */
final class MapColors {

    /**
     * Constants only, never instantiated.
     */
    private MapColors() {}

    // surfaces
    static final int MAP_BG = 0xFF14100F;       // backdrop behind the tiles
    /**
     * Alpha 0xF0 (about 94%) lets the map show faintly through the sidebar.
     */
    static final int SIDEBAR_BG = 0xF01B141F;   // dark, slightly translucent panel
    static final int BORDER = 0xFF3A2F45;
    static final int ROW_BG = 0xFF241A2A;       // inactive field / bar fill
    static final int CHIP_BG = 0xE0201826;
    static final int BACK_BTN = 0xFF2E2340;
    static final int FIELD_FOCUS = 0xFF3A2A50;  // focused text-field fill

    // text
    static final int TEXT = 0xFFECE7F2;         // near-white body text
    static final int TEXT_WHITE = 0xFFFFFFFF;
    static final int MUTED = 0xFFB0A8BC;        // secondary line
    static final int DIM = 0xFF8C7BA0;          // tertiary text
    static final int PLACEHOLDER = 0xFF6E6580;
    static final int CITY_TEXT = 0xFFB9E4C9;

    // accent + status
    static final int ACCENT = 0xFFA855F7;
    /**
     * Same colour as ACCENT at alpha 0xF0.
     */
    static final int ACCENT_ACTIVE = 0xF0A855F7;
    static final int BLUE = 0xFF3B82F6;
    static final int GREEN = 0xFF22C55E;        // positive actions (Skicka)
    static final int GRAY = 0xFF44344F;         // cancel
    static final int RED = 0xFFEF4444;          // health filled
    static final int DELETE = 0xFFB91C1C;
    static final int LEAVE = 0xFFEF8A5A;
    static final int FOLDER = 0xFFF0B840;
    static final int CROSSHAIR = 0xFFFFD166;    // temp marker

    // map overlays
    static final int SELECT = 0xFF38BDF8;
    /**
     * Alpha 0x18, about 9%, so the lines barely tint the tiles.
     */
    static final int GRID = 0x18FFFFFF;         // faint grid
    /**
     * Same red as RED: a 0x22 alpha fill with a 0xCC alpha edge in ELYTRA_LINE.
     */
    static final int ELYTRA_FILL = 0x22EF4444;
    static final int ELYTRA_LINE = 0xCCEF4444;
    /**
     * GREEN's colour at alpha 0x34, about 20%.
     */
    static final int OW_TINT = 0x3422C55E;      // green wash in the Overworld
    // Road outlines.
    static final int ROAD_OUTLINE = 0xFF000000;
    static final int RAIL_OUTLINE = 0xFF7C2D12;
    static final int UNDER_OUTLINE = 0xFF1E3A8A;

    /** Swatch palette for the marker form, in display order. */
    static final int[] PALETTE = {
        0xFFF97316, 0xFFEF4444, 0xFFF59E0B, 0xFF22C55E, 0xFF14B8A6,
        0xFF3B82F6, 0xFFA855F7, 0xFFEC4899, 0xFFFFFFFF, 0xFF64748B,
    };
}
