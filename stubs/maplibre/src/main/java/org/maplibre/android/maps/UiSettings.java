package org.maplibre.android.maps;

/** Stand-in for MapLibre's UI settings: the flags and margins a renderer would use. */
public final class UiSettings {
    private boolean compass = true;
    private boolean logo = true;
    private boolean attribution = true;
    private boolean rotate = true;
    private boolean tilt = true;
    private boolean zoom = true;
    private boolean scroll = true;
    private final int[] compassMargins = new int[4];

    UiSettings() {}

    public void setCompassEnabled(boolean value) { compass = value; }
    public boolean isCompassEnabled() { return compass; }
    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left; compassMargins[1] = top; compassMargins[2] = right; compassMargins[3] = bottom;
    }
    public void setLogoEnabled(boolean value) { logo = value; }
    public boolean isLogoEnabled() { return logo; }
    public void setAttributionEnabled(boolean value) { attribution = value; }
    public boolean isAttributionEnabled() { return attribution; }
    /**
     * The stub view reads only the scroll flag, so the rotate, tilt and zoom flags change nothing,
     * whereas the real map turns those gestures off.
     */
    public void setRotateGesturesEnabled(boolean value) { rotate = value; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setTiltGesturesEnabled(boolean value) { tilt = value; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public void setZoomGesturesEnabled(boolean value) { zoom = value; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setScrollGesturesEnabled(boolean value) { scroll = value; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setAllGesturesEnabled(boolean value) { rotate = tilt = zoom = scroll = value; }
}
