/*
 * Pairs a required location with a finite, nonnegative weight.
 */
package cn.zalleno.mapsdk.maps.model;

import java.util.Objects;

/** A coordinate with a nonnegative intensity weight. */
public final class WeightedLatLng {
    private final LatLng location;
    /** Nonnegative relative strength. */
    public final double intensity;

    /** Creates a unit-intensity point. */
    public WeightedLatLng(LatLng location) {
        // Delegates to the two-argument constructor with a weight of 1.
        this(location, 1);
    }

    public WeightedLatLng(LatLng location, double intensity) {
        // The location is checked first, so a null location throws before the weight is checked.
        this.location = Objects.requireNonNull(location);
        // Zero is accepted.
        if (!Double.isFinite(intensity) || intensity < 0) {
            throw new IllegalArgumentException("Nonnegative intensity required");
        }
        this.intensity = intensity;
    }

    public LatLng getLatLng() { return location; }

    public double getIntensity() { return intensity; }
}
