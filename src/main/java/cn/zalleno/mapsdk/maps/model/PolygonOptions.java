/*
 * Collects polygon boundary points in insertion order, along with fill and stroke colors. Points
 * can only be added, never removed or replaced.
 */
package cn.zalleno.mapsdk.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Mutable polygon configuration.
 *
 * <p>{@link #getPoints()} returns a copy of the boundary points.</p>
 */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private int fillColor = 0x402678EE;
    private int strokeColor = 0xFF2678EE;

    public PolygonOptions add(LatLng... latLngs) {
        // Elements are stored as given, with duplicates and nulls kept; a null array throws.
        points.addAll(Arrays.asList(latLngs));
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> latLngs) {
        // Points are appended after any earlier ones, so mixing add and addAll keeps the call
        // order.
        for (LatLng point : latLngs) points.add(point);
        return this;
    }

    public PolygonOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public int getFillColor() {
        return fillColor;
    }

    public PolygonOptions strokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public List<LatLng> getPoints() {
        // Returns a new list, so changes the caller makes never reach the stored points.
        return new ArrayList<>(points);
    }
}
