/*
 * Renders one map frame with a nearly invisible map surface and hands it to a caller as a bitmap
 * plus a scale. The constructor attaches and starts the surface. capture then sets a style,
 * prepares the region data on the caller's executor and applies it on the UI thread. Readiness is
 * polled each animation frame until the basemap is idle and label placement is committed. The map
 * is then snapshotted, labels are painted onto the bitmap, and finish delivers the Frame or null
 * and closes everything, with the closed flag stopping late callbacks.
 */
package cn.zalleno.mapsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zalleno.mapsdk.internal.CategoryDisplayRules;
import cn.zalleno.mapsdk.internal.MapAreaRenderer;
import cn.zalleno.mapsdk.internal.MapPackageImporter;
import cn.zalleno.mapsdk.internal.MapPalette;
import cn.zalleno.mapsdk.internal.RenderLineSmoother;
import cn.zalleno.mapsdk.internal.RoadLabels;
import cn.zalleno.mapsdk.internal.ScreenMapLabels;
import cn.zalleno.mapsdk.internal.WaterRenderer;
import cn.zalleno.mapsdk.maps.internal.MapSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.FeatureCollection;

/** Renders one map frame on a nearly invisible map surface and returns it as a bitmap. */
public final class ZallenoMapSnapshot implements AutoCloseable {
    private static final String TAG = "ZallenoMapSnapshot";

    /**
     * Result handed to the capture consumer; the bitmap already has road and place labels painted
     * over the map snapshot.
     */
    public static final class Frame {
        public final Bitmap image;
        /**
         * Horizontal distance of fifty meters at the capture center, in surface view pixels, as
         * measured in waitForLabels.
         */
        public final float pixelsPerFiftyMeters;

        private Frame(Bitmap image, float pixelsPerFiftyMeters) {
            this.image = image;
            this.pixelsPerFiftyMeters = pixelsPerFiftyMeters;
        }
    }

    private final FrameLayout parent;
    private final FrameLayout content;
    private final MapSurface surface;
    private final ScreenMapLabels labels;
    private final long startedAt = SystemClock.elapsedRealtime();
    private Consumer<Frame> callback;
    /**
     * Set once by close; every asynchronous step checks it first, so work scheduled before closing
     * does nothing afterwards.
     */
    private boolean closed;
    /**
     * Becomes true on the first idle event after the region data is applied, and waitForLabels
     * keeps polling until then.
     */
    private boolean basemapReady;
    /**
     * Kept so the listener can remove itself, and so close can remove it if closing comes before
     * idle.
     */
    private MapView.OnDidBecomeIdleListener basemapIdle;

    /**
     * Builds and starts the surface at once, so capture can follow immediately; width and height
     * size the container, centered in the parent.
     */
    public ZallenoMapSnapshot(@NonNull FrameLayout parent, int width, int height) {
        this.parent = parent;
        content = new FrameLayout(parent.getContext());
        // At 1% opacity the container is practically invisible, yet unlike a GONE or INVISIBLE
        // view it still lays out and draws.
        content.setAlpha(0.01f);
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        surface = new MapSurface(parent.getContext());
        labels = new ScreenMapLabels(parent.getContext(), true);
        // The surface lifecycle is driven by hand: create, then start and resume after attaching,
        // while close runs pause, stop and destroy.
        surface.onCreate(null);
        content.addView(surface, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(labels, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(content, 0, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        surface.onStart();
        surface.onResume();
    }

    /**
     * The region future supplies the map package JSON, and executor runs its preparation. The
     * consumer gets a Frame, or null if preparation or composition fails, and only after the
     * instance has closed.
     */
    public void capture(@NonNull CompletableFuture<JSONObject> region,
            double latitude,
            double longitude,
            double zoom,
            @NonNull String language,
            boolean night,
            @NonNull Executor executor,
            @NonNull Consumer<Frame> result) {
        callback = result;
        float density = content.getResources().getDisplayMetrics().density;
        surface.getMapAsync(map -> {
            if (closed) return;
            LatLng center = new LatLng(latitude, longitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
            // Starts from a style holding only a light background; installBasemap adds the sources
            // and layers that the region data fills later.
            map.setStyle(new Style.Builder()
                    .fromJson("{\"version\":8,\"sources\":{},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#edf0f2\"}}]}"), style -> {
                if (closed) return;
                timing("Style ready");
                MapAreaRenderer areas = new MapAreaRenderer();
                ZallenoMapFragment.installBasemap(style, null, areas, density);
                // The road-name layer stays hidden because RoadLabels draws road names straight
                // onto the snapshot bitmap.
                style.getLayer("road-name").setProperties(PropertyFactory.visibility(Property.NONE));
                MapPalette.apply(style, false, night);
                areas.appearance(style, night);
                CategoryDisplayRules.useScreenLabels(style);
                labels.bind(map);
                labels.appearance(night, false);
                // Runs when the region future completes, on the supplied executor, so parsing and
                // label preparation stay off the UI thread; a failed future becomes an exception
                // caught below.
                region.whenCompleteAsync((data, failure) -> {
                    try {
                        if (failure != null) throw new IllegalStateException("Cannot load the map region", failure);
                        MapPackageImporter.PreparedPackage prepared = MapPackageImporter.prepare(data);
                        CategoryDisplayRules priorities = new CategoryDisplayRules(data.optJSONObject("categoryCatalog"));
                        FeatureCollection roads = ZallenoMapFragment.roadFeatures(prepared.getRoads(), language,
                                RenderLineSmoother.junctions(prepared.getRoads()));
                        String buildingJson = ZallenoMapFragment.buildingFeatures(prepared.getBuildings(), priorities).toJson();
                        FeatureCollection areaFeatures = MapAreaRenderer.prepare(data.optJSONArray("areas"));
                        FeatureCollection buildingAreas = MapAreaRenderer.prepareBuildingOutlines(areaFeatures, prepared.getBuildings());
                        WaterRenderer.Frame waters = WaterRenderer.prepare(prepared.getWaters(), density);
                        RoadLabels.Prepared roadLabels = RoadLabels.prepare(roads, density);
                        ScreenMapLabels.Prepared pointLabels = labels.prepare(prepared.getPois(), prepared.getBuildings(), priorities);
                        ScreenMapLabels.Prepared areaLabels = labels.prepareAreas(areaFeatures);
                        String roadJson = roads.toJson();
                        // Style, source and view changes are posted back to the UI thread through
                        // the container.
                        content.post(() -> {
                            if (closed) return;
                            timing("Region ready");
                            // Registered before the sources change, so the idle it waits for comes
                            // after those changes are submitted; it removes itself on its first
                            // call.
                            basemapIdle = () -> {
                                basemapReady = true;
                                surface.removeOnDidBecomeIdleListener(basemapIdle);
                                basemapIdle = null;
                                timing("Basemap ready");
                            };
                            surface.addOnDidBecomeIdleListener(basemapIdle);
                            ((GeoJsonSource) style.getSource("roads")).setGeoJson(roadJson);
                            ((GeoJsonSource) style.getSource("buildings")).setGeoJson(buildingJson);
                            WaterRenderer.apply(style, waters, zoom);
                            areas.show(style, areaFeatures, zoom);
                            areas.showBuildingOutlines(style, buildingAreas);
                            List<RectF> obstacles = snapshotObstacles();
                            RectF screen = new RectF(4, 4,
                                    surface.getWidth() - 4, surface.getHeight() - 4);
                            // Road labels are laid out once against the current projection,
                            // avoiding the same obstacles as the place labels, and are drawn onto
                            // the bitmap later.
                            List<RoadLabels.SnapshotLabel> roadText = RoadLabels.layoutSnapshot(roads, roadLabels, zoom,
                                    night, screen, obstacles, geographic -> map.getProjection()
                                    .toScreenLocation(new LatLng(geographic.latitude(), geographic.longitude())));
                            labels.setObstacles(() -> obstacles);
                            labels.update(pointLabels, areaLabels);
                            CategoryDisplayRules.apply(style, zoom, false);
                            map.triggerRepaint();
                            content.postOnAnimation(() -> waitForLabels(map, center, roadText));
                        });
                    } catch (Exception error) {
                        // Any preparation error ends the capture with a null frame, delivered on
                        // the UI thread.
                        Log.w(TAG, "Cannot prepare the map frame", error);
                        content.post(() -> finish(null));
                    }
                }, executor);
            });
        });
    }

    /** Screen areas that labels must avoid: the center marker and the two bottom corners. */
    private List<RectF> snapshotObstacles() {
        float density = surface.getResources().getDisplayMetrics().density;
        float width = surface.getWidth(), height = surface.getHeight();
        float centerX = width / 2f, markerY = height / 2f;
        List<RectF> obstacles = new ArrayList<>();
        // Marker box is 26 dp wide and 31 dp tall with its bottom edge on the vertical center; at
        // density 2 that is 52 by 62 pixels.
        obstacles.add(new RectF(centerX - 13f * density, markerY - 31f * density,
                centerX + 13f * density, markerY));
        obstacles.add(new RectF(0f, height - 25f * density, width * .28f, height));
        obstacles.add(new RectF(width - 72f * density, height - 25f * density, width, height));
        return obstacles;
    }

    /**
     * Re-posts itself every animation frame until both conditions hold, then measures the scale
     * and schedules the capture one frame later.
     */
    private void waitForLabels(@NonNull MapLibreMap map, @NonNull LatLng center,
            @NonNull List<RoadLabels.SnapshotLabel> roadLabels) {
        if (closed) return;
        if (!basemapReady || !labels.hasCommittedPlacement()) {
            content.postOnAnimation(() -> waitForLabels(map, center, roadLabels));
            return;
        }
        timing("Labels ready");
        // Longitude degrees per meter at this latitude, from about 111,319.49 meters per degree at
        // the equator scaled by cosine: at latitude 60 cosine is 0.5, so fifty meters is about 50
        // / 55,659.7 ≈ 0.000898 degrees.
        double degreesPerMeter = 1d / (111_319.49 * Math.cos(Math.toRadians(center.getLatitude())));
        double eastLongitude = center.getLongitude() + 50d * degreesPerMeter;
        // Near the antimeridian the offset point goes west instead, and the absolute difference
        // below gives the same distance either way.
        if (eastLongitude > 180d) eastLongitude = center.getLongitude() - 50d * degreesPerMeter;
        PointF origin = map.getProjection().toScreenLocation(center);
        PointF east = map.getProjection()
                .toScreenLocation(new LatLng(center.getLatitude(), eastLongitude));
        float scale = Math.abs(east.x - origin.x);
        content.postOnAnimation(() -> captureFrame(map, scale, roadLabels));
    }

    private void captureFrame(@NonNull MapLibreMap map, float scale,
            @NonNull List<RoadLabels.SnapshotLabel> roadLabels) {
        if (closed) return;
        // The snapshot is handled on the UI thread; if the instance closed meanwhile, the bitmap
        // is recycled because no one will receive it.
        map.snapshot(snapshot -> content.post(() -> {
            if (closed) {
                if (snapshot != null) snapshot.recycle();
                return;
            }
            if (snapshot == null) {
                finish(null);
                return;
            }
            Bitmap composed = snapshot;
            try {
                // A Canvas needs a mutable bitmap, so an immutable snapshot is copied as ARGB_8888
                // and the original recycled.
                if (!snapshot.isMutable()) {
                    composed = snapshot.copy(Bitmap.Config.ARGB_8888, true);
                    snapshot.recycle();
                }
                Canvas canvas = new Canvas(composed);
                // Labels were laid out in surface view coordinates, so this maps them to snapshot
                // pixels; a 2160-pixel-wide snapshot of a 1080-pixel-wide surface gives factor 2.
                canvas.scale(composed.getWidth() / (float) surface.getWidth(),
                        composed.getHeight() / (float) surface.getHeight());
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                for (RoadLabels.SnapshotLabel roadLabel : roadLabels) {
                    roadLabel.draw(canvas, textPaint);
                }
                int posterLabels = labels.paintSnapshot(canvas);
                timing("Rendered symbols: " + posterLabels + " places, " + roadLabels.size() + " roads");
            } catch (RuntimeException error) {
                if (composed != null) composed.recycle();
                Log.w(TAG, "Cannot compose the map frame", error);
                finish(null);
                return;
            }
            finish(new Frame(composed, scale));
        }));
    }

    /**
     * Delivers at most once: the callback is read before close clears it, the surface is torn down
     * before the consumer runs, and a later call finds no callback.
     */
    private void finish(@Nullable Frame frame) {
        timing("Snapshot ready");
        Consumer<Frame> result = callback;
        close();
        if (result != null) result.accept(frame);
    }

    private void timing(@NonNull String label) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, label + " in " + (SystemClock.elapsedRealtime() - startedAt) + " ms");
        }
    }

    @Override
    public void close() {
        // finish also calls close, so a repeated call stops here.
        if (closed) return;
        closed = true;
        callback = null;
        if (basemapIdle != null) surface.removeOnDidBecomeIdleListener(basemapIdle);
        labels.bind(null);
        surface.onPause();
        surface.onStop();
        surface.onDestroy();
        parent.removeView(content);
    }
}
