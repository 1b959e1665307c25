/*
 * Decides when a manually selected route may be abandoned: select() arms the guard and clears its
 * counters, and allow() checks each location fix. While the guard is armed, allow() returns true
 * only after at least three strong off-route fixes in an unbroken streak spanning at least 2000 ms
 * of the caller's clock. Fixes are ordered by their recorded time, and a gap, a poor fix or a weak
 * signal restarts the streak.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

/**
 * Requires a sustained, strong off-route signal before a manually selected route is given up.
 */
public final class ManualRouteGuard {

    private boolean active;
    /**
     * Long.MIN_VALUE means no fix has been seen since select(), and -1 means no streak is running.
     */
    private long timestamp = Long.MIN_VALUE;
    private long strongSince = -1;
    private int strongSamples;

    public void select() {
        active = true;
        timestamp = Long.MIN_VALUE;
        strongSince = -1;
        strongSamples = 0;
    }

    public void reset() {
        // Only the active flag is cleared here; the counters are reset by the next select().
        active = false;
    }

    public boolean isSelected() {
        return active;
    }

    /**
     * Returns whether the manually selected route may be abandoned for the given fix.
     */
    public boolean allow(ZallenoRoute route, ZallenoLocationSample fix, boolean offRoute, long now) {
        if (!active) return true;
        // Fixes that are older or repeated are refused without touching the streak.
        if (fix.getRecordedAtMillis() <= timestamp) return false;
        // More than 4000 ms between recorded fix times breaks the streak.
        if (timestamp != Long.MIN_VALUE && fix.getRecordedAtMillis() - timestamp > 4000) {
            strongSince = -1;
            strongSamples = 0;
        }
        timestamp = fix.getRecordedAtMillis();
        if (!Float.isFinite(fix.getAccuracyMeters()) || fix.getAccuracyMeters() <= 0
                || fix.getAccuracyMeters() > 30) {
            strongSince = -1;
            strongSamples = 0;
            return false;
        }
        // If the route is null or all its segments have zero length, nearest stays at MAX_VALUE
        // and any off-route fix counts as strong by distance.
        double nearest = Double.MAX_VALUE;
        double direction = 0;
        if (route != null) {
            for (int i = 1; i < route.getGeometry().size(); i++) {
                ZallenoLatLng a = route.getGeometry().get(i - 1);
                ZallenoLatLng b = route.getGeometry().get(i);
                ZallenoLatLng p = fix.getLocation();
                double scale = Math.cos(Math.toRadians(a.getLatitude()));
                double x = (b.getLongitude() - a.getLongitude()) * scale;
                double y = b.getLatitude() - a.getLatitude();
                double den = x * x + y * y;
                if (den == 0) continue;
                double t = Math.max(0, Math.min(1, ((p.getLongitude() - a.getLongitude()) * scale * x
                        + (p.getLatitude() - a.getLatitude()) * y) / den));
                ZallenoLatLng q = new ZallenoLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                        a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
                double d = OfflineRouter.distanceMeters(p, q);
                if (d < nearest) {
                    nearest = d;
                    direction = RouteDeviation.bearing(a, b);
                }
            }
        }
        // Strong means off-route and either farther than max(25, 1.5 × accuracy), which is 30 m
        // for an accuracy of 20, or moving at 2 m/s or more with a bearing over 75° from the
        // nearest segment.
        boolean strong = offRoute && (nearest > Math.max(25, fix.getAccuracyMeters() * 1.5)
                || fix.getSpeedMetersPerSecond() >= 2 && Float.isFinite(fix.getBearingDegrees())
                && RouteDeviation.angle(direction, fix.getBearingDegrees()) > 75);
        if (!strong) {
            strongSince = -1;
            strongSamples = 0;
            return false;
        }
        if (strongSince < 0) strongSince = now;
        strongSamples++;
        // The streak is timed with `now`, not fix times; strong fixes at now 0, 1000 and 2000 make
        // the third call return true.
        return strongSamples >= 3 && now - strongSince >= 2000;
    }
}
