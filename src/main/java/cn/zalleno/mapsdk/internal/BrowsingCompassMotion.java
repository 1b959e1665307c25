package cn.zalleno.mapsdk.internal;

/**
 * Combines relative rotation readings with absolute compass headings. While the relative sensor is
 * fresh and the device has not turned recently, the last accepted absolute heading is held.
 */
public final class BrowsingCompassMotion {
    private double relative = Double.NaN;
    private double accepted = Double.NaN;
    private long rotationAt;
    private long movedAt;
    private long absoluteAt;
    private long settleUntil;

    public void reset() {
        accepted = Double.NaN;
        relative = Double.NaN;
        settleUntil = 0L;
        absoluteAt = 0L;
        movedAt = 0L;
        rotationAt = 0L;
    }

    /** Records a relative yaw; a turn of at least 0.75 degrees or a stale reference counts as motion. */
    public void rotation(double yaw, long now) {
        // Readings older than the last one are ignored, so a late sample cannot mark motion.
        if (!Double.isFinite(yaw) || now < rotationAt) return;
        // A reference older than 1000 ms is replaced even without a turn, and that replacement
        // counts as motion.
        if (!Double.isFinite(relative) || now - rotationAt > 1000L
                || Math.abs(delta(yaw, relative)) >= 0.75) {
            relative = yaw;
            movedAt = now;
        }
        rotationAt = now;
    }

    /** Returns the heading to use; out-of-order readings keep the previous result. */
    public double accept(double heading, long now) {
        if (!Double.isFinite(heading)) {
            accepted = Double.NaN;
            return Double.NaN;
        }
        if (now < absoluteAt) return accepted;
        // The relative sensor counts as fresh only if it reported within the last 250 ms.
        boolean fresh = Double.isFinite(relative) && now >= rotationAt && now - rotationAt <= 250L;
        // First heading or a long gap: take it directly and allow a short settle period.
        if (!Double.isFinite(accepted) || now - absoluteAt > 2000L) {
            accepted = heading;
            settleUntil = now + 750L;
        }
        // The previous heading is held only when the sensor is fresh, the settle period has
        // passed, and no motion came in the last 500 ms.
        if (!fresh || now <= settleUntil || now - movedAt <= 500L) accepted = heading;
        absoluteAt = now;
        return accepted;
    }

    private static double delta(double a, double b) {
        // Wraps to a signed turn, e.g. a=10, b=350 gives (200 % 360) - 180 = 20.
        return (a - b + 540.0) % 360.0 - 180.0;
    }
}
