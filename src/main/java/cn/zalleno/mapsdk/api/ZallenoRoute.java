/*
 * Immutable computed route: polyline, steps, totals, optional per-segment moving times and entry
 * delays, junction indices and a routing revision tag. The public constructors fill missing lists
 * with empty ones and the revision with the empty string, and every list is copied and wrapped
 * unmodifiable. Only withRoutingRevision sets a non-empty revision, and it returns a new route.
 * remainingSeconds uses the per-segment timing when it lines up with the geometry and otherwise
 * scales the total duration by the remaining distance.
 */
package cn.zalleno.mapsdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ZallenoRoute {
    private final List<ZallenoLatLng> geometry;
    private final List<ZallenoRouteStep> steps;
    private final double distanceMeters;
    private final long durationSeconds;
    private final List<Double> movingSeconds;
    private final List<Double> entryDelays;
    private final List<Integer> junctionIndices;
    private final String routingRevision;

    public ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps,
                      double distanceMeters, long durationSeconds) {
        this(geometry, steps, distanceMeters, durationSeconds,
                java.util.Collections.<Double>emptyList(), java.util.Collections.<Double>emptyList());
    }
    public ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps, double distanceMeters, long durationSeconds,
                      List<Double> movingSeconds, List<Double> entryDelays) { this(geometry, steps, distanceMeters, durationSeconds, movingSeconds, entryDelays, java.util.Collections.<Integer>emptyList()); }

    public ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps, double distanceMeters,
                      long durationSeconds, List<Double> movingSeconds, List<Double> entryDelays,
                      List<Integer> junctionIndices) {
        this(geometry, steps, distanceMeters, durationSeconds, movingSeconds, entryDelays, junctionIndices, "");
    }

    private ZallenoRoute(List<ZallenoLatLng> geometry, List<ZallenoRouteStep> steps,
                       double distanceMeters, long durationSeconds, List<Double> movingSeconds,
                       List<Double> entryDelays, List<Integer> junctionIndices, String routingRevision) {
        // An empty revision is allowed. A non-empty one must be a lowercase letter, up to 31
        // further lowercase letters, digits or hyphens, then a hyphen and 64 lowercase hex digits.
        // Null is always rejected.
        if (routingRevision == null || (!routingRevision.isEmpty()
                && !routingRevision.matches("[a-z][a-z0-9-]{0,31}-[0-9a-f]{64}"))) {
            throw new IllegalArgumentException("Invalid routing revision");
        }
        this.routingRevision = routingRevision;
        this.junctionIndices = java.util.Collections.unmodifiableList(
                new ArrayList<Integer>(junctionIndices));
        this.movingSeconds = java.util.Collections.unmodifiableList(new ArrayList<Double>(movingSeconds));
        this.entryDelays = java.util.Collections.unmodifiableList(new ArrayList<Double>(entryDelays));
        this.geometry = Collections.unmodifiableList(new ArrayList<ZallenoLatLng>(geometry));
        this.steps = Collections.unmodifiableList(new ArrayList<ZallenoRouteStep>(steps));
        this.distanceMeters = distanceMeters;
        this.durationSeconds = durationSeconds;
    }

    public long remainingSeconds(int segment, double fraction, double remainingMeters) {
        // Segment timing applies only when there is one moving time and one entry delay per
        // geometry segment (points minus one) and segment is a valid index.
        if (movingSeconds.size() == geometry.size() - 1 && entryDelays.size() == movingSeconds.size()
                && segment >= 0 && segment < movingSeconds.size()) {
            // Fraction is clamped to [0,1] and scales the current segment's moving time; only
            // later segments add their entry delays. With moving times [10,20,30], delays [0,5,5],
            // segment 1 and fraction 0.5: 20·0.5 + 30 + 5 = 45 s.
            double value = movingSeconds.get(segment) * Math.max(0, Math.min(1, fraction));
            for (int next = segment + 1; next < movingSeconds.size(); next++) {
                value += movingSeconds.get(next) + entryDelays.get(next);
            }
            return Math.max(0, Math.round(value));
        }
        // Fallback prorates the total: a 600 s route of 3000 m with 1500 m left gives 300 s. A
        // distance below 1 m is treated as 1 to avoid dividing by zero.
        return Math.max(0, Math.round(durationSeconds * remainingMeters / Math.max(1.0, distanceMeters)));
    }
    public List<Double> getMovingSeconds() { return movingSeconds; }
    public String getRoutingRevision() { return routingRevision; }
    public ZallenoRoute withRoutingRevision(String revision) { return new ZallenoRoute(geometry, steps, distanceMeters, durationSeconds, movingSeconds, entryDelays, junctionIndices, revision); }
    public List<Double> getEntryDelays() { return entryDelays; }
    public List<Integer> getJunctionIndices() { return junctionIndices; }
    public List<ZallenoLatLng> getGeometry() { return geometry; }
    public List<ZallenoRouteStep> getSteps() { return steps; }
    public double getDistanceMeters() { return distanceMeters; }
    public long getDurationSeconds() { return durationSeconds; }
}
