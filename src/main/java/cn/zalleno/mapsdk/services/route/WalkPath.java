/*
 * Presents one DrivePath as a walking path, passing duration and polyline straight through and
 * narrowing distance to float. Each DriveStep is wrapped once, at construction, in a WalkStep, and
 * the resulting list is unmodifiable.
 */
package cn.zalleno.mapsdk.services.route;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WalkPath {
    private final DrivePath source;
    private final List<WalkStep> steps;

    WalkPath(DrivePath source) {
        this.source = source;
        List<WalkStep> result = new ArrayList<>();
        for (DriveStep s : source.getSteps()) result.add(new WalkStep(s));
        this.steps = Collections.unmodifiableList(result);
    }

    public float getDistance() {
        return (float) source.getDistance();
    }

    public long getDuration() {
        return source.getDuration();
    }

    public List<LatLonPoint> getPolyline() {
        return source.getPolyline();
    }

    public List<WalkStep> getSteps() {
        return steps;
    }
}
