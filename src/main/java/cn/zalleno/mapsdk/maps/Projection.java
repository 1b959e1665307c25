/*
 * Converts between geographic coordinates and pixel positions through the native MapLibre
 * projection, running the owner's check on each call.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Point;
import android.graphics.PointF;

import cn.zalleno.mapsdk.maps.model.LatLng;

/** Coordinate converter for the current camera. */

public final class Projection {
    private final ZallenoMap owner;
    private final org.maplibre.android.maps.Projection nativeProjection;

    Projection(ZallenoMap owner, org.maplibre.android.maps.Projection nativeProjection) {
        this.owner = owner;
        this.nativeProjection = nativeProjection;
    }

    public Point toScreenLocation(LatLng point) {
        owner.check();
        PointF screen = nativeProjection.toScreenLocation(new org.maplibre.android.geometry.LatLng(
                point.latitude, point.longitude));
        // Native screen coordinates are floats and are rounded to the nearest pixel, e.g. (10.4,
        // 20.6) becomes (10, 21), so a round trip through fromScreenLocation need not return the
        // exact start point.
        return new Point(Math.round(screen.x), Math.round(screen.y));
    }

    public LatLng fromScreenLocation(Point point) {
        owner.check();
        org.maplibre.android.geometry.LatLng converted = nativeProjection.fromScreenLocation(
                new PointF(point.x, point.y));
        return new LatLng(converted.getLatitude(), converted.getLongitude());
    }
}
