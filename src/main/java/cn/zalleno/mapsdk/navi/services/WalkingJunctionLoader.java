/*
 * Fetches road geometry in tiles along a walking route and turns it into a flat list of roads for
 * junction detection. The dataset version is read once and sent with every tile request; a reply
 * stamped with another version aborts the load. Roads repeated across overlapping tiles are kept
 * once. The thread's interrupt flag is checked before each tile, so an interrupting cancel stops
 * the load between tiles.
 */
package cn.zalleno.mapsdk.navi.services;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads only nearby road geometry for speech junction detection. */
final class WalkingJunctionLoader {
    private WalkingJunctionLoader() { }

    /**
     * Blocks the calling thread through every request, so it must run off the main thread; any
     * request, parse or version error propagates to the caller.
     */
    static List<ZallenoRoad> load(SdkClient client, ZallenoRoute route) throws Exception {
        String version = client.callBlocking(client::datasetVersion);
        List<ZallenoRoad> roads = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (RouteCorridor.Tile tile : RouteCorridor.tiles(route)) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JSONObject region = RouteCorridor.completeRegion(
                    box -> client.callBlocking(request -> {
                        Map<String, String> query = new HashMap<>();
                        query.put("version", version);
                        query.put("bbox", box[0] + "," + box[1] + "," + box[2] + "," + box[3]);
                        query.put("zoom", "15");
                        query.put("layer", "roads");
                        JSONObject response = client.request("maps/region", query, null, request);
                        // Pinning the version keeps tiles from different publications out of one
                        // road list.
                        if (!version.equals(response.getString("datasetVersion"))) {
                            throw new IllegalArgumentException("Publication changed");
                        }
                        // Only the roads layer is read, so the points-of-interest and buildings
                        // arrays are set to empty.
                        return response.put("pois", new JSONArray())
                                .put("buildings", new JSONArray());
                    }), tile.box(), 0);
            JSONArray array = region.getJSONArray("roads");
            for (int index = 0; index < array.length(); index++) {
                JSONObject row = array.getJSONObject(index);
                JSONArray shape = row.getJSONArray("points");
                // The key is id plus point list, so a road repeated with the same shape is
                // skipped, while the same id with a different shape is kept twice.
                if (!seen.add(row.getLong("id") + shape.toString())) continue;
                List<ZallenoLatLng> points = new ArrayList<>();
                for (int point = 0; point < shape.length(); point++) {
                    JSONObject value = shape.getJSONObject(point);
                    points.add(new ZallenoLatLng(
                            value.getDouble("latitude"), value.getDouble("longitude")));
                }
                // A missing speedKph becomes 30 and a missing isolated flag becomes false.
                roads.add(new ZallenoRoad(row.getLong("id"), row.optString("name"),
                        row.optString("roadClass"), row.optBoolean("oneWay"),
                        row.optDouble("speedKph", 30), points, row.optBoolean("isolated")));
            }
        }
        return roads;
    }
}
