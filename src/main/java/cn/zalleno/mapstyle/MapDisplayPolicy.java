/*
 * Static zoom thresholds and scale values for a map renderer, with no shared state. The
 * latitude-dependent helpers clamp latitude to ±80° before taking its cosine. importance() ranks
 * an icon or type, and poiZoom, poiLabelZoom and buildingZoom turn that rank into zoom levels.
 * named() separates real names from the listed prefixes. lodgingZoom anchors the default zoom and
 * the verified-building icon and name zooms. The latitude overloads cap the plain thresholds with
 * FeatureDisplayPolicy.zoomForScale.
 */
package cn.zalleno.mapstyle;

import java.util.Locale;

/** Shared renderer/style policy. */
public final class MapDisplayPolicy {
    private MapDisplayPolicy() { }

    /**
     * Gives the ground distance that 33 pixels cover; at latitude 0 and zoom 16 that is 78271.517
     * * 33 / 65536 ≈ 39.4 m, and each extra zoom level halves it.
     */
    public static double scaleMeters(double zoom, double latitude) {
        final double latitudeFactor = Math.cos(
                Math.toRadians(Math.max(-80.0, Math.min(80.0, latitude))));
        return 78271.517 * latitudeFactor * 33.0 / Math.pow(2.0, zoom);
    }

    /** When the zoom drops, the result lags behind by at most one renderer zoom quantum. */
    public static double hystereticZoom(double previous, double current) {
        // log2(1.1) ≈ 0.1375, so with previous 15 and current 14 the result is 14.1375; a NaN
        // previous or any rise passes current straight through.
        final double quantum = Math.log(1.1) / Math.log(2.0);
        return Double.isNaN(previous) || current >= previous ? current : Math.min(previous, current + quantum);
    }

    public static double footprintZoom(double latitude, double squareMeters) {
        // Zero, negative, NaN or infinite areas fall back to zoom 17.
        if (!Double.isFinite(squareMeters) || squareMeters <= 0.0) return 17.0;
        final double metersPerPx = 78271.517 * Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, latitude))));
        // At latitude 0, 100 m² gives log2(39135.76 / 10)… rather log2(78271.517 * 5 / 10) ≈
        // 15.26, inside the 13.5–19 clamp.
        final double z = Math.log(metersPerPx * 5.0 / Math.sqrt(squareMeters)) / Math.log(2.0);
        return Math.max(13.5, Math.min(19.0, z));
    }

    public static int importance(String icon) {
        // Lowercases the icon, then matches whole words only; a null icon becomes empty, matches
        // no group and scores 40.
        final String value = icon == null ? "" : icon.toLowerCase(Locale.ROOT);
        if (one(value, "airport", "train", "station", "railway", "city", "town")) return 95;
        if (one(value, "attraction", "scenic", "park", "landmark", "mountain", "village")) return 85;
        if (one(value, "hospital", "school", "university", "government", "temple", "religious",
                "police", "civic", "transport", "fire", "worship", "library")) return 75;
        if (one(value, "hotel", "market", "mall", "supermarket", "bus", "parking", "cultural",
                "sports", "sport", "shopping", "transit", "factory", "fuel")) return 60;
        return 40;
    }

    public static double poiZoom(String icon) {
        final int importance = importance(icon);
        // Tiers follow importance(): 95→8, 85→10, 75→12.5, 60→14, anything lower→15.
        return importance >= 95 ? 8.0 : importance >= 85 ? 10.0 : importance >= 75 ? 12.5
                : importance >= 60 ? 14.0 : 15.0;
    }

    public static double poiLabelZoom(String icon) {
        // Icons ranked 85 or higher get their label half a zoom after the icon, all others a full
        // zoom after it.
        return poiZoom(icon) + (importance(icon) >= 85 ? 0.5 : 1.0);
    }

    public static double poiZoom(String icon, double latitude) {
        // Capped at the zoom for a 100 m scale bar at this latitude.
        return Math.min(poiZoom(icon), FeatureDisplayPolicy.zoomForScale(100.0, latitude));
    }

    public static double poiLabelZoom(String icon, double latitude) {
        // Names follow the icon, capped at the zoom for a 50 m scale bar.
        return Math.min(poiLabelZoom(icon), FeatureDisplayPolicy.zoomForScale(50.0, latitude));
    }

    public static double roadZoom(String type, double latitude) {
        // Foot and cycle types use a 50 m scale cap and every other type uses 100 m; the type is
        // matched case-sensitively here.
        final double geographic = one(type, "footway", "pedestrian", "cycleway", "steps", "path")
                ? 50.0 : 100.0;
        return Math.min(roadZoom(type), FeatureDisplayPolicy.zoomForScale(geographic, latitude));
    }

    public static double roadZoom(String type) {
        // Major roads and secondary roads both appear from zoom 8; unknown or null types fall to
        // the final 14.
        if (one(type, "motorway", "trunk", "primary", "motorway_link", "trunk_link", "primary_link")) return 8.0;
        if (one(type, "secondary", "secondary_link")) return 8.0;
        if (one(type, "tertiary", "tertiary_link")) return 12.0;
        if (one(type, "pedestrian_motorcycle")) return 14.0;
        if (one(type, "service", "living_street", "track")) return 14.5;
        if (one(type, "footway", "pedestrian", "cycleway", "steps", "path")) return 15.5;
        return 14.0;
    }

    public static boolean named(String name) {
        // The prefix checks run on the untrimmed name, while the blank check uses the trimmed one.
        return name != null && !name.trim().isEmpty() && !name.startsWith("未命名") && !name.startsWith("建筑 #");
    }

    public static double buildingZoom(String type, String name, double area, double latitude) {
        double base;
        // Unnamed buildings start at 18.5; important types and areas of at least 10000 m² start at
        // 15.5.
        if (!named(name)) base = 18.5;
        else if (importance(type) >= 75) base = 15.5;
        else if (area >= 10000) base = 15.5;
        else base = 17.0;
        if (area <= 0.0) return base;
        // The footprint term can only push the zoom later, up to 20. At latitude 0 it gives 16.26
        // for 80 m² and 17.26 for 20 m².
        final double footprint =
                Math.log(78271.517 * Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, latitude)))) * Math.sqrt(80.0 / area))
                        / Math.log(2.0);
        return Math.min(20.0, Math.max(base, footprint));
    }

    public static double buildingLabelZoom(String type, String name, double area, double latitude) {
        // Labels trail the building by 0.7 zoom when it is named and by 1.0 when it is not, never
        // beyond 21.
        return Math.min(21.0, buildingZoom(type, name, area, latitude) + (named(name) ? 0.7 : 1.0));
    }

    /** The zoom at which scaleMeters reads 50 m at this latitude. */
    public static double lodgingZoom(double latitude) {
        final double metersPerPx = 78271.517 * Math.cos(Math.toRadians(Math.max(-80.0, Math.min(80.0, latitude))));
        // At latitude 0 this gives log2(51659.2) ≈ 15.66.
        return Math.log(metersPerPx * 66.0 / 100.0) / Math.log(2.0);
    }

    /** Starts at a 4/3 magnification beyond lodgingZoom. */
    public static double defaultMapZoom(double latitude) {
        // log2(4/3) ≈ 0.415, so the default zoom at latitude 0 is about 16.07.
        return lodgingZoom(latitude) + Math.log(1.0 / 0.75) / Math.log(2.0);
    }

    /** Only verified buildings get an icon, shown from lodgingZoom on. */
    public static double buildingIconZoom(String type, String name, double area, double latitude, boolean verified) {
        // Zoom 99 is beyond every other threshold here. Type, name and area do not change the
        // result.
        return verified ? lodgingZoom(latitude) : 99.0;
    }

    /** Only verified, named buildings get a name, shown from lodgingZoom on. */
    public static double buildingNameZoom(String type, String name, double area, double latitude, boolean verified) {
        return verified && named(name) ? lodgingZoom(latitude) : 99.0;
    }

    private static boolean one(String value, String... values) {
        // Uses exact, case-sensitive equality, so a null value never matches.
        for (String candidate : values) if (candidate.equals(value)) return true;
        return false;
    }
}
