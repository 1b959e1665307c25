/*
 * Validates both coordinates on construction and compares them by exact double values, keeping
 * equals and hashCode consistent.
 */
package cn.zalleno.mapsdk.maps.model;

import java.util.Objects;

/**
 * Immutable map coordinate with public fields. The constructor rejects, and does not wrap,
 * latitude outside [-90, 90] and longitude outside [-180, 180].
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // NaN passes both range comparisons, so it needs its own check.
        if (Double.isNaN(latitude) || Double.isInfinite(latitude) || latitude < -90.0 || latitude > 90.0) {
            throw new IllegalArgumentException("latitude must be between -90 and 90");
        }
        if (Double.isNaN(longitude) || Double.isInfinite(longitude) || longitude < -180.0 || longitude > 180.0) {
            throw new IllegalArgumentException("longitude must be between -180 and 180");
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LatLng)) return false;
        LatLng value = (LatLng) other;
        // Double.compare treats 0.0 and -0.0 as different. Objects.hash makes the same
        // distinction, so equal values always hash alike.
        return Double.compare(value.latitude, latitude) == 0
            && Double.compare(value.longitude, longitude) == 0;
    }

    @Override public int hashCode() { return Objects.hash(latitude, longitude); }
}
