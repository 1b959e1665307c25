/*
 * Rewrites incoming samples for navigation. apply compares each newer fix with the previous
 * accepted one; older or equal timestamps are returned unchanged and leave all state alone.
 * observeStationary separately collects a run of zero-speed fixes that still move steadily in one
 * direction; while that evidence holds, the reported speed is not treated as usable. A derived
 * bearing replaces the reported motion only when two consecutive derivations agree within 35
 * degrees.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;

/**
 * Replaces reported speed and bearing with values derived from the displacement
 * between consecutive fixes when the reported motion is missing, too slow or
 * contradicted by steady movement while the device reports a stop.
 */
public final class NavigationMotionFix {
    private ZallenoLocationSample previous;
    /**
     * Bearing derived at the previous fix, or null when none was derived; it is the only memory
     * between two derivations.
     */
    private Double previousBearing;
    private ZallenoLocationSample stopAnchor;
    private ZallenoLocationSample stopPrevious;
    private double stopBearing = Double.NaN;
    private double stopPath;
    private int stopSteps;
    /**
     * Recorded time up to which a reported stop counts as contradicted; 0 when there is no such
     * evidence.
     */
    private long stopUntil;

    private boolean observeStationary(ZallenoLocationSample fix) {
        // A fix with any speed at or above 0.1 m/s, or accuracy outside (0, 25] m, discards all
        // stop evidence.
        boolean stationary = fix.hasSpeed() && fix.getSpeedMetersPerSecond() < 0.1f
                && fix.getAccuracyMeters() > 0f && fix.getAccuracyMeters() <= 25f;
        if (!stationary) {
            stopAnchor = null;
            stopPrevious = null;
            stopSteps = 0;
            stopPath = 0d;
            stopUntil = 0L;
            return false;
        }
        if (stopPrevious == null) {
            stopAnchor = fix;
            stopPrevious = fix;
            stopBearing = Double.NaN;
            return false;
        }
        long interval = fix.getRecordedAtMillis() - stopPrevious.getRecordedAtMillis();
        double step = OfflineRouter.distanceMeters(stopPrevious.getLocation(), fix.getLocation());
        double bearing = RouteDeviation.bearing(stopPrevious.getLocation(), fix.getLocation());
        // Only a recent step of plausible length and speed continues the
        // evidence; anything else restarts the comparison from this fix.
        boolean coherentStep = interval > 0L && interval <= 3_000L
                && step >= Math.max(1d, fix.getAccuracyMeters() * 0.1d)
                && step / (interval / 1000d) <= 45d;
        if (!coherentStep) {
            stopAnchor = fix;
            stopPrevious = fix;
            stopSteps = 0;
            stopPath = 0d;
            stopBearing = Double.NaN;
            stopUntil = 0L;
            return false;
        }
        // A turn of more than 25 degrees starts a new straight run at the previous fix, keeping
        // that fix as its first point.
        if (Double.isFinite(stopBearing) && RouteDeviation.angle(bearing, stopBearing) > 25d) {
            stopAnchor = stopPrevious;
            stopSteps = 0;
            stopPath = 0d;
        }
        stopSteps++;
        stopPath += step;
        stopBearing = bearing;
        stopPrevious = fix;
        double displacement = OfflineRouter.distanceMeters(stopAnchor.getLocation(), fix.getLocation());
        // For example, with 5 m accuracy on both ends the run needs 5 steps, 4 s and 60 m of net
        // displacement. That displacement must also be at least 90% of the summed path, so the run
        // is close to straight. Each qualifying fix extends the contradiction 10 s past itself.
        if (stopSteps >= 5
                && fix.getRecordedAtMillis() - stopAnchor.getRecordedAtMillis() >= 4_000L
                && displacement >= Math.max(60f, (stopAnchor.getAccuracyMeters()
                        + fix.getAccuracyMeters()) * 4f)
                && displacement >= stopPath * 0.9d) stopUntil = fix.getRecordedAtMillis() + 10_000L;
        return fix.getRecordedAtMillis() < stopUntil;
    }

    public ZallenoLocationSample apply(ZallenoLocationSample raw) {
        ZallenoLocationSample fix = raw;
        Double bearing = null;
        if (previous == null || raw.getRecordedAtMillis() > previous.getRecordedAtMillis()) {
            boolean contradictedStationary = observeStationary(raw);
            // A contradicted stop never counts as usable speed; otherwise the speed accuracy must
            // be reported and at most 1.2 m/s.
            boolean usableSpeed = !contradictedStationary && raw.hasSpeed()
                    && Float.isFinite(raw.getSpeedAccuracyMetersPerSecond())
                    && raw.getSpeedAccuracyMetersPerSecond() <= 1.2;
            // Derivation is attempted only when the reported speed is missing or below 1 m/s, or
            // the bearing is missing, and both fixes have accuracy in (0, 30] m.
            if (previous != null && (!raw.hasSpeed() || raw.getSpeedMetersPerSecond() < 1f
                    || !raw.hasBearing())
                    && raw.getAccuracyMeters() > 0f && raw.getAccuracyMeters() <= 30f
                    && previous.getAccuracyMeters() > 0f && previous.getAccuracyMeters() <= 30f) {
                double interval = (raw.getRecordedAtMillis() - previous.getRecordedAtMillis()) / 1_000d;
                double step = OfflineRouter.distanceMeters(previous.getLocation(), raw.getLocation());
                double minimum = Math.max(6f, raw.getAccuracyMeters());
                if (interval > 0d && interval < 10d && step < minimum) {
                    // Returning here skips the update of previous. The older fix therefore stays
                    // the reference, and small steps add up until they exceed the minimum.
                    return raw;
                }
                if (interval >= 0.5d && interval <= 10d && step >= minimum
                        && step / interval <= 45d) {
                    bearing = RouteDeviation.bearing(previous.getLocation(), raw.getLocation());
                    if (previousBearing != null
                            && RouteDeviation.angle(bearing, previousBearing) <= 35d) {
                        boolean trustedSpeed = usableSpeed
                                || raw.hasSpeed() && raw.getSpeedMetersPerSecond() >= 1f;
                        fix = new ZallenoLocationSample(raw.getLocation(), raw.getAccuracyMeters(),
                                trustedSpeed ? raw.getSpeedMetersPerSecond() : (float) (step / interval),
                                bearing.floatValue(), raw.getRecordedAtMillis(),
                                trustedSpeed ? raw.getSpeedAccuracyMetersPerSecond() : Float.NaN,
                                Float.NaN);
                    }
                }
            }
            // previousBearing becomes null whenever no bearing was derived, so a substitution
            // needs two derivations on back-to-back newer fixes.
            previous = raw;
            previousBearing = bearing;
        }
        return fix;
    }
}
