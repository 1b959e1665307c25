/*
 * Draws a geodesic circle as two shapes on the owning ZallenoMap: a polygon for the fill and a
 * polyline for the outline. Both shapes share one 97-point ring that is recomputed whenever the
 * center or radius changes. Every public method runs check(), which validates the map and rejects
 * calls after remove.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Color;

import cn.zalleno.mapsdk.maps.model.CircleOptions;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.PolygonOptions;
import cn.zalleno.mapsdk.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Circle {
    private final ZallenoMap owner;
    private final Polygon fill;
    private final Polyline stroke;
    private LatLng center;
    private double radius;
    private boolean removed;

    Circle(ZallenoMap map, CircleOptions options) {
        owner = map;
        center = Objects.requireNonNull(options.getCenter());
        radius = options.getRadius();
        if (radius <= 0) throw new IllegalArgumentException("Circle radius required");
        var edge = points(center, radius);
        fill = map.addPolygon(new PolygonOptions().addAll(edge)
                .fillColor(options.getFillColor()).strokeColor(Color.TRANSPARENT));
        stroke = map.addPolyline(new PolylineOptions().addAll(edge)
                .color(options.getStrokeWidth() == 0 ? Color.TRANSPARENT : options.getStrokeColor())
                .width(Math.max(.1f, options.getStrokeWidth())));
    }

    private void check() {
        owner.check();
        if (removed) throw new IllegalStateException("Circle removed");
    }

    public void setCenter(LatLng value) {
        check();
        center = Objects.requireNonNull(value);
        update();
    }

    public LatLng getCenter() {
        check();
        return center;
    }

    public void setRadius(double meters) {
        check();
        // Validates the radius the same way CircleOptions does
        new CircleOptions().radius(meters);
        // Validation happens before assignment, so a rejected radius leaves the field and the
        // drawn ring unchanged.
        radius = meters;
        update();
    }

    public double getRadius() {
        check();
        return radius;
    }

    public boolean contains(LatLng point) {
        check();
        // Tests distance from the center, not the 96-sided polygon, and counts points exactly on
        // the radius as inside.
        return MapUtils.calculateLineDistance(center, point) <= radius;
    }

    public void setVisible(boolean value) {
        check();
        fill.setVisible(value);
        stroke.setVisible(value);
    }

    public boolean isVisible() {
        check();
        // Reads visibility from the fill only; setVisible always changes both shapes together.
        return fill.isVisible();
    }

    public void setFillColor(int value) {
        check();
        fill.setFillColor(value);
    }

    public int getFillColor() {
        check();
        return fill.getFillColor();
    }

    private void update() {
        var edge = points(center, radius);
        fill.setPoints(edge);
        stroke.setPoints(edge);
    }

    public void remove() {
        owner.check();
        // Repeated calls return quietly, but owner.check() runs first, so calling this on an
        // invalid map still throws.
        if (removed) return;
        removed = true;
        fill.remove();
        stroke.remove();
        owner.remove(this);
    }

    static List<LatLng> points(LatLng c, double meters) {
        var result = new ArrayList<LatLng>();
        // Angular distance in radians on a 6,371 km sphere; each vertex comes from the
        // great-circle destination formula at bearing b.
        var a = meters / 6_371_000;
        var lat = Math.toRadians(c.latitude);
        var lon = Math.toRadians(c.longitude);
        // Runs i = 0..96, giving 97 points; i % 96 makes the last point equal to the first, so the
        // polyline closes.
        for (var i = 0; i <= 96; i++) {
            var b = 2 * Math.PI * (i % 96) / 96.0;
            var y = Math.asin(Math.sin(lat) * Math.cos(a) + Math.cos(lat) * Math.sin(a) * Math.cos(b));
            var x = lon + Math.atan2(Math.sin(b) * Math.sin(a) * Math.cos(lat),
                    Math.cos(a) - Math.sin(lat) * Math.sin(y));
            // Wraps longitude into [-180, 180): for example, 181° becomes (181 + 540) % 360 − 180
            // = −179.
            result.add(new LatLng(Math.toDegrees(y), (Math.toDegrees(x) + 540) % 360 - 180));
        }
        return result;
    }
}
