package cn.zalleno.mapsdk.maps.model;

import java.util.Objects;

/**
 * Center, radius, fill, and stroke options for a circle.
 *
 * <p>{@code radius} is in meters and must be in (0, 1000000]; the stroke width defaults to 2.0
 * and cannot be negative.</p>
 */
public final class CircleOptions {
    private LatLng center;
    /**
     * Stays 0, outside the accepted range, until radius() is called; the center likewise stays
     * null until set.
     */
    private double radius;
    private int fill = 0x221268E5;
    private int stroke = 0xFF1268E5;
    private float width = 2;

    public CircleOptions center(LatLng center) {
        this.center = Objects.requireNonNull(center);
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    /** Sets radius in meters. Valid values are above 0 up to 1000000. */
    public CircleOptions radius(double radius) {
        // NaN and infinities are rejected along with zero, negatives and values above 1000000
        // metres.
        if (!Double.isFinite(radius) || radius <= 0 || radius > 1_000_000.0) {
            throw new IllegalArgumentException("Radius must be 0–1000000 metres");
        }
        this.radius = radius;
        return this;
    }

    public double getRadius() {
        return radius;
    }

    public CircleOptions fillColor(int fill) {
        this.fill = fill;
        return this;
    }

    public int getFillColor() {
        return fill;
    }

    public CircleOptions strokeColor(int stroke) {
        this.stroke = stroke;
        return this;
    }

    public int getStrokeColor() {
        return stroke;
    }

    /** Sets finite stroke width in pixels; zero is accepted. */
    public CircleOptions strokeWidth(float width) {
        // Unlike the radius, zero is allowed here; NaN, infinities and negatives are rejected.
        if (!Float.isFinite(width) || width < 0) throw new IllegalArgumentException("Invalid stroke width");
        this.width = width;
        return this;
    }

    public float getStrokeWidth() {
        return width;
    }
}
