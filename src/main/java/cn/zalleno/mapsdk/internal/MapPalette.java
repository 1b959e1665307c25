/*
 * Sets day or night colors, widths, opacities and label images on the map style layers, looking
 * each layer up by id. Every write goes through set, which skips any layer the style lacks, so one
 * palette works with styles that have only some layers. apply covers the whole style and calls
 * applyRoads for the road casing and line, then adjusts road opacity for navigation guidance. The
 * accent and connector colors are exposed as ARGB ints for other callers.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.maps.internal.MapThemePalette;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;

/** Day and night colors for the map style layers. */
public final class MapPalette {

    private MapPalette() {}

    /**
     * Returns ARGB ints; the night value is the same blue that apply uses for the route line as a
     * hex string.
     */
    public static int navigationAccent(boolean night) {
        return night ? 0xff49b9ff : 0xff1268e5;
    }

    public static int routeConnectorColor(boolean night) {
        return night ? 0xffffd34d : 0xffeab308;
    }

    /** Sets the properties on the layer, if the style has it. */
    private static void set(Style style, String layerId, PropertyValue<?>... properties) {
        Layer layer = style.getLayer(layerId);
        if (layer != null) layer.setProperties(properties);
    }

    /**
     * Casing and line widths both come from MapThemePalette, so the casing is drawn wider under
     * the line it outlines.
     */
    public static Expression roadWidth(boolean casing) {
        return MapThemePalette.roadWidth(casing);
    }

    public static void applyRoads(Style style, boolean night) {
        set(style, "road-casing",
                PropertyFactory.lineColor(MapThemePalette.roadCasingColor(night)),
                PropertyFactory.lineWidth(roadWidth(true)),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineRoundLimit(1f));
        set(style, "road-line",
                PropertyFactory.lineColor(MapThemePalette.roadColor(night)),
                PropertyFactory.lineWidth(roadWidth(false)),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineRoundLimit(1f));
    }

    /**
     * This overload ties night colors to guidance, so guidance always uses the night palette.
     */
    public static void apply(Style style, boolean navigationGuidance) {
        apply(style, navigationGuidance, navigationGuidance);
    }

    public static void apply(Style style, boolean navigationGuidance,
                             boolean night) {
        set(style, "background", PropertyFactory.backgroundColor(
                night ? "#18232d" : "#f1f3f4"));
        set(style, "building-fill",
                PropertyFactory.fillColor(night ? "#2b3742" : "#e5e8ec"),
                PropertyFactory.fillOutlineColor(night
                        ? "#384550" : "#d4d9df"),
                PropertyFactory.fillOpacity(1f),
                PropertyFactory.visibility("visible"));
        // Opacity is set in separate calls after applyRoads, because applyRoads itself leaves road
        // opacity unchanged.
        applyRoads(style, night);
        // Guidance fades the road network without hiding it.
        set(style, "road-casing", PropertyFactory.lineOpacity(
                navigationGuidance ? 0.65f : 1f));
        set(style, "road-line", PropertyFactory.lineOpacity(
                navigationGuidance ? 0.76f : 1f));
        set(style, "road-name",
                PropertyFactory.iconImage(night
                        ? Expression.concat(new Expression[] {
                                Expression.get("roadLabel"), Expression.literal(":dark")})
                        : Expression.get("roadLabel")),
                PropertyFactory.iconOpacity(
                        Float.valueOf(navigationGuidance ? 0.76f : 1f)));
        set(style, "route-line",
                PropertyFactory.lineColor(night ? "#49b9ff" : "#1768e8"),
                PropertyFactory.lineWidth(10f));
        // All four connector layers share the yellow connector color so that their segments read
        // as one route.
        for (String layerId : new String[] {"route-approach-line",
                "route-end-access-line", "start-connector-line",
                "end-connector-line"}) {
            set(style, layerId, PropertyFactory.lineColor(
                    routeConnectorColor(night)));
        }
        set(style, "alternatives-line",
                PropertyFactory.lineColor(night ? "#728ca8" : "#94aec9"));
        set(style, "home-cruise-line",
                PropertyFactory.lineColor("#e23b3b"), PropertyFactory.lineWidth(5f));

        set(style, "poi-symbol", PropertyFactory.visibility("visible"),
                PropertyFactory.iconSize(navigationGuidance ? 0.72f : 0.80f));
        set(style, "building-name", PropertyFactory.iconImage(
                Expression.get(night
                        ? "buildingLabelDark" : "buildingLabel")));
        set(style, "building-other-name", PropertyFactory.iconImage(
                Expression.get(night
                        ? "buildingLabelDark" : "buildingLabel")));
        set(style, "poi-label", PropertyFactory.visibility("visible"),
                PropertyFactory.iconImage(Expression.get(night
                        ? "labelDark" : "label")));
        set(style, "poi-dot", PropertyFactory.circleColor(night
                ? "#a6bdcd" : "#91a5ba"),
                PropertyFactory.circleStrokeColor(night
                        ? "#101f2d" : "#ffffff"));
    }
}
