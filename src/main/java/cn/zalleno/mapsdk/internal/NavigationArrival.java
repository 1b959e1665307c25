/*
 * Tracks which side of the car the destination lies on, and decides when arrival is confirmed,
 * using fixes from NavigationDriveState.Frame. update passes each new fix to classify and accepts
 * lateral or forward results only after they repeat. confirm counts distinct fix times while
 * progress reports arrival, and refuses while the accepted side is BEHIND. preview and finish turn
 * a side into cue text. Both update and confirm skip a fixTime they have already seen, and reset
 * clears all state for a new trip.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;

/** Destination side, passing and arrival decision from located fixes. */
public final class NavigationArrival {
    public enum Side { UNKNOWN, LEFT, RIGHT, FRONT, BEHIND }

    /**
     * Accepted side, returned by side() and read by confirm.
     */
    private Side side = Side.UNKNOWN;
    /**
     * Last raw estimate and how many consecutive distinct fixes produced it.
     */
    private Side candidate = Side.UNKNOWN;
    private int repeats;
    private int arrivalFixes;
    /**
     * Fix times already consumed, so the same fix delivered twice is not counted twice.
     */
    private long lastSideFix;
    private long lastArrivalFix;

    public void reset() {
        side = candidate = Side.UNKNOWN; arrivalFixes = 0; repeats = 0;
        lastArrivalFix = 0; lastSideFix = 0;
    }

    /**
     * Update the side using the vehicle fix and a reliable heading. LEFT, RIGHT
     * and FRONT need two consecutive fixes before they are accepted.
     */
    public Side update(ZallenoLatLng vehicle, ZallenoLatLng destination,
                       NavigationDriveState.Frame movement) {
        if (vehicle == null || destination == null || !movement.reliable
                || !Double.isFinite(movement.heading))
            return side = Side.UNKNOWN;
        // A repeated fix returns the cached side without advancing the repeat streak.
        if (movement.fixTime == lastSideFix) return side;
        lastSideFix = movement.fixTime;
        Side estimate = classify(vehicle, destination, movement.heading,
                movement.accuracy);
        // Example: fixes classified RIGHT then RIGHT give repeats 1 then 2, so RIGHT is accepted
        // on the second fix; RIGHT, LEFT, RIGHT never reaches 2.
        repeats = estimate == candidate ? repeats + 1 : 1;
        candidate = estimate;
        // UNKNOWN and BEHIND take effect at once, with no confirming fix.
        if (estimate == Side.UNKNOWN || estimate == Side.BEHIND) side = estimate;
        else if (repeats >= 2) side = estimate;
        return side;
    }

    /** Classify the destination in the vehicle frame. */
    public static Side classify(ZallenoLatLng vehicle, ZallenoLatLng destination,
            double heading, double accuracy) {
        // Reported accuracy must be finite and in (0, 25] metres, otherwise the side is UNKNOWN.
        if (!Double.isFinite(heading) || !Double.isFinite(accuracy)
                || accuracy <= 0 || accuracy > 25) return Side.UNKNOWN;
        double distance = OfflineRouter.distanceMeters(vehicle, destination);
        // The destination bearing is taken relative to heading, so along is the forward component
        // and positive across is to the right. Example: 20 m away at a relative bearing of 90°
        // gives along ≈ 0 and across = 20, which is RIGHT.
        double azimuth = Math.toRadians(
                RouteDeviation.bearing(vehicle, destination) - heading);
        double along = distance * Math.cos(azimuth);
        double across = distance * Math.sin(azimuth);
        // The dead band grows with the reported GPS error.
        double deadband = Math.max(6, accuracy * 1.2);
        // BEHIND needs at least 12 m backwards and more backward than sideways offset. Example:
        // accuracy 10 gives deadband 12, and a destination at along -15, across 5 is BEHIND.
        if (along < -Math.max(12, deadband) && Math.abs(along)
                > Math.abs(across)) return Side.BEHIND;
        // Lateral tests run before FRONT. FRONT also needs |across| under 0.7 × deadband, so a
        // small sideways offset between those bounds stays UNKNOWN.
        if (across > deadband) return Side.RIGHT;
        if (across < -deadband) return Side.LEFT;
        if (along > deadband && Math.abs(across) < deadband * .7)
            return Side.FRONT;
        return Side.UNKNOWN;
    }

    public Side side() { return side; }

    /** Consume only reliable fixes. Requires two distinct fixes. */
    public boolean confirm(ZallenoNavigationProgress progress,
                           NavigationDriveState.Frame movement,
                           boolean guidanceStarted) {
        // Any disqualifying fix resets the count, so the two fixes must be consecutive qualifying
        // ones.
        if (!guidanceStarted || !progress.hasArrived() || !movement.reliable
                || side == Side.BEHIND) { arrivalFixes = 0; return false; }
        if (movement.fixTime != lastArrivalFix) {
            lastArrivalFix = movement.fixTime; arrivalFixes++;
        }
        return arrivalFixes >= 2;
    }

    public static String preview(Side side) {
        // BEHIND and UNKNOWN share the generic near-destination text.
        return side == Side.LEFT ? "目的地在前方左侧"
                : side == Side.RIGHT ? "目的地在前方右侧"
                : side == Side.FRONT ? "目的地在前方"
                : "即将到达目的地附近";
    }

    public static String finish(Side side, boolean walking) {
        // place is null for UNKNOWN and BEHIND, which selects the side-less wording.
        String place = side == Side.LEFT ? "左侧" : side == Side.RIGHT ? "右侧"
                : side == Side.FRONT ? "前方" : null;
        if (place == null) return walking ? "目的地就在附近，请步行到达，导航结束"
                : "已到达目的地附近，导航结束";
        return "目的地在您" + place + (walking ? "，请步行到达，导航结束"
                : "，已到达附近，导航结束");
    }
}
