/*
 * Snapshot of one driving path. Both lists are copied on construction, so later changes to the
 * caller's lists do not show through.
 */
package cn.zalleno.mapsdk.services.route;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

import java.util.List;

/** Distance in metres, duration in seconds, the whole polyline and its steps, all read-only. */
public final class DrivePath {
    private final double distance;
    private final long duration;
    private final List<LatLonPoint> polyline;
    private final List<DriveStep> steps;

    DrivePath(double distance, long duration, List<LatLonPoint> polyline, List<DriveStep> steps) {
        this.distance = distance;
        this.duration = duration;
        // List.copyOf makes unmodifiable copies and throws on a null element, so the getters hand
        // out lists that callers cannot change.
        this.polyline = List.copyOf(polyline);
        this.steps = List.copyOf(steps);
    }

    public double getDistance() { return distance; }
    public long getDuration() { return duration; }
    public List<LatLonPoint> getPolyline() { return polyline; }
    public List<DriveStep> getSteps() { return steps; }
}
