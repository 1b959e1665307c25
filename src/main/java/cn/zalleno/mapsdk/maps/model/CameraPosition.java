/*
 * Holds an immutable camera target, zoom, tilt and bearing, with a Builder that checks each value
 * as it is set and checks the target in build(). The public constructor checks only the target, so
 * the range and normalization rules hold only for values that pass through the Builder setters.
 */
package cn.zalleno.mapsdk.maps.model;

import java.util.Objects;

/**
 * Immutable camera state.
 *
 * <p>{@code target} is nonnull. Builder zoom defaults to 15 and must be within 0-24, tilt within
 * 0-60. Bearing is stored normalized to [0, 360).</p>
 */
public final class CameraPosition {
    /** Focused location. */
    public final LatLng target;
    /** Zoom level. */
    public final float zoom;
    /** Perspective tilt from 0 for plan view to 60 for oblique view. */
    public final float tilt;
    /** Clockwise rotation from north in [0, 360). */
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = Objects.requireNonNull(target);
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CameraPosition from) {
        return new Builder(from);
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = 15;
        private float tilt;
        private float bearing;

        public Builder() { }

        /**
         * Copies all four fields without checking them again; a null position fails at the first
         * field read.
         */
        public Builder(CameraPosition position) {
            target = position.target;
            zoom = position.zoom;
            tilt = position.tilt;
            bearing = position.bearing;
        }

        public Builder target(LatLng target) {
            this.target = Objects.requireNonNull(target);
            return this;
        }

        public Builder zoom(float zoom) {
            if (!Float.isFinite(zoom) || zoom < 0 || zoom > 24) throw new IllegalArgumentException("Invalid zoom");
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            if (!Float.isFinite(tilt) || tilt < 0 || tilt > 60) throw new IllegalArgumentException("Tilt range 0–60");
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            if (!Float.isFinite(bearing)) throw new IllegalArgumentException("Invalid bearing");
            // Java's % keeps the sign of the dividend, so the value is shifted into range and
            // reduced again: -90 gives -90 + 360 = 270, then 270; 725 gives 5 + 360 = 365, then 5.
            this.bearing = ((bearing % 360) + 360) % 360;
            return this;
        }

        public CameraPosition build() {
            // A builder made with builder() and never given a target fails here with a
            // NullPointerException; a copied builder already has one.
            return new CameraPosition(Objects.requireNonNull(target, "Camera target required"),
                    zoom, tilt, bearing);
        }
    }
}
