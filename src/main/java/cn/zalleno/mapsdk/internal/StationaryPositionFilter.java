/*
 * Holds the reported position still while the device seems stopped. Once two consecutive fixes
 * report a reliable speed under 0.4 m/s, accuracy of at most 25 m and little drift, the first of
 * them is returned instead of the raw location. A fast, inaccurate or speed-less fix, or one
 * arriving more than 5 s after the last, clears the anchor.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

public final class StationaryPositionFilter {

    private ZallenoLatLng anchor;
    private int stopped;
    private long lastTime;

    public void reset() {
        anchor = null;
        stopped = 0;
        lastTime = 0;
    }

    public ZallenoLatLng apply(ZallenoLocationSample fix) {
        // A fix not newer than the last one changes no state.
        if (lastTime > 0 && fix.getRecordedAtMillis() <= lastTime) {
            return stopped >= 2 && anchor != null ? anchor : fix.getLocation();
        }
        boolean speedKnown = fix.hasSpeed() && (!Float.isFinite(fix.getSpeedAccuracyMetersPerSecond())
                || fix.getSpeedAccuracyMetersPerSecond() <= 1.2);
        if (!speedKnown || fix.getSpeedMetersPerSecond() >= 0.8d
                || fix.getAccuracyMeters() <= 0 || fix.getAccuracyMeters() > 25
                || fix.getRecordedAtMillis() - lastTime > 5000) {
            anchor = null;
            stopped = 0;
        }
        lastTime = fix.getRecordedAtMillis();
        if (!(speedKnown && fix.getSpeedMetersPerSecond() < 0.4d && fix.getAccuracyMeters() > 0
                && fix.getAccuracyMeters() <= 25)) {
            anchor = null;
            stopped = 0;
            return fix.getLocation();
        }
        if (anchor == null) anchor = fix.getLocation();
        // Allowed drift is the accuracy clamped to 4–12 m. Drifting farther restarts the count
        // with this fix as the new anchor, so the raw location is returned this time.
        if (OfflineRouter.distanceMeters(anchor, fix.getLocation())
                > Math.max(4f, Math.min(12f, fix.getAccuracyMeters()))) {
            anchor = fix.getLocation();
            stopped = 0;
        }
        if (++stopped >= 2) return anchor;
        return fix.getLocation();
    }
}
