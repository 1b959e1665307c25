/*
 * Immutable snapshot of navigation state at one moment. It holds the position, remaining distance
 * and time, the next instruction and the distance to it, plus off-route, approaching-start and
 * arrived flags and a maneuver index. The six-argument constructor supplies false for both
 * approaching-start and arrived and -1 for the index. No argument is checked: a null location or
 * instruction, or negative distances and times, are stored as given.
 */
package cn.zalleno.mapsdk.api;

public final class ZallenoNavigationProgress {
    private final ZallenoLatLng location;
    private final double remainingMeters;
    private final long remainingSeconds;
    private final String instruction;
    private final double distanceToManeuverMeters;
    private final boolean offRoute;
    private final boolean approachingStart;
    private final boolean arrived;
    private final int maneuverIndex;

    public ZallenoNavigationProgress(ZallenoLatLng location, double remainingMeters,
                                   long remainingSeconds, String instruction,
                                   double distanceToManeuverMeters, boolean offRoute) {
        // These defaults match the -1 "unknown" convention of getManeuverIndex, so progress built
        // with the short constructor never reports arrival or approaching the start.
        this(location, remainingMeters, remainingSeconds, instruction, distanceToManeuverMeters,
                offRoute, false, false, -1);
    }

    public ZallenoNavigationProgress(ZallenoLatLng location, double remainingMeters,
                                   long remainingSeconds, String instruction,
                                   double distanceToManeuverMeters, boolean offRoute,
                                   boolean approachingStart, boolean arrived, int maneuverIndex) {
        this.location = location;
        this.remainingMeters = remainingMeters;
        this.remainingSeconds = remainingSeconds;
        this.instruction = instruction;
        this.distanceToManeuverMeters = distanceToManeuverMeters;
        this.offRoute = offRoute;
        this.approachingStart = approachingStart;
        this.arrived = arrived;
        this.maneuverIndex = maneuverIndex;
    }

    public ZallenoLatLng getLocation() { return location; }
    public double getRemainingMeters() { return remainingMeters; }
    public long getRemainingSeconds() { return remainingSeconds; }
    public String getInstruction() { return instruction; }
    public double getDistanceToManeuverMeters() { return distanceToManeuverMeters; }
    public boolean isOffRoute() { return offRoute; }
    /** 正在接近起点 */
    public boolean isApproachingStart() { return approachingStart; }
    public boolean hasArrived() { return arrived; }
    /** 当前机动序号，-1=未知 */
    public int getManeuverIndex() { return maneuverIndex; }
}
