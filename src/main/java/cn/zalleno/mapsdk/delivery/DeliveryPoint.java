/*
 * Immutable, serializable point always stored as WGS84. Every factory passes through the private
 * constructor, which rejects non-finite values, latitudes beyond ±90 and longitudes beyond ±180.
 * GCJ-02 and other converter points are first converted to WGS84, so validation applies to the
 * converted values.
 */
package cn.zalleno.mapsdk.delivery;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.services.core.CoordinateConverter;

import java.io.Serializable;

/** Validated WGS84 coordinate. */
public final class DeliveryPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    public final double latitude;
    public final double longitude;

    private DeliveryPoint(double latitude, double longitude) {
        // Bounds are inclusive: latitude 90.0 is accepted, 90.0001 throws.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("Invalid WGS84 coordinate");
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static DeliveryPoint wgs84(double latitude, double longitude) {
        return new DeliveryPoint(latitude, longitude);
    }

    public static DeliveryPoint fromGcj02(double latitude, double longitude) {
        return fromCoordinate(
                CoordinateConverter.gcj02(latitude, longitude));
    }

    public static DeliveryPoint fromCoordinate(CoordinateConverter.Point point) {
        // Converted before validation, so the stored numbers are always WGS84.
        CoordinateConverter.Point wgs = CoordinateConverter.toWgs84(point);
        return wgs84(wgs.latitude, wgs.longitude);
    }

    public String getCoordinateSystem() {
        // Constant, because every instance holds WGS84 values.
        return "WGS84";
    }

    public ZallenoLatLng toLatLng() {
        return new ZallenoLatLng(latitude, longitude);
    }
}
