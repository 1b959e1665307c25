/*
 * Immutable, validated limits for a single request, defaulting to 5000ms maximum age, 10000ms
 * timeout and 50m accuracy.
 */
package cn.zalleno.mapsdk.delivery;

/** Quality bounds for one explicit location/measurement request. */
public final class DeliveryLocationOptions {
    public final long maximumAgeMillis, timeoutMillis; public final float maximumAccuracyMeters;
    public DeliveryLocationOptions() { this(5000, 10000, 50); }
    public DeliveryLocationOptions(long maximumAge, long timeout, float maximumAccuracy) {
        // Age must be 0–60000ms, timeout 1000–60000ms, and accuracy finite, above 0 and at most
        // 500m; any other value throws.
        if (maximumAge < 0 || maximumAge > 60000 || timeout < 1000 || timeout > 60000 || !Float.isFinite(maximumAccuracy)
                || maximumAccuracy <= 0 || maximumAccuracy > 500) throw new IllegalArgumentException("Invalid location quality options");
        maximumAgeMillis = maximumAge; timeoutMillis = timeout; maximumAccuracyMeters = maximumAccuracy;
    }
}
