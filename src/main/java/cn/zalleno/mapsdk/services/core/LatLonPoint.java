/*
 * Immutable latitude/longitude value that refuses anything outside [-90, 90] by [-180, 180]
 * degrees.
 */
package cn.zalleno.mapsdk.services.core;

/** A point in the WGS84-compatible coordinate system recognized by this SDK. */
public final class LatLonPoint {
    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        // NaN is tested explicitly because every comparison with NaN is false, so the range checks
        // alone would let it through.
        if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude)
                || Double.isInfinite(longitude) || Math.abs(latitude) > 90
                || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
