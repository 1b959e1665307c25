/*
 * Immutable coordinate pair that rejects NaN, infinite or out-of-range values at construction, so
 * every instance holds a finite latitude within ±90 and longitude within ±180. Equality and
 * hashing both work on the same two doubles.
 */
package cn.zalleno.mapsdk.api;

import java.util.Objects;

public final class ZallenoLatLng {
    private final double latitude;
    private final double longitude;

    public ZallenoLatLng(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isInfinite(latitude) || latitude < -90.0 || latitude > 90.0) {
            throw new IllegalArgumentException("latitude must be between -90 and 90");
        }
        if (Double.isNaN(longitude) || Double.isInfinite(longitude) || longitude < -180.0 || longitude > 180.0) {
            throw new IllegalArgumentException("longitude must be between -180 and 180");
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ZallenoLatLng)) return false;
        ZallenoLatLng value = (ZallenoLatLng) other;
        // Double.compare treats 0.0 and -0.0 as different, so (0.0, 10) and (-0.0, 10) are
        // unequal; hashCode also tells them apart, which keeps equals and hashCode consistent.
        return Double.compare(value.latitude, latitude) == 0
            && Double.compare(value.longitude, longitude) == 0;
    }

    @Override public int hashCode() { return Objects.hash(latitude, longitude); }
}
