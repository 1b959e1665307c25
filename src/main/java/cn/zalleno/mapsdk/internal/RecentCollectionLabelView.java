/*
 * Draws the names of point features as halo-outlined text on a canvas over a MapLibre map, and
 * redraws on each camera move once a map is bound. update() keeps only Point features and caches
 * their coordinates. onDraw() projects those coordinates to screen pixels and works in
 * density-independent units. It builds one layout candidate for each visible, in-bounds,
 * zoom-eligible feature and lets MapLabelLayout.plan choose a side for each label. The sides
 * chosen in one draw are kept in previousSides and passed into the next plan, so placement carries
 * over from frame to frame.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

public final class RecentCollectionLabelView extends View {
    private final float density;
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Icon bitmaps by key. registerIcon recycles a replaced bitmap, so a caller must not keep
     * drawing with a bitmap after registering another one under the same key.
     */
    private final Map<String, Bitmap> icons = new HashMap<>();
    /**
     * The side each label was placed on in the last draw, keyed by captureLabel. onDraw rebuilds
     * it and update() prunes it.
     */
    private final Map<String, Integer> previousSides = new HashMap<>();
    private List<Feature> features = Collections.emptyList();
    private MapLibreMap map;
    private Supplier<RectF> viewport;
    private Supplier<List<RectF>> obstacles;
    /**
     * Latitude then longitude for each feature, parallel to features. pixels receives the
     * projected x, y pairs at the same indices.
     */
    private double[] coordinates = new double[0];
    private double[] pixels = new double[0];
    private final MapLibreMap.OnCameraMoveListener move = () -> { if (!features.isEmpty()) invalidate(); };
    public RecentCollectionLabelView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        text.setTextSize(12 * density);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setColor(0xFF4B392D);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    public void bind(MapLibreMap value) {
        // Detaches from the previous map first so a replaced map no longer triggers redraws.
        // Passing null just unbinds.
        if (map != null) map.removeOnCameraMoveListener(move);
        map = value;
        if (map != null) map.addOnCameraMoveListener(move);
        invalidate();
    }
    public void registerIcon(String key, Bitmap icon) {
        Bitmap old = icons.put(key, icon);
        // Registering the same bitmap instance again leaves it intact.
        if (old != null && old != icon) old.recycle();
        invalidate();
    }
    public void setViewport(Supplier<RectF> value) {
        viewport = value;
        invalidate();
    }
    public void setObstacles(Supplier<List<RectF>> value) {
        obstacles = value;
        invalidate();
    }
    public void update(FeatureCollection collection) {
        features = new ArrayList<>();
        // A null features list leaves the view empty. Non-point geometries are dropped here, so
        // every index below refers to a Point.
        if (collection.features() != null) for (Feature feature : collection.features()) {
            if (feature.geometry() instanceof Point) features.add(feature);
        }
        coordinates = new double[features.size() * 2];
        pixels = new double[coordinates.length];
        for (int i = 0; i < features.size(); i++) {
            Point point = (Point) features.get(i).geometry();
            coordinates[i * 2] = point.latitude();
            coordinates[i * 2 + 1] = point.longitude();
        }
        // Forgets the remembered sides of labels that are no longer present.
        previousSides.keySet().retainAll(features.stream()
                .map(item -> item.getStringProperty("captureLabel"))
                .collect(Collectors.toSet()));
        invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || getWidth() == 0 || features.isEmpty()) return;
        map.getProjection().toScreenLocations(coordinates, pixels);
        double zoom = map.getCameraPosition().zoom;
        double scale = MapDisplayPolicy.scaleMeters(zoom, map.getCameraPosition().target.getLatitude());
        // Falls back to the whole view when no viewport supplier is set. Layout runs in dp, so
        // rectangles and points are divided by density and the results are multiplied back when
        // drawing.
        RectF source = viewport == null ? new RectF(0, 0, getWidth(), getHeight()) : viewport.get();
        CompactLabelPlacement.Box bounds = new CompactLabelPlacement.Box(source.left / density,
                source.top / density, source.right / density, source.bottom / density);
        List<CompactLabelPlacement.Box> reserved = new ArrayList<>();
        if (obstacles != null) for (RectF rect : obstacles.get()) reserved.add(new CompactLabelPlacement.Box(
                rect.left / density, rect.top / density, rect.right / density, rect.bottom / density));
        ArrayList<MapLabelLayout.Candidate> candidates = new ArrayList<>();
        Map<String, String> labels = new HashMap<>();
        Map<String, Feature> sources = new HashMap<>();
        float radius = 4 * density;
        // Label box height in dp is the text line height plus 4 dp.
        float height = (text.descent() - text.ascent() + radius) / density;
        // Candidates are collected from the last feature to the first.
        for (int i = features.size() - 1; i >= 0; i--) {
            Feature feature = features.get(i);
            String key = feature.getStringProperty("captureLabel");
            // A feature with no captureVisible property counts as visible.
            if (feature.hasProperty("captureVisible") && !feature.getBooleanProperty("captureVisible")) continue;
            float x = (float) (pixels[i * 2] / density);
            float y = (float) (pixels[i * 2 + 1] / density);
            // Points that project to NaN or infinity, or that fall outside the viewport, get no
            // label.
            if (!Float.isFinite(x) || !Float.isFinite(y) || x < bounds.left || x > bounds.right
                    || y < bounds.top || y > bounds.bottom) continue;
            double displayZoom = feature.hasProperty("captureNameZoom")
                    ? feature.getNumberProperty("captureNameZoom").doubleValue() : 16;
            // Passes the current zoom, the feature's name zoom (16 when absent) and whether this
            // label was placed in the previous draw.
            if (!MapLabelLayout.eligible(zoom, displayZoom, previousSides.containsKey(key))) continue;
            // Width limit example: density 2 on a 300 px view gives min(360, 236) = 236 px before
            // ellipsizing.
            String text = TextUtils.ellipsize(feature.getStringProperty("name"), this.text,
                    Math.min(180 * density, getWidth() - 32 * density), TextUtils.TruncateAt.END).toString();
            Bitmap icon = feature.hasProperty("icon") ? icons.get(feature.getStringProperty("icon")) : null;
            // Icon size in dp is 6 without a registered icon. Otherwise it is the bitmap width in
            // dp times the zoom scale, so a 48 px bitmap at density 2 and zoom 16 gives 24 × 0.6 =
            // 14.4.
            float icon0 = icon == null ? 6 : icon.getWidth() / density
                    * RecentCollectionPresentation.iconScale(zoom);
            int priority = feature.hasProperty("capturePriority")
                    ? feature.getNumberProperty("capturePriority").intValue() : 40;
            // Width adds 4 dp of padding, 2 dp on each side, which matches the 2 dp text offset
            // used when drawing.
            candidates.add(new MapLabelLayout.Candidate(key, "", x, y, this.text.measureText(text) / density + 4,
                    height, icon0, priority, false, true, true));
            labels.put(key, text);
            sources.put(key, feature);
        }
        Map<String, MapLabelLayout.Mark> result = MapLabelLayout.plan(
                candidates, bounds, reserved, previousSides, "", scale);
        // Only labels placed in this draw are remembered. Missing or negative-side results drop
        // out of the map.
        previousSides.clear();
        for (MapLabelLayout.Candidate candidate : candidates) {
            MapLabelLayout.Mark mark = result.get(candidate.key);
            if (mark == null || mark.side < 0) continue;
            previousSides.put(candidate.key, mark.side);
            Feature feature = sources.get(candidate.key);
            String value = labels.get(candidate.key);
            // The gap keeps text clear of the icon: a 24 dp icon gives max(14.4, 15) = 15, and the
            // 6 dp default gives 14.4.
            float gap = Math.max(14.4f, candidate.icon / 2 + 3);
            float x = candidate.x;
            float y = candidate.y;
            // Side 0 puts the box right of the point, 1 below it, 2 left of it, and any other
            // value above it. The box is centred on the other axis.
            if (mark.side == 0) {
                x += gap;
                y -= candidate.height / 2;
            } else if (mark.side == 1) {
                x -= candidate.width / 2;
                y += gap;
            } else if (mark.side == 2) {
                x -= gap + candidate.width;
                y -= candidate.height / 2;
            } else {
                x -= candidate.width / 2;
                y -= gap + candidate.height;
            }
            // Color.parseColor throws IllegalArgumentException when the captureColor string cannot
            // be parsed.
            int accent = feature.hasProperty("captureColor") ? Color.parseColor(
                    feature.getStringProperty("captureColor")) : PoiPalette.color("place");
            // This baseline centres the text line vertically in the box, converted back to pixels.
            float baseline = (y + (candidate.height
                    - (text.ascent() + text.descent()) / density) / 2) * density;
            // The halo stroke is drawn first, then the fill with the same paint, so the coloured
            // text sits on top. The paint is left in FILL style, and the next label sets its
            // colour again.
            text.setColor(PoiPalette.halo(accent));
            text.setStyle(Paint.Style.STROKE);
            text.setStrokeJoin(Paint.Join.ROUND);
            text.setStrokeWidth(2.6f * density);
            canvas.drawText(value, (x + 2) * density, baseline, text);
            text.setStyle(Paint.Style.FILL);
            text.setColor(accent);
            canvas.drawText(value, (x + 2) * density, baseline, text);
        }
    }
}
