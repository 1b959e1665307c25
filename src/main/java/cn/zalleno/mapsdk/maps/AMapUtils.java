/*
 * Geodesic helpers on a sphere of radius R metres. Distance is delegated to MapUtils, and the two
 * area methods use spherical formulas whose longitude differences are first wrapped into [-180,
 * 180).
 */
package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.model.LatLng;

import java.util.List;
import java.util.Objects;

public final class AMapUtils {
    private static final double R = 6_371_000;

    private AMapUtils() {
    }

    public static float calculateLineDistance(LatLng startLatlng, LatLng endLatlng) {
        return (float) MapUtils.calculateLineDistance(startLatlng, endLatlng);
    }

    /**
     * Area of a lat/lng box: R² · Δλ(radians) · |sin φ1 − sin φ2|. The wrap makes a box from 179
     * to −179 have width 2°, not −358°: (−358 + 540) % 360 = 182, and 182 − 180 = 2.
     */
    public static float calculateArea(LatLng leftTopLatlng, LatLng rightBottomLatlng) {
        Objects.requireNonNull(leftTopLatlng);
        Objects.requireNonNull(rightBottomLatlng);
        var width = longitudeDelta(rightBottomLatlng.longitude - leftTopLatlng.longitude);
        var latitudeBand = Math.sin(Math.toRadians(leftTopLatlng.latitude)) -
                Math.sin(Math.toRadians(rightBottomLatlng.latitude));
        return (float) (R * R * Math.abs(Math.toRadians(width) * latitudeBand));
    }

    public static float calculateArea(List<LatLng> points) {
        Objects.requireNonNull(points, "points");
        for (var point : points) Objects.requireNonNull(point, "point");
        // Fewer than three points encloses nothing and returns 0; nulls have already been rejected
        // above.
        if (points.size() < 3) return 0;
        double area = 0;
        for (var index = 0; index < points.size(); index++) {
            var start = points.get(index);
            var end = points.get((index + 1) % points.size());
            var delta = Math.toRadians(longitudeDelta(end.longitude - start.longitude));
            // Spherical polygon area summed over edges, with the modulo index closing the ring
            // back to the first point. The final abs makes clockwise and counter-clockwise rings
            // equal.
            area += delta * (2 + Math.sin(Math.toRadians(start.latitude)) + Math.sin(Math.toRadians(end.latitude)));
        }
        return (float) Math.abs(area * R * R / 2);
    }

    private static double longitudeDelta(double value) {
        // Java's % keeps the sign of the dividend, so the extra +360 and % 360 force a
        // non-negative remainder before shifting into [-180, 180).
        return ((value + 540) % 360 + 360) % 360 - 180;
    }
}
