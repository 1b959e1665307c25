/*
 * Adapts a DriveRouteResult from a walking search into walking types: each DrivePath is wrapped in
 * a WalkPath once, at construction, and the list is unmodifiable. The route id and dataset version
 * come from the drive result, while the start and target positions come from the walk query rather
 * than the response.
 */
package cn.zalleno.mapsdk.services.route;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WalkRouteResult {
    private final DriveRouteResult source;
    private final RouteSearch.WalkRouteQuery query;
    private final List<WalkPath> paths;

    WalkRouteResult(DriveRouteResult source, RouteSearch.WalkRouteQuery query) {
        this.source = source;
        this.query = query;
        List<WalkPath> result = new ArrayList<>();
        for (DrivePath p : source.getPaths()) result.add(new WalkPath(p));
        this.paths = Collections.unmodifiableList(result);
    }

    public RouteSearch.WalkRouteQuery getWalkQuery() {
        return query;
    }

    public LatLonPoint getStartPos() {
        return query.getFromAndTo().getFrom();
    }

    public LatLonPoint getTargetPos() {
        return query.getFromAndTo().getTo();
    }

    public List<WalkPath> getPaths() {
        return paths;
    }

    public String getRouteId() {
        return source.getRouteId();
    }

    public String getDatasetVersion() {
        return source.getDatasetVersion();
    }
}
