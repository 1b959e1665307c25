package cn.zalleno.mapsdk.delivery;

/** Platform-free helpers for delivery location checks. */
final class DeliveryMeasurementPolicy {
    private DeliveryMeasurementPolicy() {}

    /** Effective age at check time; rejects future or inconsistent receive times. */
    static long age(long measured, long receivedWall, long receivedElapsed,
                    long nowWall, long nowElapsed) {
        // Long.MAX_VALUE rejects the fix: no measured time, a measured time more than 1 s after
        // receipt, or an elapsed clock that went backward.
        if (measured <= 0 || measured > receivedWall + 1_000 || nowElapsed < receivedElapsed) {
            return Long.MAX_VALUE;
        }
        long wall = Math.max(0L, nowWall - measured);
        long monotonic = Math.max(0L, receivedWall - measured)
                + (nowElapsed - receivedElapsed);
        // The larger age wins, so resetting the wall clock cannot make a fix look newer. For
        // example, received 500 ms after measurement plus 3,000 ms elapsed gives 3,500.
        return Math.max(wall, monotonic);
    }

    /** Great-circle distance in meters, not a road route. */
    static double distance(DeliveryPoint a, DeliveryPoint b) {
        double lat = Math.toRadians(b.latitude - a.latitude);
        double lon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(lat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.pow(Math.sin(lon / 2), 2);
        // h is clamped to [0, 1] so rounding cannot push asin out of its domain; 6,371,000 m is
        // the Earth's mean radius.
        return 2 * 6_371_000.0 * Math.asin(Math.sqrt(Math.max(0, Math.min(1, h))));
    }
}
