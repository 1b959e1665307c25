/*
 * Turns water bodies into map layers: `prepare` converts a list of waters into a `Frame` of
 * serialized shape and name-label GeoJSON plus label bitmaps, and `apply` pushes that frame into a
 * MapLibre style. `apply` creates the sources and layers on first use, uploads only image keys not
 * yet sent to that style, and skips re-parsing GeoJSON that matches the last frame. `visibility`
 * then filters every layer by each feature's `minZoom` against the current zoom. Per-style state
 * lives in weak maps, so an entry disappears once its style is no longer referenced.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.util.Base64;

import cn.zalleno.mapsdk.api.ZallenoWater;
import cn.zalleno.mapstyle.FeatureDisplayPolicy;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

/**
 * 2D 水体：polygon 填色 + 河道 LineString + 水域名称标签。
 */
public final class WaterRenderer {
    private WaterRenderer() {}

    /**
     * Access-ordered map (third argument true), so iteration starts at the least recently read
     * entry and eviction acts as LRU.
     */
    private static final LinkedHashMap<String, Bitmap> imagesCache =
            new LinkedHashMap<String, Bitmap>(32, 0.75f, true);
    /**
     * Image keys already added to each style, so `addImage` runs once per key per style.
     */
    private static final Map<Style, Set<String>> uploaded = new WeakHashMap<Style, Set<String>>();
    /**
     * Last frame applied to each style, compared by string to skip unchanged `setGeoJson` calls.
     */
    private static final Map<Style, Frame> applied = new WeakHashMap<Style, Frame>();
    /**
     * Zoom at which each style's filters were last built.
     */
    private static final Map<Style, Double> visibleZoom = new WeakHashMap<Style, Double>();

    /** SDK 内部可见单元；业务代码不要构造。 */
    public static final class Frame {
        final String shapes;
        final String names;
        final Map<String, Bitmap> images;
        Frame(String shapes, String names, Map<String, Bitmap> images) {
            this.shapes = shapes;
            this.names = names;
            this.images = images;
        }
    }

    /**
     * Synchronized because the shared cache is mutated; a miss renders the name and stores it
     * under its key.
     */
    private static synchronized Bitmap bitmap(String key, String name,
                                              float density) {
        Bitmap image = imagesCache.get(key);
        if (image == null) {
            image = MapLabelBitmap.colored(name, density, false, 0xFF317A9B);
            imagesCache.put(key, image);
            // Removes the least recently used entry until at most 256 remain.
            while (imagesCache.size() > 256)
                imagesCache.remove(imagesCache.keySet().iterator().next());
        }
        return image;
    }

    /**
     * Hashes name and density with SHA-256, so the same name at densities 2.0 and 3.0 gets two
     * different keys and bitmaps.
     */
    private static String imageKey(String name, float density) {
        try {
            return "water-name-" + Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(
                            (name + "|" + density).getBytes(
                                    StandardCharsets.UTF_8)), 10);
        } catch (Exception ex) {
            // Any exception here is treated as impossible and rethrown as an AssertionError.
            throw new AssertionError(ex);
        }
    }

    /** 准备水体要素。 */
    public static Frame prepare(List<ZallenoWater> waters, float density) {
        List<Feature> shapes = new ArrayList<Feature>();
        List<Feature> names = new ArrayList<Feature>();
        Map<String, Bitmap> images = new LinkedHashMap<String, Bitmap>();
        for (ZallenoWater water : waters) {
            // Policy result decides whether the label shows, its zoom, priority and subdued state;
            // a non-empty reason means the label is suppressed.
            FeatureDisplayPolicy.Result result = FeatureDisplayPolicy.resolve(
                    "water", true, true, water.getLabelLatitude(),
                    FeatureDisplayPolicy.waterGeometryZoom(water.getType()),
                    FeatureDisplayPolicy.zoomForScale(
                            FeatureDisplayPolicy.waterNameScale(water.getType()),
                            water.getLabelLatitude()), 60,
                    water.getDisplay());
            // The geometry string is spliced into the JSON as written, so it must be a valid
            // GeoJSON geometry object.
            Feature shape = Feature.fromJson("{\"type\":\"Feature\","
                    + "\"geometry\":" + water.getGeometry()
                    + ",\"properties\":{}}");
            // Every water keeps its shape even when its label is dropped below; `minZoom` drives
            // the layer filters.
            shape.addNumberProperty("minZoom",
                    FeatureDisplayPolicy.waterGeometryZoom(water.getType()));
            shape.addStringProperty("waterType", water.getType());
            shapes.add(shape);
            // Skips the label when the policy gave a reason or the name fails `named`.
            if (!result.reason.isEmpty() || !MapDisplayPolicy.named(water.getName()))
                continue;
            // Optional anchor values in the display map override the label position and must be
            // Numbers, or the cast fails.
            double labelLatitude = water.getDisplay().containsKey("anchorLatitude")
                    ? ((Number) water.getDisplay().get("anchorLatitude")).doubleValue()
                    : water.getLabelLatitude();
            double labelLongitude = water.getDisplay().containsKey("anchorLongitude")
                    ? ((Number) water.getDisplay().get("anchorLongitude")).doubleValue()
                    : water.getLabelLongitude();
            Feature name = Feature.fromGeometry(
                    Point.fromLngLat(labelLongitude, labelLatitude));
            name.addNumberProperty("minZoom", result.nameZoom);
            // Inverts priority so higher priority gets a lower sort key: priority 80 gives 20 and
            // priority 30 gives 70. The lower key is placed first when labels collide.
            name.addNumberProperty("sortKey", 100 - result.priority);
            String key = imageKey(water.getName(), density);
            name.addStringProperty("image", key);
            // Subdued labels draw at 0.55 opacity.
            name.addNumberProperty("opacity", result.subdued ? 0.55 : 1);
            names.add(name);
            // Waters sharing a name and density share one key, so the map keeps a single bitmap
            // for them.
            images.put(key, bitmap(key, water.getName(), density));
        }
        return new Frame(FeatureCollection.fromFeatures(shapes).toJson(),
                FeatureCollection.fromFeatures(names).toJson(), images);
    }

    /** 应用准备好的水体要素；每个 style 只上传一次同名图片。 */
    public static void apply(Style style, Frame frame, double zoom) {
        // The shapes source acts as the marker that this style was already set up, so the sources
        // and layers are added only once.
        if (style.getSource("water-shapes") == null) {
            style.addSource(new GeoJsonSource("water-shapes",
                    FeatureCollection.fromFeatures(new Feature[0])));
            style.addSource(new GeoJsonSource("water-names",
                    FeatureCollection.fromFeatures(new Feature[0])));
            style.addLayerBelow(new FillLayer("water-fill", "water-shapes")
                    .withProperties(PropertyFactory.fillColor("#b4dce9"),
                            PropertyFactory.fillOutlineColor("#8fc6d9")), "building-fill");
            // Line width comes from `waterType`: river 5, canal 3, anything else 2.
            style.addLayerBelow(new LineLayer("water-line", "water-shapes")
                    .withProperties(PropertyFactory.lineColor("#8dc9df"), PropertyFactory.lineWidth(
                            Expression.match(Expression.get("waterType"),
                                    Expression.literal(2f),
                                    Expression.stop("river", 5f),
                                    Expression.stop("canal", 3f))),
                            PropertyFactory.lineCap("round")), "building-fill");
            style.addLayerBelow(new SymbolLayer("water-name", "water-names")
                    .withProperties(
                            PropertyFactory.iconImage(Expression.get("image")),
                            PropertyFactory.iconAllowOverlap(false),
                            PropertyFactory.iconPadding(4f),
                            PropertyFactory.iconOpacity(Expression.get("opacity")),
                            PropertyFactory.symbolSortKey(Expression.get("sortKey"))),
                    "road-name");
        }
        // Missing images are registered before the sources change, so new label features can find
        // their icons.
        Set<String> known = uploaded.computeIfAbsent(style, s -> new HashSet<>());
        for (Map.Entry<String, Bitmap> entry : frame.images.entrySet())
            if (known.add(entry.getKey())) style.addImage(entry.getKey(), entry.getValue());
        // Applies the new shapes on the first apply for this style, or when the shapes string
        // differs from the previous frame.
        if (applied.get(style) == null || !frame.shapes.equals(applied.get(style).shapes))
            ((GeoJsonSource) style.getSource("water-shapes")).setGeoJson(frame.shapes);
        if (applied.get(style) == null || !frame.names.equals(applied.get(style).names))
            ((GeoJsonSource) style.getSource("water-names")).setGeoJson(frame.names);
        // Stored before `visibility`, which needs the sources that were created above.
        applied.put(style, frame);
        visibility(style, zoom);
        // Once more than 512 keys are known, removes every image the current frame does not use.
        // Iterating a copy allows removal from `known` during the loop.
        if (known.size() > 512) for (String key : new ArrayList<>(known))
            if (!frame.images.containsKey(key)) {
                style.removeImage(key); known.remove(key);
            }
    }


    /** 按当前缩放级别过滤水体面、河道线与名称图层。 */
    public static void visibility(Style style, double zoom) {
        // Returns early until `apply` has created the layers this method casts and filters.
        if (style == null || style.getSource("water-shapes") == null) return;
        // Rebuilding filters is skipped when the zoom equals the stored value; a style with no
        // stored zoom gets null and proceeds.
        if (Double.valueOf(zoom).equals(visibleZoom.get(style))) return;
        // Each layer shows only features whose `minZoom` is at most the zoom. For example,
        // `minZoom` 12 stays hidden at zoom 11.5. Fill and line layers also split the shared
        // source by geometry type.
        visibleZoom.put(style, zoom);
        ((FillLayer) style.getLayer("water-fill")).setFilter(Expression.all(
                Expression.eq(Expression.geometryType(), Expression.literal("Polygon")),
                Expression.lte(Expression.get("minZoom"), Expression.literal(zoom))));
        ((LineLayer) style.getLayer("water-line")).setFilter(Expression.all(
                Expression.eq(Expression.geometryType(), Expression.literal("LineString")),
                Expression.lte(Expression.get("minZoom"), Expression.literal(zoom))));
        ((SymbolLayer) style.getLayer("water-name"))
                .setFilter(Expression.lte(Expression.get("minZoom"), Expression.literal(zoom)));
    }
}
