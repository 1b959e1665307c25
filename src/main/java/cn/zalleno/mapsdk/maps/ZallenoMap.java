/*
 * Wraps a MapLibre map and its view behind this SDK's own API. It covers coordinate modes,
 * day/night theming, markers, lines, polygons, circles and tile overlays tracked by this object,
 * camera updates translated into MapLibre updates, a my-location layer fed by a LocationSource,
 * and GeoJSON base-map data filtered by zoom. The constructor builds the scale, zoom and locate
 * controls and wires MapLibre listeners, which offer events to internal MapTool objects before the
 * user listeners. Most public methods call check() first, so they must run on the main thread and
 * fail once destroy() has set the destroyed flag; callbacks that arrive later test that flag and
 * do nothing.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.zalleno.mapsdk.internal.MapAreaLayers;
import cn.zalleno.mapsdk.maps.internal.HostTheme;
import cn.zalleno.mapsdk.maps.internal.MapCopyrightView;
import cn.zalleno.mapsdk.maps.internal.MapScaleView;
import cn.zalleno.mapsdk.maps.internal.MapThemePalette;
import cn.zalleno.mapsdk.maps.internal.RegionMapFeatures;
import cn.zalleno.mapsdk.maps.internal.RoadDisplaySpacing;
import cn.zalleno.mapsdk.maps.model.ArcOptions;
import cn.zalleno.mapsdk.maps.model.BitmapDescriptor;
import cn.zalleno.mapsdk.maps.model.BitmapDescriptorFactory;
import cn.zalleno.mapsdk.maps.model.CameraPosition;
import cn.zalleno.mapsdk.maps.model.CircleOptions;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.MarkerOptions;
import cn.zalleno.mapsdk.maps.model.MyLocationStyle;
import cn.zalleno.mapsdk.maps.model.PolygonOptions;
import cn.zalleno.mapsdk.maps.model.PolylineOptions;
import cn.zalleno.mapsdk.maps.model.TileOverlayOptions;
import cn.zalleno.mapsdk.services.core.CoordinateConverter;
import cn.zalleno.mapsdk.services.core.CoordinateMode;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.MultiPolygon;

public final class ZallenoMap {
    /**
     * Every style, annotation and camera call goes through this MapLibre map.
     */
    private final MapLibreMap map;
    private final org.maplibre.android.maps.MapView nativeView;
    /**
     * Transparent overlay added to the container. Markers reach it through markerLabelLayer(), and
     * updateMarkerLabels() repositions their labels on layout changes and camera moves.
     */
    private final FrameLayout markerLabels;
    private final UiSettings settings;
    /**
     * Holds the place-label state. refreshTheme either defers night mode on it or sets it
     * directly, and region data is prepared and applied through it.
     */
    private final PlaceLabels placeLabels;
    /**
     * Starts as WGS84. locationPoint uses it to turn location fixes into map coordinates.
     */
    private CoordinateMode coordinateMode =
            new CoordinateMode(CoordinateMode.System.WGS84);
    /**
     * A change of system is refused while any marker, polyline, polygon or circle exists, since
     * those already hold coordinates in the old system. A mode with the same system is always
     * accepted. Example: after one addMarker, switching away from WGS84 throws
     * IllegalStateException. A null mode fails with NullPointerException when its system is read.
     */
    void setCoordinateMode(CoordinateMode mode) {
        check();
        if (mode.system != coordinateMode.system && (!markers.isEmpty() || !lines.isEmpty()
                || !polygons.isEmpty() || !circles.isEmpty())) {
            throw new IllegalStateException("Recreate the map to change coordinate mode");
        }
        coordinateMode = mode;
    }
    /**
     * Treats the fix's latitude and longitude as WGS84 and converts them into the current
     * coordinate mode. The location dot, the accuracy circle and the centering camera moves all
     * use this converted point.
     */
    private LatLng locationPoint(Location value) {
        CoordinateConverter.Point p = coordinateMode.fromWgs84(
                value.getLatitude(), value.getLongitude());
        return new LatLng(p.latitude, p.longitude);
    }
    /**
     * themeMode is the requested mode, which may be AUTO. resolvedTheme is the effective DAY or
     * NIGHT; it is null before the first resolution and after setTheme, so the next refresh always
     * reapplies. lastThemeCheck is the elapsedRealtime of the last resolution.
     */
    private MapTheme themeMode = MapTheme.AUTO;
    private MapTheme resolvedTheme;
    private LatLng themeLocation;
    private long lastThemeCheck;
    /**
     * Main-looper handler. setLocationResumed and destroy remove themeTick callbacks from it.
     */
    private final Handler themeHandler = new Handler(Looper.getMainLooper());
    public interface OnThemeChangeListener {
        void onThemeChanged(MapTheme theme);
    }

    /**
     * When this hook is set, a theme change only defers night mode on placeLabels and then runs
     * the hook instead of restyling labels directly. setPlaceIconProvider also runs it.
     */
    void setMapDataThemeRefresh(Runnable refresh) {
        mapDataThemeRefresh = refresh;
    }

    /**
     * Clearing resolvedTheme keeps refreshTheme from returning early on an unchanged theme, so the
     * palette, labels and controls are reapplied even when the effective theme stays the same. A
     * null mode throws before any state changes.
     */
    public void setTheme(MapTheme mode) {
        check();
        themeMode = Objects.requireNonNull(mode);
        resolvedTheme = null;
        refreshTheme(true);
    }
    public MapTheme getTheme() { check(); return themeMode; }
    /**
     * Multipliers for base-map place and building opacity, validated to 0..1; 1 means the style's
     * own opacity.
     */
    private float baseMapPlaceOpacity = 1f;
    private float baseMapBuildingOpacity = 1f;
    /**
     * Rejects NaN, infinities and any value outside 0..1, then reapplies at once. Example: (0.5,
     * 1) halves place icons and POI circles and leaves buildings opaque.
     */
    public void setBaseMapDetailOpacity(float places, float buildings) {
        check();
        if (!Float.isFinite(places) || !Float.isFinite(buildings)
                || places < 0 || places > 1 || buildings < 0 || buildings > 1) {
            throw new IllegalArgumentException(
                    "Base-map opacity must be finite and between 0 and 1");
        }
        baseMapPlaceOpacity = places;
        baseMapBuildingOpacity = buildings;
        applyBaseMapDetailOpacity();
    }
    public float getBaseMapPlaceOpacity() { check(); return baseMapPlaceOpacity; }
    public float getBaseMapBuildingOpacity() { check(); return baseMapBuildingOpacity; }
    /**
     * Does nothing until a style is loaded. Layers are found by fixed id and changed only when
     * they have the expected type, so a missing layer is skipped. Symbol icon opacity is the place
     * factor times each feature's displayOpacity, or 1 when that is absent: places 0.5 and
     * displayOpacity 0.4 give 0.2. refreshTheme calls this after MapThemePalette.apply, so these
     * values are set after the palette.
     */
    private void applyBaseMapDetailOpacity() {
        Style style = map.getStyle();
        if (style == null) return;
        for (String id : new String[] {"place-icons", "poi-labels"}) {
            Layer layer = style.getLayer(id);
            if (layer instanceof SymbolLayer) {
                layer.setProperties(PropertyFactory.iconOpacity(Expression.product(
                        Expression.literal(baseMapPlaceOpacity), Expression.coalesce(
                        Expression.get("displayOpacity"),
                        Expression.literal(1)))));
            }
        }
        Layer buildings = style.getLayer("buildings");
        if (buildings instanceof FillLayer) {
            buildings.setProperties(PropertyFactory.fillOpacity(baseMapBuildingOpacity));
        }
        Layer pois = style.getLayer("pois");
        if (pois instanceof CircleLayer) {
            pois.setProperties(
                    PropertyFactory.circleOpacity(baseMapPlaceOpacity),
                    PropertyFactory.circleStrokeOpacity(baseMapPlaceOpacity));
        }
    }
    /**
     * Refresh is not forced, so within one second of the last check this returns the cached value;
     * otherwise AUTO mode rereads the host's night state.
     */
    public MapTheme getResolvedTheme() { check(); refreshTheme(false); return resolvedTheme; }
    public void setThemeLocation(LatLng point) { check(); themeLocation = point; refreshTheme(true); }
    /**
     * Resolves the theme before installing the listener, so any change found during that
     * resolution goes to the previous listener. The new listener then gets the current theme once,
     * at once.
     */
    public void setOnThemeChangeListener(OnThemeChangeListener listener) {
        check(); MapTheme theme = getResolvedTheme(); themeListener = listener;
        if (listener != null) listener.onThemeChanged(theme);
    }
    private OnThemeChangeListener themeListener;
    void refreshHostTheme() { refreshTheme(true); }
    private Runnable mapDataThemeRefresh;
    /**
     * Forces a theme refresh while the map is alive and location is resumed. setLocationResumed
     * runs it directly.
     */
    private final Runnable themeTick = new Runnable() {
        @Override public void run() {
            if (destroyed || !locationResumed) return;
            refreshTheme(true);
        }
    };
    /**
     * A non-forced call within 1000 ms of the last check is skipped, but only once a theme exists.
     * Example: last check at 10000, an unforced call at 10500 returns, one at 11000 proceeds. When
     * the resolved theme is unchanged nothing is restyled and the listener is not called.
     * Otherwise the order is palette, labels, UI settings, base-map opacity, then listener.
     */
    private void refreshTheme(boolean force) {
        if (destroyed) return;
        long uptime = SystemClock.elapsedRealtime();
        if (!force && uptime - lastThemeCheck < 1000 && resolvedTheme != null) {
            return;
        }
        lastThemeCheck = uptime;
        MapTheme next = themeMode == MapTheme.AUTO
                ? HostTheme.isNight(nativeView.getContext())
                        ? MapTheme.NIGHT : MapTheme.DAY
                : themeMode;
        if (next == resolvedTheme) return;
        resolvedTheme = next;
        boolean night = next == MapTheme.NIGHT;
        MapThemePalette.apply(map.getStyle(), night);
        // With a data refresh hook, labels are rebuilt through that hook with the deferred night
        // flag. Without one, existing labels are restyled in place on the current style.
        if (mapDataThemeRefresh != null) {
            placeLabels.deferNight(night);
            mapDataThemeRefresh.run();
        } else {
            placeLabels.setNight(map.getStyle(), night);
        }
        settings.applyTheme(night);
        applyBaseMapDetailOpacity();
        if (themeListener != null) themeListener.onThemeChanged(next);
    }

    /**
     * Internal handlers consulted before the public listeners. The first tool that returns true
     * consumes the event. clear() calls destroy() on each registered tool.
     */
    interface MapTool {
        default boolean mapClick(LatLng point) { return false; }
        default boolean markerClick(Marker marker) { return false; }
        default boolean markerDrag(Marker marker, int phase) { return false; }
        default void cameraIdle() {}
        void destroy();
    }

    private final List<MapTool> tools = new ArrayList<>();

    void addTool(MapTool tool) { check(); tools.add(tool); }
    /**
     * removeTool skips check(), so it also works from a tool's destroy() and after this map is
     * destroyed.
     */
    void removeTool(MapTool tool) { tools.remove(tool); }

    /**
     * Iterates over a copy, so a tool may add or remove tools inside its callback without a
     * ConcurrentModificationException.
     */
    private boolean toolClick(Marker marker) {
        for (MapTool tool : new ArrayList<>(tools)) {
            if (tool.markerClick(marker)) return true;
        }
        return false;
    }

    /**
     * Phase 0 is drag start, 1 is move, and any other value is end. A tool returning true consumes
     * that phase, and dragListener does not see it.
     */
    private void notifyDrag(Marker marker, int phase) {
        for (MapTool tool : new ArrayList<>(tools)) {
            if (tool.markerDrag(marker, phase)) return;
        }
        if (dragListener == null) return;
        if (phase == 0) dragListener.onMarkerDragStart(marker);
        else if (phase == 1) dragListener.onMarkerDrag(marker);
        else dragListener.onMarkerDragEnd(marker);
    }

    float density() {
        return nativeView.getResources().getDisplayMetrics().density;
    }

    /**
     * Requires non-null options. The Arc is built against this map.
     */
    public Arc addArc(ArcOptions options) {
        check();
        return new Arc(this, Objects.requireNonNull(options));
    }

    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    /**
     * The overlay is added to tileOverlays, which tileLayerAbove and clear() read, before its
     * first refresh().
     */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        check();
        TileOverlay overlay = new TileOverlay(
                this, map, Objects.requireNonNull(options));
        tileOverlays.add(overlay);
        overlay.refresh();
        return overlay;
    }

    void remove(TileOverlay overlay) {
        tileOverlays.remove(overlay);
    }

    /**
     * Picks the other overlay, with a layer, that has the smallest zIndex strictly above the given
     * one, and returns its first layer id to insert beneath. Example: overlays at 1, 3 and 5 with
     * zIndex 2 give the z=3 overlay's layer. If there is none, it falls back to tileContentAnchor,
     * and a NaN zIndex always takes the fallback because every comparison with NaN is false.
     */
    String tileLayerAbove(TileOverlay current, float zIndex) {
        TileOverlay best = null;
        for (TileOverlay candidate : tileOverlays) {
            if (candidate == current || candidate.firstLayer() == null
                    || !(candidate.getZIndex() > zIndex)) continue;
            if (best == null || candidate.getZIndex() < best.getZIndex()) best = candidate;
        }
        if (best != null) return best.firstLayer();
        return tileContentAnchor(map.getStyle());
    }

    /**
     * Both tileLayerAbove and setAreaHighlight use this as the layer to insert beneath. It returns
     * null when the style has no symbol or circle layer.
     */
    static String tileContentAnchor(Style style) {
        // First symbol or circle layer in the style.
        for (Layer layer : style.getLayers()) {
            if (layer instanceof SymbolLayer || layer instanceof CircleLayer) {
                return layer.getId();
            }
        }
        return null;
    }

    FrameLayout markerLabelLayer() { return markerLabels; }

    /**
     * Runs on view layout changes and camera moves, so label views follow their markers.
     */
    private void updateMarkerLabels() {
        for (Marker marker : markers.values()) marker.updateLabel();
    }

    /**
     * The constructor's adapter bridge uses getInfoWindow when it returns a view and falls back to
     * getInfoContents otherwise.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private OnInfoWindowClickListener infoClick;
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { check(); infoClick = listener; }

    private OnMapTouchListener touchListener;
    public void setOnMapTouchListener(OnMapTouchListener listener) { check(); touchListener = listener; }

    /**
     * The listener gets a copy that is recycled as soon as it returns, even if it throws, so it
     * must not keep the event.
     */
    void dispatchTouch(MotionEvent event) {
        if (destroyed || touchListener == null) return;
        MotionEvent copy = MotionEvent.obtain(event);
        try { touchListener.onTouch(copy); } finally { copy.recycle(); }
    }

    public UiSettings getUiSettings() { check(); return settings; }
    public Projection getProjection() { check(); return new Projection(this, map.getProjection()); }

    /**
     * Projects the view's centre pixel and the pixel one to its right to coordinates and returns
     * the line distance between them. Example: if those two points are 2.5 units apart, the result
     * is 2.5.
     */
    public float getScalePerPixel() {
        check();
        float x = nativeView.getWidth() / 2f;
        float y = nativeView.getHeight() / 2f;
        org.maplibre.android.geometry.LatLng a =
                map.getProjection().fromScreenLocation(new PointF(x, y));
        org.maplibre.android.geometry.LatLng b =
                map.getProjection().fromScreenLocation(new PointF(x + 1, y));
        return AMapUtils.calculateLineDistance(
                new LatLng(a.getLatitude(), a.getLongitude()),
                new LatLng(b.getLatitude(), b.getLongitude()));
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /**
     * locationEnabled is the user toggle and locationResumed the lifecycle state. sourceActive is
     * true between activate and deactivate. locationCentered records that follow-once centering
     * happened. buttonCenterPending marks a locate press made before any fix. sourceEpoch changes
     * on every start and stop, so fixes from older activations are dropped.
     */
    private boolean locationEnabled;
    private boolean locationResumed;
    private boolean sourceActive;
    private boolean locationCentered;
    private boolean buttonCenterPending;
    private long sourceEpoch;
    private LocationSource locationSource;
    private OnMyLocationChangeListener myLocationListener;
    private MyLocationStyle locationStyle = new MyLocationStyle();
    private Location location;
    private Marker locationDot;
    private Circle locationRadius;

    public void setOnMyLocationChangeListener(
            OnMyLocationChangeListener listener) {
        check();
        myLocationListener = listener;
    }

    /**
     * Passing the current source is a no-op. Otherwise the old source is deactivated first,
     * follow-once centering is re-armed, and the new source starts if enabled and resumed.
     */
    public void setLocationSource(LocationSource source) {
        check();
        if (locationSource == source) return;
        stopLocationSource();
        locationSource = source;
        locationCentered = false;
        syncLocationSource();
    }

    /**
     * Runs the lifecycle sync, then cancels any pending theme tick. On resume it forces a refresh
     * at once.
     */
    void setLocationResumed(boolean resumed) {
        locationResumed = resumed;
        syncLocationSource();
        themeHandler.removeCallbacks(themeTick);
        if (resumed) themeTick.run();
    }

    /**
     * The epoch is bumped even when the source is inactive, which invalidates fixes already posted
     * to the main thread.
     */
    private void stopLocationSource() {
        sourceEpoch++;
        if (!sourceActive) return;
        sourceActive = false;
        locationSource.deactivate();
    }

    /**
     * The source is active only while enabled, resumed and non-null. sourceActive is set before
     * activate, so a nested sync returns early. Each fix is copied on the delivering thread and
     * posted to the main looper, where it is dropped if the map is destroyed, the source stopped,
     * or the epoch changed. Example: activation with epoch 4, then a stop (5) and a restart (6)
     * discard all fixes captured under 4.
     */
    private void syncLocationSource() {
        if (!locationEnabled || !locationResumed || locationSource == null) {
            stopLocationSource();
            return;
        }
        if (sourceActive) return;
        sourceActive = true;
        long epoch = ++sourceEpoch;
        try {
            locationSource.activate(value -> {
                if (value == null) return;
                Location copy = new Location(value);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (destroyed || !sourceActive || epoch != sourceEpoch) return;
                    // Bad fixes are silently dropped here rather than thrown as updateMyLocation
                    // would do. These are fixes with missing, non-finite, negative or
                    // over-1,000,000 accuracy, or non-finite or out-of-range latitude or
                    // longitude.
                    if (!copy.hasAccuracy() || !Float.isFinite(copy.getAccuracy())
                            || copy.getAccuracy() < 0
                            || copy.getAccuracy() > 1_000_000
                            || !Double.isFinite(copy.getLatitude())
                            || !Double.isFinite(copy.getLongitude())
                            || Math.abs(copy.getLatitude()) > 90
                            || Math.abs(copy.getLongitude()) > 180) return;
                    updateMyLocation(copy);
                });
            });
        } catch (RuntimeException failure) {
            sourceActive = false;
            sourceEpoch++;
            try { locationSource.deactivate(); } catch (RuntimeException ignored) {}
            throw failure;
        }
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) { check(); dragListener = listener; }

    /**
     * Marker picked by a long press. drag() moves it until up or cancel; hiding or removing the
     * marker also clears it.
     */
    private Marker dragging;

    /**
     * The bridge looks up the SDK marker by native id and returns null for markers not in the map,
     * such as ones added directly on the native map. A null adapter removes the native adapter.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        check();
        map.setInfoWindowAdapter(adapter == null ? null : nativeMarker -> {
            Marker marker = markers.get(nativeMarker.getId());
            if (marker == null) return null;
            View custom = adapter.getInfoWindow(marker);
            return custom != null ? custom : adapter.getInfoContents(marker);
        });
    }

    /**
     * A null descriptor throws NullPointerException here.
     */
    Icon icon(BitmapDescriptor descriptor) {
        return IconFactory.getInstance(nativeView.getContext())
                .fromBitmap(Objects.requireNonNull(descriptor).getBitmap());
    }

    /**
     * At 0 degrees the descriptor's icon, or MapLibre's default marker, is used unrotated.
     * Otherwise the bitmap is rotated with filtering into a new bitmap sized to the rotated
     * bounds: a 40x20 icon at 90 degrees becomes 20x40. The descriptor's source bitmap is recycled
     * after rotation unless createBitmap returned the same object; the default marker's bitmap is
     * never recycled here.
     */
    Icon markerIcon(BitmapDescriptor descriptor, float degrees) {
        IconFactory factory = IconFactory.getInstance(nativeView.getContext());
        if (degrees == 0) return descriptor == null
                ? factory.defaultMarker() : icon(descriptor);
        Bitmap source = descriptor == null
                ? factory.defaultMarker().getBitmap() : descriptor.getBitmap();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), matrix, true);
        Icon icon = factory.fromBitmap(rotated);
        if (descriptor != null && source != rotated) source.recycle();
        return icon;
    }

    void showInfo(Marker marker) {
        marker.nativeMarker.showInfoWindow(map, nativeView);
    }

    public interface OnMapScreenShotListener { void onMapScreenShot(Bitmap bitmap); }
    /**
     * Requires a listener. A snapshot that completes after destroy() is dropped.
     */
    public void getMapScreenShot(OnMapScreenShotListener listener) {
        check();
        Objects.requireNonNull(listener);
        map.snapshot(bitmap -> { if (!destroyed) listener.onMapScreenShot(bitmap); });
    }

    /**
     * Clearing the button zoom target makes the next zoom press start from the camera's actual
     * zoom.
     */
    public void stopAnimation() { check(); controlZoomTarget = null; map.cancelTransitions(); }

    /**
     * Validates through ZallenoMapOptions, then orders the two preference calls so MapLibre never
     * holds a minimum above its maximum. Example: moving from 8–12 to 14–18 sets max 18 before min
     * 14. Moving from 14–18 to 8–12 sets min 8 before max 12. Any pending button zoom target is
     * cleared.
     */
    public void setZoomRange(float minimum, float maximum) {
        check(); ZallenoMapOptions.validateZoomRange(minimum, maximum);
        if (minimum > maxZoom) {
            map.setMaxZoomPreference(maximum);
            map.setMinZoomPreference(minimum);
        } else {
            map.setMinZoomPreference(minimum);
            map.setMaxZoomPreference(maximum);
        }
        minZoom = minimum; maxZoom = maximum; controlZoomTarget = null;
    }
    public void setMinZoomLevel(float value) { setZoomRange(value, maxZoom); }
    public void setMaxZoomLevel(float value) { setZoomRange(minZoom, value); }
    public float getMinZoomLevel() { check(); return minZoom; }
    public float getMaxZoomLevel() { check(); return maxZoom; }
    /**
     * Restores the same 8–22 range the fields start with.
     */
    public void resetMinMaxZoomPreference() { setZoomRange(8, 22); }

    /**
     * Zoom level the most recent button animation aims for, so quick taps stack. Example: at zoom
     * 10, two fast "+" taps target 11 and then 12, not 11 twice. Camera moves, other animations,
     * stopAnimation and range changes clear it.
     */
    private Float controlZoomTarget;
    /**
     * The target is clamped to the zoom range. It is stored only after animateCamera, because
     * animateCamera clears controlZoomTarget. forget() clears the field only while it still equals
     * this tap's target, so a newer tap's target survives the older animation ending or being
     * cancelled.
     */
    private void zoomControl(int delta) {
        float start = controlZoomTarget == null
                ? (float) map.getCameraPosition().zoom : controlZoomTarget;
        float target = Math.max(minZoom, Math.min(maxZoom, start + delta));
        animateCamera(CameraUpdateFactory.zoomTo(target), 300, new CancelableCallback() {
            @Override public void onFinish() { forget(); }
            @Override public void onCancel() { forget(); }
            private void forget() {
                if (controlZoomTarget != null && controlZoomTarget == target) {
                    controlZoomTarget = null;
                }
            }
        });
        controlZoomTarget = target;
    }

    /**
     * Duration must be 1 to 60000 ms or the call throws before anything moves. The callback is
     * optional and is not called once the map is destroyed.
     */
    public void animateCamera(CameraUpdate update, long duration, CancelableCallback callback) {
        check();
        if (duration <= 0 || duration > 60_000) {
            throw new IllegalArgumentException("Duration 1–60000 ms");
        }
        controlZoomTarget = null;
        map.animateCamera(camera(update), (int) duration,
                new MapLibreMap.CancelableCallback() {
                    @Override public void onFinish() {
                        if (!destroyed && callback != null) callback.onFinish();
                    }
                    @Override public void onCancel() {
                        if (!destroyed && callback != null) callback.onCancel();
                    }
                });
    }

    /**
     * Keyed by native marker id. Showing a hidden marker creates a new native marker, so
     * setMarkerVisible rekeys the entry.
     */
    private final Map<Long, Marker> markers = new HashMap<>();
    private final List<Polyline> lines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();

    /**
     * Tracked so clear() removes it and setCoordinateMode counts it.
     */
    public Circle addCircle(CircleOptions options) {
        check();
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }
    void remove(Circle circle) { circles.remove(circle); }

    /**
     * A real toggle re-arms follow-once centering, and disabling drops a pending locate press. The
     * source is then synced, and the dot is redrawn or removed.
     */
    public void setMyLocationEnabled(boolean enabled) {
        check();
        if (locationEnabled != enabled) locationCentered = false;
        locationEnabled = enabled;
        if (!enabled) buttonCenterPending = false;
        syncLocationSource();
        renderLocation();
    }
    public boolean isMyLocationEnabled() { check(); return locationEnabled; }
    /**
     * Stores style.copy() rather than the caller's object, re-arms centering and redraws the dot.
     */
    public void setMyLocationStyle(MyLocationStyle style) {
        check(); locationStyle = Objects.requireNonNull(style).copy(); locationCentered = false; renderLocation();
    }
    public Location getMyLocation() { check(); return location == null ? null : new Location(location); }
    /**
     * The discarded LatLng is built so any checks in its constructor run on the fix's coordinates.
     * Bad accuracy throws. The fix is stored and drawn even when location is disabled, but then
     * centering and the listener are skipped.
     */
    public void updateMyLocation(Location value) {
        check(); Objects.requireNonNull(value); new LatLng(value.getLatitude(), value.getLongitude());
        if (!value.hasAccuracy() || !Float.isFinite(value.getAccuracy())
                || value.getAccuracy() < 0 || value.getAccuracy() > 1_000_000) {
            throw new IllegalArgumentException("Invalid accuracy");
        }
        location = new Location(value);
        refreshTheme(false);
        renderLocation();
        if (!locationEnabled) return;
        // Type 2 centers on every fix. Type 1 centers only on the first fix after re-arming, and a
        // pending locate press centers once. Centering happens only while resumed. Example: type 1
        // with fixes A then B moves the camera to A only.
        int mode = locationStyle.getMyLocationType();
        if (locationResumed && (buttonCenterPending || mode == 2
                || mode == 1 && !locationCentered)) {
            locationCentered = true; buttonCenterPending = false;
            moveCamera(CameraUpdateFactory.newLatLng(locationPoint(value)));
        }
        if (myLocationListener != null) myLocationListener.onMyLocationChange(new Location(location));
    }
    /**
     * Rebuilds from scratch on each call: it removes the old dot and circle, then draws an
     * accuracy circle with at least 0.1 radius and a 20 dp dot bitmap. The bitmap is a white disc
     * with an inner disc in the dot colour, of radius 0.35 of the size: at density 3 that is 60 px
     * with a 21 px inner radius. Both are ordinary tracked circle and marker objects.
     */
    private void renderLocation() {
        if (locationDot != null) { locationDot.remove(); locationDot = null; }
        if (locationRadius != null) { locationRadius.remove(); locationRadius = null; }
        if (!locationEnabled || !locationStyle.isMyLocationShowing() || location == null) return;
        LatLng point = locationPoint(location);
        locationRadius = addCircle(new CircleOptions().center(point)
                .radius(Math.max(0.1, location.getAccuracy())).fillColor(locationStyle.getRadiusFillColor())
                .strokeColor(locationStyle.getStrokeColor()).strokeWidth(locationStyle.getStrokeWidth()));
        int size = Math.round(20 * nativeView.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(0xffffffff);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(locationStyle.getDotColor());
        canvas.drawCircle(size / 2f, size / 2f, size * .35f, paint);
        locationDot = addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        bitmap.recycle();
    }

    /**
     * Field initializers run before this body, so minZoom and maxZoom are already 8 and 22 when
     * first applied.
     */
    ZallenoMap(MapLibreMap map, org.maplibre.android.maps.MapView nativeView, FrameLayout container,
            MapCopyrightView copyright) {
        this.map = map;
        this.nativeView = nativeView;
        placeLabels = new PlaceLabels(nativeView.getContext());
        markerLabels = new FrameLayout(container.getContext());
        markerLabels.setClipChildren(false);
        markerLabels.setClickable(false);
        // The label layer is added first, so the scale, zoom and locate controls added later draw
        // above marker labels.
        container.addView(markerLabels, new FrameLayout.LayoutParams(-1, -1));
        nativeView.addOnLayoutChangeListener((target, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!destroyed) updateMarkerLabels();
        });
        map.setMinZoomPreference(minZoom);
        map.setMaxZoomPreference(maxZoom);
        float density = container.getResources().getDisplayMetrics().density;
        MapScaleView scale = new MapScaleView(container.getContext());
        scale.bind(map, nativeView);
        FrameLayout.LayoutParams scaleParams = new FrameLayout.LayoutParams(
                (int) (104 * density), (int) (28 * density), Gravity.BOTTOM | Gravity.LEFT);
        scaleParams.setMargins((int) (12 * density), 0, 0, (int) (12 * density));
        container.addView(scale, scaleParams);
        scale.setVisibility(View.GONE);
        map.addOnCameraMoveListener(scale::invalidate);

        LinearLayout zoom = new LinearLayout(container.getContext());
        zoom.setOrientation(LinearLayout.VERTICAL);
        for (String label : new String[]{"+", "\u2212"}) {
            Button button = new Button(container.getContext());
            button.setText(label);
            button.setContentDescription(label.equals("+") ? "放大地图" : "缩小地图");
            // "+" zooms in by one level and the minus sign out by one; zoomControl stacks the step
            // on any pending target.
            button.setOnClickListener(value -> zoomControl(label.equals("+") ? 1 : -1));
            zoom.addView(button, new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density)));
        }
        FrameLayout.LayoutParams zp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT);
        zp.setMargins(0, 0, (int) (12 * density), (int) (40 * density));
        container.addView(zoom, zp); zoom.setVisibility(View.GONE);

        Button locate = new Button(container.getContext()); locate.setText("◎"); locate.setTextColor(0xff2678ee);
        locate.setTextSize(24); locate.setContentDescription("定位到当前位置");
        // Ignored while location is disabled. With a fix it animates there and marks the camera
        // centered. Without one it sets a pending flag, so the next fix moves the camera.
        locate.setOnClickListener(value -> {
            if (!locationEnabled) return;
            if (location != null) {
                locationCentered = true;
                animateCamera(CameraUpdateFactory.newLatLng(locationPoint(location)));
            } else buttonCenterPending = true;
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (48 * density), (int) (48 * density), Gravity.TOP | Gravity.RIGHT);
        lp.setMargins(0, (int) (76 * density), (int) (12 * density), 0);
        container.addView(locate, lp); locate.setVisibility(View.GONE);
        settings = new UiSettings(
                this, map.getUiSettings(), scale, zoom, locate, copyright);

        // Finds the nearest draggable, visible, not-removed marker within 28 dp of the press,
        // measured in screen pixels. Example: at density 2 the radius is 56 px, and markers 30 px
        // and 50 px away pick the 30 px one. A hit starts a drag; a miss goes to the long-click
        // listener. The press is consumed if either happened.
        map.addOnMapLongClickListener(point -> {
            PointF touch = map.getProjection().toScreenLocation(point);
            Marker found = null; double best = 28 * density;
            for (Marker marker : markers.values()) {
                if (!marker.draggable || marker.removed || !marker.visible) continue;
                PointF screen = map.getProjection().toScreenLocation(marker.nativeMarker.getPosition());
                double distance = Math.hypot(screen.x - touch.x, screen.y - touch.y);
                if (distance < best) { best = distance; found = marker; }
            }
            dragging = found;
            if (found != null) notifyDrag(found, 0);
            if (found == null && longClick != null) {
                longClick.onMapLongClick(new LatLng(point.getLatitude(), point.getLongitude()));
            }
            return found != null || longClick != null;
        });
        // Tools see the click first; the user listener is called only when no tool consumed it.
        map.addOnMapClickListener(point -> {
            LatLng value = new LatLng(point.getLatitude(), point.getLongitude());
            for (MapTool tool : new ArrayList<>(tools)) {
                if (tool.mapClick(value)) return true;
            }
            if (click != null) click.onMapClick(value);
            return click != null;
        });
        map.setOnInfoWindowClickListener(window -> {
            Marker marker = markers.get(window.getId());
            if (marker != null && infoClick != null) { infoClick.onInfoWindowClick(marker); return true; }
            return false;
        });
        // Returning true suppresses MapLibre's default info window. That happens when a tool
        // handles the click, the user listener returns true, or the marker has its info window
        // disabled. Markers unknown to this map return false.
        map.setOnMarkerClickListener(value -> {
            Marker marker = markers.get(value.getId());
            return marker != null && (toolClick(marker)
                    || markerClick != null && markerClick.onMarkerClick(marker)
                    || !marker.infoWindowEnabled);
        });
        map.addOnCameraMoveListener(() -> {
            if (destroyed) return;
            updateMarkerLabels();
            if (cameraListener != null) cameraListener.onCameraChange(getCameraPosition());
        });
        // On idle the theme gets a throttled recheck and zoom filters are reapplied before tools
        // and the camera listener run.
        map.addOnCameraIdleListener(() -> {
            if (destroyed) return;
            refreshTheme(false);
            applyDisplayFilters();
            for (MapTool tool : new ArrayList<>(tools)) tool.cameraIdle();
            if (cameraListener != null) cameraListener.onCameraChangeFinish(getCameraPosition());
        });
    }
    private OnMapLongClickListener longClick;
    private OnMapClickListener click;
    private OnMarkerClickListener markerClick;
    private OnMapLoadedListener loaded;
    private OnCameraChangeListener cameraListener;
    private OnMarkerDragListener dragListener;
    private float minZoom = 8, maxZoom = 22;
    private boolean loadedDelivered;
    private boolean destroyed;

    /**
     * Returns false when no drag is active. Once a drag is active it consumes every event. Move
     * events project the touch point to a coordinate and reposition the marker. Up or cancel ends
     * the drag before phase 2 is reported, so listeners see it already cleared.
     */
    boolean drag(MotionEvent event) {
        if (destroyed || dragging == null) return false;
        Marker marker = dragging;
        if (marker.removed || !marker.visible) { dragging = null; return false; }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            org.maplibre.android.geometry.LatLng p = map.getProjection().fromScreenLocation(
                    new PointF(event.getX(), event.getY()));
            marker.setPosition(new LatLng(p.getLatitude(), p.getLongitude()));
            notifyDrag(marker, 1);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = null; notifyDrag(marker, 2);
        }
        return true;
    }

    /**
     * Throws on any thread other than the main thread and on any call after destroy().
     */
    void check() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Call on the main thread");
        if (destroyed) throw new IllegalStateException("Map destroyed");
    }

    public void moveCamera(CameraUpdate update) {
        check();
        controlZoomTarget = null;
        map.moveCamera(camera(update));
    }
    public void animateCamera(CameraUpdate update) { animateCamera(update, 350, null); }

    /**
     * Only the first non-null field is used, in this order: target, zoom delta, scroll, bounds,
     * zoom, full position. Coordinates are passed through unchanged. For a scroll the new centre
     * is the pixel offset from the view centre: on a 1080x1920 view, scrollX 100 and scrollY 0
     * centre on pixel (640, 960).
     */
    private org.maplibre.android.camera.CameraUpdate camera(CameraUpdate update) {
        if (update.target != null) return org.maplibre.android.camera.CameraUpdateFactory.newLatLng(
                new org.maplibre.android.geometry.LatLng(update.target.latitude, update.target.longitude));
        if (update.zoomDelta != null) return update.focus == null
                ? org.maplibre.android.camera.CameraUpdateFactory.zoomBy(update.zoomDelta)
                : org.maplibre.android.camera.CameraUpdateFactory.zoomBy(
                        update.zoomDelta, new Point(update.focus));
        if (update.scrollX != null) {
            org.maplibre.android.geometry.LatLng center = map.getProjection().fromScreenLocation(new PointF(
                    nativeView.getWidth() / 2f + update.scrollX, nativeView.getHeight() / 2f + update.scrollY));
            return org.maplibre.android.camera.CameraUpdateFactory.newLatLng(center);
        }
        if (update.bounds != null) {
            org.maplibre.android.geometry.LatLngBounds value =
                    new org.maplibre.android.geometry.LatLngBounds.Builder()
                            .include(new org.maplibre.android.geometry.LatLng(update.bounds.southwest.latitude, update.bounds.southwest.longitude))
                            .include(new org.maplibre.android.geometry.LatLng(update.bounds.northeast.latitude, update.bounds.northeast.longitude))
                            .build();
            if (update.edgePadding != null) {
                int[] p = update.edgePadding;
                // edgePadding is read as left, top, right, bottom for MapLibre's newLatLngBounds.
                return org.maplibre.android.camera.CameraUpdateFactory.newLatLngBounds(value, p[0], p[1], p[2], p[3]);
            }
            return org.maplibre.android.camera.CameraUpdateFactory.newLatLngBounds(value, update.padding);
        }
        if (update.zoom != null) return org.maplibre.android.camera.CameraUpdateFactory.zoomTo(update.zoom);
        CameraPosition p = update.position;
        return org.maplibre.android.camera.CameraUpdateFactory.newCameraPosition(new org.maplibre.android.camera.CameraPosition.Builder()
                .target(new org.maplibre.android.geometry.LatLng(p.target.latitude, p.target.longitude))
                .zoom(p.zoom).tilt(p.tilt).bearing(p.bearing).build());
    }

    /**
     * MapLibre's double zoom, tilt and bearing are narrowed to float.
     */
    public CameraPosition getCameraPosition() {
        check();
        org.maplibre.android.camera.CameraPosition p = map.getCameraPosition();
        return new CameraPosition(new LatLng(p.target.getLatitude(),
                p.target.getLongitude()), (float) p.zoom, (float) p.tilt, (float) p.bearing);
    }

    /**
     * A content view takes precedence over the icon. A custom native icon is set only for an
     * appearance or a non-zero rotation. The marker is registered before setVisible and setLabel
     * so they can find it. A failing label removes the marker and rethrows, leaving no half-built
     * marker behind.
     */
    public Marker addMarker(MarkerOptions options) {
        check();
        LatLng p = Objects.requireNonNull(options.getPosition(), "Marker position required");
        BitmapDescriptor appearance = options.getContent() == null
                ? options.getIcon() : BitmapDescriptorFactory.fromView(options.getContent());
        org.maplibre.android.annotations.MarkerOptions nativeOptions = new org.maplibre.android.annotations.MarkerOptions()
                .position(new org.maplibre.android.geometry.LatLng(p.latitude, p.longitude))
                .title(options.getTitle()).snippet(options.getSnippet());
        if (appearance != null || options.getRotateAngle() != 0) {
            nativeOptions.icon(markerIcon(appearance, options.getRotateAngle()));
        }
        org.maplibre.android.annotations.Marker nativeMarker = map.addMarker(nativeOptions);
        Marker result = new Marker(this, nativeMarker, options, appearance);
        markers.put(nativeMarker.getId(), result);
        if (!options.isVisible()) result.setVisible(false);
        try { result.setLabel(options.getLabel()); } catch (RuntimeException error) {
            result.remove(); throw error;
        }
        return result;
    }

    /**
     * Fewer than two points throws before any native line is made; the result is tracked for
     * clear() and the coordinate-mode check.
     */
    public Polyline addPolyline(PolylineOptions options) {
        check();
        if (options.getPoints().size() < 2) { throw new IllegalArgumentException("Polyline needs two points"); }
        org.maplibre.android.annotations.Polyline line = map.addPolyline(
                new org.maplibre.android.annotations.PolylineOptions()
                        .addAll(points(options.getPoints()))
                        .color(options.getColor()).width(options.getWidth()));
        Polyline result = new Polyline(this, line); lines.add(result); return result;
    }

    static List<org.maplibre.android.geometry.LatLng> points(List<LatLng> values) {
        List<org.maplibre.android.geometry.LatLng> result = new ArrayList<>();
        for (LatLng p : values) {
            result.add(new org.maplibre.android.geometry.LatLng(p.latitude, p.longitude));
        }
        return result;
    }

    public Polygon addPolygon(PolygonOptions options) {
        check();
        // Fewer than three points throws; the result is tracked like polylines.
        if (options.getPoints().size() < 3) { throw new IllegalArgumentException("Polygon needs three points"); }
        org.maplibre.android.annotations.Polygon polygon = map.addPolygon(new org.maplibre.android.annotations.PolygonOptions()
                .addAll(points(options.getPoints())).fillColor(options.getFillColor()).strokeColor(options.getStrokeColor()));
        Polygon result = new Polygon(this, polygon); polygons.add(result); return result;
    }

    /**
     * Does nothing before a style loads. Null or empty input clears an existing highlight source.
     * The geometry string is wrapped as a GeoJSON Feature and must parse to a Polygon or
     * MultiPolygon, otherwise it throws. The highlight goes beneath "buildings" when that layer
     * exists, else beneath the lowest symbol or circle layer. The area and its outline are written
     * as two features.
     */
    public void setAreaHighlight(String geometry) {
        check();
        Style style = map.getStyle();
        if (style == null) return;
        GeoJsonSource values = (GeoJsonSource) style.getSource("selected-map-area");
        if (geometry == null || geometry.isEmpty()) {
            if (values != null) values.setGeoJson(MapAreaLayers.EMPTY);
            return;
        }
        Feature feature = Feature.fromJson(
                "{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + geometry + "}");
        if (!(feature.geometry() instanceof org.maplibre.geojson.Polygon)
                && !(feature.geometry() instanceof MultiPolygon)) {
            throw new IllegalArgumentException("Expected a WGS84 Polygon or MultiPolygon");
        }
        String labels = tileContentAnchor(style);
        values = MapAreaLayers.highlight(style,
                style.getLayer("buildings") == null ? labels : "buildings", labels);
        values.setGeoJson(FeatureCollection.fromFeatures(List.of(
                feature, MapAreaLayers.outline(feature))));
    }

    /**
     * Hiding removes the native marker but keeps the entry under its old id, so remove() can still
     * find it, and ends any drag on it. Showing adds a fresh native marker from the marker's
     * options and moves the entry to the new id.
     */
    void setMarkerVisible(Marker marker, boolean visible) {
        if (!visible) {
            marker.nativeMarker.hideInfoWindow();
            map.removeMarker(marker.nativeMarker);
            if (dragging == marker) dragging = null;
        } else {
            org.maplibre.android.annotations.Marker value = map.addMarker(marker.nativeOptions());
            markers.remove(marker.nativeMarker.getId()); marker.nativeMarker = value;
            markers.put(value.getId(), marker);
        }
    }

    /**
     * Only visible markers still have a native marker to remove; the entry is dropped either way.
     */
    void remove(Marker marker) {
        if (marker.visible) map.removeMarker(marker.nativeMarker);
        markers.remove(marker.nativeMarker.getId()); if (dragging == marker) dragging = null;
    }

    void remove(Polyline line) { map.removePolyline(line.nativeLine); lines.remove(line); }

    void remove(Polygon polygon) { map.removePolygon(polygon.nativePolygon); polygons.remove(polygon); }

    /**
     * Iterates over copies because each remove() edits these collections. The location dot and
     * radius are removed with the other markers and circles, so their fields are only nulled; the
     * stored fix stays, and the next renderLocation draws them again.
     */
    public void clear() {
        check();
        setAreaHighlight(null);
        for (MapTool tool : new ArrayList<>(tools)) tool.destroy();
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) overlay.remove();
        for (Circle circle : new ArrayList<>(circles)) circle.remove();
        for (Marker marker : new ArrayList<>(markers.values())) marker.remove();
        for (Polyline line : new ArrayList<>(lines)) line.remove();
        for (Polygon polygon : new ArrayList<>(polygons)) polygon.remove(); locationDot = null;
        locationRadius = null; dragging = null;
    }

    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMapLoadedListener { void onMapLoaded(); }
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) { check(); longClick = listener; }
    /**
     * Delivery is posted to the view's queue. It happens only if this listener is still current,
     * the map is alive, and nothing was delivered since it was set, so replacing the listener
     * first cancels the old delivery.
     */
    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        check(); loaded = listener; loadedDelivered = false;
        if (listener != null) nativeView.post(() -> {
            if (!destroyed && loaded == listener && !loadedDelivered) {
                loadedDelivered = true; listener.onMapLoaded();
            }
        });
    }
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 350, callback);
    }
    public void setOnMapClickListener(OnMapClickListener listener) { check(); click = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { check(); markerClick = listener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { check(); cameraListener = listener; }
    /**
     * Returns the visible region's bounding box converted into SDK LatLngBounds.
     */
    public cn.zalleno.mapsdk.maps.model.LatLngBounds getBounds() {
        check();
        LatLngBounds value = map
                .getProjection().getVisibleRegion().latLngBounds;
        org.maplibre.android.geometry.LatLng southwest = value.getSouthWest();
        org.maplibre.android.geometry.LatLng northeast = value.getNorthEast();
        return new cn.zalleno.mapsdk.maps.model.LatLngBounds(
                new LatLng(southwest.getLatitude(), southwest.getLongitude()),
                new LatLng(northeast.getLatitude(), northeast.getLongitude()));
    }

    /**
     * Does nothing before a style loads. Buildings use a hysteretic zoom from MapDisplayPolicy and
     * default footprintMinZoom to 15. POIs and roads need minZoom at or below the camera zoom.
     * Place icons show only until labelMinZoom, where "poi-labels" take over. Example: with the
     * default labelMinZoom 18, zoom 17.5 shows the icon and zoom 18 shows the label.
     */
    private void applyDisplayFilters() {
        Style style = map.getStyle();
        if (style == null) return;
        double z = map.getCameraPosition().zoom;
        footprintVisibilityZoom = MapDisplayPolicy.hystereticZoom(
                footprintVisibilityZoom, z);
        FillLayer buildings = (FillLayer) style.getLayer("buildings");
        if (buildings != null) buildings.setFilter(Expression.all(
                Expression.eq(Expression.get("kind"), Expression.literal("building")),
                Expression.lte(Expression.coalesce(
                        Expression.get("footprintMinZoom"), Expression.literal(15)),
                        Expression.literal(footprintVisibilityZoom))));
        CircleLayer pois = (CircleLayer) style.getLayer("pois");
        if (pois != null) pois.setFilter(Expression.all(
                Expression.eq(Expression.get("kind"), Expression.literal("poi")),
                Expression.lte(Expression.get("minZoom"), Expression.literal(z))));
        SymbolLayer icons = (SymbolLayer) style.getLayer("place-icons");
        if (icons != null) icons.setFilter(Expression.all(
                Expression.has("zallenoIcon"),
                Expression.lte(Expression.get("minZoom"), Expression.literal(z)),
                Expression.any(
                        Expression.not(Expression.has("zallenoLabel")),
                        Expression.lt(Expression.literal(z),
                                Expression.get("labelMinZoom")))));
        for (String id : new String[] {"roads", "roads-casing"}) {
            LineLayer roads = (LineLayer) style.getLayer(id);
            if (roads != null) roads.setFilter(Expression.all(
                    Expression.eq(Expression.get("kind"), Expression.literal("road")),
                    Expression.lte(Expression.get("minZoom"), Expression.literal(z))));
        }
        SymbolLayer labels = (SymbolLayer) style.getLayer("poi-labels");
        if (labels != null) labels.setFilter(Expression.all(
                Expression.has("zallenoLabel"),
                Expression.lte(Expression.get("labelMinZoom"), Expression.literal(z))));
    }

    /**
     * NaN until the first filter pass feeds a zoom into the hysteresis.
     */
    private double footprintVisibilityZoom = Double.NaN;

    /**
     * Rejects null input, over 8,388,608 characters, missing features or over 20,000 features.
     * Features without minZoom get 17 when kind is "poi" and 14 otherwise, and labelMinZoom
     * defaults to 18. Road spacing is applied last.
     */
    static FeatureCollection prepareMapData(String geoJson) {
        if (geoJson == null || geoJson.length() > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("Map data must be at most 8M characters");
        }
        FeatureCollection data = FeatureCollection.fromJson(geoJson);
        if (data.features() == null || data.features().size() > 20_000) {
            throw new IllegalArgumentException("Map data must contain at most 20000 features");
        }
        for (Feature feature : data.features()) {
            if (!feature.hasProperty("minZoom")) {
                feature.addNumberProperty("minZoom", feature.hasProperty("kind")
                        && "poi".equals(feature.getStringProperty("kind")) ? 17 : 14);
            }
            if (!feature.hasProperty("labelMinZoom")) {
                feature.addNumberProperty("labelMinZoom", 18);
            }
        }
        RoadDisplaySpacing.apply(data);
        return data;
    }

    /**
     * Manual data resets all region-loading state, so later region geometry is applied again. A
     * style with a "zalleno-data" GeoJSON source is required.
     */
    void applyMapData(FeatureCollection data) {
        check();
        manualMapData = data;
        regionFrame = null;
        regionLabelsReady = false;
        completeRegionGeometry = false;
        Style style = Objects.requireNonNull(map.getStyle());
        placeLabels.apply(style, data);
        ((GeoJsonSource) style.getSource("zalleno-data")).setGeoJson(data);
        applyDisplayFilters();
    }

    private String regionFrame;
    private boolean regionLabelsReady;
    private boolean completeRegionGeometry;
    private FeatureCollection manualMapData;
    boolean hasRegionFrame() { return regionFrame != null; }
    boolean hasRegionLabels() { return regionLabelsReady; }
    boolean hasCompleteRegionGeometry() { return completeRegionGeometry; }

    /**
     * Ignored once region labels are ready. An identical JSON string is not re-sent to the source.
     * The complete flag is sticky: once true it stays true until applyMapData resets it.
     */
    void applyInitialRegionGeometry(String json, boolean complete) {
        check();
        manualMapData = null;
        if (regionLabelsReady) return;
        if (!json.equals(regionFrame)) {
            ((GeoJsonSource) map.getStyle().getSource("zalleno-data")).setGeoJson(json);
            regionFrame = json;
            applyDisplayFilters();
        }
        completeRegionGeometry |= complete;
    }

    /**
     * Theme, known labels, redraw need, the initial flag and the icon provider are captured on the
     * main thread, as check() requires, so the Callable can run elsewhere. It still reads
     * placeLabels.artwork() when it runs. Initial geometry is handed to the consumer only if
     * labels were not ready at capture.
     */
    Callable<PlaceLabels.Prepared> prepareRegionData(
            JSONObject data, Executor cleanup, Consumer<String> initialGeometry) {
        check();
        boolean night = getResolvedTheme() == MapTheme.NIGHT;
        Map<String, String> known = placeLabels.snapshot();
        boolean redraw = placeLabels.needsThemeImages();
        boolean initial = !regionLabelsReady;
        PlaceIconProvider provider = placeLabels.iconProvider();
        return () -> {
            FeatureCollection geometry = prepareMapData(RegionMapFeatures.convert(data).toString());
            if (initial) initialGeometry.accept(geometry.toJson());
            return PlaceLabels.prepare(geometry, known, night, redraw,
                    cleanup, provider, placeLabels.artwork());
        };
    }

    /**
     * placeLabels schedules its work with postOnAnimation. When it finishes, the source gets the
     * new geometry if it changed, labels are marked ready, filters are reapplied, and complete
     * runs. retry is passed through for placeLabels to use.
     */
    void applyRegionData(PlaceLabels.Prepared data, Runnable complete, Runnable retry) {
        check();
        manualMapData = null;
        Style style = Objects.requireNonNull(map.getStyle());
        placeLabels.applyPrepared(style, data, nativeView::postOnAnimation, json -> {
            if (!json.equals(regionFrame)) {
                ((GeoJsonSource) style.getSource("zalleno-data")).setGeoJson(json);
                regionFrame = json;
            }
            regionLabelsReady = true;
            applyDisplayFilters();
            complete.run();
        }, retry);
    }
    void deferMapData(boolean value) { placeLabels.pause(value); }
    void cancelRegionData() { placeLabels.cancelPending(); }
    /**
     * Reloads only when placeLabels reports a provider change. The region path goes through the
     * theme-refresh hook, otherwise the last manual data is reapplied.
     */
    public void setPlaceIconProvider(PlaceIconProvider provider) {
        check();
        if (placeLabels.setIconProvider(provider)) {
            if (mapDataThemeRefresh != null) mapDataThemeRefresh.run();
            else if (manualMapData != null) applyMapData(manualMapData);
        }
    }

    /**
     * Rejects non-finite values, radii outside 0..1024 dp and offsets beyond ±1024 dp. Requires a
     * loaded style.
     */
    public void setLabelExclusion(LatLng position, float radiusDp, float offsetYDp) {
        check();
        if (!Float.isFinite(radiusDp) || radiusDp < 0 || radiusDp > 1024
                || !Float.isFinite(offsetYDp) || Math.abs(offsetYDp) > 1024) {
            throw new IllegalArgumentException("Invalid label exclusion dimensions");
        }
        Style style = Objects.requireNonNull(map.getStyle());
        String id = "zalleno-map-label-exclusion";
        GeoJsonSource source = (GeoJsonSource) style.getSource(id);
        // Built once: a source, a 1x1 image with alpha 1 of 255, and a symbol layer above
        // "poi-labels" when present. With overlap and ignore-placement off, that image joins label
        // collision, so labels within the padding around it are dropped.
        if (source == null) {
            source = new GeoJsonSource(id, FeatureCollection.fromFeatures(
                    Collections.emptyList()));
            style.addSource(source);
            Bitmap transparent = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            transparent.eraseColor(Color.argb(1, 0, 0, 0));
            style.addImage(id, transparent);
            transparent.recycle();
            SymbolLayer layer = new SymbolLayer(id, id)
                    .withProperties(
                            PropertyFactory.iconImage(id),
                            PropertyFactory.iconAllowOverlap(false),
                            PropertyFactory.iconIgnorePlacement(false));
            if (style.getLayer("poi-labels") != null) {
                style.addLayerAbove(layer, "poi-labels");
            } else {
                style.addLayer(layer);
            }
        }
        ((SymbolLayer) style.getLayer(id)).setProperties(
                PropertyFactory.iconPadding(radiusDp),
                PropertyFactory.iconOffset(new Float[] {0f, offsetYDp}));
        // A null position empties the source, which removes the exclusion while keeping the layer.
        FeatureCollection features = position == null ? FeatureCollection.fromFeatures(
                Collections.emptyList()) : FeatureCollection.fromFeatures(Collections.singletonList(
                Feature.fromGeometry(org.maplibre.geojson.Point.fromLngLat(
                        position.longitude, position.latitude))));
        source.setGeoJson(features);
    }

    /**
     * Validation and defaulting run before anything on the map changes.
     */
    public void setMapData(String geoJson) { check(); applyMapData(prepareMapData(geoJson)); }

    /**
     * Order matters here. Theme callbacks and hooks go first, then the location source stops, then
     * clear() removes every object. clear() calls check(), so destroyed must stay false until
     * after it. Listeners are then dropped, destroyed is set, and transitions are cancelled.
     */
    void destroy() {
        themeHandler.removeCallbacksAndMessages(null); themeListener = null;
        mapDataThemeRefresh = null; regionFrame = null; manualMapData = null; locationResumed = false;
        stopLocationSource();
        locationSource = null; myLocationListener = null; clear();
        placeLabels.clear();
        click = null; longClick = null; loaded = null; markerClick = null;
        cameraListener = null; dragListener = null; infoClick = null; touchListener = null;
        map.setOnInfoWindowClickListener(null);
        map.setInfoWindowAdapter(null); destroyed = true; map.cancelTransitions();
    }
}
