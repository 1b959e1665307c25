package cn.zalleno.mapsdk.location;

import cn.zalleno.mapsdk.services.core.SdkException;
import cn.zalleno.mapsdk.services.geocoder.RegeocodeAddress;

/** Normalized location delivered to business code. */
public final class ZallenoLocation {

    private RegeocodeAddress address;
    private SdkException addressError;
    /**
     * These defaults also stay on error objects, so an error reports provider "external" and mock
     * true.
     */
    private String addressStatus = "disabled";
    private String provider = "external";
    private boolean mock = true;
    private float speedAccuracy = Float.NaN;
    private float bearingAccuracy = Float.NaN;
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final float speed;
    private final float bearing;
    private final boolean hasSpeed;
    private final boolean hasBearing;
    private final long time;
    private final int errorCode;
    private final String errorInfo;

    /** Typed location error. Zero means this object contains a valid fix. */
    public LocationError getError() {
        return LocationError.from(errorCode, errorInfo);
    }

    /** Formatted address, or an empty string when none is available. */
    public String getAddress() { return address == null ? "" : address.getFormatAddress(); }

    /** Address lookup status, "disabled" by default. */
    public String getAddressStatus() { return addressStatus; }

    /** Full typed regeocode result when lookup completed; null otherwise. */
    public RegeocodeAddress getRegeocodeAddress() { return address; }

    /** Address lookup failure, or null. */
    public SdkException getAddressError() { return addressError; }

    /** Provider name, "external" by default. */
    public String getProvider() { return provider; }

    /** Whether the fix is marked as mocked. */
    public boolean isMock() { return mock; }

    /** Estimated speed accuracy, or NaN when unknown. */
    public float getSpeedAccuracy() { return speedAccuracy; }

    /** Estimated bearing accuracy, or NaN when unknown. */
    public float getBearingAccuracy() { return bearingAccuracy; }

    /** Latitude in degrees, or NaN for an error object. */
    public double getLatitude() { return latitude; }

    /** Longitude in degrees, or NaN for an error object. */
    public double getLongitude() { return longitude; }

    /** Horizontal accuracy of the fix. */
    public float getAccuracy() { return accuracy; }

    /** Ground speed when {@link #hasSpeed()} is true. */
    public float getSpeed() { return speed; }

    /** Bearing in degrees when {@link #hasBearing()} is true. */
    public float getBearing() { return bearing; }

    /** True when a non-negative speed was supplied. */
    public boolean hasSpeed() { return hasSpeed; }

    /** True when a bearing in the [0, 360) range was supplied. */
    public boolean hasBearing() { return hasBearing; }

    /** Fix time in Unix milliseconds. */
    public long getTime() { return time; }

    /** Zero for a valid fix, otherwise a positive error code. */
    public int getErrorCode() { return errorCode; }

    /**
     * Empty for a valid fix; for an error object, the message given to error(), which is not
     * checked.
     */
    public String getErrorInfo() { return errorInfo; }

    /**
     * Error objects come back unchanged, with no address. A fix is rebuilt, not mutated. Unknown
     * speed or bearing is passed as null, so hasSpeed and hasBearing stay false instead of the
     * stored 0 becoming a reading.
     */
    ZallenoLocation withAddress(RegeocodeAddress value, SdkException error, String status) {
        if (errorCode != 0) return this;
        ZallenoLocation result = new ZallenoLocation(
                latitude, longitude, accuracy,
                hasSpeed ? speed : null, hasBearing ? bearing : null, time,
                speedAccuracy, bearingAccuracy).withProvider(provider);
        result.mock = mock;
        result.address = value;
        result.addressError = error;
        result.addressStatus = status;
        return result;
    }

    /**
     * Unlike withAddress, this mutates and returns the same instance.
     */
    ZallenoLocation withMock(boolean value) { mock = value; return this; }

    ZallenoLocation withProvider(String value) {
        // A null provider becomes "unknown", distinct from the "external" default.
        provider = value == null ? "unknown" : value;
        return this;
    }

    /**
     * Constructs a validated fix.
     *
     * @param latitude degrees in [-90, 90]
     * @param longitude degrees in [-180, 180]
     * @param accuracy non-negative accuracy
     * @param speed non-negative speed, or {@code null} if unknown
     * @param bearing [0, 360) degrees, or {@code null} if unknown
     * @param time positive Unix milliseconds
     */
    public ZallenoLocation(double latitude, double longitude, float accuracy, Float speed, Float bearing, long time) {
        // Range ends are inclusive: latitude 90 and longitude -180 pass. Zero accuracy passes;
        // zero or negative time does not.
        if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude)
                || Double.isInfinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180
                || Float.isNaN(accuracy) || Float.isInfinite(accuracy) || accuracy < 0 || time <= 0) {
            throw new IllegalArgumentException("Invalid location sample");
        }
        if (speed != null && (Float.isNaN(speed) || Float.isInfinite(speed) || speed < 0)) {
            throw new IllegalArgumentException("Invalid speed");
        }
        // 360 is rejected, so callers must wrap it to 0 first.
        if (bearing != null && (Float.isNaN(bearing) || Float.isInfinite(bearing)
                || bearing < 0 || bearing >= 360)) {
            throw new IllegalArgumentException("Invalid bearing");
        }
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        // Unknown speed and bearing are stored as 0; check hasSpeed or hasBearing before reading
        // them.
        this.speed = speed == null ? 0f : speed;
        this.bearing = bearing == null ? 0f : bearing;
        hasSpeed = speed != null;
        hasBearing = bearing != null;
        this.time = time;
        errorCode = 0;
        errorInfo = "";
    }

    /** Constructs a validated fix; invalid speed or bearing accuracies become NaN. */
    public ZallenoLocation(double latitude, double longitude, float accuracy, Float speed, Float bearing, long time, float speedAccuracy, float bearingAccuracy) {
        this(latitude, longitude, accuracy, speed, bearing, time);
        // The delegated validation runs first and may throw. A bad accuracy never throws: -1 or
        // infinity becomes NaN.
        this.speedAccuracy = Float.isFinite(speedAccuracy) && speedAccuracy >= 0f
                ? speedAccuracy : Float.NaN;
        this.bearingAccuracy = Float.isFinite(bearingAccuracy) && bearingAccuracy >= 0f
                ? bearingAccuracy : Float.NaN;
    }

    /**
     * Skips validation. Time 0 and NaN coordinates mark a non-fix, which the public constructors
     * never produce.
     */
    private ZallenoLocation(int code, String message) {
        latitude = longitude = Double.NaN;
        bearing = speed = accuracy = 0f;
        hasBearing = hasSpeed = false;
        time = 0L;
        errorCode = code;
        errorInfo = message;
    }

    /** Constructs a non-fix error object with a nonzero error code. */
    public static ZallenoLocation error(int code, String message) {
        // Zero is reserved for a valid fix, so it is rejected along with negatives.
        if (code <= 0) throw new IllegalArgumentException("Nonzero error code required");
        return new ZallenoLocation(code, message);
    }
}
