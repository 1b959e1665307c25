/*
 * Static constructors for CameraUpdate. Each one validates its arguments and then fills the single
 * field group that identifies the kind of move. Zoom changes and scrolls reject non-finite values
 * here, so a bad value fails at the call site.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Point;

import cn.zalleno.mapsdk.maps.model.CameraPosition;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.LatLngBounds;

import java.util.Objects;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng point, float zoom) {
        // Builds a full CameraPosition with 0 for the last two constructor arguments, making this
        // an absolute move, unlike newLatLng, which sets only the target.
        return new CameraUpdate(new CameraPosition(point, zoom, 0, 0), null);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null);
    }

    public static CameraUpdate zoomTo(float zoom) {
        // The zoom goes into its own field with a null position, which keeps it distinct from
        // newCameraPosition.
        return new CameraUpdate(null, Float.valueOf(zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds,
                                               int left,
                                               int top,
                                               int right,
                                               int bottom) {
        // All four sides are checked before the update is built; a null bounds is rejected by the
        // CameraUpdate constructor.
        if (left < 0 || top < 0 || right < 0 || bottom < 0) {
            throw new IllegalArgumentException("Nonnegative padding required");
        }
        var update = new CameraUpdate(bounds, 0);
        update.edgePadding = new int[]{left, top, right, bottom};
        return update;
    }

    public static CameraUpdate newLatLng(LatLng point) {
        var update = new CameraUpdate((CameraPosition) null, null);
        update.target = Objects.requireNonNull(point);
        return update;
    }

    public static CameraUpdate changeLatLng(LatLng point) {
        return newLatLng(point);
    }

    /**
     * zoomIn and zoomOut are ±1 deltas with no focus point.
     */
    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    public static CameraUpdate zoomBy(float amount) {
        return zoomBy(amount, null);
    }

    public static CameraUpdate zoomBy(float amount, Point focus) {
        // NaN and infinities are rejected; zero and negative deltas are accepted.
        if (!Float.isFinite(amount)) throw new IllegalArgumentException("Invalid zoom delta");
        var update = new CameraUpdate((CameraPosition) null, null);
        update.zoomDelta = amount;
        // Copies the caller's Point so that later changes to it do not alter this update.
        update.focus = focus == null ? null : new Point(focus);
        return update;
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        if (!Float.isFinite(xPixel) || !Float.isFinite(yPixel)) {
            throw new IllegalArgumentException("Invalid pixel offset");
        }
        var update = new CameraUpdate((CameraPosition) null, null);
        update.scrollX = xPixel;
        update.scrollY = yPixel;
        return update;
    }
}
