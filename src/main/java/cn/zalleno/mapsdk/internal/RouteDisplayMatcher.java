/*
 * Decides, for display only, whether a location fix is drawn on a route polyline or left where it
 * was measured. match rejects poor fixes and fixes past the route end (through beyondEnd), then
 * projects the fix onto each segment. It keeps the nearest projection only if it lies within 12 m,
 * agrees with the travel heading and is not close to a sharp vertex. fraction, bearing and angle
 * are shared geometry helpers, and nothing is stored between calls.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;

/** Conservatively snaps a raw fix for display only to the nearest supplied route polyline. */
public final class RouteDisplayMatcher {

    private RouteDisplayMatcher() {}

    /** Returns the route-projected point when it is near the ordered route and the raw path is not contradictory. */
    public static ZallenoLatLng match(ZallenoRoute route, ZallenoLocationSample sample) {
        ZallenoLatLng raw = sample.getLocation();
        // A NaN accuracy passes both comparisons, so the isFinite test is what rejects it; zero
        // accuracy or accuracy above 25 m also leaves the fix raw.
        if (route == null || sample.getAccuracyMeters() <= 0f || sample.getAccuracyMeters() > 25f
                || !Float.isFinite(sample.getAccuracyMeters())) return raw;
        List<ZallenoLatLng> points = route.getGeometry(); if (points.size() < 2 || beyondEnd(points, raw)) return raw;
        double best = Double.POSITIVE_INFINITY; ZallenoLatLng projection = null; int segment = -1;
        for (int i = 1; i < points.size(); i++) {
            ZallenoLatLng a = points.get(i - 1), b = points.get(i);
            double t = fraction(raw, a, b);
            // A zero-length segment gives NaN from fraction. Projections that fall outside a
            // segment are skipped, so a fix on the outside of a bend may match neither
            // neighbouring segment.
            if (!Double.isFinite(t) || t < 0 || t > 1) continue;
            ZallenoLatLng projected = new ZallenoLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                    a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
            double distance = OfflineRouter.distanceMeters(raw, projected);
            // segment holds the end index of the winning segment, so its start vertex is segment -
            // 1.
            if (distance < best) { best = distance; projection = projected; segment = i; }
        }
        if (projection == null || best > 12.0) return raw;
        double path = bearing(points.get(segment - 1), points.get(segment));
        // Heading is checked only at 1.2 m/s or more; then a missing bearing, or one more than 35
        // degrees off the segment, keeps the fix raw.
        if (sample.getSpeedMetersPerSecond() >= 1.2f && (!Float.isFinite(sample.getBearingDegrees())
                || angle(path, sample.getBearingDegrees()) > 35.0)) return raw;
        // Visits the winning segment's two end vertices but never the route's first or last point,
        // which have no turn; for example, segment 1 visits only vertex 1. Near a bend above 25
        // degrees, a fix more than 4 m off the line stays unsnapped.
        for (int i = Math.max(1, segment - 1); i <= Math.min(points.size() - 2, segment); i++) {
            if (OfflineRouter.distanceMeters(raw, points.get(i)) < 20.0 && best > 4.0
                    && angle(bearing(points.get(i - 1), points.get(i)), bearing(points.get(i), points.get(i + 1))) > 25.0)
                return raw;
        }
        return projection;
    }

    /** Tells whether the raw fix lies past the route's final point, so it is kept unsnapped. */
    public static boolean beyondEnd(List<ZallenoLatLng> points, ZallenoLatLng raw) {
        if (points.size() < 2) return false;
        ZallenoLatLng end = points.get(points.size() - 1);
        double finish = OfflineRouter.distanceMeters(raw, end);
        // Fixes more than 80 m from the last point are never treated as past the end.
        if (finish > 80.0) return false;
        for (int i = 1; i < points.size(); i++) {
            ZallenoLatLng a = points.get(i - 1), b = points.get(i);
            double t = Math.max(0.0, Math.min(1.0, fraction(raw, a, b)));
            if (!Double.isFinite(t)) continue;
            ZallenoLatLng projection = new ZallenoLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                    a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
            // If any point on the route, with the projection clamped to its segment, is more than
            // 2 m closer than the end, the fix belongs to the route body.
            if (OfflineRouter.distanceMeters(raw, projection) < finish - 2.0) return false;
        }
        // Walks back to the last vertex more than 1 m from the end and extends that chord. (t - 1)
        // * length is how far the fix lies past the end: t of 1.2 on a 50 m chord gives 10 m,
        // which exceeds 5 m.
        for (int i = points.size() - 2; i >= 0; i--) {
            double segment = OfflineRouter.distanceMeters(points.get(i), end);
            if (segment > 1.0) return (fraction(raw, points.get(i), end) - 1.0) * segment > 5.0;
        }
        return false;
    }

    /**
     * Projection parameter of p on a-b in a local plane, with longitude scaled by the cosine of
     * a's latitude; it is 0 at a, 1 at b, and NaN when a equals b.
     */
    private static double fraction(ZallenoLatLng p, ZallenoLatLng a, ZallenoLatLng b) {
        double x = Math.cos(Math.toRadians(a.getLatitude())) * (b.getLongitude() - a.getLongitude()),
               y = b.getLatitude() - a.getLatitude(),
               px = Math.cos(Math.toRadians(a.getLatitude())) * (p.getLongitude() - a.getLongitude()),
               py = p.getLatitude() - a.getLatitude();
        return (px * x + py * y) / (x * x + y * y);
    }

    /**
     * Initial great-circle bearing from a to b in degrees, shifted into the range 0 to 360.
     */
    private static double bearing(ZallenoLatLng a, ZallenoLatLng b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude()),
                dlon = Math.toRadians(b.getLongitude() - a.getLongitude());
        return (Math.toDegrees(Math.atan2(Math.sin(dlon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dlon))) + 360.0) % 360.0;
    }

    /**
     * Smallest difference between two headings, from 0 to 180: 350 and 10 give (340 + 540) % 360 -
     * 180 = -20, so the result is 20.
     */
    private static double angle(double a, double b) { return Math.abs((a - b + 540.0) % 360.0 - 180.0); }
}
