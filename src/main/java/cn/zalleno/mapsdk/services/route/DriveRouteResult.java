package cn.zalleno.mapsdk.services.route;

import java.util.List;

/** The one path a route search returns, with the route id and dataset version it was made on. */
public final class DriveRouteResult {
    private final String routeId;
    private final String datasetVersion;
    private final List<DrivePath> paths;

    DriveRouteResult(String routeId, String datasetVersion, DrivePath path,
                     RouteSearch.DriveRouteQuery query) {
        this.routeId = routeId;
        this.datasetVersion = datasetVersion;
        this.paths = List.of(path);
    }

    public List<DrivePath> getPaths() { return paths; }
    public String getRouteId() { return routeId; }
    public String getDatasetVersion() { return datasetVersion; }
}
