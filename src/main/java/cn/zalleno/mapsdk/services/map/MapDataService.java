/*
 * Validates a rectangular viewport, zoom and layer on the calling thread, then submits a task that
 * requests maps/features and hands the raw response JSON, as a string, to the callback. Bad
 * arguments throw IllegalArgumentException before anything is submitted. The dataset version is
 * fetched inside the task and sent with the bounding box, zoom and layer.
 */
package cn.zalleno.mapsdk.services.map;

import android.content.Context;

import cn.zalleno.mapsdk.services.core.AsyncService;
import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the server's map-data envelope from the maps/features endpoint.
 */
public final class MapDataService extends AsyncService {
    /** Creates a map-data service using the client registered for the context. */
    public MapDataService(Context context) { this(MapsInitializer.getClient(context)); }
    public MapDataService(SdkClient client) { super(client); }

    /** Requests all layers at zoom 16 for the viewport. */
    public void getFeatures(LatLonPoint southWest, LatLonPoint northEast,
            SdkClient.Callback<String> callback) { getFeatures(southWest, northEast, 16, "all", callback); }

    /**
     * Requests a bounded JSON feature collection for a rectangular viewport.
     */
    public void getFeatures(LatLonPoint southWest, LatLonPoint northEast, int zoom, String layer,
            SdkClient.Callback<String> callback) {
        // Only zooms 10–22 and the layers all, roads and details pass; the two-argument overload
        // uses zoom 16 and all.
        if (zoom < 10 || zoom > 22 || !Arrays.asList("all", "roads", "details").contains(layer)) {
            throw new IllegalArgumentException("Invalid zoom or layer");
        }
        // Below zoom 14 each side may span up to 2 degrees, otherwise 0.08: at zoom 12 a 1.5 by
        // 1.5 degree box passes, while at zoom 16 a 0.1 degree width is rejected.
        double maximumSpan = zoom < 14 ? 2.0 : 0.08;
        // North-east must lie strictly east and north of south-west, so an empty or inverted box
        // fails.
        if (northEast.getLongitude() <= southWest.getLongitude()
                || northEast.getLatitude() <= southWest.getLatitude()
                || northEast.getLongitude() - southWest.getLongitude() > maximumSpan
                || northEast.getLatitude() - southWest.getLatitude() > maximumSpan) {
            throw new IllegalArgumentException("Viewport too large for this zoom");
        }
        // Sent as west,south,east,north, longitude before latitude.
        String bounds = southWest.getLongitude() + "," + southWest.getLatitude() + ","
            + northEast.getLongitude() + "," + northEast.getLatitude();
        submit(request -> {
            Map<String,String> parameters = new HashMap<>();
            parameters.put("bbox", bounds);
            parameters.put("zoom", String.valueOf(zoom));
            parameters.put("layer", layer);
            parameters.put("version", client.datasetVersion(request));
            return client.request("maps/features", parameters, null, request).toString();
        }, callback);
    }
}
