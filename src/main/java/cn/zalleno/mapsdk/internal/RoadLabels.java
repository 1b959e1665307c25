/*
 * Renders road names as day and night bitmap pairs and uses them as icons, either through a
 * line-placed MapLibre symbol layer or drawn by hand onto a snapshot. install adds the layer, and
 * apply, staged and update do nothing until it exists. prepare draws bitmaps into a shared,
 * synchronized LRU cache and returns them keyed by each feature's roadLabel token. apply uploads
 * them to the style in one step, while staged uploads them in budgeted batches. Both record
 * uploaded tokens in the same per-style set and trim it to 256. layoutSnapshot reuses the prepared
 * bitmaps, placing at most one label per token in screen space.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.zalleno.mapsdk.maps.internal.MapThemePalette;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/** Draws road names as bitmap icons along road lines. */
public final class RoadLabels {
    // Per-style uploaded label ids and upload budgets; weak keys let discarded styles go.
    private static final Map<Style, Set<String>> cached = new WeakHashMap<>();
    /**
     * Used only by staged, to size upload batches for each style.
     */
    private static final Map<Style, ImageUploadBudget> budgets = new WeakHashMap<>();
    /**
     * CHINESE matches a run that starts with a CJK ideograph and may continue with ideographs,
     * digits, middle dots or hyphens. BURMESE matches a run in the Myanmar block that may include
     * spaces and digits.
     */
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fff][\\u4e00-\\u9fff0-9·-]*");
    private static final Pattern BURMESE = Pattern.compile("[\\u1000-\\u109f][\\u1000-\\u109f 0-9]*");
    // Placeholder names such as "OSM way/123" get no label.
    private static final Pattern OSM_WAY_ID = Pattern.compile("(?i)OSM\\s+way/\\d+");

    private RoadLabels() {
    }

    public static void install(Style style) {
        // Calling install again on a style that already has the layer changes nothing.
        if (style.getLayer("road-name") != null) {
            return;
        }
        // Reads features from the source id roads and picks each icon by the feature's roadLabel
        // property. With overlap and ignore-placement both off, labels collide with other symbols,
        // and each line repeats its label every 240 pixels.
        style.addLayer(new SymbolLayer("road-name", "roads").withProperties(
                PropertyFactory.iconImage(Expression.get("roadLabel")),
                PropertyFactory.iconSize(MapThemePalette.roadLabelScale()),
                PropertyFactory.iconAllowOverlap(false),
                PropertyFactory.iconIgnorePlacement(false),
                PropertyFactory.iconPadding(8f),
                PropertyFactory.iconRotationAlignment("map"),
                PropertyFactory.iconKeepUpright(true),
                PropertyFactory.symbolPlacement("line"),
                PropertyFactory.symbolSpacing(240f),
                // Roads with a lower minimum zoom are placed first.
                PropertyFactory.symbolSortKey(Expression.get("roadMinZoom"))));
    }

    /** Returns the on-map label text, or an empty string for unnamed roads. */
    public static String displayName(String name, String language) {
        if (name == null) {
            return "";
        }
        String value = name.trim();
        // Blank names, names with the fixed prefix checked here, and bare OSM way ids all count as
        // unnamed.
        if (value.isEmpty() || value.startsWith("未命名")
                || OSM_WAY_ID.matcher(value).matches()) {
            return "";
        }
        // A zh or my language tag keeps only the first run of that script from a mixed-language
        // name. If no such run exists, the whole trimmed name is kept; any other language tag also
        // keeps it whole.
        Pattern script = language != null && language.startsWith("zh") ? CHINESE
                : language != null && language.startsWith("my") ? BURMESE : null;
        if (script != null) {
            Matcher matcher = script.matcher(value);
            if (matcher.find()) {
                value = matcher.group().trim();
            }
        }
        // Longer names keep their first 36 chars and get an ellipsis, so the result is at most 37
        // chars.
        return value.length() > 36 ? value.substring(0, 36) + "…" : value;
    }

    public static String key(String label) {
        return "road-text:" + label;
    }

    /**
     * Maps each roadLabel token to a pair of bitmaps, index 0 for day and index 1 for night.
     * apply, staged and layoutSnapshot all read it.
     */
    public static final class Prepared {
        final Map<String, Bitmap[]> images;
        Prepared(Map<String, Bitmap[]> images) {
            this.images = images;
        }
    }

    // Access-ordered LRU cache of day/night label pairs, keyed by density and label.
    private static final LinkedHashMap<String, Bitmap[]> bitmaps =
            new LinkedHashMap<>(64, 0.75f, true);

    /**
     * Parses the GeoJSON, then delegates to the FeatureCollection overload.
     */
    public static synchronized Prepared prepare(String geoJson, float density) {
        return prepare(FeatureCollection.fromJson(geoJson), density);
    }

    /**
     * Synchronized because the shared access-ordered cache reorders entries even on get, so
     * concurrent reads would also corrupt it.
     */
    public static synchronized Prepared prepare(FeatureCollection source, float density) {
        List<Feature> input = source.features();
        Map<String, Bitmap[]> images = new LinkedHashMap<>();
        if (input == null) {
            return new Prepared(images);
        }
        // Copies the list so sorting leaves the caller's collection as it was. A feature without
        // roadMinZoom sorts as if it had 14.
        List<Feature> features = new ArrayList<>(input);
        // Roads with a lower minimum zoom claim the 128 label slots first.
        features.sort(Comparator.comparingDouble(feature -> feature.hasProperty("roadMinZoom")
                ? feature.getNumberProperty("roadMinZoom").doubleValue() : 14));
        for (Feature feature : features) {
            if (!feature.hasProperty("roadLabel")) {
                continue;
            }
            String token = feature.getStringProperty("roadLabel");
            // No more than 128 distinct tokens are prepared; once full, new tokens are dropped.
            if (images.size() >= 128 && !images.containsKey(token)) {
                continue;
            }
            // A repeated token reuses the first feature's bitmaps, so that feature's text is the
            // one drawn.
            if (images.containsKey(token)) {
                continue;
            }
            // Density is part of the key, so the same token at density 2.0 and 3.0 is cached as
            // separate pairs, such as "2.0|token".
            String cacheKey = density + "|" + token;
            Bitmap[] labels = bitmaps.get(cacheKey);
            if (labels == null) {
                labels = new Bitmap[2];
                for (int night = 0; night < 2; night++) {
                    boolean dark = night == 1;
            // The drawn text comes from roadLabelText, or from name when that is absent, not from
            // the token itself.
            String text = feature.hasProperty("roadLabelText")
                    ? feature.getStringProperty("roadLabelText") : feature.getStringProperty("name");
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setSubpixelText(true);
            paint.setTextSize(13f * density);
            // Caps the text at 160 dp. At density 2 the text is 26 px tall and at most 320 px wide
            // before an ellipsis is added.
            text = TextUtils.ellipsize(text, new TextPaint(paint),
                    160f * density, TextUtils.TruncateAt.END).toString();
            // Adds 6 dp of padding on each side, and height is fixed at 24 dp. At density 2, text
            // measuring 100 px gives a 124×48 bitmap.
            int width = (int) Math.ceil(paint.measureText(text) + 12f * density);
            int height = (int) Math.ceil(24f * density);
            // Clamped to at least 1×1 because Bitmap.createBitmap rejects a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
                    Bitmap.Config.ARGB_8888);
            // Tag the bitmap with the density it was drawn for.
            bitmap.setDensity(Math.round(density * DisplayMetrics.DENSITY_DEFAULT));
            Canvas canvas = new Canvas(bitmap);
            // Vertically centre the text on its ascent and descent.
            float baseline = height / 2f - (paint.ascent() + paint.descent()) / 2f;
            // The wide stroke is drawn first as a halo, then the fill goes on top so the outline
            // stays behind the glyphs.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.2f * density);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(dark ? 0xFF0D1722 : 0xFFFAFBFC);
            canvas.drawText(text, 6f * density, baseline, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dark ? 0xFFC1CEDB : 0xFF485766);
            canvas.drawText(text, 6f * density, baseline, paint);
                    labels[night] = bitmap;
                }
                bitmaps.put(cacheKey, labels);
            }
            images.put(token, labels);
        }
        // Evict least recently used pairs beyond 192 entries.
        while (bitmaps.size() > 192) {
            // In an access-ordered map, the iterator's first key is the entry used least recently.
            bitmaps.remove(bitmaps.keySet().iterator().next());
        }
        return new Prepared(images);
    }

    public static void apply(Style style, Prepared prepared) {
        // With no layer, nothing is uploaded and the per-style record is not created.
        if (style == null || style.getLayer("road-name") == null) {
            return;
        }
        // Tokens already uploaded to this style; staged uses and updates the same set.
        Set<String> current = cached.computeIfAbsent(style, ignored -> new LinkedHashSet<>());
        HashMap<String, Bitmap> addition = new HashMap<>();
        for (Map.Entry<String, Bitmap[]> entry : prepared.images.entrySet()) {
            if (current.contains(entry.getKey())) {
                continue;
            }
            // The day image is stored under the bare token and the night image under the token
            // plus :dark.
            addition.put(entry.getKey(), entry.getValue()[0]);
            addition.put(entry.getKey() + ":dark", entry.getValue()[1]);
        }
        if (!addition.isEmpty()) {
            style.addImages(addition);
            // Records every prepared token, including ones that were already present.
            current.addAll(prepared.images.keySet());
        }
        // Evict images not in use until at most 256 labels remain.
        for (String token : new ArrayList<>(current)) {
            if (current.size() <= 256) {
                break;
            }
            if (!prepared.images.containsKey(token)) {
                style.removeImage(token);
                style.removeImage(token + ":dark");
                current.remove(token);
            }
        }
    }

    /** A road label placed on a snapshot, with its screen bounds. */
    public static final class SnapshotLabel {
        /**
         * x and y are the label's centre in screen pixels and angle is in degrees; width and
         * height are the scaled size of the bitmap.
         */
        private final Bitmap image;
        private final float x;
        private final float y;
        private final float angle;
        private final float width;
        private final float height;
        public final RectF bounds;

        SnapshotLabel(Bitmap image, float x, float y, float angle,
                      float width, float height, RectF bounds) {
            this.image = image;
            this.x = x;
            this.y = y;
            this.angle = angle;
            this.width = width;
            this.height = height;
            this.bounds = bounds;
        }

        /**
         * Draws the bitmap centred at the origin after moving to (x, y) and rotating. save and
         * restore return the canvas transform to the caller unchanged.
         */
        public void draw(Canvas canvas, Paint paint) {
            canvas.save();
            canvas.translate(x, y);
            canvas.rotate(angle);
            canvas.drawBitmap(image, null,
                    new RectF(-width / 2f, -height / 2f, width / 2f, height / 2f), paint);
            canvas.restore();
        }
    }

    /**
     * Places at most one label per road name inside the viewport, avoiding the occupied boxes;
     * each placed box is added to {@code occupied}.
     */
    public static List<SnapshotLabel> layoutSnapshot(FeatureCollection roads, Prepared labelSet,
                                                     double zoom, boolean night, RectF viewport,
                                                     List<RectF> occupied,
                                                     Function<Point, PointF> projection) {
        List<SnapshotLabel> labels = new ArrayList<>();
        if (roads.features() == null) {
            return labels;
        }
        // Label tokens already placed, so each name appears at most once.
        Set<String> placed = new java.util.HashSet<>();
        // Snapshot labels are drawn at 82% of the bitmap's size.
        float scale = 0.82f;
        List<Feature> candidates = new ArrayList<>(roads.features());
        // Roads whose names appear at lower zoom claim space first.
        candidates.sort(Comparator.comparingDouble(road ->
                road.getNumberProperty("roadNameMinZoom").doubleValue()));
        for (Feature feature : candidates) {
            // Skips non-line geometry, unlabelled features, and names that only appear above the
            // current zoom.
            if (!(feature.geometry() instanceof LineString) || !feature.hasProperty("roadLabel")
                    || feature.getNumberProperty("roadNameMinZoom").doubleValue() > zoom) {
                continue;
            }
            String text = feature.getStringProperty("roadLabel");
            Bitmap[] bitmaps = labelSet.images.get(text);
            // Only tokens present in the Prepared set can be placed.
            if (bitmaps == null || placed.contains(text)) {
                continue;
            }
            // Projects each coordinate to screen space and joins them into one open polyline.
            Path path = new Path();
            boolean first = true;
            for (Point point : ((LineString) feature.geometry()).coordinates()) {
                PointF projected = projection.apply(point);
                if (first) {
                    path.moveTo(projected.x, projected.y);
                    first = false;
                } else {
                    path.lineTo(projected.x, projected.y);
                }
            }
            PathMeasure measure = new PathMeasure(path, false);
            Bitmap bitmap = bitmaps[night ? 1 : 0];
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            // The line must be longer than the label plus 8 px; a 100 px label needs at least 108
            // px of line.
            if (measure.getLength() < width + 8f) {
                continue;
            }
            float[] coordinate = new float[2];
            float[] tangent = new float[2];
            // Try the middle of the line first, then positions further towards the ends.
            for (float fraction : new float[]{0.5f, 0.35f, 0.65f, 0.20f, 0.80f, 0.10f, 0.90f}) {
                // getPosTan returns false when the path has no length to measure; that position is
                // skipped.
                if (!measure.getPosTan(measure.getLength() * fraction, coordinate, tangent)) {
                    continue;
                }
                float x = coordinate[0];
                float y = coordinate[1];
                // Axis-aligned extent of the rotated label, using the unit tangent as cos and sin.
                // Tangent (1,0) gives half the width and height, and (0,1) swaps them. A diagonal
                // with a 100×20 label gives about 42.4 for both.
                float halfWidth = (Math.abs(tangent[0]) * width + Math.abs(tangent[1]) * height) / 2f;
                float halfHeight = (Math.abs(tangent[1]) * width + Math.abs(tangent[0]) * height) / 2f;
                RectF box = new RectF(x - halfWidth, y - halfHeight,
                        x + halfWidth, y + halfHeight);
                // The box must lie fully inside the viewport and overlap no occupied box.
                if (!viewport.contains(box)
                        || occupied.stream().anyMatch(used -> RectF.intersects(used, box))) {
                    continue;
                }
                // Folds the angle into [-90, 90] so the text is never drawn upside down; 135°
                // becomes -45°.
                float angle = (float) Math.toDegrees(Math.atan2(tangent[1], tangent[0]));
                if (angle > 90f) {
                    angle -= 180f;
                } else if (angle < -90f) {
                    angle += 180f;
                }
                labels.add(new SnapshotLabel(bitmap, x, y, angle, width, height, box));
                // occupied is mutated in place, so later labels here and the caller's later
                // placements avoid this box.
                occupied.add(box);
                placed.add(text);
                break;
            }
        }
        return labels;
    }

    /**
     * Uploads label images in budgeted batches, then evicts at most 4 unused labels per call;
     * returns true once all work is done.
     */
    static BooleanSupplier staged(Style style, Prepared prepared) {
        // Shares the per-style uploaded set with apply, so tokens uploaded by either one are not
        // uploaded again.
        Set<String> current = cached.computeIfAbsent(style, ignored -> new LinkedHashSet<>());
        ImageUploadBudget budget = budgets.computeIfAbsent(style, ignored -> new ImageUploadBudget());
        List<Map.Entry<String, Bitmap[]>> todo = new ArrayList<>(prepared.images.entrySet());
        return new BooleanSupplier() {
            int index;

            @Override
            public boolean getAsBoolean() {
                // The style may have lost its label layer since staging began.
                if (style.getLayer("road-name") == null) {
                    return true;
                }
                HashMap<String, Bitmap> batch = new HashMap<>();
                List<String> stagedKeys = new ArrayList<>();
                long bytes = 0;
                while (index < todo.size()) {
                    Map.Entry<String, Bitmap[]> entry = todo.get(index);
                    if (current.contains(entry.getKey())) {
                        index++;
                        continue;
                    }
                    // The cost of a pair is the byte count of both bitmaps.
                    long next = (long) entry.getValue()[0].getByteCount()
                            + entry.getValue()[1].getByteCount();
                    // When the budget refuses the next pair, the batch closes and the rest waits
                    // for a later call.
                    if (!budget.allows(bytes, batch.size(), next, 2)) {
                        break;
                    }
                    index++;
                    bytes += next;
                    batch.put(entry.getKey(), entry.getValue()[0]);
                    batch.put(entry.getKey() + ":dark", entry.getValue()[1]);
                    stagedKeys.add(entry.getKey());
                }
                if (!batch.isEmpty()) {
                    // Times the addImages call and reports bytes and duration to the budget, which
                    // sees them on later allows checks.
                    long started = System.nanoTime();
                    style.addImages(batch);
                    budget.record(bytes, System.nanoTime() - started);
                    // Unlike apply, only the tokens actually uploaded in this batch are recorded.
                    current.addAll(stagedKeys);
                }
                // Returning false means more uploads remain and the caller must call again.
                if (index < todo.size()) {
                    return false;
                }
                // Eviction starts only after all uploads are done. Once index reaches the end,
                // later calls skip straight to this step.
                int removed = 0;
                for (String token : new ArrayList<>(current)) {
                    if (current.size() <= 256) {
                        break;
                    }
                    if (!prepared.images.containsKey(token)) {
                        style.removeImage(token);
                        style.removeImage(token + ":dark");
                        current.remove(token);
                        // Stops after 4 removals per call and returns false, so a large eviction
                        // is spread over several calls.
                        if (++removed == 4) {
                            return false;
                        }
                    }
                }
                // Reached when at most 256 tokens remain, or when every token left belongs to the
                // current Prepared.
                return true;
            }
        };
    }

    /**
     * Parses, renders and uploads in one step on the calling thread. The early return avoids
     * drawing bitmaps for a style that has no label layer.
     */
    public static void update(Style style, String geoJson, float density) {
        if (style == null || style.getLayer("road-name") == null) {
            return;
        }
        apply(style, prepare(geoJson, density));
    }
}
