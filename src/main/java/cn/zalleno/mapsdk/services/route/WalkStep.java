/*
 * Exposes a DriveStep through walking accessors. Road, guidance text, polyline and indices are
 * passed through unchanged, while distance and duration are narrowed to float.
 */
package cn.zalleno.mapsdk.services.route;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

import java.util.List;

public final class WalkStep {
    private final DriveStep source;

    WalkStep(DriveStep source) {
        this.source = source;
    }

    public String getRoad() {
        return source.getRoad();
    }

    public float getDistance() {
        return (float) source.getDistance();
    }

    /**
     * Uses the step's own duration when it is zero or more. A negative duration falls back to the
     * distance divided by a fixed constant, so a distance of 0 gives 0 and doubling the distance
     * doubles the time.
     */
    public float getDuration() {
        return (float) (source.duration() >= 0
                ? source.duration() : source.getDistance() / 1.3888888888888888);
    }

    public String getInstruction() {
        return source.getInstruction();
    }

    public String getDisplayInstruction() {
        return source.getDisplayInstruction();
    }

    public String getAction() {
        return source.getAction();
    }

    public String getOrientation() {
        return source.getOrientation();
    }

    public String getManeuver() {
        return source.getManeuver();
    }

    public List<LatLonPoint> getPolyline() {
        return source.getPolyline();
    }

    public int getStartIndex() {
        return source.getStartIndex();
    }

    public int getEndIndex() {
        return source.getEndIndex();
    }
}
