/*
 * Judges whether a route's first 200 m runs against the current heading and passes both
 * candidates, their durations and those judgements to DrivingReroutePolicy, which decides whether
 * the unconstrained route wins. When the two routes have different routing revisions, the directed
 * route is kept without comparison.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.routing.DrivingReroutePolicy;

// Chooses between a heading-constrained reroute and an unconstrained one.
public final class DrivingRerouteChoice {

    /**
     * Adds up the length of segments in the first 200 m whose course differs from the heading by
     * more than 110° and reports true from 20 m upward; the last segment counts only partly, so
     * with 190 m covered a 30 m segment adds 10 m.
     */
    public static boolean returns(ZallenoRoute route, float heading) {
        double covered = 0;
        double back = 0;
        for (int i = 1; i < route.getGeometry().size() && covered < 200; i++) {
            ZallenoLatLng start = route.getGeometry().get(i - 1);
            ZallenoLatLng end = route.getGeometry().get(i);
            double length = OfflineRouter.distanceMeters(start, end);
            double part = Math.min(length, 200 - covered);
            // Segments shorter than 0.1 m are skipped before they count toward the 200 m.
            if (length < 0.1) continue;
            double course = (Math.toDegrees(Math.atan2(
                    (end.getLongitude() - start.getLongitude())
                            * Math.cos(Math.toRadians(start.getLatitude())),
                    end.getLatitude() - start.getLatitude())) + 360) % 360;
            if (DrivingReroutePolicy.angle(course, heading) > 110) back += part;
            covered += part;
        }
        return back >= 20;
    }

    public static ZallenoRoute choose(
            ZallenoRoute directed,
            ZallenoRoute free,
            float heading,
            int strength
    ) {
        if (!directed.getRoutingRevision().equals(free.getRoutingRevision())) return directed;
        return DrivingReroutePolicy.chooseUnconstrained(
                directed.getDurationSeconds(), returns(directed, heading),
                free.getDurationSeconds(), returns(free, heading),
                strength
        ) ? free : directed;
    }
}
