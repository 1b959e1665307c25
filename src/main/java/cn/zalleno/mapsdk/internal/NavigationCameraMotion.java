/*
 * Smooths bearing, zoom and tilt toward desired values over time and returns one Frame per call.
 * The first call, or the first after reset, snaps to the desired values. Later calls move toward
 * them exponentially by elapsed time, and bearing changes are also limited in rate.
 * Frame.differsFrom lets callers skip camera updates too small to see.
 */
package cn.zalleno.mapsdk.internal;

/** Damp sampled heading/camera targets before they reach the display camera. */
public final class NavigationCameraMotion {

    public static final class Frame {
        public final double bearing;
        public final double zoom;
        public final double tilt;

        Frame(double bearing, double zoom, double tilt) {
            this.bearing = normalize(bearing);
            this.zoom = zoom;
            this.tilt = tilt;
        }

        /**
         * Any non-finite current value counts as different, so a camera without a known state
         * always gets updated.
         */
        public boolean differsFrom(double currentBearing, double currentZoom,
                                   double currentTilt) {
            return !Double.isFinite(currentBearing)
                    || !Double.isFinite(currentZoom)
                    || !Double.isFinite(currentTilt)
                    || Math.abs(delta(currentBearing, bearing)) >= 0.05
                    || Math.abs(zoom - currentZoom) >= 0.0005
                    || Math.abs(tilt - currentTilt) >= 0.05;
        }
    }

    private double bearing = Double.NaN;
    private double target;
    private double zoom;
    private double tilt;
    private long lastAt;

    /**
     * Clears only the bearing, which is enough to make the next frame snap bearing, zoom and tilt.
     */
    public void reset() { bearing = Double.NaN; }

    public Frame frame(double desiredBearing, double desiredZoom,
                       double desiredTilt, long nowMs) {
        // A non-finite request keeps the current bearing, or 0 when there is none yet.
        if (!Double.isFinite(desiredBearing)) {
            desiredBearing = Double.isFinite(bearing) ? bearing : 0d;
        }
        if (!Double.isFinite(bearing)) {
            bearing = target = normalize(desiredBearing);
            zoom = desiredZoom;
            tilt = desiredTilt;
            lastAt = nowMs;
            return new Frame(bearing, zoom, tilt);
        }
        // When time has not advanced (equal or earlier timestamp), the state is left as is and the
        // same frame is returned.
        if (nowMs > lastAt) {
            // A 4-degree dead band: small changes in the request do not move the target.
            if (Math.abs(delta(target, desiredBearing)) > 4d) {
                target = normalize(desiredBearing);
            }
            // Elapsed time is capped at 100 ms, so a long gap between frames cannot cause one
            // large jump.
            double elapsed = Math.min(100L, nowMs - lastAt) / 1000d;
            // 1 - e^(-t/0.65). At t = 0.1 s the factor is about 0.143, so a 90-degree gap gives a
            // 12.8-degree step, which the 60 degrees per second limit cuts to 6.
            double turnAlpha = -Math.expm1(-elapsed / 0.65d);
            double turn = delta(bearing, target) * turnAlpha;
            double limit = 60d * elapsed;
            bearing = normalize(
                    bearing + Math.max(-limit, Math.min(limit, turn)));
            double cameraAlpha = -Math.expm1(-elapsed / 0.45d);
            zoom += (desiredZoom - zoom) * cameraAlpha;
            tilt += (desiredTilt - tilt) * cameraAlpha;
            lastAt = nowMs;
        }
        return new Frame(bearing, zoom, tilt);
    }

    private static double normalize(double value) {
        return ((value % 360d) + 360d) % 360d;
    }

    /**
     * Shortest signed turn in -180..180. From 350 to 10: normalize(-340) = 20, then (20 + 180) %
     * 360 - 180 = 20.
     */
    private static double delta(double from, double to) {
        return ((normalize(to - from) + 180d) % 360d) - 180d;
    }
}
