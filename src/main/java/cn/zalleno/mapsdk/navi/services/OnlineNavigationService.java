/*
 * Requests a driving route from the service and turns the JSON reply into a route, rejecting
 * replies whose dataset version, coordinate system, geometry, maneuver indices or timing values
 * fail checks. The work runs inside client.callBlocking, whose request handle is used for both the
 * version lookup and the routing request. Any failure is rethrown as IllegalStateException with a
 * localized message and the original as cause. toNavigationLocation converts raw location samples
 * into the client's coordinate mode.
 */
package cn.zalleno.mapsdk.navi.services;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.internal.NavigationCuePolicy;
import cn.zalleno.mapsdk.internal.NavigationSpeechPlan;
import cn.zalleno.mapsdk.internal.NavigationStraightPolicy;
import cn.zalleno.mapsdk.services.core.CoordinateConverter;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Car-routing client with published-data checks and fail-closed geometry validation. */
public final class OnlineNavigationService {
    private final SdkClient client;

    public OnlineNavigationService(SdkClient client) {
        this.client = Objects.requireNonNull(client);
    }

    public ZallenoRoute calculate(ZallenoLatLng origin, ZallenoLatLng destination, Float heading,
                                String strategy, ZallenoLatLng via, Long entranceRoadId) {
        // Uses a 30-second timeout.
        return calculate(origin, destination, heading, strategy, via, entranceRoadId, 30_000L);
    }

    public ZallenoRoute calculate(ZallenoLatLng origin, ZallenoLatLng destination, Float heading,
                                String strategy, ZallenoLatLng via, Long entranceRoadId,
                                long timeoutMillis) {
        try {
            return (ZallenoRoute) client.callBlocking(request -> {
                // Fetched before routing and sent with the request; the reply must echo it, so a
                // publication change between the two calls is rejected.
                String expectedVersion = client.datasetVersion(request);
                JSONObject body = new JSONObject().put("origin", point(origin))
                        .put("destination", point(destination))
                        .put("version", expectedVersion).put("policy", strategy)
                        .put("routingVersion", 1);
                if (heading != null) body.put("heading", heading);
                if (via != null) body.put("via", point(via));
                if (entranceRoadId != null) {
                    body.put("entranceRoadId", entranceRoadId);
                }
                // guidanceVersion is added to the body at send time, and the query map is empty.
                JSONObject data = client.request("navigation/driving",
                        Collections.emptyMap(), body.put("guidanceVersion", 2), request);
                if (!expectedVersion.equals(data.getString("datasetVersion"))
                        || !client.getCoordinateMode().system.name().equals(
                                data.getString("coordinateSystem"))) {
                    throw new IllegalArgumentException("Route publication mismatch");
                }
                List<ZallenoLatLng> path = new ArrayList<>();
                JSONArray geometry = data.getJSONArray("path");
                // Geometry must have between 2 and 100000 points.
                if (geometry.length() < 2 || geometry.length() > 100_000) {
                    throw new IllegalArgumentException("Invalid route geometry");
                }
                for (int i = 0; i < geometry.length(); i++) {
                    JSONArray value = geometry.getJSONArray(i);
                    // Path points arrive as [longitude, latitude]. Latitude is limited to ±85, the
                    // same band the offline tile grid covers.
                    double latitude = value.getDouble(1);
                    double longitude = value.getDouble(0);
                    if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                            || Math.abs(latitude) > 85 || Math.abs(longitude) > 180) {
                        throw new IllegalArgumentException("Invalid route coordinate");
                    }
                    path.add(new ZallenoLatLng(latitude, longitude));
                }
                List<ZallenoRouteStep> steps = new ArrayList<>();
                JSONArray maneuvers = data.getJSONArray("maneuvers");
                for (int i = 0; i < maneuvers.length(); i++) {
                    JSONObject item = maneuvers.getJSONObject(i);
                    // Each maneuver must index a point in the validated path, so steps always map
                    // onto the geometry.
                    int index = item.getInt("geometryIndex");
                    if (index < 0 || index >= path.size()) {
                        throw new IllegalArgumentException("Invalid maneuver index");
                    }
                    ZallenoRouteStep step = new ZallenoRouteStep(NavigationSpeechPlan.onlineInstruction(
                            item.getString("instruction"), index, path.size(),
                            "osm-turn-instructions".equals(data.optString("guidanceMode"))),
                            item.getDouble("distanceMeters"), index);
                    // Straight-ahead steps get a notice flag derived from their instruction text.
                    if (NavigationCuePolicy.isStraight(step.getInstruction())) {
                        step = step.withStraightNotice(
                                NavigationStraightPolicy.explicitMajor(step.getInstruction()));
                    }
                    steps.add(step);
                }
                List<Integer> junctionIndices = new ArrayList<>();
                JSONArray junctions = data.getJSONArray("junctionIndices");
                for (int i = 0; i < junctions.length(); i++) {
                    junctionIndices.add(junctions.getInt(i));
                }
                ZallenoRoute route = new ZallenoRoute(path, steps, data.getDouble("distance"),
                        data.getLong("time"), numbers(data.getJSONArray("movingSeconds")),
                        numbers(data.getJSONArray("entryDelays")), junctionIndices)
                        .withRoutingRevision(data.optString("routingRevision", ""));
                // A reference comparison: if normalization returns the same list, the route is
                // reused. Otherwise it is rebuilt with identical fields and the same routing
                // revision.
                List<ZallenoRouteStep> speechSteps = NavigationSpeechPlan.normalizedSteps(route);
                return speechSteps == route.getSteps() ? route : new ZallenoRoute(path, speechSteps,
                        route.getDistanceMeters(), route.getDurationSeconds(),
                        route.getMovingSeconds(), route.getEntryDelays(), junctionIndices)
                        .withRoutingRevision(route.getRoutingRevision());
            }, timeoutMillis);
        } catch (Exception error) {
            // SdkException codes 2004 and 2001 get fixed localized texts, and other SdkExceptions
            // keep their own message. Every other error, including JSON and validation failures,
            // gets one generic localized text.
            String message = error.getMessage();
            if (error instanceof SdkException) {
                int code = ((SdkException) error).getErrorCode();
                if (code == 2004) {
                    message = SdkLanguage.text(client.getLanguage(), "没有可用路线");
                } else if (code == 2001) {
                    message = SdkLanguage.text(client.getLanguage(), "网络连接失败，请重试");
                }
            } else {
                message = SdkLanguage.text(client.getLanguage(), "路线规划失败");
            }
            throw new IllegalStateException(message, error);
        }
    }

    /**
     * Only the coordinates are converted; accuracy, speed, bearing, timestamp and mock flag are
     * copied unchanged.
     */
    public ZallenoLocationSample toNavigationLocation(ZallenoLocationSample raw) {
        Objects.requireNonNull(raw);
        CoordinateConverter.Point point = client.getCoordinateMode()
                .fromWgs84(raw.getLocation().getLatitude(), raw.getLocation().getLongitude());
        return new ZallenoLocationSample(new ZallenoLatLng(point.latitude, point.longitude),
                raw.getAccuracyMeters(), raw.getSpeedMetersPerSecond(),
                raw.getBearingDegrees(), raw.getRecordedAtMillis(),
                raw.getSpeedAccuracyMetersPerSecond(), raw.getBearingAccuracyDegrees(),
                raw.getMock());
    }

    /**
     * Each timing value must be finite and non-negative; a failure surfaces from calculate as the
     * generic error, since it is not an SdkException.
     */
    private static List<Double> numbers(JSONArray values) throws JSONException {
        List<Double> out = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            double value = values.getDouble(i);
            if (!Double.isFinite(value) || value < 0) {
                throw new IllegalArgumentException("Invalid route timing");
            }
            out.add(value);
        }
        return out;
    }

    /**
     * Builds the request point with longitude and latitude as named keys.
     */
    private static JSONObject point(ZallenoLatLng point) throws JSONException {
        return new JSONObject().put("longitude", point.getLongitude())
                .put("latitude", point.getLatitude());
    }
}
