/*
 * Adjusts a loaded MapLibre style for collection mode, toggling between satellite imagery and the
 * plain map. Each layer lookup tolerates a missing layer. It can be called again on every toggle,
 * because the outline layer is added only when absent and otherwise just restyled.
 */
package cn.zalleno.mapsdk.internal;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;

public final class CollectionMapPresentation {
    private CollectionMapPresentation() {}

    public static void apply(Style style, boolean satellite) {
        if (style == null) return;
        Layer imagery = style.getLayer("collection-imagery");
        if (imagery != null) imagery.setProperties(new PropertyValue[] {PropertyFactory.visibility(
                satellite ? Property.VISIBLE : Property.NONE)});
        // These building layers are set visible in both modes.
        for (String layerId : new String[] {"building-fill",
                "selected-building-fill", "building-name", "building-other-name"}) {
            Layer layer = style.getLayer(layerId);
            if (layer != null) layer.setProperties(new PropertyValue[] {PropertyFactory.visibility(
                    Property.VISIBLE)});
        }
        Layer fill = style.getLayer("building-fill");
        // Over imagery the building fill drops to 18% opacity so the photo shows through.
        if (fill != null) fill.setProperties(new PropertyValue[] {
                PropertyFactory.fillOpacity(satellite ? 0.18f : 1f)});
        // The outline reads the buildings source and is inserted above building-fill, so both must
        // exist.
        if (style.getSource("buildings") != null && fill != null) {
            Layer outline = style.getLayer("collection-building-outline");
            if (outline == null) {
                outline = new LineLayer("collection-building-outline", "buildings");
                style.addLayerAbove(outline, "building-fill");
            }
            outline.setProperties(new PropertyValue[] {
                    PropertyFactory.lineColor(satellite ? "#f3f7ff" : "#8899a8"),
                    PropertyFactory.lineWidth(.8f)});
        }
        Layer casing = style.getLayer("road-casing");
        Layer road = style.getLayer("road-line");
        // Both modes first apply MapPalette.applyRoads(style, false); in satellite mode the casing
        // is then set to white at 4 px and the road line to red at 2 px.
        MapPalette.applyRoads(style, false);
        if (satellite) {
            if (casing != null) casing.setProperties(new PropertyValue[] {
                    PropertyFactory.lineColor("#ffffff"),
                    PropertyFactory.lineWidth(4f)});
            if (road != null) road.setProperties(new PropertyValue[] {
                    PropertyFactory.lineColor("#ff5349"),
                    PropertyFactory.lineWidth(2f)});
        }
    }
}
