/*
 * Holds the latest usable fix's progress and projects it forward for speech timing. accept()
 * clears state when the fix is off route, approaching the start, arrived, out of the accuracy
 * range (0, 25] m or out of the speed range 1.2 to 55 m/s. project() returns a copy whose maneuver
 * distance is shortened by a lead; it returns null for another route or when over 3 s old.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;

/** Health-gated, at-most-three-second projection of one concrete GPS fix. */
public final class NavigationSpeechPrediction {
    private ZallenoNavigationProgress progress; private ZallenoRoute route; private long received; private long fixTime; private double speed, age;

    public void clear() { progress = null; route = null; speed = 0; }

    public void accept(ZallenoNavigationProgress p, ZallenoRoute r, ZallenoLocationSample fix, long now, long wall) {
        double velocity = fix.getSpeedMetersPerSecond();
        if (p.isOffRoute() || p.isApproachingStart() || p.hasArrived() || !Float.isFinite(fix.getAccuracyMeters())
                || fix.getAccuracyMeters() <= 0 || fix.getAccuracyMeters() > 25 || !Double.isFinite(velocity)
                || velocity < 1.2 || velocity > 55) { clear(); return; }
        if (route == r && progress != null) {
            double dt = (fix.getRecordedAtMillis() - fixTime) / 1_000d;
            // Repeated or older fixes are ignored and the earlier state kept.
            if (dt <= 0) return;
            if (dt <= 5) {
                double observed = (progress.getRemainingMeters() - p.getRemainingMeters()) / dt;
                // A rate outside 0.5 m/s to twice speed plus 8 zeroes the speed, so no lead is
                // applied.
                if (observed < 0.5 || observed > velocity * 2 + 8) velocity = 0; else velocity = Math.min(velocity, observed);
            }
        }
        this.progress = p; this.route = r; received = now; fixTime = fix.getRecordedAtMillis(); speed = velocity;
        age = Math.max(0, (wall - fixTime) / 1_000d);
    }

    public ZallenoNavigationProgress project(ZallenoRoute r, long now) {
        if (progress == null || r != route) return null;
        double elapsed = age + Math.max(0, now - received) / 1_000d; if (elapsed > 3) return null;
        // 10 m/s with 1 s elapsed gives 10 × 3.2 = 32 m, capped at 55.
        double lead = Math.min(55, speed * Math.min(4, elapsed + 2.2));
        return new ZallenoNavigationProgress(progress.getLocation(), progress.getRemainingMeters(), progress.getRemainingSeconds(),
                progress.getInstruction(), Math.max(0, progress.getDistanceToManeuverMeters() - lead), false, false, false,
                progress.getManeuverIndex());
    }
}
