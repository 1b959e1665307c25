/*
 * Runs driving and walking route searches against the SDK client's route service, either
 * asynchronously through AsyncService.submit or, for walking, also blocking through
 * client.callBlocking. Callers build an immutable DriveRouteQuery or WalkRouteQuery from a
 * FromAndTo pair, and every path goes through the private search method. That method posts a JSON
 * body to "routes/driving" or "routes/walking" and parses the reply into a DriveRouteResult.
 * Walking searches reuse this by wrapping the endpoints in a distance-policy DriveRouteQuery and
 * converting the result into a WalkRouteResult; results reach either the shared
 * OnRouteSearchListener or a per-call callback.
 */
package cn.zalleno.mapsdk.services.route;

import android.content.Context;

import cn.zalleno.mapsdk.services.core.AsyncService;
import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteSearch extends AsyncService {
    /**
     * Read when each asynchronous search completes, not when it is submitted, so a listener
     * replaced or cleared by destroy in the meantime decides who, if anyone, is notified.
     */
    private OnRouteSearchListener listener;
    /**
     * Set by destroy; in this class only the blocking calculateWalkRoute checks it. It is volatile
     * so a flag set on one thread is seen by a caller on another.
     */
    private volatile boolean closed;

    public RouteSearch(Context context) {
        this(MapsInitializer.getClient(context));
    }

    public RouteSearch(SdkClient client) {
        super(client);
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * An error code of 1000 means success; otherwise the code comes from the failed request's
     * error. Walk results have an empty default, so drive-only listeners need not implement that
     * method.
     */
    public interface OnRouteSearchListener {
        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        default void onWalkRouteSearched(WalkRouteResult result, int errorCode) {}
    }

    /**
     * Both points are required to be non-null, and the fields are package-visible so that search
     * can read them directly.
     */
    public static final class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = Objects.requireNonNull(from);
            this.to = Objects.requireNonNull(to);
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    /**
     * Only WALK_DEFAULT (0) is accepted as a mode; any other value throws
     * IllegalArgumentException.
     */
    public static final class WalkRouteQuery {
        private final FromAndTo endpoints;
        private final int mode;

        public WalkRouteQuery(FromAndTo endpoints, int mode) {
            this.endpoints = Objects.requireNonNull(endpoints);
            if (mode != WALK_DEFAULT) {
                throw new IllegalArgumentException("Unsupported walking mode");
            }
            this.mode = mode;
        }

        public WalkRouteQuery(FromAndTo endpoints) {
            this(endpoints, WALK_DEFAULT);
        }

        public FromAndTo getFromAndTo() {
            return endpoints;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * Immutable after construction: the input lists are copied and wrapped as unmodifiable, so
     * later edits to the caller's lists do not change the query.
     */
    public static final class DriveRouteQuery {
        final FromAndTo endpoints;
        final int mode;
        private final List<LatLonPoint> passedByPoints;
        private final List<List<LatLonPoint>> avoidpolygons;
        private final String avoidRoad;

        public DriveRouteQuery(FromAndTo endpoints, int mode) {
            this(endpoints, mode, null, null, null);
        }

        public DriveRouteQuery(FromAndTo endpoints, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
            // DRIVING_SINGLE_DEFAULT and DRIVING_SINGLE_SHORTEST share the values 0 and 1, so they
            // also pass this check and map to the TIME and DISTANCE policies.
            if (mode != DRIVING_TIME && mode != DRIVING_DISTANCE) {
                throw new IllegalArgumentException(
                        "Only DRIVING_TIME and DRIVING_DISTANCE supported");
            }
            this.endpoints = Objects.requireNonNull(endpoints);
            this.mode = mode;
            // Null waypoints become an empty list; more than 16 throws, so 17 waypoints are
            // rejected.
            this.passedByPoints = immutablePoints(passedByPoints, 0, 16);
            List<List<LatLonPoint>> rings = new ArrayList<>();
            if (avoidpolygons != null) {
                if (avoidpolygons.size() > 32) {
                    throw new IllegalArgumentException("At most 32 avoid polygons");
                }
                for (List<LatLonPoint> ring : avoidpolygons) {
                    // A null ring fails here with NullPointerException, and each ring needs 3 to
                    // 16 points.
                    rings.add(immutablePoints(Objects.requireNonNull(ring), 3, 16));
                }
            }
            this.avoidpolygons = Collections.unmodifiableList(rings);
            // Null becomes empty and whitespace is trimmed before the 200-character limit is
            // applied, so "  Main St  " is stored and counted as "Main St".
            this.avoidRoad = avoidRoad == null ? "" : avoidRoad.trim();
            if (this.avoidRoad.length() > 200) {
                throw new IllegalArgumentException("Avoid road name too long");
            }
        }

        /**
         * Copies the list first, then checks its size against min and max inclusive and rejects
         * null elements. A null input counts as zero points, so it fails whenever min is above
         * zero.
         */
        private static List<LatLonPoint> immutablePoints(List<LatLonPoint> values, int min,
                                                         int max) {
            List<LatLonPoint> result = values == null ? new ArrayList<>() : new ArrayList<>(values);
            if (result.size() < min || result.size() > max) {
                throw new IllegalArgumentException("Invalid route constraint point count");
            }
            for (LatLonPoint point : result) Objects.requireNonNull(point);
            return Collections.unmodifiableList(result);
        }

        public List<LatLonPoint> getPassedByPoints() {
            return passedByPoints;
        }

        public List<List<LatLonPoint>> getAvoidpolygons() {
            return avoidpolygons;
        }

        public String getAvoidRoad() {
            return avoidRoad;
        }

        public boolean hasPassPoint() {
            return !passedByPoints.isEmpty();
        }

        public boolean hasAvoidpolygons() {
            return !avoidpolygons.isEmpty();
        }

        public boolean hasAvoidRoad() {
            return !avoidRoad.isEmpty();
        }

        public FromAndTo getFromAndTo() {
            return endpoints;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * The listener receives the result with code 1000 on success, or the error's code on failure.
     */
    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        Objects.requireNonNull(query);
        submit(request -> search(query, request),
                (result, error) -> {
                    if (listener != null) {
                        listener.onDriveRouteSearched(result, error == null
                                ? 1000 : error.getErrorCode());
                    }
                });
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        Objects.requireNonNull(query);
        // Walking reuses the driving request: it sends a DISTANCE-policy query with no waypoints,
        // polygons or avoid road to "routes/walking".
        submit(request -> new WalkRouteResult(
                        search(new DriveRouteQuery(query.endpoints, DRIVING_DISTANCE), request,
                                "walking"), query),
                (result, error) -> {
                    if (listener != null) {
                        listener.onWalkRouteSearched(result, error == null
                                ? 1000 : error.getErrorCode());
                    }
                });
    }

    public void calculateWalkRoute(WalkRouteQuery query, SdkClient.Callback<WalkRouteResult> callback) {
        Objects.requireNonNull(query);
        Objects.requireNonNull(callback);
        submit(request -> new WalkRouteResult(
                        search(new DriveRouteQuery(query.endpoints, DRIVING_DISTANCE), request,
                                "walking"), query), callback);
    }

    /**
     * Unlike the asynchronous methods, this method checks the closed flag itself and throws
     * IllegalStateException once the service is destroyed.
     */
    public WalkRouteResult calculateWalkRoute(WalkRouteQuery query) throws SdkException {
        if (closed) throw new IllegalStateException("Service destroyed");
        Objects.requireNonNull(query);
        try {
            return client.callBlocking(request -> new WalkRouteResult(
                    search(new DriveRouteQuery(query.endpoints, DRIVING_DISTANCE), request,
                            "walking"), query));
        } catch (IllegalStateException error) {
            throw error;
        } catch (Exception error) {
            if (error instanceof SdkException) throw (SdkException) error;
            throw new SdkException(2001, "NETWORK_ERROR",
                    Objects.toString(error.getMessage(), "Request failed"), "");
        }
    }

    /**
     * Completes through the given callback rather than the listener, converting the drive result
     * with RouteResult.fromDriving.
     */
    public void calculateDriveRoute(DriveRouteQuery query,
                                    SdkClient.Callback<RouteResult> callback) {
        Objects.requireNonNull(query);
        Objects.requireNonNull(callback);
        submit(request -> RouteResult.fromDriving(search(query, request)), callback);
    }

    private DriveRouteResult search(DriveRouteQuery query, SdkClient.Request request)
            throws Exception {
        return search(query, request, "driving");
    }

    private DriveRouteResult search(DriveRouteQuery query, SdkClient.Request request,
                                    String travelMode) throws Exception {
        // The dataset version is obtained from the client for each request and sent in the body.
        JSONObject body = new JSONObject()
                .put("origin", coordinate(query.endpoints.from))
                .put("destination", coordinate(query.endpoints.to))
                .put("policy", query.mode == DRIVING_TIME ? "TIME" : "DISTANCE")
                .put("version", client.datasetVersion(request));
        JSONArray via = new JSONArray();
        for (LatLonPoint point : query.getPassedByPoints()) via.put(coordinate(point));
        body.put("waypoints", via);
        JSONArray rings = new JSONArray();
        // When an avoid-road name is set, no polygons are sent: an empty avoidPolygons array goes
        // alongside the road name.
        if (!query.hasAvoidRoad()) {
            for (List<LatLonPoint> ring : query.getAvoidpolygons()) {
                JSONArray points = new JSONArray();
                for (LatLonPoint point : ring) points.put(coordinate(point));
                rings.put(points);
            }
        }
        body.put("avoidPolygons", rings).put("avoidRoad", query.getAvoidRoad());
        JSONObject data = client.request("routes/" + travelMode, Collections.emptyMap(),
                body, request);
        List<LatLonPoint> points = new ArrayList<>();
        // Each path entry is a two-number array, and its second element is passed first to
        // LatLonPoint; coordinate writes points out as named longitude and latitude fields
        // instead.
        JSONArray array = data.getJSONArray("path");
        for (int i = 0; i < array.length(); i++) {
            JSONArray p = array.getJSONArray(i);
            points.add(new LatLonPoint(p.getDouble(1), p.getDouble(0)));
        }
        List<DriveStep> steps = new ArrayList<>();
        array = data.getJSONArray("steps");
        for (int i = 0; i < array.length(); i++) {
            JSONObject s = array.getJSONObject(i);
            int start = s.getInt("startIndex");
            int end = s.getInt("endIndex");
            // Step indices are inclusive positions in the parsed path. With a 5-point path, start
            // 1 and end 3 pass and the step gets points 1 to 3, while end 5, or an end below
            // start, throws code 2005.
            if (start < 0 || end < start || end >= points.size()) {
                throw new SdkException(2005, "INVALID_RESPONSE",
                        "Invalid route step geometry", "");
            }
            // The step's polyline is a subList view over the shared points list, not a copy.
            DriveStep step = new DriveStep(s.getString("roadName"),
                    s.getDouble("distanceMeters"), start, end, s.getBoolean("roundabout"),
                    points.subList(start, end + 1));
            // Guidance is read only when an instruction is present. In that case duration is
            // required and must be finite and non-negative, displayInstruction falls back to the
            // instruction text, and the other fields default to empty.
            if (s.has("instruction")) {
                double duration = s.getDouble("duration");
                if (!Double.isFinite(duration) || duration < 0) {
                    throw new SdkException(2005, "INVALID_RESPONSE",
                            "Invalid route step duration", "");
                }
                step.guidance(s.getString("instruction"),
                        s.optString("displayInstruction", s.getString("instruction")),
                        s.optString("action", ""), s.optString("orientation", ""),
                        s.optString("maneuver", ""), duration);
            }
            steps.add(step);
        }
        // Each response yields exactly one DrivePath, built from the total distance, the integer
        // time, the full path and the parsed steps.
        return new DriveRouteResult(data.getString("routeId"), data.getString("datasetVersion"),
                new DrivePath(data.getDouble("distance"), data.getLong("time"), points, steps),
                query);
    }

    /**
     * Serialises a point as an object with named longitude and latitude fields; it is used for
     * endpoints, waypoints and polygon vertices.
     */
    private static JSONObject coordinate(LatLonPoint point)
            throws JSONException {
        return new JSONObject().put("longitude", point.getLongitude())
                .put("latitude", point.getLatitude());
    }

    @Override
    public void destroy() {
        // The service is marked closed and the listener dropped before the base class shuts down,
        // so completions arriving afterwards find no listener.
        closed = true;
        listener = null;
        super.destroy();
    }

    /**
     * DriveRouteQuery accepts only the values 0 and 1, and search sends 0 as "TIME" and any other
     * value as "DISTANCE".
     */
    public static final int DRIVING_TIME = 0;
    public static final int DRIVING_DISTANCE = 1;
    public static final int DRIVING_SINGLE_DEFAULT = 0;
    public static final int DRIVING_SINGLE_SHORTEST = 1;
    public static final int WALK_DEFAULT = 0;
}
