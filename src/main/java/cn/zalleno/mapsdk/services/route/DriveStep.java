/*
 * The constructor fixes the road, distance, index range and a copy of the step's polyline.
 * guidance later sets the six instruction fields together. Before that call the defaults below
 * apply; afterwards the fields hold whatever guidance received.
 */
package cn.zalleno.mapsdk.services.route;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

import java.util.List;

/**
 * One step of a route. Indices are inclusive into the path polyline. Until guidance is attached the
 * text getters give "" and duration() is negative.
 */
public final class DriveStep {
    private final String road;
    private final double distance;
    private final int startIndex;
    private final int endIndex;
    private final List<LatLonPoint> polyline;
    private String instruction = "";
    private String displayInstruction = "";
    private String action = "";
    private String orientation = "";
    private String maneuver = "";
    /**
     * -1 marks missing guidance, and duration() passes it straight through.
     */
    private double duration = -1;

    DriveStep(String road, double distance, int startIndex, int endIndex, boolean roundabout,
              List<LatLonPoint> polyline) {
        this.road = road;
        this.distance = distance;
        // Inclusive positions in DrivePath's polyline, so 4 and 9 cover six points.
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        // Unmodifiable copy, so later edits to the caller's list do not reach the step.
        this.polyline = List.copyOf(polyline);
    }

    /**
     * Package-private and callable more than once. Each call replaces all six fields, so a partial
     * update must pass the old values back in.
     */
    void guidance(String instruction, String displayInstruction, String action,
                  String orientation, String maneuver, double duration) {
        this.instruction = instruction;
        this.displayInstruction = displayInstruction;
        this.action = action;
        this.orientation = orientation;
        this.maneuver = maneuver;
        this.duration = duration;
    }

    public String getRoad() { return road; }
    public double getDistance() { return distance; }
    /** Seconds, or negative when the server sent no guidance. */
    public double duration() { return duration; }
    public String getInstruction() { return instruction; }
    public String getDisplayInstruction() { return displayInstruction; }
    public String getAction() { return action; }
    public String getOrientation() { return orientation; }
    public String getManeuver() { return maneuver; }
    public List<LatLonPoint> getPolyline() { return polyline; }
    public int getStartIndex() { return startIndex; }
    public int getEndIndex() { return endIndex; }
}
