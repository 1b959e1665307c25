package cn.zalleno.mapsdk.maps.model;

import java.util.Objects;

/**
 * Styling and geometry options for an arc drawn through three coordinates.
 */
public final class ArcOptions {
    /**
     * Null until point() is called; the three getters return null before then.
     */
    private LatLng start;
    private LatLng passed;
    private LatLng end;
    private float width = 5;
    private int color = 0xFF1268E5;
    private boolean visible = true;

    /** Sets the start, passed-through, and end coordinates that define the arc. */
    public ArcOptions point(LatLng start, LatLng passed, LatLng end) {
        // All three coordinates are required, and a null in any position throws
        // NullPointerException.
        this.start = Objects.requireNonNull(start);
        this.passed = Objects.requireNonNull(passed);
        this.end = Objects.requireNonNull(end);
        return this;
    }

    public LatLng getStart() {
        return start;
    }

    public LatLng getPassed() {
        return passed;
    }

    public LatLng getEnd() {
        return end;
    }

    /** Sets a positive finite line width. */
    public ArcOptions strokeWidth(float width) {
        // Rejects NaN, infinities, zero and negatives; the default width of 5 applies when this is
        // never called.
        if (!Float.isFinite(width) || width <= 0) throw new IllegalArgumentException("Positive width required");
        this.width = width;
        return this;
    }

    public float getStrokeWidth() {
        return width;
    }

    /** Sets the stroke color. */
    public ArcOptions strokeColor(int color) {
        this.color = color;
        return this;
    }

    public int getStrokeColor() {
        return color;
    }

    public ArcOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }
}
