/*
 * Prefetches road geometry in a small box around the latest position, with at most one request in
 * flight. update throttles by time since the last attempt and skips while a recent successful
 * load's center is still close; the result callback records that center and passes the roads to
 * the caller. close stops forwarding and cancels any request in flight.
 */
package cn.zalleno.mapsdk.navi.services;

import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.internal.OfflineRouter;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Debounced road prefetch around the current position. */
public final class RoadPreloader implements AutoCloseable {
    private final SdkClient client;
    private SdkClient.Request pending;
    private ZallenoLatLng center;
    /**
     * attempt starts at -10000 so the first update passes the 10 s gate even when elapsedRealtime
     * is small.
     */
    private long attempt = -10_000, loadedAt;
    private boolean closed;

    public RoadPreloader(SdkClient client) {
        this.client = client;
    }

    public void update(ZallenoLatLng point, SdkClient.Callback<List<ZallenoRoad>> callback) {
        long now = SystemClock.elapsedRealtime();
        // Skips when closed, while a request is in flight, within 10 s of the last attempt, or
        // when a load succeeded within 120 s and the point is under 250 from its center.
        if (closed || pending != null || now - attempt < 10_000L ||
                center != null && now - loadedAt < 120_000L &&
                    OfflineRouter.distanceMeters(center, point) < 250) return;
        // Set before the request, so a failed request also waits 10 s before the next try.
        attempt = now;
        double longitude = point.getLongitude(), latitude = point.getLatitude();
        // A box of plus or minus 0.006 degrees, clamped to valid ranges and written as
        // west,south,east,north.
        final String bbox = Math.max(-180.0, longitude - 0.006) + "," +
                Math.max(-90.0, latitude - 0.006) + "," + Math.min(180.0, longitude + .006) +
                "," + Math.min(90.0, latitude + .006);
        pending = client.execute(request -> {
            Map<String, String> params = new HashMap<>();
            params.put("version", client.datasetVersion(request));
            params.put("bbox", bbox);
            params.put("zoom", "17");
            params.put("layer", "roads");
            JSONObject data = client.request("maps/region", params, null, request);
            JSONArray roads = data.getJSONArray("roads");
            List<ZallenoRoad> result = new ArrayList<>();
            for (int i = 0; i < roads.length(); i++) {
                JSONObject road = roads.getJSONObject(i);
                JSONArray polyline = road.getJSONArray("points");
                List<ZallenoLatLng> points = new ArrayList<>();
                for (int j = 0; j < polyline.length(); j++) {
                    JSONObject value = polyline.getJSONObject(j);
                    points.add(new ZallenoLatLng(value.getDouble("latitude"),
                            value.getDouble("longitude")));
                }
                // Roads with fewer than two points are dropped.
                if (points.size() >= 2)
                    result.add(new ZallenoRoad(road.getLong("id"), road.getString("name"),
                            road.getString("roadClass"), road.getBoolean("oneWay"),
                            road.getDouble("speedKph"), points, road.optBoolean("isolated")));
            }
            return result;
        }, (roads, error) -> {
            // Clearing pending first lets the next update start a request even after an error.
            pending = null;
            // After close, results are discarded and the caller's callback is not invoked.
            if (closed) return;
            if (error == null) {
                // Only a successful load moves the center used by the 250 check.
                center = point;
                loadedAt = SystemClock.elapsedRealtime();
            }
            callback.onResult(roads, error);
        });
    }

    @Override
    public void close() {
        closed = true;
        if (pending != null) pending.cancel();
        pending = null;
        center = null;
    }
}
