/*
 * Tracks departure confirmation for one route at a time. Each update first binds to the route
 * object, compares the fix heading with an expected direction and moves between the three states.
 * The expected direction comes from the nearest route segment, or from the bearing to the
 * destination when the geometry has fewer than two points. Once READY is reached, it stays until a
 * different route object is bound or reset is called. instruction and ready only read the state
 * that update leaves.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;

/** Confirms that the user departs along the route, or asks for a turn-around when heading the other way. */
public final class NavigationDeparture {
    public enum State { CONFIRMING, TURN_AROUND, READY }

    public static final String TURN = "请在允许掉头的位置掉头";
    public static final String WAIT = "正在确认行驶方向，请留意路线";

    private ZallenoRoute route;
    private State state = State.CONFIRMING;
    private double initialRemaining;
    /**
     * Remaining distance at the first aligned fix after a turn-around; NaN while no such baseline
     * exists.
     */
    private double alignedRemaining = Double.NaN;
    /**
     * fixTime of the last frame that reached classification, so each fix adds to the aligned count
     * only once.
     */
    private long lastFix;
    private int aligned;

    public void bind(ZallenoRoute active, ZallenoNavigationProgress progress) {
        // Routes are compared by identity, so passing the same route object again keeps the
        // current state and counters.
        if (route == active) return;
        route = active;
        state = State.CONFIRMING;
        initialRemaining = progress.getRemainingMeters();
        alignedRemaining = Double.NaN;
        aligned = 0;
        lastFix = 0L;
    }

    public void reset() {
        // Clearing the route makes the next update rebind; bind then resets the other fields.
        route = null;
        state = State.CONFIRMING;
    }

    /** Updates without a destination point. */
    public State update(ZallenoRoute active, ZallenoNavigationProgress progress, NavigationDriveState.Frame frame) {
        return update(active, progress, frame, null);
    }

    public State update(ZallenoRoute active,
                        ZallenoNavigationProgress progress,
                        NavigationDriveState.Frame frame,
                        ZallenoLatLng destination) {
        bind(active, progress);
        if (state == State.READY) return state;
        if (active.getGeometry().size() < 2 && frame.reliable && frame.speed < 1.2 && destination != null
                && OfflineRouter.distanceMeters(progress.getLocation(), destination) <= 5.0) {
            // Stopped at the destination of a single-point route.
            state = State.READY;
            return state;
        }
        // No decision is made here: the state is returned unchanged and lastFix is not advanced.
        if (progress.isApproachingStart() || !frame.reliable || !Double.isFinite(frame.heading)) return state;
        double expected;
        if (active.getGeometry().size() < 2) {
            // Without route geometry, the destination itself gives the expected direction.
            if (destination == null || OfflineRouter.distanceMeters(progress.getLocation(), destination)
                    <= Math.max(8.0, frame.accuracy)) {
                state = State.READY;
                return state;
            }
            expected = RouteDeviation.bearing(progress.getLocation(), destination);
            if (RouteDeviation.angle(expected, frame.heading) < 135.0) {
                // Only a heading roughly opposite the destination asks for a turn-around.
                state = State.READY;
                return state;
            }
        } else {
            // A NaN heading makes forward pick the nearest segment without direction filtering. It
            // returns NaN when every segment is shorter than 0.2 m, and then the bearing over the
            // first 25 m is used.
            expected = NavigationHeading.forward(active.getGeometry(), progress.getLocation(), Double.NaN);
            if (!Double.isFinite(expected)) expected = NavigationHeading.outgoing(active.getGeometry(), 0, 25.0);
        }
        double angle = RouteDeviation.angle(expected, frame.heading);
        // Headings between 65 and 135 degrees off neither confirm nor reject; they only discard
        // the alignment progress.
        if (angle >= 135.0) {
            state = State.TURN_AROUND;
            aligned = 0;
            alignedRemaining = Double.NaN;
        } else if (angle <= 65.0) {
            // From CONFIRMING, a single aligned fix is enough, with no displacement required.
            if (state != State.TURN_AROUND) {
                state = State.READY;
            } else if (frame.fixTime != lastFix) {
                // A turn-around release must come from current displacement. A
                // stationary aligned fix proves direction, not driving.
                if (!Double.isFinite(alignedRemaining)) alignedRemaining = progress.getRemainingMeters();
                aligned++;
                // For example, the first new aligned fix with 500 m remaining sets the baseline.
                // The next fix at 496 m makes aligned 2 and the gain 4 m, so the state becomes
                // READY; at 498.5 m it would wait for a later fix.
                if (aligned >= 2 && alignedRemaining - progress.getRemainingMeters() >= 3.0) state = State.READY;
            }
        } else {
            aligned = 0;
            alignedRemaining = Double.NaN;
        }
        lastFix = frame.fixTime;
        return state;
    }

    public String instruction() {
        // Returns null once READY, so no departure prompt is shown.
        return state == State.TURN_AROUND ? TURN : state == State.CONFIRMING ? WAIT : null;
    }

    public boolean ready() { return state == State.READY; }
}
