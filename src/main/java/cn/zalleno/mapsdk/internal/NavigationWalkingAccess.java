package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.List;

/** The walking leg at the end of a route, as WalkingRouteSections classifies its steps. */
final class NavigationWalkingAccess {
    /** A final walk shorter than this needs no spoken hand-off. */
    private static final double REMINDER_METERS = 30;

    private NavigationWalkingAccess() {}

    /** Geometry index where the final walking leg starts, or -1 when the route ends on the road. */
    static int startIndex(ZallenoRoute route) {
        List<WalkingRouteSections.Section> sections = WalkingRouteSections.inTravelOrder(route);
        if (sections.isEmpty()) return -1;
        WalkingRouteSections.Section last = sections.get(sections.size() - 1);
        return last.walking ? route.getGeometry().size() - last.points.size() : -1;
    }

    /** Whether the final walk is long enough, or off the road network, to tell the driver to walk on. */
    static boolean needsReminder(ZallenoRoute route) {
        int start = startIndex(route);
        if (start < 0) return false;
        List<WalkingRouteSections.Section> sections = WalkingRouteSections.inTravelOrder(route);
        if (sections.get(sections.size() - 1).outsideRoadNetwork) return true;
        double meters = 0;
        for (int i = start + 1; i < route.getGeometry().size(); i++) {
            meters += OfflineRouter.distanceMeters(route.getGeometry().get(i - 1), route.getGeometry().get(i));
        }
        return meters >= REMINDER_METERS;
    }
}
