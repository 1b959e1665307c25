/*
 * Holds one location fix: position, horizontal accuracy, speed, bearing, timestamp, speed and
 * bearing accuracies, and an optional mock flag. The five-argument constructor fills both
 * accuracies with NaN. The eight-argument constructor delegates to the seven-argument one and then
 * sets mock, the only non-final field. hasSpeed and hasBearing decide validity from the raw values
 * rather than from separate flags.
 */
package cn.zalleno.mapsdk.api;

/** A normalized device location sample. */
public final class ZallenoLocationSample {
    private final ZallenoLatLng location;
    private final float accuracyMeters;
    private final float speedMetersPerSecond;
    private final float bearingDegrees;
    private final long recordedAtMillis;
    private final float speedAccuracy;
    private final float bearingAccuracy;
    /**
     * Not final because it is assigned after the delegated constructor call; it stays null when
     * the five- or seven-argument constructor is used, meaning the mock state was not given.
     */
    private Boolean mock;

    public Boolean getMock() { return mock; }
    /** 同时记录该样本是否为模拟定位 */
    public ZallenoLocationSample(ZallenoLatLng location, float accuracyMeters, float speedMetersPerSecond, float bearingDegrees, long recordedAtMillis, float speedAccuracy, float bearingAccuracy, Boolean mock) { this(location, accuracyMeters, speedMetersPerSecond, bearingDegrees, recordedAtMillis, speedAccuracy, bearingAccuracy); this.mock = mock; }
    public ZallenoLocationSample(ZallenoLatLng location, float accuracyMeters,
            float speedMetersPerSecond, float bearingDegrees, long recordedAtMillis) {
        // NaN marks both accuracies as unknown, so callers reading them must test Float.isFinite
        // rather than compare with zero.
        this(location, accuracyMeters, speedMetersPerSecond, bearingDegrees, recordedAtMillis,
                Float.NaN, Float.NaN);
    }

    public ZallenoLocationSample(ZallenoLatLng location, float accuracyMeters,
            float speedMetersPerSecond, float bearingDegrees, long recordedAtMillis,
            float speedAccuracyMetersPerSecond, float bearingAccuracyDegrees) {
        this.location = location;
        this.accuracyMeters = accuracyMeters;
        this.speedMetersPerSecond = speedMetersPerSecond;
        this.bearingDegrees = bearingDegrees;
        this.recordedAtMillis = recordedAtMillis;
        this.speedAccuracy = speedAccuracyMetersPerSecond;
        this.bearingAccuracy = bearingAccuracyDegrees;
    }

    public ZallenoLatLng getLocation() { return location; }
    public float getAccuracyMeters() { return accuracyMeters; }
    public float getSpeedMetersPerSecond() { return speedMetersPerSecond; }
    public float getBearingDegrees() { return bearingDegrees; }
    public long getRecordedAtMillis() { return recordedAtMillis; }
    /**
     * Negative or non-finite speed counts as absent: -1 or NaN gives false, while 0 m/s gives
     * true.
     */
    public boolean hasSpeed() { return Float.isFinite(speedMetersPerSecond) && speedMetersPerSecond >= 0f; }
    /**
     * Bearing counts only in [0, 360): 359.9 passes, while 360, -1 and NaN fail.
     */
    public boolean hasBearing() {
        return Float.isFinite(bearingDegrees) && bearingDegrees >= 0f && bearingDegrees < 360f;
    }

    public float getSpeedAccuracyMetersPerSecond() { return speedAccuracy; }
    public float getBearingAccuracyDegrees() { return bearingAccuracy; }
}
