/*
 * Converts a Zalleno route into a navigation RouteResult. The geometry becomes a LatLonPoint list,
 * and each step becomes a span of point indices. A span runs from the step's own geometry index to
 * the next step's index, and the last step ends at the final point. The route's distance and
 * duration are copied unchanged.
 */
package cn.zalleno.mapsdk.navi.services;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.route.RouteResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class NavigationRouteAdapter {
    private NavigationRouteAdapter() {
    }

    public static RouteResult convert(ZallenoRoute route, String routeId, String datasetVersion) {
        Objects.requireNonNull(route);
        List<LatLonPoint> points = new ArrayList<LatLonPoint>();
        for (ZallenoLatLng value : route.getGeometry()) {
            points.add(new LatLonPoint(value.getLatitude(), value.getLongitude()));
        }
        List<RouteResult.Step> steps = new ArrayList<RouteResult.Step>();
        List<ZallenoRouteStep> source = route.getSteps();
        for (int index = 0; index < source.size(); index++) {
            ZallenoRouteStep step = source.get(index);
            // A start outside the point list rejects the whole route. That includes any step at
            // all when the geometry is empty.
            int start = step.getGeometryIndex(); if (start<0||start>=points.size())
                throw new IllegalArgumentException("Navigation step geometry index unavailable");
            // Adjacent steps share their boundary index: with 10 points and steps at 0, 4 and 7,
            // the spans are 0–4, 4–7 and 7–9.
            int end = index + 1 < source.size() ? source.get(index + 1).getGeometryIndex()
                    : points.size() - 1;
            steps.add(new RouteResult.Step("", step.getInstruction(), step.getDistanceMeters(),
                    start, end));
        }
        return new RouteResult(RouteResult.Kind.NAVIGATION, routeId, datasetVersion,
                route.getDistanceMeters(), route.getDurationSeconds(), points, steps);
    }
}
