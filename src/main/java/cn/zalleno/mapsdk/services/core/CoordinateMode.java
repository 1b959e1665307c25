/*
 * In GCJ02 mode, coordinates crossing the SDK boundary are translated. Query parameters and JSON
 * request bodies from the caller go from GCJ02 to WGS84 before they reach the server. Server
 * responses, which must be tagged WGS84, are converted back to GCJ02 in place. In WGS84 mode,
 * params, body and response return their input untouched, and the public point methods delegate to
 * CoordinateConverter.wgs84. Every conversion goes through pair, whose inbound flag picks the
 * direction, and bounding boxes go through bounds. response calls requirePath to reject
 * unsupported paths before converting anything.
 */
package cn.zalleno.mapsdk.services.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Converts request and response coordinates between WGS84 and the configured API coordinate system. */
public final class CoordinateMode {
    public enum System { WGS84, GCJ02 }
    public final System system;

    public CoordinateMode(System system) { this.system = Objects.requireNonNull(system); }

    public CoordinateConverter.Point fromWgs84(double latitude, double longitude) {
        return system == System.WGS84 ? CoordinateConverter.wgs84(latitude, longitude)
                : CoordinateConverter.wgs84ToGcj02(latitude, longitude);
    }

    public CoordinateConverter.Point toWgs84(double latitude, double longitude) {
        return system == System.WGS84 ? CoordinateConverter.wgs84(latitude, longitude)
                : CoordinateConverter.gcj02ToWgs84(latitude, longitude);
    }

    /**
     * Takes longitude first and returns {longitude, latitude}, while the converter takes latitude
     * first. inbound true turns caller GCJ02 into WGS84 and false turns server WGS84 into GCJ02;
     * in WGS84 mode the flag is ignored.
     */
    private double[] pair(double longitude, double latitude, boolean inbound) {
        CoordinateConverter.Point p = system == System.WGS84 ? CoordinateConverter.wgs84(latitude, longitude)
                : inbound ? CoordinateConverter.gcj02ToWgs84(latitude, longitude)
                : CoordinateConverter.wgs84ToGcj02(latitude, longitude);
        return new double[] {p.longitude, p.latitude};
    }

    public void requirePath(String path) {
        // Only GCJ02 mode is restricted. String.matches needs the whole path to match, so
        // "places/42" and "places/water-42" pass, while "places/abc" or "places/42/photos" throw.
        if (system == System.GCJ02 && !path.matches(
                "(?:authorization|bootstrap|maps/(?:features|region)"
                        + "|places/(?:search|suggest|(?:(?:building|water)-)?[0-9]+)"
                        + "|geocode/(?:geo|regeo)|routes/(?:driving|walking)"
                        + "|navigation/driving)")) {
            throw new IllegalArgumentException("This service does not support GCJ02 mode yet");
        }
    }

    Map<String,String> params(Map<String,String> input) {
        // In WGS84 mode this returns the caller's own map, not a copy.
        if (system == System.WGS84) return input;
        Map<String,String> result = new HashMap<>(input);
        // Either key triggers parsing of both, so the two must arrive together as numeric strings.
        if (input.containsKey("longitude") || input.containsKey("latitude")) {
            double[] p = pair(Double.parseDouble(input.get("longitude")),
                    Double.parseDouble(input.get("latitude")), true);
            result.put("longitude", Double.toString(p[0]));
            result.put("latitude", Double.toString(p[1]));
        }
        if (input.containsKey("bbox")) {
            // bbox is read as "west,south,east,north"; bounds rejects any count other than four.
            double[] v = java.util.Arrays.stream(input.get("bbox").split(","))
                    .mapToDouble(Double::parseDouble).toArray();
            double[] b = bounds(v, true);
            result.put("bbox", b[0] + "," + b[1] + "," + b[2] + "," + b[3]);
        }
        return result;
    }

    JSONObject body(JSONObject input) throws JSONException {
        if (system == System.WGS84 || input == null) return input;
        // Round-tripping through toString gives a deep copy, so the in-place conversions below
        // never touch the caller's object.
        JSONObject result = new JSONObject(input.toString());
        for (String key : List.of("origin", "destination", "via")) {
            if (result.has(key)) result.put(key, inputPoint(result.getJSONObject(key)));
        }
        if (result.has("waypoints")) {
            JSONArray value = result.getJSONArray("waypoints");
            for (int i = 0; i < value.length(); i++) value.put(i, inputPoint(value.getJSONObject(i)));
        }
        if (result.has("avoidPolygons")) {
            JSONArray polygons = result.getJSONArray("avoidPolygons");
            for (int i = 0; i < polygons.length(); i++) {
                JSONArray ring = polygons.getJSONArray(i);
                // avoidPolygons is an array of rings, each an array of point objects.
                for (int j = 0; j < ring.length(); j++) ring.put(j, inputPoint(ring.getJSONObject(j)));
            }
        }
        return result;
    }

    /**
     * Mutates and returns the given object, which is why body works on a copy.
     */
    private JSONObject inputPoint(JSONObject value) throws JSONException {
        double[] p = pair(value.getDouble("longitude"), value.getDouble("latitude"), true);
        return value.put("longitude", p[0]).put("latitude", p[1]);
    }

    JSONObject response(String path, JSONObject value) throws JSONException {
        // authorization responses pass through even in GCJ02 mode, ahead of the path check.
        if (system == System.WGS84 || "authorization".equals(path)) return value;
        requirePath(path);
        // The whole tree is validated before anything changes, so a non-WGS84 tag leaves the
        // response unmodified.
        validateWire(value);
        // bootstrap responses are only labelled with the API system and never walked.
        if ("bootstrap".equals(path)) return value.put("apiCoordinateSystem", system.name());
        walk(value);
        return value;
    }

    /**
     * Recurses through arrays and objects, skipping "properties" subtrees, and rejects any
     * coordinateSystem tag other than exactly "WGS84".
     */
    private void validateWire(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) validateWire(values.get(i));
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("coordinateSystem")
                    && !"WGS84".equals(object.getString("coordinateSystem"))) {
                throw new IllegalArgumentException("Server coordinates must be WGS84");
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                if (!key.equals("properties")) validateWire(object.get(key));
            }
        }
    }

    /**
     * Converts in place from WGS84 to GCJ02. Point pairs on the object itself are handled first.
     * Then each child key is dispatched to coordinate arrays, the coordinateSystem label, bbox
     * arrays, or recursion, with "properties" skipped as in validateWire.
     */
    private void walk(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int i = 0; i < values.length(); i++) walk(values.get(i));
            return;
        }
        if (!(value instanceof JSONObject)) return;
        JSONObject object = (JSONObject) value;
        if (object.has("longitude") && object.has("latitude")) {
            double[] p = pair(object.getDouble("longitude"), object.getDouble("latitude"), false);
            object.put("longitude", p[0]).put("latitude", p[1]);
        }
        // isNull is also true for a missing key, so absent and JSON-null entrances are both
        // skipped.
        if (!object.isNull("entranceLongitude") && !object.isNull("entranceLatitude")) {
            double[] p = pair(object.getDouble("entranceLongitude"),
                    object.getDouble("entranceLatitude"), false);
            object.put("entranceLongitude", p[0]).put("entranceLatitude", p[1]);
        }
        for (String prefix : List.of("label", "anchor")) {
            if (object.has(prefix + "Latitude") && !object.isNull(prefix + "Latitude")
                    && object.has(prefix + "Longitude") && !object.isNull(prefix + "Longitude")) {
                double[] p = pair(object.getDouble(prefix + "Longitude"),
                        object.getDouble(prefix + "Latitude"), false);
                object.put(prefix + "Longitude", p[0])
                        .put(prefix + "Latitude", p[1]);
            }
        }
        // Keys are copied first so the puts below cannot disturb the iteration.
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        for (String key : keys) {
            Object item = object.get(key);
            if (key.equals("properties")) continue;
            if ((key.equals("coordinates") || key.equals("path") || key.equals("entrance")
                    || key.equals("location")) && item instanceof JSONArray) {
                coordinates((JSONArray) item);
            } else if (key.equals("coordinateSystem")) {
                object.put(key, system.name());
            } else if (key.equals("bbox") && item instanceof JSONArray) {
                JSONArray array = (JSONArray) item;
                double[] b = new double[array.length()];
                for (int i = 0; i < b.length; i++) b[i] = array.getDouble(i);
                double[] next = bounds(b, false);
                for (int i = 0; i < next.length; i++) array.put(i, next[i]);
            } else {
                walk(item);
            }
        }
    }

    /**
     * A leading number marks one position [longitude, latitude, ...], and only its first two
     * entries change. Otherwise each element is a nested array, as in lines or rings, handled
     * recursively. An empty array is left alone.
     */
    private void coordinates(JSONArray values) throws JSONException {
        if (values.length() > 0 && values.get(0) instanceof Number) {
            double[] p = pair(values.getDouble(0), values.getDouble(1), false);
            values.put(0, p[0]).put(1, p[1]);
            return;
        }
        for (int i = 0; i < values.length(); i++) coordinates(values.getJSONArray(i));
    }

    /**
     * The transform is not linear, so converting only the corners could miss bulges along the
     * edges. Instead, each edge is sampled at 17 evenly spaced points, and the result is the
     * min/max over all 68 converted points.
     */
    private double[] bounds(double[] box, boolean inbound) {
        if (box.length != 4 || Arrays.stream(box).anyMatch(v -> !Double.isFinite(v))
                || box[0] > box[2] || box[1] > box[3]) {
            throw new IllegalArgumentException("Non-wrapping bounds required");
        }
        // Starts inverted so the first sampled point sets every extreme.
        double[] out = {180, 90, -180, -90};
        for (int i = 0; i <= 16; i++) {
            double t = i / 16.0;
            // For box {116, 39, 117, 40} and i = 8, t = 0.5 gives (116.5, 39), (116.5, 40), (116,
            // 39.5) and (117, 39.5): the midpoints of the bottom, top, left and right edges.
            double[][] edge = {{box[0] + (box[2]-box[0]) * t, box[1]},
                    {box[0] + (box[2]-box[0]) * t, box[3]},
                    {box[0], box[1] + (box[3]-box[1]) * t},
                    {box[2], box[1] + (box[3]-box[1]) * t}};
            for (double[] p : edge) {
                double[] v = pair(p[0], p[1], inbound);
                out[0] = Math.min(out[0], v[0]);
                out[1] = Math.min(out[1], v[1]);
                out[2] = Math.max(out[2], v[0]);
                out[3] = Math.max(out[3], v[1]);
            }
        }
        // Widens every side by 0.00005 degrees beyond the sampled extremes.
        out[0] -= 0.00005;
        out[1] -= 0.00005;
        out[2] += 0.00005;
        out[3] += 0.00005;
        return out;
    }
}
