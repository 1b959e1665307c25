/*
 * Picks a destination coordinate by falling back through four candidates in order: the last vertex
 * of the route geometry, the route destination, the route goal, then the selected place. It
 * returns the first that passes usablePoint, or null when none does.
 */
package cn.zalleno.mapsdk;

import androidx.annotation.Nullable;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

/** Chooses the destination point used while browsing. */
final class BrowsingDestination {
    /**
     * Prefer the route endpoint because it is the point the calculated path reaches.
     */
    static ZallenoLatLng point(@Nullable ZallenoRoute route,
            @Nullable ZallenoLatLng routeDestination,
            @Nullable ZallenoLatLng routeGoal,
            @Nullable ZallenoLatLng selectedPlace) {
        if (route != null && route.getGeometry() != null && !route.getGeometry().isEmpty()) {
            ZallenoLatLng routeEnd = route.getGeometry().get(route.getGeometry().size() - 1);
            if (usablePoint(routeEnd)) return routeEnd;
        }
        if (usablePoint(routeDestination)) return routeDestination;
        if (usablePoint(routeGoal)) return routeGoal;
        return usablePoint(selectedPlace) ? selectedPlace : null;
    }

    /** Rejects non-finite or out-of-range coordinates. */
    static boolean usablePoint(@Nullable ZallenoLatLng point) {
        // Bounds are inclusive, so exactly ±90 latitude and ±180 longitude pass, while NaN and
        // infinities fail.
        return point != null
                && Double.isFinite(point.getLatitude()) && Double.isFinite(point.getLongitude())
                && Math.abs(point.getLatitude()) <= 90 && Math.abs(point.getLongitude()) <= 180;
    }

    private BrowsingDestination() {}
}
