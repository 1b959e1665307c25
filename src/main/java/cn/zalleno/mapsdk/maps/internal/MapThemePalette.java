/*
 * Builds MapLibre colour and width expressions for a day or night road theme and applies them to
 * the layers a loaded Style already has. roadWidth samples the per-zoom table in atZoom at each
 * integer zoom from 9 to 22. widths turns each sample into a match on the feature's class
 * property, and widthAtZoom caps the result by the feature's renderMaxWidthZ0 scaled to that zoom;
 * the stops are then interpolated linearly. roadLabelScale reuses the uncased widths so label size
 * follows road width. apply writes everything through set, and all state is static constants.
 */
package cn.zalleno.mapsdk.maps.internal;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;

/** MapLibre 底图与道路的主题配色和线宽表达式。 */
public final class MapThemePalette {
    // 道路宽度上限的最小像素值，避免被间距限制压得不可见。
    private static final double MIN_VISIBLE_ROAD_CAP = 1.75;
    /**
     * These colours are shared by roadColor's match and overviewRoadColor, so the overview and the
     * full road layer show the same day colours.
     */
    private static final String PRIMARY_ROAD = "#fff5d9";
    private static final String SECONDARY_ROAD = "#fffbed";
    private static final String NIGHT_ROAD = "#75838f";

    private MapThemePalette() {
    }

    /**
     * A layer id missing from the style returns null and is skipped, so apply works on styles that
     * define only some of these layers.
     */
    private static void set(Style style, String layerId, PropertyValue<?>... properties) {
        Layer layer = style.getLayer(layerId);
        if (layer != null) {
            layer.setProperties(properties);
        }
    }

    /**
     * The match needs its input first, then class/width pairs, then a default. Classes not listed,
     * or features with no class, get local plus bonus. bonus is the shoulder for the casing and 0
     * for the core line, so the casing is wider by exactly one shoulder. trail receives the fourth
     * table column.
     */
    private static Expression widths(double primary, double secondary, double local, double trail, double bonus) {
        List<Expression> typeWidths = new ArrayList<>();
        typeWidths.add(Expression.get("class"));
        Expression medianWidth = Expression.switchCase(
                Expression.eq(Expression.get("oneWay"), Expression.literal(true)),
                Expression.literal(secondary + bonus),
                Expression.literal(primary + bonus));
        // 主路及其连接线同宽；单行道使用次干道宽度。
        for (String roadClass : new String[]{"motorway", "trunk", "primary", "motorway_link", "trunk_link", "primary_link"}) {
            typeWidths.add(Expression.literal(roadClass));
            typeWidths.add(medianWidth);
        }
        addWidths(typeWidths, secondary + bonus, "secondary", "secondary_link");
        addWidths(typeWidths, trail + bonus, "service", "living_street", "track", "pedestrian_motorcycle",
                "footway", "pedestrian", "cycleway", "steps", "path");
        // This default must come last, or the match argument list is malformed.
        typeWidths.add(Expression.literal(local + bonus));
        return Expression.match(typeWidths.toArray(new Expression[0]));
    }

    private static void addWidths(List<Expression> properties, double width, String... classes) {
        for (String roadClass : classes) {
            properties.add(Expression.literal(roadClass));
            properties.add(Expression.literal(width));
        }
    }

    /** 使用 MapLibre 缩放插值，让整数缩放级别之间的过渡保持连续。 */
    public static Expression roadWidth(boolean casing) {
        // The array has 14 slots, one for each zoom from 9 to 22. Outside that range, interpolate
        // holds the value of the first or last stop.
        Expression.Stop[] stops = new Expression.Stop[14];
        for (int z = 9; z <= 22; z++) {
            stops[z - 9] = Expression.stop(z, widthAtZoom(z, casing));
        }
        return Expression.interpolate(Expression.linear(), Expression.zoom(), stops);
    }

    /**
     * The shoulder is 0.50 at z=9, 0.80 at z=12, 1.00 at 13, 1.20 at 14 and 1.40 from 15. Both
     * branches give 0.80 at 12, so there is no jump.
     */
    private static Expression widthAtZoom(int z, boolean casing) {
        double[] w = atZoom(z);
        // 路肩宽度随缩放级别分段变化；上限由 renderMaxWidthZ0 换算到当前缩放，且不低于最小可见宽度。
        double shoulder = z <= 12 ? 0.60 + (z - 10) * 0.10 : z < 15 ? 0.80 + (z - 12) * 0.20 : 1.40;
        // If renderMaxWidthZ0 is absent, 1,000,000 × 2^z leaves the width effectively uncapped.
        // For example, 0.0005 at z=14 gives 0.0005 × 16384 ≈ 8.19 px.
        Expression legibleDeviceWidth = Expression.max(
            Expression.literal(MIN_VISIBLE_ROAD_CAP),
            Expression.product(
                Expression.coalesce(Expression.get("renderMaxWidthZ0"), Expression.literal(1_000_000)),
                Expression.literal(Math.pow(2, z))));
        // 线心上限比外壳上限少一个路肩（最多为上限的 18%），使外壳始终露出。
        Expression lineCap = Expression.subtract(
            legibleDeviceWidth,
            Expression.min(
                Expression.literal(shoulder),
                Expression.product(legibleDeviceWidth, Expression.literal(0.18))));
        Expression maxWidth = casing ? legibleDeviceWidth : lineCap;
        double minShoulder = casing ? shoulder : 0;
        // For a primary road at z=14, the table gives 4.6, so the core is 4.6 and the casing is
        // 5.8, each clipped by its own cap.
        return Expression.min(widths(w[0], w[1], w[2], w[3], minShoulder), maxWidth);
    }

    /**
     * Each stop clamps 10.5 + 0.22 × core width into [11, 13], then maps it to (size/13) × 0.84, a
     * scale between about 0.71 and 0.84. Example: z=14 primary, 10.5 + 0.22 × 4.6 = 11.51 → 0.744.
     * The result still depends on each feature's class and cap.
     */
    public static Expression roadLabelScale() {
        int[] zooms = {9, 14, 18, 20, 22};
        Expression.Stop[] stops = new Expression.Stop[zooms.length];
        for (int i = 0; i < zooms.length; i++) {
            int z = zooms[i];
            Expression size = Expression.max(
                Expression.literal(11),
                Expression.min(
                    Expression.literal(13),
                    Expression.sum(
                        Expression.literal(10.5),
                        Expression.product(widthAtZoom(z, false), Expression.literal(0.22)))));
            stops[i] = Expression.stop(z, Expression.product(
                Expression.division(size, Expression.literal(13)), Expression.literal(0.84)));
        }
        return Expression.interpolate(Expression.linear(), Expression.zoom(), stops);
    }

    /**
     * Returns the four widths for zoom z, interpolated between the two surrounding rows. Example:
     * z=14 lies between rows 12 and 15 with f = 2/3, so the primary width is 2.6 + 3.0 × 2/3 =
     * 4.6.
     */
    private static double[] atZoom(int z) {
        // 每行：缩放级别、主路、次干道、普通道路、内部道路宽度；在相邻两行之间线性插值。
        double[][] t = {{9,1.1,0.8,0.5,.3},{12,2.6,1.9,1.2,.6},{15,5.6,4.2,2.8,1.3},
            {18,11,8.5,5.5,2.8},{20,18,13,8,4.5},{22,26,20,12,6.5}};
        // This stops at the first row whose zoom is at least z, but never past the last row.
        int i = 1; while (i < t.length - 1 && z > t[i][0]) {
            i++;
        }
        // Clamping f keeps zooms below 9 at the first row and zooms above 22 at the last row, with
        // no extrapolation.
        double f = Math.max(0, Math.min(1, (z - t[i - 1][0]) / (t[i][0] - t[i - 1][0])));
        double[] out = new double[4]; for (int j = 0; j < 4; j++) {
            out[j] = t[i - 1][j + 1] + (t[i][j + 1] - t[i - 1][j + 1]) * f;
        } return out;
    }

    /** 按道路等级返回线心颜色；夜间统一使用一种颜色。 */
    public static Expression roadColor(boolean night) {
        if (night) {
            return Expression.literal(NIGHT_ROAD);
        }
        // Motorway, trunk and their links share one colour; primary, secondary, service, footway
        // and path have their own; every other class falls back to white.
        return Expression.match(Expression.get("class"),
            Expression.literal("motorway"), Expression.literal("#fff0c9"),
            Expression.literal("motorway_link"), Expression.literal("#fff0c9"),
            Expression.literal("trunk"), Expression.literal("#fff0c9"),
            Expression.literal("trunk_link"), Expression.literal("#fff0c9"),
            Expression.literal("primary"), Expression.literal(PRIMARY_ROAD),
            Expression.literal("primary_link"), Expression.literal(PRIMARY_ROAD),
            Expression.literal("secondary"), Expression.literal(SECONDARY_ROAD),
            Expression.literal("secondary_link"), Expression.literal(SECONDARY_ROAD),
            Expression.literal("service"), Expression.literal("#dce1e5"),
            Expression.literal("footway"), Expression.literal("#c8d5c5"),
            Expression.literal("path"), Expression.literal("#c8d5c5"), Expression.literal("#ffffff"));
    }

    /** 概览道路颜色：区分主路与次干道，夜间统一使用一种颜色。 */
    public static String overviewRoadColor(boolean secondary, boolean night) {
        return night ? NIGHT_ROAD : (secondary ? SECONDARY_ROAD : PRIMARY_ROAD);
    }

    /** 道路外壳颜色。 */
    public static String roadCasingColor(boolean night) {
        return night ? "#52606c" : "#ccd4da";
    }

    /** 为已有图层设置颜色和线型；样式中缺少的图层直接跳过。 */
    public static void apply(Style style, boolean night) {
        // A null style makes this a no-op.
        if (style == null) {
            return;
        }
        set(style, "background", PropertyFactory.backgroundColor(night ? "#18232d" : "#f1f3f4"));
        set(style, "buildings", PropertyFactory.fillColor(night ? "#2b3742" : "#e5e8ec"), PropertyFactory.fillOutlineColor(night ? "#384550" : "#d4d9df"));
        set(style, "roads-casing", PropertyFactory.lineColor(roadCasingColor(night)),
            PropertyFactory.lineWidth(roadWidth(true)), PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"), PropertyFactory.lineRoundLimit(1f));
        set(style, "roads", PropertyFactory.lineColor(roadColor(night)),
            PropertyFactory.lineWidth(roadWidth(false)), PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"), PropertyFactory.lineRoundLimit(1f));
        set(style, "pois", PropertyFactory.circleColor(night ? "#b0c5d5" : "#91a5ba"), PropertyFactory.circleStrokeColor(night ? "#101f2d" : "#ffffff"));
    }
}
