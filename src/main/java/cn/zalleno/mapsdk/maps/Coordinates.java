package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.services.core.LatLonPoint;

import java.util.Objects;

/// Converts between `LatLng` and `LatLonPoint`.
public final class Coordinates {
    private Coordinates() {
    }

    /// Converts a non-null `LatLng` to `LatLonPoint`.
    public static LatLonPoint toLatLonPoint(LatLng value) {
        Objects.requireNonNull(value);
        // Latitude and longitude are copied as they are, with no datum or range conversion.
        return new LatLonPoint(value.latitude, value.longitude);
    }

    /// Converts a non-null `LatLonPoint` to `LatLng`.
    public static LatLng toLatLng(LatLonPoint value) {
        Objects.requireNonNull(value);
        return new LatLng(value.getLatitude(), value.getLongitude());
    }
}
