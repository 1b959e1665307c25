/*
 * Builds a polyline for the circular arc through three coordinates. The points are projected onto
 * a flat local plane centred on the start point, with longitude scaled by the cosine of the start
 * latitude. The circle centre is solved in that plane, then sampled along the direction that
 * passes the middle point, and each sample is converted back to latitude and longitude.
 */
package cn.zalleno.mapsdk.maps.internal;

import cn.zalleno.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Circular arc geometry passing through start, a middle point, and end. */
public final class ArcGeometry {
    private ArcGeometry() {
    }

    /**
     * Throws IllegalArgumentException for a start latitude at a pole, or for coincident or
     * collinear points. The returned list begins and ends exactly at begin and end.
     */
    public static List<LatLng> points(LatLng begin, LatLng through, LatLng end) {
        Objects.requireNonNull(begin);
        Objects.requireNonNull(through);
        Objects.requireNonNull(end);
        // Near ±90° this factor approaches 0 and the later division by it would blow up, so such
        // starts are rejected.
        double scale = Math.cos(Math.toRadians(begin.latitude));
        if (Math.abs(scale) < 1e-6) throw new IllegalArgumentException("Polar arc is not supported");
        // Wrapping each longitude difference keeps arcs across the antimeridian short. For
        // example, from 179 to -179 the difference becomes 2, not -358.
        double bx = delta(through.longitude - begin.longitude) * scale;
        double by = through.latitude - begin.latitude;
        double cx = delta(end.longitude - begin.longitude) * scale;
        double cy = end.latitude - begin.latitude;
        // Twice the cross product of the two offset vectors; it is zero when the points are
        // collinear or coincide.
        double denominator = 2 * (bx * cy - by * cx);
        double bLength = bx * bx + by * by;
        double cLength = cx * cx + cy * cy;
        if (Math.abs(denominator) < 1e-12) {
            throw new IllegalArgumentException("Arc requires three distinct non-collinear points");
        }
        // Circumcentre of the triangle whose first corner is at the origin, because begin is (0,0)
        // in this plane.
        double ux = (bLength * cy - cLength * by) / denominator;
        double uy = (bx * cLength - cx * bLength) / denominator;
        double radius = Math.hypot(ux, uy);
        // Begin sits at the origin, so the vector from the centre to begin is (-ux, -uy).
        double startAngle = Math.atan2(-uy, -ux);
        double middleAngle = Math.atan2(by - uy, bx - ux);
        double endAngle = Math.atan2(cy - uy, cx - ux);
        double toEnd = positive(endAngle - startAngle);
        // The arc runs counter-clockwise when the middle point lies within the counter-clockwise
        // span to the end; otherwise it runs clockwise. For example, toEnd π/2 with the middle at
        // π gives a sweep of -3π/2.
        double sweep = positive(middleAngle - startAngle) <= toEnd ? toEnd : -(2 * Math.PI - toEnd);
        // 32 samples per radian, with at least 16. A half circle (π) gives ceil(100.53) = 101.
        int samples = Math.max(16, (int) Math.ceil(Math.abs(sweep) * 32));
        List<LatLng> out = new ArrayList<>(samples + 1);
        for (int i = 0; i <= samples; i++) {
            double angle = startAngle + sweep * i / samples;
            double x = ux + radius * Math.cos(angle);
            out.add(new LatLng(begin.latitude + uy + radius * Math.sin(angle), delta(begin.longitude + x / scale)));
        }
        // Replaces the computed endpoints with the inputs so rounding cannot move them.
        out.set(0, begin);
        out.set(samples, end);
        return out;
    }

    private static double positive(double radians) {
        // Maps any angle into [0, 2π); for example, -π/2 becomes 3π/2.
        return ((radians % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI);
    }

    private static double delta(double degrees) {
        // Maps degrees into [-180, 180); for example, 190 becomes -170.
        return ((degrees + 540) % 360 + 360) % 360 - 180;
    }
}
