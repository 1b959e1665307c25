/*
 * Lets the user draw a marker, polyline, polygon, circle or rectangle by adding points, either
 * through mapClick or by calling addPoint. A mode method starts a drawing and discards any
 * unfinished one. Each point goes into points; the first point of a multi-point shape shows as an
 * anchor marker, and render keeps a preview overlay of the shape so far. Marker, circle and
 * rectangle drawings finish by themselves once they have enough points, while polylines and
 * polygons wait for finish. finish moves the preview into completed and calls the listener. close
 * and destroy discard unfinished work, and only close(true) also removes completed overlays.
 */
package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.model.CircleOptions;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.MarkerOptions;
import cn.zalleno.mapsdk.maps.model.PolygonOptions;
import cn.zalleno.mapsdk.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class MouseTool implements ZallenoMap.MapTool {

    private enum Mode { NONE, MARKER, POLYLINE, POLYGON, CIRCLE, RECTANGLE }

    public interface OnDrawListener {
        void onDraw(Object object);
    }

    private final ZallenoMap map;
    private final List<LatLng> points = new ArrayList<>();
    /**
     * Every overlay handed out by finish since the last close(true), kept so that close(true) can
     * remove them.
     */
    private final List<Object> completed = new ArrayList<>();
    private Mode mode = Mode.NONE;
    private Object preview;
    private Marker anchor;
    private OnDrawListener listener;
    /**
     * Colours and width carry over between drawings. Each mode method overwrites only the values
     * its options carry, so polygon and rectangle leave width as it was; neither uses it.
     */
    private int lineColor = 0xFF2678EE, fillColor = 0x402678EE;
    private float width = 5;
    private boolean destroyed;

    public MouseTool(ZallenoMap map) {
        this.map = Objects.requireNonNull(map);
        map.check();
        // Registers with the map; destroy undoes this.
        map.addTool(this);
    }
    private void check() {
        map.check();
        if (destroyed) throw new IllegalStateException("Drawing tool destroyed");
    }

    public void setOnDrawListener(OnDrawListener value) { check(); listener = value; }
    public void marker() { begin(Mode.MARKER); }
    public void polyline(PolylineOptions options) {
        check();
        Objects.requireNonNull(options);
        begin(Mode.POLYLINE);
        lineColor = options.getColor();
        width = options.getWidth();
    }
    public void polygon(PolygonOptions options) {
        check();
        Objects.requireNonNull(options);
        begin(Mode.POLYGON);
        lineColor = options.getStrokeColor();
        fillColor = options.getFillColor();
    }
    public void circle(CircleOptions options) {
        check();
        Objects.requireNonNull(options);
        begin(Mode.CIRCLE);
        lineColor = options.getStrokeColor();
        fillColor = options.getFillColor();
        width = options.getStrokeWidth();
    }
    public void rectangle(PolygonOptions options) {
        check();
        Objects.requireNonNull(options);
        begin(Mode.RECTANGLE);
        lineColor = options.getStrokeColor();
        fillColor = options.getFillColor();
    }

    private void begin(Mode value) {
        check();
        discard();
        mode = value;
    }
    public boolean isDrawing() { check(); return mode != Mode.NONE; }
    public List<LatLng> getPoints() { check(); return Collections.unmodifiableList(new ArrayList<>(points)); }

    /**
     * Returns false while idle or destroyed, and true once the point has been taken; exceptions
     * from addPoint propagate.
     */
    @Override public boolean mapClick(LatLng location) {
        if (destroyed || mode == Mode.NONE) return false;
        addPoint(location);
        return true;
    }
    /**
     * Claims clicks only on the tool's own anchor marker.
     */
    @Override public boolean markerClick(Marker marker) { return marker == anchor; }

    public void addPoint(LatLng location) {
        check();
        if (mode == Mode.NONE) throw new IllegalStateException("Choose a drawing mode first");
        Objects.requireNonNull(location);
        if (points.size() >= 2_000) throw new IllegalArgumentException("Drawing exceeds 2000 points");
        // Repeating the last point is ignored, so it never creates a zero-length segment.
        if (!points.isEmpty() && location.equals(points.get(points.size() - 1))) return;
        // A rectangle's second corner must differ in both latitude and longitude; otherwise the
        // rectangle would have no area.
        if (points.size() == 1 && mode == Mode.RECTANGLE
                && (points.get(0).latitude == location.latitude || points.get(0).longitude == location.longitude))
            throw new IllegalArgumentException("Rectangle needs two distinct corners");
        // The circle's radius, the distance from the centre to the second point, is capped at
        // 1,000,000 m.
        if (points.size() == 1 && mode == Mode.CIRCLE
                && AMapUtils.calculateLineDistance(points.get(0), location) > 1_000_000)
            throw new IllegalArgumentException("Circle exceeds 1000000 metres");
        points.add(location);
        // A marker needs one point. The marker itself is the preview, and the drawing finishes at
        // once.
        if (mode == Mode.MARKER) {
            preview = map.addMarker(new MarkerOptions().position(location));
            finish();
            return;
        }
        // For the other shapes the first point shows only an anchor marker, with its info window
        // off. Nothing is rendered until the shape has enough points.
        if (points.size() == 1) {
            anchor = map.addMarker(new MarkerOptions().position(location).infoWindowEnable(false));
            return;
        }
        render();
        if (mode == Mode.CIRCLE || mode == Mode.RECTANGLE) finish();
    }

    /**
     * Drops the last point, throws away the preview and rebuilds it from what is left. A polyline
     * going from 3 to 2 points gets a new two-point line; going from 2 to 1 it has no preview,
     * only the anchor. Removing the only point also removes the anchor. finish clears the points,
     * so a completed overlay cannot be undone.
     */
    public void undo() {
        check();
        if (points.isEmpty()) return;
        points.remove(points.size() - 1);
        remove(preview);
        preview = null;
        if (points.isEmpty()) {
            remove(anchor);
            anchor = null;
        } else render();
    }

    private void render() {
        // Polyline and polygon previews are updated in place once they exist. A polygon needs
        // three points before it is shown.
        if (mode == Mode.POLYLINE && points.size() >= 2) {
            if (preview == null) preview = map.addPolyline(new PolylineOptions().addAll(points).color(lineColor).width(width));
            else ((Polyline) preview).setPoints(points);
        } else if (mode == Mode.POLYGON && points.size() >= 3) {
            if (preview == null) preview = map.addPolygon(new PolygonOptions().addAll(points).strokeColor(lineColor).fillColor(fillColor));
            else ((Polygon) preview).setPoints(points);
        } else if (mode == Mode.CIRCLE && points.size() == 2) {
            preview = map.addCircle(new CircleOptions()
                    .center(points.get(0)).radius(AMapUtils.calculateLineDistance(points.get(0), points.get(1)))
                    .strokeColor(lineColor).fillColor(fillColor).strokeWidth(width));
        } else if (mode == Mode.RECTANGLE && points.size() == 2) {
            LatLng first = points.get(0), second = points.get(1);
            if (first.latitude == second.latitude || first.longitude == second.longitude)
                throw new IllegalArgumentException("Rectangle needs two distinct corners");
            // The corners go round the ring: first (10, 20) and second (11, 22) give (10, 20),
            // (10, 22), (11, 22), (11, 20).
            preview = map.addPolygon(new PolygonOptions()
                    .add(first, new LatLng(first.latitude, second.longitude),
                            second, new LatLng(second.latitude, first.longitude))
                    .strokeColor(lineColor).fillColor(fillColor));
        }
    }

    public Object finish() {
        check();
        // A polyline with one point, or a polygon with fewer than three, has no preview, so
        // finishing it throws.
        if (mode == Mode.NONE || preview == null) throw new IllegalStateException("Not enough drawing points");
        Object result = preview;
        preview = null;
        completed.add(result);
        remove(anchor);
        anchor = null;
        points.clear();
        mode = Mode.NONE;
        // The listener runs after the tool is reset, so it may start a new drawing at once.
        if (listener != null) listener.onDraw(result);
        return result;
    }

    public void close() { close(false); }
    public void close(boolean clearOverlays) {
        check();
        discard();
        mode = Mode.NONE;
        // Without clearOverlays, completed overlays stay on the map and in completed.
        if (clearOverlays) {
            for (Object object : completed) remove(object);
            completed.clear();
        }
    }

    private void discard() {
        remove(preview);
        preview = null;
        remove(anchor);
        anchor = null;
        points.clear();
    }
    /**
     * Ignores null and anything that is not one of the four overlay types.
     */
    private static void remove(Object overlay) {
        if (overlay instanceof Marker) ((Marker) overlay).remove();
        else if (overlay instanceof Polyline) ((Polyline) overlay).remove();
        else if (overlay instanceof Polygon) ((Polygon) overlay).remove();
        else if (overlay instanceof Circle) ((Circle) overlay).remove();
    }
    /**
     * A second call returns at once. Completed overlays are forgotten, not removed, so they stay
     * on the map. After the tool is unregistered, every later call that goes through check throws.
     */
    @Override public void destroy() {
        if (destroyed) return;
        map.check();
        discard();
        mode = Mode.NONE;
        destroyed = true;
        completed.clear();
        listener = null;
        map.removeTool(this);
    }
}
