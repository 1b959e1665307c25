/*
 * Tests whether the polyline makes a U-turn beginning at vertex start, returning the vertex where
 * the heading has reversed, or -1. The first change must be at least 2° and must not be a single
 * 115–175° corner. Changes over 5° must all turn the same way. Total turning must reach 170° (175°
 * on the first segment) without exceeding 220°, within 55 m of path and 35 m of straight-line
 * offset.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.List;

final class UTurnGeometry {

    static int end(List<ZallenoLatLng> points, int start) {
        // The initial bearing needs a vertex before start, and the test needs at least one segment
        // after it.
        if (start < 1 || start + 1 >= points.size()) {
            return -1;
        }
        double initial = RouteDeviation.bearing(points.get(start - 1), points.get(start));
        double previous = initial;
        double turn = 0;
        double distance = 0;
        int sign = 0;
        for (int i = start; i + 1 < points.size(); i++) {
            double bearing = RouteDeviation.bearing(points.get(i), points.get(i + 1));
            double difference = signed(bearing - previous);
            if (i == start && Math.abs(difference) < 2) {
                return -1;
            }
            if (i == start && Math.abs(difference) > 115 && Math.abs(difference) < 175) {
                return -1;
            }
            if (Math.abs(difference) > 5) {
                int current = difference > 0 ? 1 : -1;
                if (sign != 0 && sign != current) {
                    return -1;
                }
                sign = current;
            }
            turn += difference;
            if (Math.abs(turn) > 220) {
                return -1;
            }
            double required = i == start ? 175 : 170;
            if (Math.abs(turn) >= required && RouteDeviation.angle(initial, bearing) >= required) {
                double displacement = OfflineRouter.distanceMeters(points.get(start), points.get(i));
                return distance <= 55 && displacement <= 35 ? i : -1;
            }
            distance += OfflineRouter.distanceMeters(points.get(i), points.get(i + 1));
            if (distance > 55) {
                return -1;
            }
            previous = bearing;
        }
        return -1;
    }

    /**
     * Wraps a bearing difference into [-180, 180], e.g. 350 becomes -10.
     */
    private static double signed(double value) {
        while (value > 180) value -= 360;
        while (value < -180) value += 360;
        return value;
    }
}
