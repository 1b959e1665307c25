/*
 * Stores a southwest/northeast corner pair. The Builder grows a box from the smallest and largest
 * latitude and longitude seen across include() calls. The constructor checks only for nulls, not
 * corner order.
 */
package cn.zalleno.mapsdk.maps.model;

import java.util.Objects;

/**
 * Rectangular latitude/longitude region given by its southwest and northeast corners.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = Objects.requireNonNull(southwest);
        this.northeast = Objects.requireNonNull(northeast);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The starting bounds are inverted, so the first included point sets all four edges.
         */
        private double south = 90.0;
        private double north = -90.0;
        private double west = 180.0;
        private double east = -180.0;
        private boolean included;

        public Builder include(LatLng point) {
            Objects.requireNonNull(point);
            included = true;
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            // Longitudes are compared as plain numbers: including 170 and -170 gives west -170 and
            // east 170.
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            // Building before any include() throws rather than returning the inverted starting
            // bounds.
            if (!included) throw new IllegalStateException("Include at least one coordinate");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
