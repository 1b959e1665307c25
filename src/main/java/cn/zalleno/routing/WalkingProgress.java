/*
 * Follows a walker along a fixed polyline corridor. The constructor precomputes cumulative
 * distances; each update call screens the fix for age and accuracy, projects it onto the nearest
 * corridor segment, and then either extends an off-route streak or advances progress and picks the
 * next cue in range. A cue stays on offer until acknowledge records its id or the walker passes
 * it. Progress and the off-route streak persist between calls, so fixes should arrive in time
 * order.
 */
package cn.zalleno.routing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walking progress along a route corridor: projects each fix onto the corridor and tells how far
 * the walker has come, whether the fix is usable, off the route or at the destination, and which
 * cue to speak next. Not thread-safe; one worker calls it.
 */
public final class WalkingProgress {
    /**
     * A fix older than this, measured as now minus fix time, is rejected without changing any
     * state.
     */
    private static final long STALE_MS = 8_000;
    /**
     * A fix with worse accuracy is accepted but not matched, so it neither moves progress nor
     * counts as off route.
     */
    private static final double RELIABLE_ACCURACY = 35;
    private static final double OFF_ROUTE_METERS = 30;
    /**
     * Either limit triggers a reroute request: three off-route fixes in a row, or five seconds
     * from the first to the current off-route fix.
     */
    private static final int REROUTE_FIXES = 3;
    private static final long REROUTE_MS = 5_000;
    private static final double ARRIVAL_METERS = 15;
    private static final double CUE_RANGE_METERS = 80;

    public static final class Point {
        public final double latitude;
        public final double longitude;

        public Point(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static final class Cue {
        public final String id;
        public final String instruction;
        public final int geometryIndex;

        public Cue(String id, String instruction, int geometryIndex) {
            this.id = id;
            this.instruction = instruction;
            this.geometryIndex = geometryIndex;
        }
    }

    public static final class Update {
        public final boolean accepted;
        public final boolean reliable;
        public final boolean offRoute;
        public final boolean requestReroute;
        public final boolean arrived;
        public final double progressMeters;
        public final double remainingMeters;
        public final Cue cue;
        /** The fix matched onto the corridor; null when the update carries no location. */
        public final Point position;

        Update(boolean accepted, boolean reliable, boolean offRoute, boolean requestReroute,
               boolean arrived, double progressMeters, double remainingMeters, Cue cue, Point position) {
            this.accepted = accepted;
            this.reliable = reliable;
            this.offRoute = offRoute;
            this.requestReroute = requestReroute;
            this.arrived = arrived;
            this.progressMeters = progressMeters;
            this.remainingMeters = remainingMeters;
            this.cue = cue;
            this.position = position;
        }

        /** This update with its location dropped, so it no longer counts as a usable fix. */
        public Update withoutLocation() {
            return new Update(false, false, false, false, arrived, progressMeters, remainingMeters,
                    null, null);
        }
    }

    private final List<Point> corridor;
    /**
     * Cumulative corridor length at each vertex: along[0] is 0 and the last entry is the total.
     */
    private final double[] along;
    private final List<Cue> cues;
    private final Point destination;
    private final Set<String> acknowledged = new HashSet<>();
    /**
     * Along-corridor distance of the last on-route match; off-route and unreliable fixes leave it
     * unchanged.
     */
    private double progress;
    private int offRouteFixes;
    /**
     * Fix time of the first fix in the current off-route streak, or -1 while on route.
     */
    private long offRouteSince = -1;

    public WalkingProgress(List<Point> corridor, List<Cue> cues, Point destination) {
        if (corridor.size() < 2) throw new IllegalArgumentException("Walking corridor needs two points");
        this.corridor = List.copyOf(corridor);
        this.cues = new ArrayList<>(cues);
        this.destination = destination;
        along = new double[corridor.size()];
        // For three points 100 m apart, along becomes {0, 100, 200}.
        for (int i = 1; i < along.length; i++) {
            along[i] = along[i - 1] + meters(corridor.get(i - 1), corridor.get(i));
        }
    }

    public void acknowledge(String cueId) {
        acknowledged.add(cueId);
    }

    public Update update(Point position, double accuracyMeters, long fixTimeMillis, long nowMillis) {
        double total = along[along.length - 1];
        if (nowMillis - fixTimeMillis > STALE_MS) {
            return new Update(false, false, false, false, false, progress, total - progress, null, null);
        }
        // The negated comparison makes a NaN accuracy count as unreliable too.
        if (!(accuracyMeters <= RELIABLE_ACCURACY)) {
            return new Update(true, false, false, false, false, progress, total - progress, null, position);
        }
        double bestLateral = Double.MAX_VALUE;
        double bestAlong = progress;
        Point matched = position;
        // The fix is projected onto each segment in local metres, and the first segment with the
        // smallest lateral distance wins. For a segment running 100 m east and a fix 40 m east and
        // 10 m north of its start, t is 0.4, lateral is 10 and the along distance is along[i-1] +
        // 40.
        for (int i = 1; i < along.length; i++) {
            Point a = corridor.get(i - 1);
            Point b = corridor.get(i);
            double[] p = local(a, position);
            double[] d = local(a, b);
            double length = d[0] * d[0] + d[1] * d[1];
            // A zero-length segment takes t = 0 rather than dividing by zero; the clamp keeps the
            // foot on the segment.
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, (p[0] * d[0] + p[1] * d[1]) / length));
            double lateral = Math.hypot(p[0] - t * d[0], p[1] - t * d[1]);
            if (lateral < bestLateral) {
                bestLateral = lateral;
                bestAlong = along[i - 1] + t * (along[i] - along[i - 1]);
                matched = new Point(a.latitude + t * (b.latitude - a.latitude),
                        a.longitude + t * (b.longitude - a.longitude));
            }
        }
        boolean offRoute = bestLateral > OFF_ROUTE_METERS;
        // Progress stays put and the unmatched fix is returned. With fixes 2 s apart, the third
        // one sets reroute through the count; with fixes 5 s apart, the second one sets it through
        // the time.
        if (offRoute) {
            offRouteFixes++;
            if (offRouteSince < 0) offRouteSince = fixTimeMillis;
            boolean reroute = offRouteFixes >= REROUTE_FIXES || fixTimeMillis - offRouteSince >= REROUTE_MS;
            return new Update(true, true, true, reroute, false, progress, total - progress, null, position);
        }
        offRouteFixes = 0;
        offRouteSince = -1;
        // Progress follows the nearest match, so it can move backwards.
        progress = bestAlong;
        double remaining = Math.max(0, total - progress);
        // Arrival holds when little corridor remains or when the raw fix is within range of the
        // destination.
        boolean arrived = remaining <= ARRIVAL_METERS
                || (destination != null && meters(position, destination) <= ARRIVAL_METERS);
        Cue next = null;
        // Only the first unacknowledged cue no more than 5 m behind is considered; if it is beyond
        // 80 m, no cue is returned. With progress at 300 m, a cue at 350 m is returned and one at
        // 294 m is skipped.
        for (Cue cue : cues) {
            if (acknowledged.contains(cue.id)) continue;
            int index = Math.max(0, Math.min(along.length - 1, cue.geometryIndex));
            double ahead = along[index] - progress;
            if (ahead < -5) continue;
            if (ahead <= CUE_RANGE_METERS) next = cue;
            break;
        }
        return new Update(true, true, false, false, arrived, progress, remaining,
                arrived ? null : next, matched);
    }

    /**
     * Gives metres east and north of origin on a flat approximation: 111,195 m per degree, with
     * longitude scaled by the cosine of origin's latitude.
     */
    private static double[] local(Point origin, Point value) {
        double r = Math.PI / 180;
        return new double[] {
                (value.longitude - origin.longitude) * 111_195 * Math.cos(origin.latitude * r),
                (value.latitude - origin.latitude) * 111_195};
    }

    private static double meters(Point a, Point b) {
        double[] d = local(a, b);
        return Math.hypot(d[0], d[1]);
    }
}
