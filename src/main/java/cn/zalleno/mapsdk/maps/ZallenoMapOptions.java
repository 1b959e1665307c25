/*
 * Collects the startup camera, zoom range, control and gesture toggles and zoom-control position
 * through chainable setters, then apply pushes them onto a map. Toggles are nullable: null means
 * the caller never set one, so apply leaves that map setting as it is. The zoom range always has a
 * value, defaulting to 8–22, and apply sets it every time. copy gives a separate options object
 * that later setter calls on the original do not change.
 */
package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.model.CameraPosition;

import java.util.Objects;

/** Startup configuration. */

public final class ZallenoMapOptions {
    /** Show the zoom controls at the map's right edge, centered. */
    public static final int ZOOM_POSITION_RIGHT_CENTER = 1;
    /** Show the zoom controls at the map's right edge, at the bottom. */
    public static final int ZOOM_POSITION_RIGHT_BOTTOM = 2;

    /**
     * Null until camera() is called; apply skips it when saved is true.
     */
    private CameraPosition camera;
    private Boolean compass;
    private Boolean scale;
    private Boolean zoom;
    private Boolean location;
    private Boolean scrollGesture;
    private Boolean zoomGesture;
    private Boolean rotateGesture;
    private Boolean tiltGesture;
    private Integer zoomPosition;
    /**
     * The defaults equal the widest range validateZoomRange accepts.
     */
    private float minZoom = 8.0F;
    private float maxZoom = 22.0F;

    /** Sets the zoom range applied to the map. */
    public ZallenoMapOptions zoomRange(float minZoom, float maxZoom) {
        validateZoomRange(minZoom, maxZoom);
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        return this;
    }
    public float getMinZoomLevel() { return minZoom; }
    public float getMaxZoomLevel() { return maxZoom; }

    static void validateZoomRange(float minZoom, float maxZoom) {
        // Rejects NaN and infinity, a minimum under 8, a maximum over 22 and a minimum above the
        // maximum; equal bounds pass, so (15, 15) is accepted while (7, 20) and (16, 15) are not.
        if (!Float.isFinite(minZoom) || !Float.isFinite(maxZoom)
                || minZoom < 8.0F || maxZoom > 22.0F
                || minZoom > maxZoom) {
            throw new IllegalArgumentException(
                    "Zoom range must be within 8–22 and minimum <= maximum");
        }
    }

    public ZallenoMapOptions camera(CameraPosition camera) {
        // Null is rejected here, so getCamera returns null only when no camera was ever set.
        this.camera = Objects.requireNonNull(camera);
        return this;
    }
    public CameraPosition getCamera() { return camera; }

    public ZallenoMapOptions compassEnabled(boolean enabled) {
        compass = enabled;
        return this;
    }
    /**
     * Toggle getters return the boxed value, null when the matching setter was never called.
     */
    public Boolean getCompassEnabled() { return compass; }

    public ZallenoMapOptions scaleControlsEnabled(boolean enabled) {
        scale = enabled;
        return this;
    }
    public Boolean getScaleControlsEnabled() { return scale; }

    public ZallenoMapOptions zoomControlsEnabled(boolean enabled) {
        zoom = enabled;
        return this;
    }
    public Boolean getZoomControlsEnabled() { return zoom; }

    public ZallenoMapOptions myLocationButtonEnabled(boolean enabled) {
        location = enabled;
        return this;
    }
    public Boolean getMyLocationButtonEnabled() { return location; }

    public ZallenoMapOptions scrollGesturesEnabled(boolean enabled) {
        scrollGesture = enabled;
        return this;
    }
    public Boolean getScrollGesturesEnabled() { return scrollGesture; }

    public ZallenoMapOptions zoomGesturesEnabled(boolean enabled) {
        zoomGesture = enabled;
        return this;
    }
    public Boolean getZoomGesturesEnabled() { return zoomGesture; }

    public ZallenoMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGesture = enabled;
        return this;
    }
    public Boolean getRotateGesturesEnabled() { return rotateGesture; }

    public ZallenoMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGesture = enabled;
        return this;
    }
    public Boolean getTiltGesturesEnabled() { return tiltGesture; }

    /** Positions the right-hand zoom controls. */
    public ZallenoMapOptions zoomPosition(int position) {
        // Validated in the setter so a bad position fails while options are built, not later in
        // apply.
        validateZoomPosition(position);
        zoomPosition = position;
        return this;
    }
    public Integer getZoomPosition() { return zoomPosition; }

    static void validateZoomPosition(int position) {
        if (position != ZOOM_POSITION_RIGHT_CENTER && position != ZOOM_POSITION_RIGHT_BOTTOM) {
            throw new IllegalArgumentException(
                    "Use ZOOM_POSITION_RIGHT_CENTER or ZOOM_POSITION_RIGHT_BOTTOM");
        }
    }

    /**
     * Shallow: the copy refers to the same CameraPosition object.
     */
    ZallenoMapOptions copy() {
        ZallenoMapOptions result = new ZallenoMapOptions();
        result.camera = camera;
        result.minZoom = minZoom;
        result.maxZoom = maxZoom;
        result.compass = compass;
        result.scale = scale;
        result.zoom = zoom;
        result.location = location;
        result.scrollGesture = scrollGesture;
        result.zoomGesture = zoomGesture;
        result.rotateGesture = rotateGesture;
        result.tiltGesture = tiltGesture;
        result.zoomPosition = zoomPosition;
        return result;
    }
    /**
     * The zoom range is set before the camera move; when saved is true the configured camera is
     * not applied at all.
     */
    void apply(ZallenoMap map, boolean saved) {
        UiSettings settings = map.getUiSettings();
        map.setZoomRange(minZoom, maxZoom);
        if (camera != null && !saved) map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        if (compass != null) settings.setCompassEnabled(compass);
        if (scale != null) settings.setScaleControlsEnabled(scale);
        if (zoom != null) settings.setZoomControlsEnabled(zoom);
        if (location != null) settings.setMyLocationButtonEnabled(location);
        if (scrollGesture != null) settings.setScrollGesturesEnabled(scrollGesture);
        if (zoomGesture != null) settings.setZoomGesturesEnabled(zoomGesture);
        if (rotateGesture != null) settings.setRotateGesturesEnabled(rotateGesture);
        if (tiltGesture != null) settings.setTiltGesturesEnabled(tiltGesture);
        if (zoomPosition != null) settings.setZoomPosition(zoomPosition);
    }
}
