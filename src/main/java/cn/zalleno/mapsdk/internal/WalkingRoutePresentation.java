/*
 * Turns walking progress along a route into the progress object shown to the user. The constructor
 * precomputes the cumulative distance at each geometry point. update finds the next step ahead of
 * the walker, chooses the notice, and scales the route's own distance and duration by the fraction
 * still left.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.routing.WalkingProgress;

/** 将步行连续距离转换为展示里程、提示和导航进度。 */
public final class WalkingRoutePresentation {
    private final ZallenoRoute route;
    /**
     * meters[i] is the distance along the geometry from the first point to point i, so meters[0]
     * is 0.
     */
    private final double[] meters;

    public WalkingRoutePresentation(ZallenoRoute route) {
        this.route = route;
        meters = new double[route.getGeometry().size()];
        for (int i = 1; i < meters.length; i++) {
            meters[i] = meters[i - 1] + OfflineRouter.distanceMeters(
                    route.getGeometry().get(i - 1), route.getGeometry().get(i));
        }
    }

    public ZallenoNavigationProgress update(WalkingProgress.Update update, ZallenoLatLng raw) {
        String notice = "沿当前道路继续步行。"; double next = update.remainingMeters; int index = 0;
        for (ZallenoRouteStep step : route.getSteps()) {
            int at = step.getGeometryIndex();
            // A step counts as ahead until the walker is more than 3 m past it. Steps with arrival
            // text are skipped, so they never become the next prompt.
            if (at > 0 && at < meters.length && !(meters[at] < update.progressMeters - 3)
                    && !step.getInstruction().contains("到达")) {
                notice = WalkingVoice.instruction(step.getInstruction());
                next = Math.max(0, meters[at] - update.progressMeters);
                index = at; break;
            }
        }
        if (!update.reliable) notice = "定位信号不稳定，请留意周围环境。";
        else if (update.offRoute) notice = "正在重新规划线路…";
        double total = meters.length == 0 ? 0 : meters[meters.length - 1];
        // Example: a geometry total of 1000 m with 250 m left gives 0.25, so a route of 1200 m and
        // 900 s shows 300 m and 225 s. Arrival gives 0, and a zero total gives 1.
        double fraction = update.arrived ? 0
                : total > 0 ? Math.max(0, Math.min(1, update.remainingMeters / total)) : 1;
        double remainingDistance = route.getDistanceMeters() * fraction;
        long remainingSeconds = Math.round(route.getDurationSeconds() * fraction);
        return new ZallenoNavigationProgress(raw, remainingDistance, remainingSeconds,
                notice, next, update.offRoute, false, update.arrived, index);
    }
}
