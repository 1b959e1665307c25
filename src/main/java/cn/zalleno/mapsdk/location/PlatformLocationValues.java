/*
 * Turns a platform fix's timestamps into a wall-clock measurement time, preferring the monotonic
 * elapsed time and falling back to the fix's own wall time. It also filters speed and bearing into
 * nullable values.
 */
package cn.zalleno.mapsdk.location;

/** Conversion of optional Android location fields into validated values. */
final class PlatformLocationValues {
    static long measurementTime(long wallMillis, long elapsedNanos,
                                long fixElapsedNanos, long fixWallMillis) {
        if (fixElapsedNanos > 0
                && !hasEpochNanosTimestamp(elapsedNanos, fixElapsedNanos, fixWallMillis)) {
            return measurementTime(wallMillis, elapsedNanos, fixElapsedNanos);
        }
        long age = wallMillis - fixWallMillis;
        if (fixWallMillis > 0 && age <= 10_000 && age >= -2_000) return fixWallMillis;
        throw new IllegalArgumentException(
                "Invalid monotonic timestamp and stale measurement time");
    }

    /**
     * Detects an elapsed field that holds epoch nanoseconds. In milliseconds it exceeds uptime by
     * more than a day and matches the fix wall time within 2 ms.
     */
    static boolean hasEpochNanosTimestamp(long elapsedNanos, long fixElapsedNanos,
                                          long fixWallMillis) {
        long encodedMillis = fixElapsedNanos / 1_000_000L;
        return fixElapsedNanos > 0 && fixWallMillis > 0
                && encodedMillis - (elapsedNanos / 1_000_000L) > 86_400_000L
                && Math.abs(encodedMillis - fixWallMillis) <= 2L;
    }

    static long measurementTime(long wallMillis, long elapsedNanos, long fixElapsedNanos) {
        long age = elapsedNanos - fixElapsedNanos;
        if (fixElapsedNanos <= 0 || age > 10_000_000_000L || age < -2_000_000_000L) {
            throw new IllegalArgumentException("Stale platform location");
        }
        // Measurement time is now minus the fix's age, and future ages up to 2 s count as zero.
        // For example, an age of 1.5e9 ns gives wallMillis − 1500.
        return wallMillis - Math.max(0, age) / 1_000_000;
    }

    static Float speed(boolean present, float value) {
        return present && Float.isFinite(value) && value >= 0f ? value : null;
    }

    static Float bearing(boolean present, float value) {
        // A bearing of exactly 360 becomes 0 through the modulo.
        return present && Float.isFinite(value) && value >= 0f && value <= 360f
                ? value % 360f : null;
    }
}
