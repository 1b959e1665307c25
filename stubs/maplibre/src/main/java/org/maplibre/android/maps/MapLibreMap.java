package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import org.maplibre.android.annotations.Annotation;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polygon;
import org.maplibre.android.annotations.PolygonOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Geometry;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for MapLibre's map controller, whose real class drives the native renderer. It keeps
 * what a renderer holds: the camera, the style, annotations and listeners, and calls back as
 * MapLibre does, posting camera events, style loads and snapshots on the main looper.
 */
public final class MapLibreMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnCameraMoveStartedListener> moveStarted = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> move = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> idle = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> clicks = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> longClicks = new CopyOnWriteArrayList<>();
    private final List<Annotation> annotations = new ArrayList<>();
    private OnMarkerClickListener markerClick;
    private OnInfoWindowClickListener infoWindowClick;
    private InfoWindowAdapter infoWindowAdapter;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0, new double[4]);
    private double minZoom = 0;
    private double maxZoom = 25.5;
    private Style style;
    private CancelableCallback animation;
    private long nextId;
    private boolean moving;

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }
    public interface OnMapLongClickListener { boolean onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { boolean onInfoWindowClick(Marker marker); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); }
    public interface CancelableCallback { void onCancel(); void onFinish(); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    MapLibreMap(MapView view) {
        this.view = view;
        this.projection = new Projection(this, view);
    }

    // Camera

    public CameraPosition getCameraPosition() { return camera; }
    public Projection getProjection() { return projection; }
    public UiSettings getUiSettings() { return uiSettings; }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(this), OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) { animateCamera(update, 300, null); }
    public void animateCamera(CameraUpdate update, int durationMs) { animateCamera(update, durationMs, null); }
    public void animateCamera(CameraUpdate update, CancelableCallback callback) { animateCamera(update, 300, callback); }

    /** Jumps to the end at once, then reports the animation finished on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelTransitions();
        moveCamera(update);
        if (callback == null) return;
        animation = callback;
        view.handler().post(() -> {
            if (animation != callback) return;
            animation = null;
            callback.onFinish();
        });
    }

    public void cancelTransitions() {
        CancelableCallback running = animation;
        animation = null;
        if (running != null) running.onCancel();
    }

    public void setCameraPosition(CameraPosition position) {
        setCamera(position, OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }

    /** Moves by a gesture: pans the camera by a screen distance, as a finger drag does. */
    void pan(float dx, float dy) {
        PointF centre = projection.toScreenLocation(camera.target);
        setCamera(new CameraPosition(projection.fromScreenLocation(new PointF(centre.x + dx, centre.y + dy)),
                camera.zoom, camera.tilt, camera.bearing, camera.padding), OnCameraMoveStartedListener.REASON_API_GESTURE);
    }

    /** Merges a new position: a null target or padding and negative values keep the current ones. */
    private void setCamera(CameraPosition next, int reason) {
        LatLng target = next.target == null ? camera.target : next.target;
        double zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom < 0 ? camera.zoom : next.zoom));
        CameraPosition merged = new CameraPosition(
                new LatLng(Math.max(-85.051128779806, Math.min(85.051128779806, target.getLatitude())), target.getLongitude()),
                zoom, next.tilt < 0 ? camera.tilt : next.tilt, next.bearing < 0 ? camera.bearing : next.bearing,
                next.padding == null ? camera.padding : next.padding);
        if (merged.equals(camera)) return;
        camera = merged;
        boolean started = !moving;
        moving = true;
        view.handler().post(() -> {
            if (started) for (OnCameraMoveStartedListener l : moveStarted) l.onCameraMoveStarted(reason);
            for (OnCameraMoveListener l : move) l.onCameraMove();
        });
        view.handler().post(() -> {
            if (!moving) return;
            moving = false;
            for (OnCameraIdleListener l : idle) l.onCameraIdle();
        });
        view.invalidateRender();
    }

    public void setMinZoomPreference(double zoom) {
        minZoom = zoom;
        if (camera.zoom < zoom) setCameraPosition(new CameraPosition(null, zoom, -1, -1, null));
    }

    public void setMaxZoomPreference(double zoom) {
        maxZoom = zoom;
        if (camera.zoom > zoom) setCameraPosition(new CameraPosition(null, zoom, -1, -1, null));
    }

    public double getMinZoomLevel() { return minZoom; }
    public double getMaxZoomLevel() { return maxZoom; }

    public void setPadding(int left, int top, int right, int bottom) {
        camera = new CameraPosition(camera.target, camera.zoom, camera.tilt, camera.bearing,
                new double[] {left, top, right, bottom});
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return getCameraForLatLngBounds(bounds, padding, camera.bearing, camera.tilt);
    }

    /** Fits the bounds, in the Mercator plane, into the view less the padding. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        double density = view.getResources().getDisplayMetrics().density;
        double width = Math.max(1, view.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, view.getHeight() - padding[1] - padding[3]);
        double west = (bounds.getLonWest() + 180) / 360, east = (bounds.getLonEast() + 180) / 360;
        double north = mercatorY(bounds.getLatNorth()), south = mercatorY(bounds.getLatSouth());
        double dx = Math.max(1e-12, east - west), dy = Math.max(1e-12, south - north);
        double zoom = Math.log(Math.min(width / (dx * 512 * density), height / (dy * 512 * density))) / Math.log(2);
        double centreY = (north + south) / 2;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centreY))));
        return new CameraPosition(new LatLng(latitude, (west + east) / 2 * 360 - 180),
                Math.max(minZoom, Math.min(maxZoom, zoom)), tilt, bearing, null);
    }

    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(Math.max(-85.051128779806, Math.min(85.051128779806, latitude)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    // Style

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.stale();
        Style next = new Style(builder, this);
        style = null;
        view.handler().post(() -> {
            if (view.isDestroyed()) return;
            style = next;
            if (callback != null) callback.onStyleLoaded(next);
            changed();
        });
    }

    /** Null until a style has loaded, as in MapLibre. */
    public Style getStyle() { return style; }

    void changed() { view.invalidateRender(); }

    public void triggerRepaint() { changed(); }

    // Listeners

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { moveStarted.add(l); }
    public void addOnCameraMoveListener(OnCameraMoveListener l) { move.add(l); }
    public void removeOnCameraMoveListener(OnCameraMoveListener l) { move.remove(l); }
    public void addOnCameraIdleListener(OnCameraIdleListener l) { idle.add(l); }
    public void removeOnCameraIdleListener(OnCameraIdleListener l) { idle.remove(l); }
    public void addOnMapClickListener(OnMapClickListener l) { clicks.add(l); }
    public void addOnMapLongClickListener(OnMapLongClickListener l) { longClicks.add(l); }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClick = l; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return infoWindowClick; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public InfoWindowAdapter getInfoWindowAdapter() { return infoWindowAdapter; }

    /** A tap: the topmost marker under it gets the click, else the map-click listeners in turn. */
    void onTap(PointF point) {
        for (int i = annotations.size() - 1; i >= 0; i--) {
            if (!(annotations.get(i) instanceof Marker)) continue;
            Marker marker = (Marker) annotations.get(i);
            PointF at = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            float w = icon == null ? 40 : icon.getWidth(), h = icon == null ? 60 : icon.getHeight();
            if (point.x >= at.x - w / 2 && point.x <= at.x + w / 2 && point.y >= at.y - h && point.y <= at.y) {
                if (markerClick == null || !markerClick.onMarkerClick(marker)) marker.showInfoWindow(this, view);
                return;
            }
        }
        LatLng location = projection.fromScreenLocation(point);
        for (OnMapClickListener l : clicks) if (l.onMapClick(location)) return;
    }

    void onLongPress(PointF point) {
        LatLng location = projection.fromScreenLocation(point);
        for (OnMapLongClickListener l : longClicks) if (l.onMapLongClick(location)) return;
    }

    // Annotations

    private <T extends Annotation> T attach(T annotation) {
        annotation.setMapLibreMap(this);
        annotation.setMapView(view);
        annotation.setId(nextId++);
        annotations.add(annotation);
        changed();
        return annotation;
    }

    public Marker addMarker(MarkerOptions options) { return attach(options.getMarker()); }
    public Polyline addPolyline(PolylineOptions options) { return attach(options.getPolyline()); }
    public Polygon addPolygon(PolygonOptions options) { return attach(options.getPolygon()); }
    public void removeMarker(Marker marker) { removeAnnotation(marker); }
    public void removePolyline(Polyline polyline) { removeAnnotation(polyline); }
    public void removePolygon(Polygon polygon) { removeAnnotation(polygon); }

    public void removeAnnotation(Annotation annotation) {
        if (annotation instanceof Marker) ((Marker) annotation).hideInfoWindow();
        if (annotations.remove(annotation)) changed();
    }

    public void updateMarker(Marker marker) { changed(); }
    public void updatePolyline(Polyline polyline) { changed(); }
    public void updatePolygon(Polygon polygon) { changed(); }

    public List<Marker> getMarkers() { return only(Marker.class); }
    public List<Polyline> getPolylines() { return only(Polyline.class); }
    public List<Polygon> getPolygons() { return only(Polygon.class); }

    private <T> List<T> only(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Annotation a : annotations) if (type.isInstance(a)) out.add(type.cast(a));
        return out;
    }

    // Queries and rendering

    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        // A point query becomes a box 12 dp each way around the point; MapLibre queries the
        // rendered features at the point itself.
        float slop = 12 * view.getResources().getDisplayMetrics().density;
        return queryRenderedFeatures(new RectF(point.x - slop, point.y - slop, point.x + slop, point.y + slop), layerIds);
    }

    /** Features of the named visible layers' GeoJSON sources drawn within the box, topmost first. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> out = new ArrayList<>();
        if (style == null) return out;
        List<Layer> layers = new ArrayList<>(style.getLayers());
        java.util.Collections.reverse(layers);
        for (Layer layer : layers) {
            if (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) continue;
            if ("none".equals(layer.getVisibility().getValue())) continue;
            if (camera.zoom < layer.getMinZoom() || camera.zoom >= layer.getMaxZoom()) continue;
            Source source = layer.getSourceId() == null ? null : style.getSource(layer.getSourceId());
            // Only GeoJSON sources are searched, so features of vector or other sources are never
            // returned, unlike MapLibre.
            if (!(source instanceof GeoJsonSource)) continue;
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (feature.geometry() != null && hits(feature.geometry(), box)) out.add(feature);
            }
        }
        return out;
    }

    private boolean hits(Geometry geometry, RectF box) {
        List<Point> points = new ArrayList<>();
        if (geometry instanceof Point) points.add((Point) geometry);
        else if (geometry instanceof LineString) points.addAll(((LineString) geometry).coordinates());
        else if (geometry instanceof org.maplibre.geojson.Polygon) {
            for (List<Point> ring : ((org.maplibre.geojson.Polygon) geometry).coordinates()) points.addAll(ring);
            if (inside(((org.maplibre.geojson.Polygon) geometry).coordinates().get(0), box)) return true;
        } else if (geometry instanceof MultiPolygon) {
            for (List<List<Point>> polygon : ((MultiPolygon) geometry).coordinates()) {
                if (inside(polygon.get(0), box)) return true;
                for (List<Point> ring : polygon) points.addAll(ring);
            }
        }
        // A feature counts as hit only when one of its vertices projects into the box, or the box
        // centre lies inside a polygon's outer ring. A line crossing the box between vertices is
        // missed and holes are ignored, unlike MapLibre, which tests the rendered geometry.
        for (Point p : points) {
            PointF s = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
            if (box.contains(s.x, s.y)) return true;
        }
        return false;
    }

    private boolean inside(List<Point> ring, RectF box) {
        LatLng centre = projection.fromScreenLocation(new PointF(box.centerX(), box.centerY()));
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Point a = ring.get(i), b = ring.get(j);
            if ((a.latitude() > centre.getLatitude()) != (b.latitude() > centre.getLatitude())
                    && centre.getLongitude() < (b.longitude() - a.longitude()) * (centre.getLatitude() - a.latitude())
                    / (b.latitude() - a.latitude()) + a.longitude()) in = !in;
        }
        return in;
    }

    /** A bitmap of the view's size, filled with the style's background colour. */
    public void snapshot(SnapshotReadyCallback callback) {
        view.handler().post(() -> {
            // Only the background colour is drawn, white when the style has none or no style has
            // loaded; MapLibre's snapshot holds the rendered map.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            Integer background = style == null ? null : style.backgroundColor();
            new Canvas(bitmap).drawColor(background == null ? Color.WHITE : background);
            callback.onSnapshotReady(bitmap);
        });
    }

    void destroy() {
        moveStarted.clear();
        move.clear();
        idle.clear();
        clicks.clear();
        longClicks.clear();
        annotations.clear();
        if (style != null) style.stale();
    }
}
