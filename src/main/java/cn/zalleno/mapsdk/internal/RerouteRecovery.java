package cn.zalleno.mapsdk.internal;

/**
 * Confirms a return to the route after at least two on-route fixes
 * spanning 1.5 s or more.
 */
public final class RerouteRecovery {
    private long first = -1, last = -1;
    private int samples;

    public void reset() { first = -1; last = -1; samples = 0; }

    public boolean update(boolean onPathFromSnappedFix, long fixTime) {
        if (!onPathFromSnappedFix) { reset(); return false; }
        // Non-increasing fix times are ignored, so a repeated fix cannot complete the span.
        if (fixTime <= last) return false;
        if (last >= 0 && fixTime - last > 4_000) { first = -1; samples = 0; }
        // A long gap between fixes restarts the confirmation span.
        last = fixTime;
        if (first < 0) first = fixTime;
        samples++;
        // Fixes at 0 and 1_000 are not enough; a third fix at 1_500 confirms.
        return samples >= 2 && fixTime - first >= 1_500;
    }
}
