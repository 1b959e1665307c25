/*
 * Tells when a location subscription should be renewed because no measurement has arrived. The
 * wait is the larger of timeout and 30 s (45 s before any measurement), doubled after each renewal
 * to at most four times, and capped at 120 s.
 */
package cn.zalleno.mapsdk.location;

final class LocationRecoveryPolicy {
    private long subscribedAt;
    private long lastMeasurement;
    private boolean hasMeasurement;
    private int renewals;

    void start(long now) {
        subscribedAt = lastMeasurement = now;
        hasMeasurement = false;
        renewals = 0;
    }

    void measurement(long now) { lastMeasurement = now; hasMeasurement = true; renewals = 0; }

    boolean renew(long now, long timeout) {
        long grace = Math.max(timeout, hasMeasurement ? 30_000 : 45_000);
        grace = Math.min(120_000, grace * (1L << Math.min(renewals, 2)));
        if (now - Math.max(subscribedAt, lastMeasurement) < grace) return false;
        subscribedAt = now;
        renewals++;
        return true;
    }
}
