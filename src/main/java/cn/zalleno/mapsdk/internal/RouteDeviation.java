/*
 * Judges whether a fix has left a route polyline by three tests: distance to the nearest segment,
 * moving past the route end, and heading against the nearest segment. Projection uses a flat
 * approximation scaled by cos of the segment start latitude. Distances come from
 * OfflineRouter.distanceMeters. bearing() and angle() also supply segment directions and heading
 * differences to RoadNetworkMatcher.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;

/** Off-route checks of a location sample against a route geometry. */
public final class RouteDeviation {
    /**
     * Null inputs and accuracy outside (0, 60] m or non-finite never count as off-route.
     */
    public static boolean isOffRoute(ZallenoRoute route, ZallenoLocationSample fix) {
        if (route == null || fix == null || !Float.isFinite(fix.getAccuracyMeters())
                || fix.getAccuracyMeters() <= 0 || fix.getAccuracyMeters() > 60) return false;
        // Find the nearest segment and the unclamped projection fraction on it.
        List<ZallenoLatLng> g = route.getGeometry();
        // fraction keeps the unclamped t so later checks can tell whether the fix projects inside
        // its segment.
        double distance = Double.POSITIVE_INFINITY, fraction = 0;
        int segment = -1;
        for (int i = 1; i < g.size(); i++) {
            double t = fraction(fix.getLocation(), g.get(i - 1), g.get(i));
            double clamped = Math.max(0, Math.min(1, t));
            ZallenoLatLng a = g.get(i - 1), b = g.get(i);
            double d = OfflineRouter.distanceMeters(fix.getLocation(),
                    new ZallenoLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude())
                            * clamped, a.getLongitude() + (b.getLongitude() - a.getLongitude())
                            * clamped));
            // Strict comparison keeps the earlier segment on ties.
            if (d < distance) { distance = d; fraction = t; segment = i; }
        }
        // A one-point route is compared against 1.5 × accuracy with a 30 m floor; an empty route
        // is never off.
        if (segment < 0) return !g.isEmpty() && OfflineRouter.distanceMeters(
                fix.getLocation(), g.get(0)) > Math.max(30, fix.getAccuracyMeters() * 1.5);
        // Threshold is 1.5 × accuracy with a 25 m floor: accuracy 20 gives 30 m.
        if (distance > Math.max(25, fix.getAccuracyMeters() * 1.5)) return true;
        // Moving on past the end of the route counts as off-route.
        if (RouteDisplayMatcher.beyondEnd(g, fix.getLocation()) && fix.getSpeedMetersPerSecond() > 1.5
                && OfflineRouter.distanceMeters(fix.getLocation(), g.get(g.size() - 1))
                > Math.max(10, fix.getAccuracyMeters())) return true;
        // Heading tests need at least 2 m/s, a finite bearing and accuracy of 20 m or better.
        if (fix.getSpeedMetersPerSecond() < 2 || !Float.isFinite(fix.getBearingDegrees())
                || fix.getAccuracyMeters() > 20) return false;
        double direction = bearing(g.get(segment - 1), g.get(segment));
        // Past the end of the segment, compare against the next segment's heading.
        if (fraction >= 1 && segment < g.size() - 1
                && distance > Math.max(8, fix.getAccuracyMeters())) direction =
                bearing(g.get(segment), g.get(segment + 1));
        // Off when the heading differs by more than 65° beyond max(8, accuracy) meters, or by more
        // than 140° while projecting strictly inside the segment, even close to it.
        double diff = angle(direction, fix.getBearingDegrees());
        return diff > 65 && distance > Math.max(8, fix.getAccuracyMeters())
                || diff > 140 && fraction > 0 && fraction < 1;
    }

    /**
     * Returns positive infinity for a route with fewer than two points.
     */
    public static double distanceToRoute(ZallenoRoute route, ZallenoLatLng p) {
        double best = Double.POSITIVE_INFINITY; List<ZallenoLatLng> g = route.getGeometry();
        for (int i = 1; i < g.size(); i++) {
            ZallenoLatLng a = g.get(i - 1), b = g.get(i);
            double t = Math.max(0, Math.min(1, fraction(p, a, b)));
            best = Math.min(best, OfflineRouter.distanceMeters(p, new ZallenoLatLng(
                    a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                    a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t)));
        }
        return best;
    }
    /**
     * 0 at a, 1 at b, and outside [0, 1] beyond the ends; a zero-length segment gives 0.
     */
    private static double fraction(ZallenoLatLng p, ZallenoLatLng a, ZallenoLatLng b) {
        double k = Math.cos(Math.toRadians(a.getLatitude()));
        double x = (b.getLongitude() - a.getLongitude()) * k, y = b.getLatitude() - a.getLatitude();
        double length = x * x + y * y;
        return length == 0 ? 0 : ((p.getLongitude() - a.getLongitude()) * k * x
                + (p.getLatitude() - a.getLatitude()) * y) / length;
    }
    /**
     * Initial great-circle bearing normalized to [0, 360): 0 is north and 90 is east.
     */
    public static double bearing(ZallenoLatLng a, ZallenoLatLng b) {
        double from = Math.toRadians(a.getLatitude()), to = Math.toRadians(b.getLatitude());
        double dl = Math.toRadians(b.getLongitude() - a.getLongitude());
        return (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(to),
                Math.cos(from) * Math.sin(to) - Math.sin(from) * Math.cos(to) * Math.cos(dl))) + 360) % 360;
    }
    /**
     * Smallest difference in [0, 180]: angle(350, 10) gives (340 + 540) % 360 = 160, and |160 -
     * 180| = 20.
     */
    public static double angle(double a, double b) { return Math.abs((a - b + 540) % 360 - 180); }
}
