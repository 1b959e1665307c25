/*
 * Holds the kind, route id, dataset version, totals, polyline and a flat Step list behind getters,
 * with copies of both lists. fromDriving converts a DriveRouteResult by taking its first path. It
 * copies each DriveStep's road, instruction, distance and index range into a Step and drops the
 * other guidance fields.
 */
package cn.zalleno.mapsdk.services.route;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/** A driving search result or a navigation route in one LatLonPoint-based form. */
public final class RouteResult {
    /**
     * fromDriving always yields DRIVING; a NAVIGATION result can only come from the public
     * constructor.
     */
    public enum Kind { DRIVING, NAVIGATION }

    /**
     * Immutable step whose indices point into the owning result's polyline, as in DriveStep.
     */
    public static final class Step {
        private final String road;
        private final String instruction;
        private final double distanceMeters;
        private final int startIndex;
        private final int endIndex;

        public Step(String road, String instruction, double distanceMeters, int startIndex,
                    int endIndex) {
            this.road = road;
            this.instruction = instruction;
            this.distanceMeters = distanceMeters;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        public String getRoad() { return road; }
        public String getInstruction() { return instruction; }
        /**
         * In metres.
         */
        public double getDistance() { return distanceMeters; }
        public int getStartIndex() { return startIndex; }
        public int getEndIndex() { return endIndex; }
    }

    private final Kind kind;
    private final String routeId;
    private final String datasetVersion;
    private final double distanceMeters;
    private final long durationSeconds;
    private final List<LatLonPoint> points;
    private final List<Step> steps;

    public RouteResult(Kind kind, String routeId, String datasetVersion, double distanceMeters,
                       long durationSeconds, List<LatLonPoint> points, List<Step> steps) {
        this.kind = kind;
        this.routeId = routeId;
        this.datasetVersion = datasetVersion;
        this.distanceMeters = distanceMeters;
        this.durationSeconds = durationSeconds;
        // List.copyOf throws on null elements, so points and steps must contain no nulls.
        this.points = List.copyOf(points);
        this.steps = List.copyOf(steps);
    }

    public Kind getKind() { return kind; }
    public String getRouteId() { return routeId; }
    public String getDatasetVersion() { return datasetVersion; }
    public double getDistance() { return distanceMeters; }
    public long getDuration() { return durationSeconds; }
    public List<LatLonPoint> getPolyline() { return points; }
    public List<Step> getSteps() { return steps; }

    static RouteResult fromDriving(DriveRouteResult result) {
        // DriveRouteResult holds exactly one path, so index 0 is the whole route.
        DrivePath path = result.getPaths().get(0);
        List<Step> steps = new ArrayList<>();
        for (DriveStep step : path.getSteps()) {
            // getInstruction is "" for a step whose guidance was never attached, and the Step
            // keeps that empty string.
            steps.add(new Step(step.getRoad(), step.getInstruction(), step.getDistance(),
                    step.getStartIndex(), step.getEndIndex()));
        }
        return new RouteResult(Kind.DRIVING, result.getRouteId(), result.getDatasetVersion(),
                path.getDistance(), path.getDuration(), path.getPolyline(), steps);
    }
}
