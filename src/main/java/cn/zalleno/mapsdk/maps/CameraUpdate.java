/*
 * Describes one camera move as a set of nullable fields. Each CameraUpdateFactory method fills
 * exactly one group: position, zoom, bounds with padding or edgePadding, target, zoomDelta with an
 * optional focus, or scrollX with scrollY. All other fields are left null or zero.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Point;

import cn.zalleno.mapsdk.maps.model.CameraPosition;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.LatLngBounds;

import java.util.Objects;

public final class CameraUpdate {
    final CameraPosition position;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;
    /**
     * Holds left, top, right and bottom padding, set only by the four-value newLatLngBounds, which
     * passes a uniform padding of 0.
     */
    int[] edgePadding;
    LatLng target;
    Float zoomDelta;
    Point focus;
    Float scrollX;
    Float scrollY;

    CameraUpdate(CameraPosition position, Float zoom) {
        this.position = position;
        this.zoom = zoom;
        bounds = null;
        padding = 0;
    }

    /**
     * Rejects a null bounds or a negative padding before anything is stored.
     */
    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = Objects.requireNonNull(bounds);
        if (padding < 0) throw new IllegalArgumentException("Padding must be nonnegative");
        this.padding = padding;
        position = null;
        zoom = null;
    }
}
