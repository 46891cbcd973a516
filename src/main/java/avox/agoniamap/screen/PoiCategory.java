package avox.agoniamap.screen;

import avox.agoniamap.Data;

import java.util.Set;

/**
 * Splits the POI list into categories: cities, end portals and other places.
 */
public final class PoiCategory {

    private PoiCategory() {}

    public enum Kind { CITY, ENDPORTAL, OTHER }

    /** Capital names, compared trimmed and lower-cased; always counted as cities. */
    private static final Set<String> CAPITALS = Set.of(
        "novem city", "italas", "novence", "agony", "athenia", "verdesa", "norenia", "veris");

    /** Marker icon that marks a POI as a city. */
    private static final String CITY_ICON = "squaremarker_marker_icon_";

    /**
     * A null name counts as empty. The capital/icon test runs first, so a city is never classed as
     * an end portal. Whitespace is stripped, so "End Portal" matches.
     */
    public static Kind of(Data.Poi p) {
        String n = p.name() == null ? "" : p.name().trim().toLowerCase();
        // Capitals and city-icon markers are cities; otherwise the name decides.
        if (CAPITALS.contains(n) || CITY_ICON.equals(p.icon())) return Kind.CITY;
        if (n.replaceAll("\\s+", "").contains("endportal")) return Kind.ENDPORTAL;
        return Kind.OTHER;
    }

    public static boolean isCity(Data.Poi p)   { return of(p) == Kind.CITY; }
    /**
     * This check uses the name only, so a POI with the city icon is a city but not a capital.
     */
    public static boolean isCapital(Data.Poi p) {
        String n = p.name() == null ? "" : p.name().trim().toLowerCase();
        return CAPITALS.contains(n);
    }

    public static String label(Kind k) {
        return switch (k) {
            case CITY -> "Stad";
            case ENDPORTAL -> "End portal";
            case OTHER -> "Plats";
        };
    }
}
