/*
 * Decides how firmly timed position fixes show a vehicle leaving its route, and turns that
 * strength into time tolerances for route choices. observe must receive fixes in time order. It
 * keeps the previous fix, the start of the current off-route run and the meters of steady motion
 * in that run, and strength reads these. The static helpers hold no state.
 */
package cn.zalleno.routing;

/**
 * Confirms that fused motion has left a route before an automatic reroute is allowed, and owns the
 * bounded time budget that keeps local recovery conservative.
 */
public final class DrivingReroutePolicy {
    /**
     * Fix times are in ms. last is the previous accepted fix, first starts the off-route run and
     * healthy starts the on-route stretch; -1 means unset.
     */
    private long last = -1, first = -1, healthy = -1;
    private double lat, lon, speed, heading, travel;

    public void reset() { last = first = healthy = -1; travel = 0; }

    public void observe(boolean off, boolean reliable, long time, double latitude, double longitude,
            double speedMps, double headingDeg, double accuracy) {
        if (time <= last) return;
        // Accuracy must be in (0, 20] m, and any bad fix clears all evidence.
        if (!reliable || !Double.isFinite(accuracy) || accuracy <= 0 || accuracy > 20
                || !Double.isFinite(speedMps) || speedMps < 0 || !Double.isFinite(headingDeg)
                || headingDeg < 0 || headingDeg >= 360) {
            reset();
            return;
        }
        if (!off) {
            if (healthy < 0) healthy = time;
            // Ten seconds back on the route drops the run.
            if (time - healthy >= 10000) { reset(); return; }
        } else {
            healthy = -1;
            if (first < 0) first = time;
        }

        double d = last < 0 ? 0 : meters(lat, lon, latitude, longitude);
        double dt = last < 0 ? 0 : (time - last) / 1000.0;
        // Steady-driving test: e.g. 15 m/s for 2 s at 5 m accuracy accepts 2 to 59 m of movement.
        boolean deviates = last >= 0 && dt > 0 && dt <= 4 && speedMps >= 3
                && speedMps >= speed * 0.7
                && angle(headingDeg, heading) <= 35
                && d <= Math.max(20, Math.max(speed, speedMps) * dt * 1.8 + accuracy)
                && d >= Math.max(2, accuracy * 0.3);
        if (!off && first < 0) deviates = false;
        // On a failed step the run restarts at this fix if still off route, and ends otherwise.
        if (!deviates) { first = off ? time : -1; travel = 0; }
        else if (first >= 0) travel += d;
        last = time; lat = latitude; lon = longitude; speed = speedMps; heading = headingDeg;
    }

    /** 0 = none, 1 = sustained continuous movement, 2 = at least 250 m of continuous movement. */
    public int strength() {
        return travel >= 250 ? 2 : (first >= 0 && last - first >= 8000 && travel >= 60) ? 1 : 0;
    }

    public static double budgetSeconds(int strength, double fastestSeconds) {
        // For a 600 s fastest route, strengths 2, 1 and 0 give 150, 90 and 30 s.
        return strength >= 2 ? Math.min(300, Math.max(90, fastestSeconds * .25))
                : (strength == 1 ? Math.min(120, Math.max(45, fastestSeconds * .15))
                                 : Math.min(30, Math.max(10, fastestSeconds * .05)));
    }

    /**
     * Decides whether the unconstrained route replaces the directed one. Only considered when
     * exactly one of the two returns; the time comparison allows the strength-dependent budget.
     */
    public static boolean chooseUnconstrained(double directedSeconds, boolean directedReturns,
                                              double unconstrainedSeconds, boolean unconstrainedReturns,
                                              int strength) {
        if (!Double.isFinite(directedSeconds) || !Double.isFinite(unconstrainedSeconds)
                || directedSeconds < 0 || unconstrainedSeconds < 0
                || directedReturns == unconstrainedReturns) return false;
        double budget = budgetSeconds(strength, Math.min(directedSeconds, unconstrainedSeconds));
        // E.g. directed 500 s returning, unconstrained 560 s, strength 1: the budget is 75 s, and
        // 560 ≤ 575 picks unconstrained.
        return directedReturns
                ? unconstrainedSeconds <= directedSeconds + budget
                : directedSeconds > unconstrainedSeconds + budget;
    }

    /**
     * An automatic switch must save a minimum amount of time; opposite-direction candidates need a
     * larger saving.
     */
    public static boolean worthAutomaticSwitch(double currentSeconds, double candidateSeconds,
                                               boolean oppositeDirection) {
        if (!Double.isFinite(currentSeconds) || !Double.isFinite(candidateSeconds)
                || currentSeconds <= 0 || candidateSeconds < 0) return false;
        double savings = currentSeconds - candidateSeconds;
        // A 1200 s route needs 120 s saved, or 300 s when the candidate is opposite.
        return savings >= (oppositeDirection ? Math.max(180, currentSeconds * .25)
                                             : Math.max(60, currentSeconds * .1));
    }

    public static double angle(double a, double b) {
        // Smallest difference in degrees, from 0 to 180; 10 and 350 give 20.
        return Math.abs(((a - b) % 360 + 540) % 360 - 180);
    }

    private static double meters(double a, double b, double c, double d) {
        double r = Math.PI / 180;
        double h = Math.pow(Math.sin((c - a) * r / 2), 2)
                 + Math.cos(a * r) * Math.cos(c * r) * Math.pow(Math.sin((d - b) * r / 2), 2);
        // Haversine with a and c as latitudes; 12742000 is twice a 6371 km radius.
        return 12742000 * Math.asin(Math.sqrt(Math.min(1, h)));
    }
}
