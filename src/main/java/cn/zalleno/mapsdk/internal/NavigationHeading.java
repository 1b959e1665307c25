/*
 * Computes directions along a route polyline. incoming and outgoing use walk to find the point a
 * given distance behind or ahead of a vertex along the line, and take the bearing between that
 * point and the vertex. forward projects a location onto each segment and returns the bearing of
 * the best-scoring one, optionally filtered and penalised by a known heading.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.List;

/** Headings along route geometry. */
public final class NavigationHeading {

    private NavigationHeading() { }

    public static double incoming(List<ZallenoLatLng> geometry, int index, double window) {
        // index must be a valid position. Near the start the walk stops at the first vertex, so
        // the window can be shorter than requested.
        return RouteDeviation.bearing(walk(geometry, index, -1, window), geometry.get(index));
    }

    public static double outgoing(List<ZallenoLatLng> geometry, int index, double window) {
        return RouteDeviation.bearing(geometry.get(index), walk(geometry, index, 1, window));
    }

    /**
     * Direction of the route segment closest to {@code location}. When a heading
     * is known, segments more than 70 degrees off it are skipped and the
     * remaining ones get a small penalty for the angle difference.
     */
    public static double forward(List<ZallenoLatLng> geometry,
                                 ZallenoLatLng location,
                                 double heading) {
        double bestDistance = Double.POSITIVE_INFINITY;
        double bestBearing = Double.NaN;
        for (int i = 1; i < geometry.size(); i++) {
            ZallenoLatLng a = geometry.get(i - 1), b = geometry.get(i);
            // Skipping segments under 0.2 m also keeps the projection denominator away from zero.
            if (OfflineRouter.distanceMeters(a, b) < 0.2d) continue;
            // Longitude differences are scaled by the cosine of a's latitude, so the projection
            // works on a locally flat grid.
            double cosine = Math.cos(Math.toRadians(a.getLatitude()));
            double eastExtent = (b.getLongitude() - a.getLongitude()) * cosine;
            double northExtent = b.getLatitude() - a.getLatitude();
            double along = ((location.getLongitude() - a.getLongitude()) * cosine * eastExtent
                    + (location.getLatitude() - a.getLatitude()) * northExtent)
                    / (eastExtent * eastExtent + northExtent * northExtent);
            // Clamping keeps the foot on the segment; a location beyond b gives along above 1,
            // which is clamped to 1, and the foot becomes b.
            along = Math.max(0d, Math.min(1d, along));
            ZallenoLatLng foot = new ZallenoLatLng(
                    a.getLatitude() + along * (b.getLatitude() - a.getLatitude()),
                    a.getLongitude() + along * (b.getLongitude() - a.getLongitude()));
            double bearing = RouteDeviation.bearing(a, b);
            double score = OfflineRouter.distanceMeters(location, foot);
            if (Double.isFinite(heading)) {
                double difference = RouteDeviation.angle(bearing, heading);
                if (difference > 70d) continue;
                // The penalty is one metre per 10 degrees, so a 30 degree difference adds 3 m.
                // Since segments over 70 degrees are skipped, the penalty stays below 7 m.
                score += Math.min(8d, difference / 10d);
            }
            if (score < bestDistance) {
                bestDistance = score;
                bestBearing = bearing;
            }
        }
        // NaN when no segment qualifies: fewer than two points, every segment shorter than 0.2 m,
        // or every segment too far from the heading.
        return bestBearing;
    }

    /**
     * For example, with a 25 m window and segments of 10 m and 30 m, 15 m remain after the first;
     * the point lands halfway along the second. Zero-length segments are passed over, and running
     * out of geometry returns the last vertex reached.
     */
    private static ZallenoLatLng walk(List<ZallenoLatLng> geometry, int index, int step, double meters) {
        ZallenoLatLng result = geometry.get(index);
        double remaining = meters;
        for (int i = index + step; i >= 0 && i < geometry.size(); i += step) {
            ZallenoLatLng next = geometry.get(i);
            double segment = OfflineRouter.distanceMeters(result, next);
            if (segment >= remaining && segment > 0d) {
                double fraction = remaining / segment;
                return new ZallenoLatLng(
                        result.getLatitude() + (next.getLatitude() - result.getLatitude()) * fraction,
                        result.getLongitude() + (next.getLongitude() - result.getLongitude()) * fraction);
            }
            remaining -= segment;
            result = next;
        }
        return result;
    }
}
