/*
 * Decides whether a new fix replaces the cached one: invalid, stale, future-dated or
 * too-inaccurate candidates keep the current fix, and an empty cache takes any valid candidate.
 */
package cn.zalleno.mapsdk.location;

final class FreshLocationCache {
    static ZallenoLocation choose(ZallenoLocation current, ZallenoLocation value,
                                long now, long maximumAge) {
        // The age limit is capped at 10 s, so 30000 behaves as 10000, and the accuracy ceiling is
        // 2000 m.
        return choose(current, value, now, Math.min(10_000L, maximumAge), 2_000f);
    }

    static ZallenoLocation choose(ZallenoLocation current, ZallenoLocation value,
                                long now, long maximumAge,
                                float maximumAccuracyMeters) {
        if (value == null || value.getErrorCode() != 0 || maximumAge <= 0) return current;
        final long age = now - value.getTime();
        final float maximumAccuracy = Float.isFinite(maximumAccuracyMeters)
                ? maximumAccuracyMeters
                : 2_000f;
        if (age < 0 || age > maximumAge
                || value.getAccuracy() <= 0f
                || value.getAccuracy() > maximumAccuracy) {
            return current;
        }
        if (current == null) return value;
        final long difference = value.getTime() - current.getTime();
        // A fix more than 1 s newer always wins. Within ±1 s the more accurate fix wins, and a tie
        // goes to the newer one, so a fix 1.5 s older but more accurate still loses.
        if (difference > 1_000L || (difference >= -1_000L
                && (value.getAccuracy() < current.getAccuracy()
                || (value.getAccuracy() == current.getAccuracy() && difference > 0)))) {
            return value;
        }
        return current;
    }
}
