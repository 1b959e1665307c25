/*
 * Derives a camera heading from the route corridor ahead of the vehicle and holds it against small
 * swings. corridor computes the raw heading by snapping the position onto the route and looking up
 * to 60 m ahead. update resamples that value at most every 400 ms and changes the held heading
 * only after a large enough change has lasted long enough. The instance is stateful and meant for
 * one camera, and changing the corridor list instance restarts sampling.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.List;

/** Match the turn/departure corridor with hysteresis against projection jitter. */
public final class NavigationCameraHeading {

    /**
     * Compared by reference, so passing a new list with the same points still counts as a route
     * change.
     */
    private List<ZallenoLatLng> route;
    private double held = Double.NaN;
    private double candidate = Double.NaN;
    private double desired;
    private long sampledAt = Long.MIN_VALUE;
    private long candidateAt;

    public void reset() {
        route = null;
        held = candidate = Double.NaN;
        sampledAt = Long.MIN_VALUE;
    }

    public double update(List<ZallenoLatLng> corridor, ZallenoLatLng position,
                         double fallback, long nowMs) {
        // A new corridor forces an immediate resample and drops any pending candidate, while the
        // held heading is kept.
        if (corridor != route) {
            route = corridor;
            sampledAt = Long.MIN_VALUE;
            candidate = Double.NaN;
        }
        // Resamples on the first call, when the clock goes backwards, or after 400 ms. Between
        // samples the cached desired value is reused.
        if (sampledAt == Long.MIN_VALUE || nowMs < sampledAt
                || nowMs - sampledAt >= 400L) {
            desired = corridor(corridor, position, fallback);
            sampledAt = nowMs;
        }
        if (!Double.isFinite(desired)) {
            return Double.isFinite(held) ? held : 0d;
        }
        // The first finite heading is taken at once, with no confirmation delay.
        if (!Double.isFinite(held)) return held = desired;
        double delta = RouteDeviation.angle(held, desired);
        // Changes of up to 18 degrees are treated as jitter, so the held heading stays and any
        // pending candidate is dropped.
        if (delta <= 18d) {
            candidate = Double.NaN;
            return held;
        }
        // The timer restarts when no candidate is pending or when the new desired heading lies on
        // the other side of held from the candidate. Drift on the same side keeps the original
        // start time.
        if (!Double.isFinite(candidate)
                || signed(held, candidate) * signed(held, desired) < 0d) {
            candidate = desired;
            candidateAt = nowMs;
        }
        // Large turns are confirmed faster. For held 90 and desired 150 (delta 60), 300 ms is
        // enough; for desired 120 (delta 30), it takes 700 ms. held then becomes the latest
        // desired heading, not the first candidate.
        long confirmMs = delta >= 45d ? 300L : 700L;
        if (nowMs - candidateAt >= confirmMs) {
            held = desired;
            candidate = Double.NaN;
        }
        return held;
    }

    /**
     * Signed difference wrapped to -180..180. For from 350 and to 10: (10 - 350 + 540) % 360 - 180
     * = 20.
     */
    private static double signed(double from, double to) {
        return ((to - from + 540d) % 360d) - 180d;
    }

    static double corridor(List<ZallenoLatLng> route,
                           ZallenoLatLng position, double fallback) {
        if (route == null || route.size() < 2 || position == null) {
            return fallback;
        }
        int nearestIndex = -1;
        double nearestScore = Double.POSITIVE_INFINITY;
        double nearestDistance = Double.POSITIVE_INFINITY;
        ZallenoLatLng nearestPoint = null;
        for (int index = 0; index < route.size() - 1; index++) {
            ZallenoLatLng from = route.get(index);
            ZallenoLatLng to = route.get(index + 1);
            // Uses a flat local projection, scaling longitude by the cosine of the segment start
            // latitude, which is adequate for short segments.
            double longitudeScale = Math.cos(Math.toRadians(from.getLatitude()));
            double segmentX = (to.getLongitude() - from.getLongitude())
                    * longitudeScale;
            double segmentY = to.getLatitude() - from.getLatitude();
            double lengthSq = segmentX * segmentX + segmentY * segmentY;
            // Segments of near-zero length are skipped, which avoids dividing by zero in the
            // projection fraction.
            if (lengthSq < 1e-18) continue;
            double fraction = Math.max(0d, Math.min(1d,
                    ((position.getLongitude() - from.getLongitude())
                            * longitudeScale * segmentX
                            + (position.getLatitude() - from.getLatitude())
                            * segmentY) / lengthSq));
            ZallenoLatLng projection = new ZallenoLatLng(
                    from.getLatitude()
                            + fraction * (to.getLatitude() - from.getLatitude()),
                    from.getLongitude()
                            + fraction * (to.getLongitude()
                            - from.getLongitude()));
            double distance = OfflineRouter.distanceMeters(position, projection);
            nearestDistance = Math.min(nearestDistance, distance);
            // Distance in metres plus angle to the fallback heading divided by 90, so a segment
            // facing 90 degrees away costs one extra metre. This breaks near-ties at junctions in
            // favour of the current direction.
            double score = distance + (Double.isFinite(fallback)
                    ? RouteDeviation.angle(fallback,
                    RouteDeviation.bearing(from, to)) / 90d : 0d);
            if (score < nearestScore) {
                nearestScore = score;
                nearestIndex = index;
                nearestPoint = projection;
            }
        }
        // nearestDistance is the minimum over all segments, not just the chosen one. If the
        // vehicle is more than 25 m from every segment, the route is ignored and the fallback
        // returned.
        if (nearestIndex < 0 || nearestDistance > 25d) return fallback;
        double local = RouteDeviation.bearing(
                route.get(nearestIndex), route.get(nearestIndex + 1));
        ZallenoLatLng end = nearestPoint;
        ZallenoLatLng cursor = nearestPoint;
        double remaining = 60d;
        // Walks forward up to 60 m from the projected point and stops at the first segment turning
        // more than 35 degrees from the local bearing, so the heading looks along the straight run
        // ahead and not across a turn.
        for (int index = nearestIndex; index < route.size() - 1
                && remaining > 0d; index++) {
            ZallenoLatLng from = route.get(index);
            ZallenoLatLng to = route.get(index + 1);
            double length = OfflineRouter.distanceMeters(cursor, to);
            // Points closer than 0.2 m are stepped over without a bearing check.
            if (length < 0.2d) {
                cursor = to;
                continue;
            }
            if (RouteDeviation.angle(local,
                    RouteDeviation.bearing(from, to)) > 35d) {
                break;
            }
            // Interpolates between cursor and the segment end; used is 1 when the whole segment
            // fits in the remaining distance.
            double used = Math.min(1d, remaining / length);
            end = new ZallenoLatLng(
                    cursor.getLatitude()
                            + used * (to.getLatitude() - cursor.getLatitude()),
                    cursor.getLongitude()
                            + used * (to.getLongitude() - cursor.getLongitude()));
            remaining -= length;
            cursor = to;
        }
        // If the look-ahead reached less than 3 m, for example at a sharp turn right after the
        // projection, the nearest segment's own bearing is used instead.
        return OfflineRouter.distanceMeters(nearestPoint, end) >= 3d
                ? RouteDeviation.bearing(nearestPoint, end) : local;
    }
}
