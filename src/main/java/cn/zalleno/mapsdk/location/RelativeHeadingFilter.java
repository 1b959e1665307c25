/*
 * Learns an offset that maps device yaw onto travel bearing from location anchors, and reports
 * heading as the anchored bearing plus yaw drift since the anchor. A pitch or roll change over 15°
 * between samples discards the offset and the agreement streak. Heading stays NaN until the streak
 * reaches three.
 */
package cn.zalleno.mapsdk.location;

/** Converts high-rate device yaw into the currently anchored travel heading. */
public final class RelativeHeadingFilter {
    private double yaw = Double.NaN, pitch, roll, anchorYaw, anchorHeading,
            offset = Double.NaN;
    private long sensorAt, anchorAt;
    private int consistent;

    public void reset() {
        offset = yaw = Double.NaN;
        consistent = 0;
        anchorAt = sensorAt = 0;
    }

    public void rotation(double yaw, double pitch, double roll, long observedAt) {
        if (!Double.isFinite(yaw) || !Double.isFinite(pitch) || !Double.isFinite(roll)) return;
        if (Double.isFinite(this.yaw)
                && (angle(pitch, this.pitch) > 15 || angle(roll, this.roll) > 15)) {
            consistent = 0;
            offset = Double.NaN;
        }
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.sensorAt = observedAt;
    }

    public void anchor(double bearing, double speedMetersPerSecond,
                       double locationAccuracyMeters, double bearingAccuracyDegrees,
                       long observedAt) {
        // Anchors only on fresh sensor data and a moving (at least 2 m/s), accurate (at most 25 m)
        // fix whose bearing is known and, when reported, accurate within 25°. Otherwise the streak
        // restarts.
        if (observedAt - sensorAt > 250 || !Double.isFinite(yaw) || !Double.isFinite(bearing)
                || speedMetersPerSecond < 2
                || locationAccuracyMeters > 25
                || locationAccuracyMeters <= 0
                || (Double.isFinite(bearingAccuracyDegrees) && bearingAccuracyDegrees > 25)) {
            consistent = 0;
            return;
        }
        final double nextOffset = normalize(bearing - yaw);
        // The streak grows while successive offsets agree within 12° and anchors come under 2.5 s
        // apart. Anything else restarts it at 1.
        consistent = Double.isFinite(offset) && angle(nextOffset, offset) < 12
                && observedAt - anchorAt < 2_500 ? consistent + 1 : 1;
        offset = nextOffset;
        anchorYaw = yaw;
        anchorHeading = bearing;
        anchorAt = observedAt;
    }

    /** Returns NaN unless three consecutive anchors agreed and the anchor and sensor data are recent. */
    public double heading(long now) {
        if (consistent < 3 || now - anchorAt > 3_000 || now - sensorAt > 250 || now < anchorAt
                || angle(yaw, anchorYaw) > 25) return Double.NaN;
        // Adds the signed yaw change since the anchor, wrapped to −180..180. For example, an
        // anchor of 350° and a yaw change of +20° give 10°.
        return normalize(anchorHeading + (yaw - anchorYaw + 540) % 360 - 180);
    }

    private static double normalize(double value) { return ((value % 360) + 360) % 360; }
    private static double angle(double left, double right) {
        return Math.abs((left - right + 540) % 360 - 180);
    }
}
