/*
 * Each update call normalizes one reading to 0–360 degrees and folds it into a time-weighted
 * exponential filter, then returns the displayed value kept between calls. A non-finite reading
 * clears all state, and the first reading, or one after a gap over two seconds, is taken as is.
 */
package cn.zalleno.mapsdk.internal;

/**
 * Smooths compass headings for the browsing camera. Magnetic heading is noisy, so the map
 * favors a small, bounded lag over raw values. A large direction change is ignored until the
 * same far-away direction has survived a short quorum, and small changes are not shown.
 */
public final class BrowsingHeadingFilter {
    private static final double JUMP_DEGREES = 45.0;
    private static final double JUMP_AGREEMENT_DEGREES = 12.0;
    private static final long JUMP_QUORUM_MILLIS = 250L;

    private double filtered = Double.NaN;
    private double displayed = Double.NaN;
    private double jumpCandidate = Double.NaN;
    private long lastTimestamp;
    private long jumpSinceTimestamp;

    public void reset() {
        jumpCandidate = Double.NaN;
        displayed = Double.NaN;
        filtered = Double.NaN;
        jumpSinceTimestamp = 0;
        lastTimestamp = 0;
    }

    public double update(double measuredDegrees, long timestampMillis) {
        if (!Double.isFinite(measuredDegrees)) {
            reset();
            return Double.NaN;
        }
        double measured = normalize(measuredDegrees);
        if (!Double.isFinite(filtered) || timestampMillis - lastTimestamp > 2000L) {
            displayed = filtered = measured;
            jumpCandidate = Double.NaN;
            lastTimestamp = timestampMillis;
            return displayed;
        }
        // Equal or older timestamps change nothing, which also keeps elapsed positive below.
        if (timestampMillis <= lastTimestamp) return displayed;
        long elapsed = timestampMillis - lastTimestamp;
        lastTimestamp = timestampMillis;

        // Signed shortest turn in [-180, 180): measured 10 after filtered 350 gives (10 - 350 +
        // 540) % 360 - 180 = 20.
        double innovation = difference(measured, filtered);
        if (Math.abs(innovation) >= JUMP_DEGREES) {
            // A far reading that differs from the current candidate by more than 12 degrees starts
            // a new candidate and a new 250 ms wait; once the wait has passed, the reading is
            // smoothed in rather than snapped to.
            if (!Double.isFinite(jumpCandidate)
                    || Math.abs(difference(measured, jumpCandidate)) > JUMP_AGREEMENT_DEGREES) {
                jumpCandidate = measured;
                jumpSinceTimestamp = timestampMillis;
            }
            if (timestampMillis - jumpSinceTimestamp < JUMP_QUORUM_MILLIS) return displayed;
        } else {
            jumpCandidate = Double.NaN;
        }

        // Elapsed is capped at 500 ms: 100 ms gives alpha = 1 - e^(-100/180) ≈ 0.43, and 500 ms or
        // more gives about 0.94.
        double lag = Math.exp(-Math.min(500L, elapsed) / 180.0);
        double alpha = 1.0 - lag;
        filtered = normalize(filtered + alpha * innovation);
        if (Math.abs(difference(filtered, displayed)) >= 2.0) displayed = filtered;
        return displayed;
    }

    private static double normalize(double degrees) {
        return ((degrees % 360.0) + 360.0) % 360.0;
    }

    private static double difference(double measured, double current) {
        return (measured - current + 540.0) % 360.0 - 180.0;
    }
}
