package cn.zalleno.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mutable builder for a polyline.
 *
 * <p>{@link #getPoints()} returns a copy of the vertices.</p>
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int color = 0xFF2678EE;
    private float width = 5;

    public PolylineOptions add(LatLng... latLngs) {
        // Null elements are accepted and kept; vertices stay in insertion order, and duplicates
        // are not removed.
        points.addAll(Arrays.asList(latLngs));
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng point : latLngs) points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    /**
     * Sets the positive finite line width.
     *
     * @return this builder for line styling and chaining
     */
    public PolylineOptions width(float width) {
        // Equivalent to requiring a finite value above zero; the default width is 5.
        if (Float.isNaN(width) || Float.isInfinite(width) || width <= 0) {
            throw new IllegalArgumentException("Width must be positive");
        }
        this.width = width;
        return this;
    }

    public float getWidth() {
        return width;
    }

    public List<LatLng> getPoints() {
        // Returns a new list, so callers cannot add or remove stored vertices.
        return new ArrayList<>(points);
    }
}
