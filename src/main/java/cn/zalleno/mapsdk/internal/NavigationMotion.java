/*
 * Turns raw navigation fixes into smoothly animated marker frames. accept() makes each fix the new
 * target, starting from wherever the marker is currently drawn, and measures both positions along
 * the route polyline with a cumulative-distance table. frame(now) interpolates position and
 * bearing over a short duration, then extrapolates ahead at the fix's speed up to the end of the
 * segment the fix lies on. Without a route, position moves in a straight line between coordinates.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;

public final class NavigationMotion {
    public static final class Frame {
        public final ZallenoLatLng location;
        public final float bearing;

        Frame(ZallenoLatLng location, double bearing) {
            this.location = location;
            // Folds any bearing into [0, 360): -30 gives (-30 + 360) % 360 = 330, because Java's %
            // keeps the sign of a negative dividend.
            this.bearing = (float) ((bearing % 360d + 360d) % 360d);
        }
    }

    private final StationaryPositionFilter stationary = new StationaryPositionFilter();
    private ZallenoRoute route;
    private double[] cumulative;
    private Frame from;
    private Frame target;
    private Frame displayed;
    private long received;
    private long lastTimestamp = Long.MIN_VALUE;
    private double speed;
    private double heldExtra;
    private double fromMeters;
    private double targetMeters;
    private double segmentEnd;
    private boolean routeTransition;
    private double duration = 650;

    public void reset() {
        target = from = displayed = null;
        route = null;
        cumulative = null;
        heldExtra = 0;
        routeTransition = false;
        stationary.reset();
        lastTimestamp = Long.MIN_VALUE;
    }

    /**
     * Drops fixes recorded before the last accepted one, and repeats with the same time, point and
     * bearing. routeAtFix is compared by identity, so a new but equal route object counts as a
     * route change and rebuilds the distance table.
     */
    public void accept(ZallenoLocationSample location, ZallenoLatLng point, double bearing, ZallenoRoute routeAtFix, long now) {
        if (location.getRecordedAtMillis() < lastTimestamp) return;
        if (location.getRecordedAtMillis() == lastTimestamp && target != null
                && target.location.getLatitude() == point.getLatitude()
                && target.location.getLongitude() == point.getLongitude()
                && RouteDeviation.angle(target.bearing, bearing) < .001) return;
        lastTimestamp = location.getRecordedAtMillis();
        // Reported speeds strictly between 0 and 1.2 m/s bypass the stationary filter and clear
        // it.
        boolean fielded = location.hasSpeed() && location.getSpeedMetersPerSecond() > 0
                && location.getSpeedMetersPerSecond() < 1.2;
        if (fielded) stationary.reset();
        ZallenoLatLng stable = fielded ? location.getLocation() : stationary.apply(location);
        // Reference comparison: when the filter substitutes a held position, it replaces the given
        // point and the previous target bearing is kept.
        if (stable != location.getLocation()) {
            point = stable;
            if (target != null) bearing = target.bearing;
        }
        // Where the marker is drawn right now, taken before the target changes; this call may also
        // raise heldExtra, which previousExtra captures for the hold check below.
        Frame origin = frame(now);
        double previousExtra = heldExtra;
        boolean sameRoute = route == routeAtFix;
        route = routeAtFix;
        target = new Frame(point, bearing);
        received = now;
        heldExtra = 0;
        if (!sameRoute) {
            cumulative = route == null ? null : new double[route.getGeometry().size()];
            if (cumulative != null) {
                for (int i = 1; i < cumulative.length; i++)
                    cumulative[i] = cumulative[i - 1]
                            + OfflineRouter.distanceMeters(route.getGeometry().get(i - 1), route.getGeometry().get(i));
            }
        }
        // Speed counts only when finite with an accuracy in (0, 25] m, is capped at 55 m/s, and
        // becomes zero below 1.2 m/s, which disables extrapolation.
        speed = Float.isFinite(location.getSpeedMetersPerSecond())
                && location.getAccuracyMeters() > 0 && location.getAccuracyMeters() <= 25
                ? Math.max(0, Math.min(55, location.getSpeedMetersPerSecond())) : 0;
        if (speed < 1.2) speed = 0;
        double gap = origin == null ? Double.POSITIVE_INFINITY
                : OfflineRouter.distanceMeters(origin.location, point);
        // Example: after a route change with the marker 20 m from the fix, gap 20 <= 25 blends; at
        // 30 m the marker jumps, and over 50 m it jumps even on the same route.
        routeTransition = !sameRoute && origin != null && gap <= 25;
        if (origin == null || (!sameRoute && !routeTransition)
                || gap > 50) from = displayed = target;
        else from = origin;
        duration = speed == 0 && !fielded ? 250 : 650;
        if (route != null) {
            double[] projected = along(point);
            targetMeters = projected[0];
            segmentEnd = projected[1];
            fromMeters = along(from.location)[0];
            // When old and new positions are more than 60 m apart along the route, the animation
            // starts at the fix instead of sliding along the polyline.
            if (Math.abs(targetMeters - fromMeters) > 60) {
                from = target;
                fromMeters = targetMeters;
                routeTransition = false;
            }
            // A positive lag means the drawn marker is already ahead of the fix, typically from
            // extrapolation. If that lead is within max(3 m, previous extrapolation) while moving
            // and heading within 60 degrees of the route point 5 m ahead, the target is held at
            // the current position with zero speed, so the marker does not step back.
            double lag = fromMeters - targetMeters;
            ZallenoLatLng ahead = at(Math.min(cumulative[cumulative.length - 1], targetMeters + 5));
            if (sameRoute && speed >= 1.2 && lag > 0 && lag <= Math.max(3, previousExtra)
                    && OfflineRouter.distanceMeters(point, ahead) > 1
                    && RouteDeviation.angle(bearing, RouteDeviation.bearing(point, ahead)) < 60) {
                targetMeters = fromMeters;
                segmentEnd = Math.max(segmentEnd, fromMeters);
                speed = 0;
            }
        }
    }

    public Frame frame(long now) {
        return frame(now, Double.NaN);
    }

    public Frame frame(long now, double manualBearing) {
        if (target == null) return null;
        double age = Math.max(0, now - received);
        double t = Math.min(1, age / duration);
        boolean manualActive = Double.isFinite(manualBearing) && age <= 3000
                && RouteDeviation.angle(manualBearing, target.bearing) <= 25;
        // Extrapolation starts once the animation ends: at 10 m/s, age 1650 ms and duration 650
        // ms, min(0.6, 1.0) s gives 6 m; a manual bearing within 25 degrees of the target, given
        // within 3 s of the fix, allows up to 2 s.
        double extra = route == null ? 0
                : speed * Math.min(manualActive ? 2 : .6, Math.max(0, (age - duration) / 1000));
        // Kept at its maximum so the marker does not retreat between fixes; accept() resets it to
        // zero.
        heldExtra = Math.max(heldExtra, extra);
        extra = heldExtra;
        ZallenoLatLng point;
        if (route != null) {
            double position = fromMeters + (targetMeters - fromMeters) * t;
            point = at(Math.min(segmentEnd, position + extra));
            if (routeTransition && t < 1) point = new ZallenoLatLng(
                    from.location.getLatitude() + (point.getLatitude() - from.location.getLatitude()) * t,
                    from.location.getLongitude() + (point.getLongitude() - from.location.getLongitude()) * t);
        } else point = new ZallenoLatLng(
                from.location.getLatitude() + (target.location.getLatitude() - from.location.getLatitude()) * t,
                from.location.getLongitude() + (target.location.getLongitude() - from.location.getLongitude()) * t);
        // Shortest turn: from 350 to 10, (10 - 350 + 540) % 360 - 180 = 20 degrees.
        double delta = ((target.bearing - from.bearing + 540f) % 360f) - 180f;
        displayed = new Frame(point, from.bearing + delta * t);
        return displayed;
    }

    /**
     * Projects point onto each segment using a flat approximation scaled by cos(latitude), keeps
     * the nearest, and returns its distance along the route and the cumulative distance at that
     * segment's end.
     */
    private double[] along(ZallenoLatLng point) {
        List<ZallenoLatLng> coordinates = route.getGeometry();
        double before = 0, cross = Double.POSITIVE_INFINITY, distance = 0, segment = 0;
        for (int i = 1; i < coordinates.size(); i++) {
            ZallenoLatLng a = coordinates.get(i - 1), b = coordinates.get(i);
            double length = cumulative[i] - cumulative[i - 1];
            double scale = Math.cos(Math.toRadians(a.getLatitude()));
            double dx = (b.getLongitude() - a.getLongitude()) * scale;
            double dy = b.getLatitude() - a.getLatitude();
            double ratio = Math.max(0, Math.min(1,
                    ((point.getLongitude() - a.getLongitude()) * scale * dx
                            + (point.getLatitude() - a.getLatitude()) * dy)
                    / (dx * dx + dy * dy == 0 ? 1 : dx * dx + dy * dy)));
            ZallenoLatLng candidate = new ZallenoLatLng(
                    a.getLatitude() + (b.getLatitude() - a.getLatitude()) * ratio,
                    a.getLongitude() + (b.getLongitude() - a.getLongitude()) * ratio);
            double n = OfflineRouter.distanceMeters(point, candidate);
            if (n < cross) {
                cross = n;
                distance = before + ratio * length;
                segment = cumulative[i];
            }
            before = cumulative[i];
        }
        return new double[]{distance, segment};
    }

    private ZallenoLatLng at(double distance) {
        List<ZallenoLatLng> coordinates = route.getGeometry();
        if (coordinates.size() < 2 || distance >= cumulative[cumulative.length - 1])
            return coordinates.get(coordinates.size() - 1);
        int low = 1;
        // Finds the first vertex whose cumulative distance reaches the target: with [0, 100, 250]
        // and 180 it lands on index 2, giving a ratio of 80 / 150.
        for (int high = cumulative.length - 1; low < high; ) {
            int middle = (low + high) >>> 1;
            if (cumulative[middle] < distance) low = middle + 1;
            else high = middle;
        }
        int index = low;
        while (index < cumulative.length - 1 && cumulative[index] <= cumulative[index - 1]) index++;
        ZallenoLatLng a = coordinates.get(index - 1), b = coordinates.get(index);
        double ratio = cumulative[index] - cumulative[index - 1] <= 0 ? 0
                : Math.max(0, Math.min(1, (distance - cumulative[index - 1])
                / (cumulative[index] - cumulative[index - 1])));
        return new ZallenoLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * ratio,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * ratio);
    }
}
