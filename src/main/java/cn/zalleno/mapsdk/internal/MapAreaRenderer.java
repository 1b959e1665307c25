/*
 * Turns a JSON list of map areas into GeoJSON features and draws them with MapLibre fill and line
 * layers. prepare builds fill, outline and label features, each tagged with colours and minimum
 * zooms, and show pushes a prepared collection into the shared area source. Layers are created
 * with a filter that hides everything; applyZoom replaces those filters with per-feature zoom
 * checks, so it has to run after install and installOutline, and again after each show, preview or
 * zoom change. selectedAreaId links preview to applyZoom: the previewed area is filtered out of
 * the shared layers and drawn from the highlight source instead.
 */
package cn.zalleno.mapsdk.internal;

import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.lineCap;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineJoin;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;

import android.graphics.Color;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapstyle.CategoryIconDesign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public final class MapAreaRenderer {
    public static final String FILL = "map-area-fill";
    public static final String LINE = "map-area-line";
    public static final String BUILDING_OUTLINE = "map-area-building-outline";
    /**
     * Marks features that have a fixed day tint; surfaceOpacity tests only whether this property
     * exists, so applyAppearance sets it only when dayTint returns a colour.
     */
    static final String TINTED_SURFACE = "areaDayTint";
    private static final String SOURCE = "public-map-areas";
    private static final String BUILDING_SOURCE = "map-area-building-outlines";
    private static final String PREVIEW = "selected-map-area";
    private static final int AREA_COLOR = 0xff5b9bf5;
    /**
     * Label features from the last show call, keyed by areaId, so preview can reuse their styling
     * properties.
     */
    private final Map<String, Feature> currentLabels = new HashMap<>();
    /**
     * Area being previewed, or null; applyZoom hides features with this areaId from the shared
     * fill and line layers.
     */
    private String selectedAreaId;

    /**
     * Each accepted entry yields up to three features: the polygon fill, its outline and a point
     * label. Entries that are not objects, or that lack a style object or a two-element location,
     * or whose id does not start with area- are skipped.
     */
    public static FeatureCollection prepare(JSONArray areas) {
        var features = new ArrayList<Feature>();
        if (areas != null) for (var i = 0; i < areas.length(); i++) {
            var source = areas.optJSONObject(i);
            if (source == null) continue;
            var shape = source.optJSONObject("geometry");
            var style = source.optJSONObject("style");
            var location = source.optJSONArray("location");
            var id = source.optString("id");
            var name = source.optString("name");
            if (style == null || location == null || location.length() != 2
                    || !id.startsWith("area-")) continue;
            // optDouble gives NaN for a missing key, so an entry missing any of the three zooms
            // fails zoom() and is dropped.
            var nameZoom = style.optDouble("nameMinZoom");
            var lineZoom = style.optDouble("lineMinZoom");
            var fillZoom = style.optDouble("fillMinZoom");
            if (!zoom(nameZoom) || !zoom(lineZoom) || !zoom(fillZoom)) continue;
            var type = source.optString("type");
            // These type flags only choose the defaults for showFill and showLine below; explicit
            // JSON values override them.
            var commercialBoundary = type.equals("commercial_district")
                    || type.equals("major_commercial_district");
            var governmentOnly = type.equals("province") || type.equals("locality");
            if (shape != null) {
                var area = Feature.fromJson("{\"type\":\"Feature\",\"properties\":{},\"geometry\":"
                        + shape + "}");
                if (area.geometry() instanceof Polygon || area.geometry() instanceof MultiPolygon) {
                    area.addStringProperty("areaId", id);
                    area.addStringProperty("name", name);
                    area.addNumberProperty("lineZoom", lineZoom);
                    area.addNumberProperty("fillZoom", fillZoom);
                    applyAppearance(area, source);
                    // Default is true except for province, locality and sublocality, so a locality
                    // without showFill gets an outline but no fill.
                    if (source.optBoolean("showFill", !governmentOnly && !type.equals("sublocality"))) {
                        features.add(area);
                    }
                    // Default is false for both commercial district types and sublocality, so a
                    // commercial district draws its fill without a boundary unless showLine is
                    // set. The outline is derived after the area's properties are added.
                    if (source.optBoolean("showLine", !commercialBoundary && !type.equals("sublocality"))) {
                        features.add(MapAreaLayers.outline(area));
                    }
                }
            }
            // A label needs only a non-blank name, so an entry whose geometry is missing or not a
            // polygon can still produce one.
            if (!name.isBlank()) {
                // location is read as longitude first, then latitude, the GeoJSON order.
                var label = label(Point.fromLngLat(location.optDouble(0), location.optDouble(1)), name);
                label.addStringProperty("areaId", id);
                applyAppearance(label, source);
                label.addNumberProperty("nameZoom", nameZoom);
                // Higher priority gives a lower sortKey: the default priority 78 becomes 22,
                // priority 90 becomes 10.
                label.addNumberProperty("sortKey", 100 - source.optInt("priority", 78));
                features.add(label);
            }
        }
        return FeatureCollection.fromFeatures(features);
    }

    /**
     * Accepts 0 through 22 inclusive; NaN and infinities fail.
     */
    private static boolean zoom(double value) {
        return Double.isFinite(value) && value >= 0 && value <= 22;
    }

    /**
     * Writes the icon, glyph, colour and surface properties shared by fills, outlines and labels.
     * Without an icon in the JSON the icon falls back by type. iconColor is used only when the
     * whole string is # followed by six hex digits; otherwise the icon's design colour applies.
     */
    private static void applyAppearance(Feature feature, JSONObject area) {
        var type = area.optString("type");
        var fallback = "residential";
        if (type.equals("commercial_district") || type.equals("major_commercial_district")) {
            fallback = "shopping";
        } else if (type.equals("province")) {
            fallback = "government";
        } else if (type.equals("locality")) {
            fallback = "company";
        }
        var icon = PoiCategoryIcon.key(area.optString("icon", fallback));
        var glyph = area.optString("iconGlyph");
        var color = area.optString("iconColor");
        var customColor = color.matches("#[a-fA-F0-9]{6}");
        feature.addStringProperty("categoryIcon", icon);
        feature.addStringProperty("mapArtCategory", area.optString("category", type));
        feature.addStringProperty("categoryGlyph",
                glyph.isBlank() ? CategoryIconDesign.glyph(icon) : glyph);
        var category = customColor ? color : CategoryIconDesign.color(icon);
        feature.addStringProperty("categoryColor", category);
        var dayTint = dayTint(type);
        if (dayTint != null) {
            feature.addStringProperty(TINTED_SURFACE, dayTint);
        }
        // The light surface is the day tint when the type has one, otherwise 3% of the category
        // colour over white. The dark surface always mixes 4% of it into 0x0c1721.
        feature.addStringProperty("areaSurfaceLight", dayTint == null
                ? surface(category, 0xffffff, 3) : dayTint);
        feature.addStringProperty("areaSurfaceDark", surface(category, 0x0c1721, 4));
        feature.addBooleanProperty("customCategoryIcon", customColor || !glyph.isBlank());
    }

    /**
     * Only these four types have a fixed day tint; every other type gets null.
     */
    static String dayTint(String type) {
        return switch (type) {
            case "commercial_district" -> "#faf3e7";
            case "major_commercial_district" -> "#edf3eb";
            case "neighborhood" -> "#eaf1f6";
            case "place_area" -> "#f0edf4";
            default -> null;
        };
    }

    /**
     * At night every area uses 0.42. By day, tinted areas are fully opaque so their fixed tint
     * shows at full strength; the rest stay at 0.42.
     */
    private static Expression surfaceOpacity(boolean night) {
        return night ? Expression.literal(0.42)
                : Expression.switchCase(
                Expression.has(TINTED_SURFACE),
                Expression.literal(1),
                Expression.literal(0.42));
    }

    /**
     * Mixes ratio percent of source into area for each channel, and the +50 rounds to the nearest
     * value. Example: #ff0000 over white at 3 gives red (97*255+3*255+50)/100 = 255, and green and
     * blue (97*255+0+50)/100 = 247, so #fff7f7. Only shifts 16, 8 and 0 are read, so the parsed
     * colour's alpha byte is ignored.
     */
    private static String surface(String source, int area, int ratio) {
        var color = Color.parseColor(source);
        var blended = 0;
        for (var shift : new int[]{16, 8, 0}) {
            var sourceChannel = color >> shift & 255;
            var areaChannel = area >> shift & 255;
            var value = ((100 - ratio) * areaChannel + ratio * sourceChannel + 50) / 100;
            blended |= value << shift;
        }
        return String.format(Locale.ROOT, "#%06x", blended);
    }

    public void install(Style style) {
        // Clears any selection so the next applyZoom hides nothing. The fill starts with the light
        // surface; appearance switches it.
        selectedAreaId = null;
        style.addSource(MapAreaLayers.source(SOURCE));
        var fill = MapAreaLayers.fill(FILL, SOURCE, AREA_COLOR, 0.42f)
                .withProperties(
                        fillColor(Expression.toColor(Expression.get("areaSurfaceLight"))),
                        fillOpacity(surfaceOpacity(false)))
                .withFilter(Expression.literal(false));
        style.addLayer(fill);
    }

    public void installBuildingOutlines(Style style) {
        style.addSource(MapAreaLayers.source(BUILDING_SOURCE));
        // Positions the outline layer above building-fill and keeps it hidden until applyZoom sets
        // its filter.
        style.addLayerAbove(new LineLayer(BUILDING_OUTLINE, BUILDING_SOURCE)
                .withProperties(
                        lineColor("#b4bec6"),
                        lineWidth(0.65f),
                        lineCap("round"),
                        lineJoin("round"))
                .withFilter(Expression.literal(false)), "building-fill");
    }

    public static FeatureCollection prepareBuildingOutlines(
            FeatureCollection areas,
            List<ZallenoBuilding> buildings
    ) {
        return MapAreaBuildingOutlines.prepare(areas, buildings);
    }

    /**
     * Does nothing until installBuildingOutlines has added the source.
     */
    public void showBuildingOutlines(Style style, FeatureCollection outlines) {
        var source = (GeoJsonSource) style.getSourceAs(BUILDING_SOURCE);
        if (source != null) {
            source.setGeoJson(outlines);
        }
    }

    /**
     * Switches the fill between light and dark surface colours and opacity, and hides building
     * outlines on dark surfaces. A layer that is not installed is skipped.
     */
    public void appearance(Style style, boolean darkSurface) {
        var fill = (FillLayer) style.getLayerAs(FILL);
        if (fill != null) {
            fill.setProperties(
                    fillColor(Expression.toColor(Expression.get(
                            darkSurface ? "areaSurfaceDark" : "areaSurfaceLight"))),
                    fillOpacity(surfaceOpacity(darkSurface)));
        }
        var buildings = (LineLayer) style.getLayerAs(BUILDING_OUTLINE);
        if (buildings != null) {
            buildings.setProperties(visibility(darkSurface ? Property.NONE : Property.VISIBLE));
        }
    }

    /**
     * Each feature's categoryColor overrides the AREA_COLOR given to the factory. Until this layer
     * exists, applyZoom does nothing at all.
     */
    public void installOutline(Style style) {
        var outline = MapAreaLayers.line(LINE, SOURCE, AREA_COLOR, 0.78f, 1.8f)
                .withProperties(lineColor(Expression.toColor(Expression.get("categoryColor"))))
                .withFilter(Expression.literal(false));
        style.addLayer(outline);
    }

    /**
     * Draws one area's boundary in the highlight source and returns a label feature for the caller
     * to display. Returns null for a blank name, but only after the highlight and filters have
     * been updated.
     */
    public Feature preview(
            Style style,
            String id,
            Feature boundary,
            Point point,
            String name,
            double zoom
    ) {
        var source = MapAreaLayers.highlight(style, "building-fill", "poi-dot");
        var features = new ArrayList<Feature>();
        // A null or non-polygon boundary leaves the highlight empty, which clears any earlier
        // preview, yet the area still counts as selected.
        if (boundary != null && boundary.geometry() instanceof Polygon
                || boundary != null && boundary.geometry() instanceof MultiPolygon) {
            features.add(boundary);
            features.add(MapAreaLayers.outline(boundary));
        }
        // Set before applyZoom so the shared layers drop this area and it is not drawn twice.
        selectedAreaId = id;
        source.setGeoJson(FeatureCollection.fromFeatures(features));
        applyZoom(style, zoom);
        if (name.isBlank()) return null;
        var current = currentLabels.get(id);
        // A deep copy of the cached label keeps that area's icon and colours without changing the
        // cache. An area not in the cache gets the residential defaults, because an empty JSON
        // object has type "".
        var label = current == null ? label(point, name)
                : Feature.fromGeometry(point, current.properties().deepCopy());
        if (current == null) applyAppearance(label, new JSONObject());
        label.addStringProperty("areaId", id);
        label.addStringProperty("name", name);
        // nameZoom 0 shows the label at every zoom, and sortKey -1 is below the 22 that prepare
        // gives at default priority.
        label.addNumberProperty("nameZoom", 0);
        label.addNumberProperty("sortKey", -1);
        return label;
    }

    /**
     * The selection is cleared even when style is null, so a later applyZoom on another style
     * shows every area again.
     */
    public void clearPreview(Style style, double zoom) {
        if (selectedAreaId == null) return;
        selectedAreaId = null;
        if (style == null) return;
        var source = (GeoJsonSource) style.getSourceAs(PREVIEW);
        if (source != null) source.setGeoJson(MapAreaLayers.EMPTY);
        // Re-applies the filters so the previously selected area reappears in the shared layers.
        applyZoom(style, zoom);
    }

    private static Feature label(Point point, String name) {
        var feature = Feature.fromGeometry(point);
        feature.addStringProperty("name", name);
        return feature;
    }

    /**
     * The label cache is rebuilt only when the source exists. Only labels carry nameZoom, and a
     * later label with the same areaId replaces an earlier one.
     */
    public void show(Style style, FeatureCollection areas, double zoom) {
        var source = (GeoJsonSource) style.getSourceAs(SOURCE);
        if (source == null) return;
        currentLabels.clear();
        for (var feature : Objects.requireNonNull(areas.features())) {
            if (feature.hasProperty("nameZoom")) {
                currentLabels.put(feature.getStringProperty("areaId"), feature);
            }
        }
        source.setGeoJson(areas);
        applyZoom(style, zoom);
    }

    public void applyZoom(Style style, double zoom) {
        // Returns without change until installOutline has run; after that it assumes the FILL
        // layer exists too.
        if (style == null || style.getLayer(LINE) == null) return;
        // Fill shows polygon features whose fillZoom is at or below zoom. Line shows features
        // carrying areaBoundary whose lineZoom is at or below zoom. Labels pass neither filter.
        // Example: fillZoom 12 and lineZoom 10 at zoom 11 show only the outline.
        var notSelected = selectedAreaId == null
                ? Expression.literal(true)
                : Expression.neq(Expression.get("areaId"), Expression.literal(selectedAreaId));
        ((FillLayer) style.getLayer(FILL)).setFilter(Expression.all(
                notSelected,
                Expression.eq(Expression.geometryType(), Expression.literal("Polygon")),
                Expression.has("fillZoom"),
                Expression.lte(Expression.get("fillZoom"), Expression.literal(zoom))));
        ((LineLayer) style.getLayer(LINE)).setFilter(Expression.all(
                notSelected,
                Expression.has("areaBoundary"),
                Expression.lte(Expression.get("lineZoom"), Expression.literal(zoom))));
        // A building outline needs its area's fillZoom reached and its footprintMinZoom at or
        // below the zoom that CategoryDisplayRules.footprintZoom derives for this style.
        var buildings = (LineLayer) style.getLayerAs(BUILDING_OUTLINE);
        if (buildings != null) {
            buildings.setFilter(Expression.all(
                    Expression.lte(Expression.get("fillZoom"), Expression.literal(zoom)),
                    Expression.lte(
                            Expression.get("footprintMinZoom"),
                            Expression.literal(CategoryDisplayRules.footprintZoom(style, zoom)))));
        }
    }
}
