package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.model.LatLng;

import java.util.List;
import java.util.Objects;

/// Static map geometry helpers.
public final class MapUtils {
    private MapUtils() {
    }

    /// Computes the area of the rectangle spanned by two corners.
    public static float calculateArea(LatLng leftTop, LatLng rightBottom) {
        return AMapUtils.calculateArea(leftTop, rightBottom);
    }

    /// Computes the area of a polygon given by ordered points.
    public static float calculateArea(List<LatLng> points) {
        return AMapUtils.calculateArea(points);
    }

    /// Tests whether the point lies inside or on the edge of the polygon, with longitudes unwrapped
    /// across the antimeridian.
    static boolean contains(LatLng point, List<LatLng> points) {
        Objects.requireNonNull(point);
        if (points.size() < 3) return false;
        boolean inside = false;
        // x is the edge start's longitude relative to the point, wrapped into -180..180. Later
        // vertices add wrapped deltas, so an edge from 179 to -179 moves by 2, not -358.
        double x = delta(points.get(0).longitude - point.longitude);
        for (int i = 0; i < points.size(); i++) {
            LatLng a = points.get(i), b = points.get((i + 1) % points.size());
            double next = x + delta(b.longitude - a.longitude);
            double y = a.latitude - point.latitude, ny = b.latitude - point.latitude;
            double cross = x * ny - next * y;
            // A near-zero cross product inside the edge's box means the point lies on the edge,
            // which counts as inside.
            if (Math.abs(cross) <= 1e-12 && Math.min(x, next) <= 0 && Math.max(x, next) >= 0
                    && Math.min(y, ny) <= 0 && Math.max(y, ny) >= 0) return true;
            // The ray is cast toward positive x. Each edge straddling the point's latitude east of
            // it flips the state.
            if ((y > 0) != (ny > 0) && 0 < (next - x) * -y / (ny - y) + x) inside = !inside;
            x = next;
        }
        return inside;
    }

    private static double delta(double value) {
        // The second modulo handles negative inputs. Examples: 190 becomes -170, and -190 becomes
        // 170.
        return ((value + 540) % 360 + 360) % 360 - 180;
    }

    /// Returns the spherical great-circle distance in meters between two coordinates.
    public static double calculateLineDistance(LatLng from, LatLng to) {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);
        double lat = Math.toRadians(to.latitude - from.latitude);
        double lon = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(lat / 2) * Math.sin(lat / 2)
                + Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude))
                * Math.sin(lon / 2) * Math.sin(lon / 2);
        // Haversine on a 6,371,000 m sphere. Clamping a to 0..1 keeps rounding error from
        // producing NaN.
        return 2 * 6_371_000 * Math.atan2(Math.sqrt(Math.max(0, Math.min(1, a))), Math.sqrt(Math.max(0, 1 - a)));
    }
}
