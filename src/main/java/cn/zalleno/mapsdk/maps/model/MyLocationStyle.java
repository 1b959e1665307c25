package cn.zalleno.mapsdk.maps.model;

/**
 * Current-location marker, radius, and stroke options.
 *
 * <p>All setters return {@code this}. Supported location types are LOCATION_TYPE_SHOW (0),
 * LOCATION_TYPE_LOCATE (1), and LOCATION_TYPE_FOLLOW (2); other values are rejected. Stroke
 * width must be finite and non-negative.</p>
 */
public final class MyLocationStyle {
    public static final int LOCATION_TYPE_SHOW = 0;
    public static final int LOCATION_TYPE_LOCATE = 1;
    public static final int LOCATION_TYPE_FOLLOW = 2;

    /**
     * Defaults are SHOW mode, with the indicator shown and a stroke width of 1.
     */
    private int type = LOCATION_TYPE_SHOW;
    private boolean show = true;
    private int fill = 0x221268E5;
    private int stroke = 0x881268E5;
    private int dot = 0xFF1268E5;
    private float width = 1;

    /** Sets a supported location-display mode. */
    public MyLocationStyle myLocationType(int type) {
        // The accepted range 0 to 2 matches exactly the three LOCATION_TYPE constants.
        if (type < 0 || type > 2) {
            throw new IllegalArgumentException("Supported location types: SHOW, LOCATE, FOLLOW");
        }
        this.type = type;
        return this;
    }

    public int getMyLocationType() {
        return type;
    }

    /**
     * Shows or hides the location indicator.
     *
     * @return this style for chaining
     */
    public MyLocationStyle showMyLocation(boolean show) {
        this.show = show;
        return this;
    }

    public boolean isMyLocationShowing() {
        return show;
    }

    /** Copies the current values into a new style. */
    public MyLocationStyle copy() {
        // Goes through the validating setters, but the current values already passed those checks,
        // so this cannot throw.
        return new MyLocationStyle().myLocationType(type).showMyLocation(show)
                .radiusFillColor(fill).strokeColor(stroke).dotColor(dot).strokeWidth(width);
    }

    /** Sets the fill color inside the accuracy circle. */
    public MyLocationStyle radiusFillColor(int color) {
        fill = color;
        return this;
    }

    public int getRadiusFillColor() {
        return fill;
    }

    /**
     * Sets the accuracy-circle outline color.
     *
     * @return this style for chaining
     */
    public MyLocationStyle strokeColor(int color) {
        stroke = color;
        return this;
    }

    public int getStrokeColor() {
        return stroke;
    }

    /**
     * Sets the accuracy-circle outline width.
     *
     * @return this style for chaining
     */
    public MyLocationStyle strokeWidth(float width) {
        // Zero is allowed; NaN, infinities and negatives are rejected.
        if (!Float.isFinite(width) || width < 0) throw new IllegalArgumentException("Invalid width");
        this.width = width;
        return this;
    }

    public float getStrokeWidth() {
        return width;
    }

    /** Sets the center location dot color. */
    public MyLocationStyle dotColor(int color) {
        dot = color;
        return this;
    }

    public int getDotColor() {
        return dot;
    }
}
