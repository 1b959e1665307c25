package cn.zalleno.mapsdk.delivery;

import cn.zalleno.mapsdk.location.ZallenoLocation;

/** The fresh current location, optionally with a straight-line helper distance. */
public final class DeliveryLocationResult {
    public final ZallenoLocation location;
    public final Double straightLineDistanceMeters;
    public final long positionAgeMillis;

    DeliveryLocationResult(ZallenoLocation location, long age, DeliveryPoint destination) {
        this.location = location;
        this.positionAgeMillis = age;
        // Null when no destination is given; otherwise the straight-line distance from this fix,
        // taken as a WGS84 point, to the destination.
        this.straightLineDistanceMeters = destination == null ? null
                : DeliveryMeasurementPolicy.distance(
                        DeliveryPoint.wgs84(location.getLatitude(), location.getLongitude()), destination);
    }

    /** Coordinate system of the reported location. */
    public String getCoordinateSystem() {
        return "WGS84";
    }
}
