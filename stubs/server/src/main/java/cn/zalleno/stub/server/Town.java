/*
 * Answers are read from the JSON tree loaded once from the town.json resource, and only node
 * coordinates are indexed by id. Each other list is rebuilt and scanned in full on every query, so
 * results come only from the fixed synthetic data. Points are held internally as [lat, lon], but
 * lonLat writes them out as [lon, lat] arrays.
 */
package cn.zalleno.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The synthetic town the stand-in service answers from (town.json): nodes, roads built on them,
 * places, buildings, water, areas and categories, with the map, search and address queries.
 */
final class Town {
    final JsonObject data;
    final String datasetId;
    final String version;
    final Map<Long, double[]> nodes = new HashMap<>();

    Town(JsonObject data) {
        this.data = data;
        datasetId = data.getAsJsonObject("dataset").get("id").getAsString();
        version = data.getAsJsonObject("dataset").get("version").getAsString();
        for (JsonElement node : data.getAsJsonArray("nodes")) {
            JsonArray n = node.getAsJsonArray();
            nodes.put(n.get(0).getAsLong(), new double[] {n.get(1).getAsDouble(), n.get(2).getAsDouble()});
        }
    }

    static Town load() throws IOException {
        try (InputStream input = Town.class.getResourceAsStream("/town.json")) {
            return new Town(JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject());
        }
    }

    List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray(name)) out.add(item.getAsJsonObject());
        return out;
    }

    /** The name in the language, else the Chinese one. */
    static String name(JsonObject feature, String language) {
        JsonObject names = feature.getAsJsonObject("names");
        String tag = language == null ? "" : language;
        return names.has(tag) ? names.get(tag).getAsString() : names.get("zh-CN").getAsString();
    }

    List<double[]> roadPoints(JsonObject road) {
        List<double[]> points = new ArrayList<>();
        for (JsonElement id : road.getAsJsonArray("nodes")) points.add(nodes.get(id.getAsLong()));
        return points;
    }

    JsonObject road(long id) {
        for (JsonObject road : list("roads")) if (road.get("id").getAsLong() == id) return road;
        return null;
    }

    /** Building ring and area outline as [lat, lon] points. */
    static List<double[]> ring(JsonObject building) {
        List<double[]> points = new ArrayList<>();
        for (JsonElement p : building.getAsJsonArray("ring")) {
            points.add(new double[] {p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
        }
        return points;
    }

    /** GeoJSON coordinates, flattened to [lat, lon] points. */
    static List<double[]> geometryPoints(JsonElement coordinates) {
        List<double[]> out = new ArrayList<>();
        JsonArray array = coordinates.getAsJsonArray();
        if (array.size() > 0 && array.get(0).isJsonPrimitive()) {
            out.add(new double[] {array.get(1).getAsDouble(), array.get(0).getAsDouble()});
        } else {
            for (JsonElement child : array) out.addAll(geometryPoints(child));
        }
        return out;
    }

    static boolean touches(List<double[]> points, double[] bbox) {
        double s = 90, n = -90, w = 180, e = -180;
        for (double[] p : points) {
            s = Math.min(s, p[0]); n = Math.max(n, p[0]); w = Math.min(w, p[1]); e = Math.max(e, p[1]);
        }
        return s <= bbox[3] && n >= bbox[1] && w <= bbox[2] && e >= bbox[0];
    }

    static JsonObject point(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("latitude", p[0]);
        o.addProperty("longitude", p[1]);
        return o;
    }

    static JsonArray lonLat(double lat, double lon) {
        JsonArray a = new JsonArray();
        a.add(lon);
        a.add(lat);
        return a;
    }

    /** The point of the place's entrance road nearest to the place. */
    double[] entrance(JsonObject poi) {
        JsonObject road = road(poi.get("entranceRoadId").getAsLong());
        double lat = poi.get("latitude").getAsDouble(), lon = poi.get("longitude").getAsDouble();
        List<double[]> points = roadPoints(road);
        double[] best = null;
        double bestMeters = Double.MAX_VALUE;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            double t = Geo.fraction(lat, lon, a[0], a[1], b[0], b[1]);
            double[] p = {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
            double m = Geo.meters(lat, lon, p[0], p[1]);
            if (m < bestMeters) { bestMeters = m; best = p; }
        }
        return best;
    }

    /** One block of maps/region: roads and water, or places, buildings and areas. */
    JsonObject region(double[] bbox, String layer, String language) {
        JsonObject out = new JsonObject();
        out.addProperty("datasetVersion", version);
        out.addProperty("generatedAt", data.getAsJsonObject("dataset").get("generatedAt").getAsString());
        out.add("attributions", data.getAsJsonObject("dataset").get("attributions"));
        out.add("categoryCatalog", data.get("categoryCatalog"));
        out.addProperty("truncated", false);
        if ("details".equals(layer)) {
            JsonArray pois = new JsonArray(), buildings = new JsonArray(), areas = new JsonArray();
            for (JsonObject poi : list("pois")) {
                double lat = poi.get("latitude").getAsDouble(), lon = poi.get("longitude").getAsDouble();
                if (lat < bbox[1] || lat > bbox[3] || lon < bbox[0] || lon > bbox[2]) continue;
                pois.add(poiJson(poi, language));
            }
            for (JsonObject building : list("buildings")) {
                if (!touches(ring(building), bbox)) continue;
                JsonObject b = new JsonObject();
                b.add("id", building.get("id"));
                b.addProperty("name", name(building, language));
                b.add("buildingClass", building.get("buildingClass"));
                b.add("levels", building.get("levels"));
                b.add("fieldVerified", building.get("fieldVerified"));
                JsonArray points = new JsonArray();
                for (double[] p : ring(building)) points.add(point(p));
                b.add("points", points);
                buildings.add(b);
            }
            for (JsonObject area : list("areas")) {
                if (!touches(geometryPoints(area.getAsJsonObject("geometry").get("coordinates")), bbox)) continue;
                areas.add(areaJson(area, language));
            }
            out.add("pois", pois);
            out.add("buildings", buildings);
            out.add("areas", areas);
            out.addProperty("areasTruncated", false);
            out.add("areaVersion", data.getAsJsonObject("dataset").get("areaVersion"));
        } else {
            JsonArray roads = new JsonArray(), waters = new JsonArray();
            for (JsonObject road : list("roads")) {
                List<double[]> points = roadPoints(road);
                if (!touches(points, bbox)) continue;
                JsonObject r = new JsonObject();
                r.add("id", road.get("id"));
                r.addProperty("name", name(road, language));
                r.add("roadClass", road.get("roadClass"));
                r.add("oneWay", road.get("oneWay"));
                r.add("speedKph", road.get("speedKph"));
                JsonArray array = new JsonArray();
                for (double[] p : points) array.add(point(p));
                r.add("points", array);
                if (road.has("noUTurn")) r.addProperty("navigationRules", "{\"noUTurn\":true,\"turns\":[]}");
                roads.add(r);
            }
            for (JsonObject water : list("waters")) {
                if (!touches(geometryPoints(water.getAsJsonObject("geometry").get("coordinates")), bbox)) continue;
                JsonObject w = new JsonObject();
                w.add("id", water.get("id"));
                w.addProperty("name", name(water, language));
                w.add("type", water.get("type"));
                w.add("geometry", water.get("geometry"));
                w.add("labelLatitude", water.getAsJsonArray("label").get(0));
                w.add("labelLongitude", water.getAsJsonArray("label").get(1));
                waters.add(w);
            }
            out.add("roads", roads);
            out.add("waters", waters);
        }
        out.addProperty("contentHash", StubServer.sha256(version + layer + out));
        return out;
    }

    JsonObject poiJson(JsonObject poi, String language) {
        JsonObject p = new JsonObject();
        p.add("id", poi.get("id"));
        p.addProperty("name", name(poi, language));
        p.add("category", poi.get("category"));
        p.add("latitude", poi.get("latitude"));
        p.add("longitude", poi.get("longitude"));
        double[] entrance = entrance(poi);
        p.addProperty("entranceLatitude", entrance[0]);
        p.addProperty("entranceLongitude", entrance[1]);
        p.add("entranceRoadId", poi.get("entranceRoadId"));
        return p;
    }

    JsonObject areaJson(JsonObject area, String language) {
        JsonObject a = new JsonObject();
        a.add("id", area.get("id"));
        a.addProperty("name", name(area, language));
        a.add("type", area.get("type"));
        a.add("location", area.get("location"));
        a.add("style", area.get("style"));
        a.add("geometry", area.get("geometry"));
        return a;
    }

    /** maps/features: the region's features as one GeoJSON FeatureCollection. */
    JsonObject features(double[] bbox, String layer, String language) {
        JsonArray features = new JsonArray();
        if (!"details".equals(layer)) {
            for (JsonElement road : region(bbox, "roads", language).getAsJsonArray("roads")) {
                JsonArray line = new JsonArray();
                for (JsonElement p : road.getAsJsonObject().getAsJsonArray("points")) {
                    line.add(lonLat(p.getAsJsonObject().get("latitude").getAsDouble(),
                            p.getAsJsonObject().get("longitude").getAsDouble()));
                }
                features.add(feature("road", road.getAsJsonObject(), "LineString", line));
            }
        }
        if (!"roads".equals(layer)) {
            for (JsonElement poi : region(bbox, "details", language).getAsJsonArray("pois")) {
                JsonObject p = poi.getAsJsonObject();
                features.add(feature("poi", p, "Point",
                        lonLat(p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble())));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", "FeatureCollection");
        out.add("features", features);
        out.addProperty("datasetVersion", version);
        out.addProperty("truncated", false);
        return out;
    }

    private static JsonObject feature(String kind, JsonObject source, String type, JsonArray coordinates) {
        JsonObject properties = new JsonObject();
        properties.addProperty("kind", kind);
        properties.add("id", source.get("id"));
        properties.add("name", source.get("name"));
        properties.add("class", source.has("roadClass") ? source.get("roadClass") : source.get("category"));
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", type);
        geometry.add("coordinates", coordinates);
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.add("geometry", geometry);
        feature.add("properties", properties);
        return feature;
    }

    /** Areas containing the point, largest first. */
    List<JsonObject> areasAt(double lat, double lon) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject area : list("areas")) {
            JsonArray outer = area.getAsJsonObject("geometry").getAsJsonArray("coordinates").get(0).getAsJsonArray();
            double[][] ring = new double[outer.size()][];
            for (int i = 0; i < ring.length; i++) {
                ring[i] = new double[] {outer.get(i).getAsJsonArray().get(0).getAsDouble(),
                        outer.get(i).getAsJsonArray().get(1).getAsDouble()};
            }
            if (Geo.inside(lat, lon, ring)) out.add(area);
        }
        return out;
    }

    /** The admin chain of the point, as address components. */
    Map<String, String> components(double lat, double lon) {
        Map<String, String> out = new HashMap<>();
        for (String key : new String[] {"country", "countryCode", "province", "city", "citycode", "district",
                "adcode", "township", "towncode", "neighborhood", "building", "street", "streetNumber"}) {
            out.put(key, "");
        }
        for (JsonObject area : areasAt(lat, lon)) {
            for (Map.Entry<String, JsonElement> e : area.getAsJsonObject("admin").entrySet()) {
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    String prefix(double lat, double lon) {
        Map<String, String> c = components(lat, lon);
        return c.get("province") + c.get("city") + c.get("district") + c.get("township");
    }

    /** geocode/geo: exact before prefix before substring matches of place, road and area names. */
    JsonArray geocode(String text) {
        String query = normalize(text);
        List<Object[]> matches = new ArrayList<>();
        for (JsonObject poi : list("pois")) {
            add(matches, poi, query, poi.get("latitude").getAsDouble(), poi.get("longitude").getAsDouble());
        }
        for (JsonObject road : list("roads")) {
            List<double[]> points = roadPoints(road);
            double[] mid = points.get(points.size() / 2);
            add(matches, road, query, mid[0], mid[1]);
        }
        for (JsonObject area : list("areas")) {
            JsonArray location = area.getAsJsonArray("location");
            add(matches, area, query, location.get(1).getAsDouble(), location.get(0).getAsDouble());
        }
        matches.sort(Comparator.comparingInt(m -> (int) m[0]));
        JsonArray out = new JsonArray();
        for (Object[] m : matches) {
            JsonObject f = (JsonObject) m[1];
            double lat = (double) m[2], lon = (double) m[3];
            JsonObject item = new JsonObject();
            item.addProperty("formattedAddress", prefix(lat, lon) + name(f, "zh-CN"));
            item.add("location", lonLat(lat, lon));
            out.add(item);
        }
        return out;
    }

    private static void add(List<Object[]> matches, JsonObject feature, String query, double lat, double lon) {
        int best = Integer.MAX_VALUE;
        for (Map.Entry<String, JsonElement> name : feature.getAsJsonObject("names").entrySet()) {
            String value = normalize(name.getValue().getAsString());
            int rank = value.equals(query) ? 0 : value.startsWith(query) ? 1 : value.contains(query) ? 2 : Integer.MAX_VALUE;
            best = Math.min(best, rank);
        }
        if (best != Integer.MAX_VALUE) matches.add(new Object[] {best, feature, lat, lon});
    }

    /** Trims, folds full-width forms to half-width and lower-cases. */
    static String normalize(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.trim().toCharArray()) {
            out.append(c >= '\uFF01' && c <= '\uFF5E' ? (char) (c - 0xFEE0) : c == '\u3000' ? ' ' : c);
        }
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /** places/suggest: places whose name in any language, category or address matches. */
    JsonArray suggest(String keywords, int pageSize, String language) {
        String query = normalize(keywords);
        List<Object[]> matches = new ArrayList<>();
        for (JsonObject poi : list("pois")) {
            int rank = Integer.MAX_VALUE;
            for (Map.Entry<String, JsonElement> name : poi.getAsJsonObject("names").entrySet()) {
                String value = normalize(name.getValue().getAsString());
                rank = Math.min(rank, value.startsWith(query) ? 0 : value.contains(query) ? 1 : Integer.MAX_VALUE);
            }
            if (normalize(poi.get("category").getAsString()).contains(query)
                    || normalize(poi.get("address").getAsString()).contains(query)) {
                rank = Math.min(rank, 2);
            }
            if (rank != Integer.MAX_VALUE) matches.add(new Object[] {rank, poi});
        }
        matches.sort(Comparator.comparingInt(m -> (int) m[0]));
        JsonArray out = new JsonArray();
        for (Object[] m : matches.subList(0, Math.min(pageSize, matches.size()))) {
            JsonObject poi = (JsonObject) m[1];
            JsonObject item = new JsonObject();
            item.addProperty("id", poi.get("id").getAsString());
            item.addProperty("name", name(poi, language));
            item.add("type", poi.get("category"));
            item.add("address", poi.get("address"));
            item.add("location", lonLat(poi.get("latitude").getAsDouble(), poi.get("longitude").getAsDouble()));
            out.add(item);
        }
        return out;
    }

    /** geocode/regeo: the admin chain, nearby roads and places, and the containing areas. */
    JsonObject regeo(double lat, double lon, double radius, boolean all, String language) {
        Map<String, String> components = components(lat, lon);
        JsonArray roads = new JsonArray();
        List<Object[]> near = new ArrayList<>();
        for (JsonObject road : list("roads")) {
            List<double[]> points = roadPoints(road);
            double best = Double.MAX_VALUE;
            double[] at = null;
            for (int i = 1; i < points.size(); i++) {
                double[] a = points.get(i - 1), b = points.get(i);
                double t = Geo.fraction(lat, lon, a[0], a[1], b[0], b[1]);
                double[] p = {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
                double m = Geo.meters(lat, lon, p[0], p[1]);
                if (m < best) { best = m; at = p; }
            }
            if (best <= radius) near.add(new Object[] {best, road, at});
        }
        near.sort(Comparator.comparingDouble(m -> (double) m[0]));
        for (Object[] m : near) {
            JsonObject road = (JsonObject) m[1];
            double[] at = (double[]) m[2];
            JsonObject r = new JsonObject();
            r.addProperty("id", road.get("id").getAsString());
            r.addProperty("name", name(road, language));
            r.addProperty("direction", Geo.compass(at[0], at[1], lat, lon));
            r.addProperty("distance", (double) m[0]);
            r.add("location", lonLat(at[0], at[1]));
            roads.add(r);
        }
        if (!near.isEmpty()) components.put("street", name((JsonObject) near.get(0)[1], language));
        List<Object[]> places = new ArrayList<>();
        for (JsonObject poi : list("pois")) {
            double m = Geo.meters(lat, lon, poi.get("latitude").getAsDouble(), poi.get("longitude").getAsDouble());
            if (m <= radius) places.add(new Object[] {m, poi});
        }
        places.sort(Comparator.comparingDouble(m -> (double) m[0]));
        JsonArray pois = new JsonArray();
        for (Object[] m : places.subList(0, Math.min(all ? 20 : 3, places.size()))) {
            JsonObject poi = (JsonObject) m[1];
            JsonObject p = new JsonObject();
            p.addProperty("id", poi.get("id").getAsString());
            p.addProperty("name", name(poi, language));
            p.add("type", poi.get("category"));
            p.add("location", lonLat(poi.get("latitude").getAsDouble(), poi.get("longitude").getAsDouble()));
            pois.add(p);
        }
        List<JsonObject> areas = areasAt(lat, lon);
        JsonObject regeocode = new JsonObject();
        String street = components.get("street");
        regeocode.addProperty("formattedAddress", prefix(lat, lon) + street);
        JsonObject c = new JsonObject();
        components.forEach(c::addProperty);
        regeocode.add("addressComponent", c);
        regeocode.add("pois", pois);
        regeocode.add("roads", roads);
        regeocode.addProperty("matched", !areas.isEmpty() || !near.isEmpty());
        regeocode.addProperty("matchType", !places.isEmpty() ? "poi" : !near.isEmpty() ? "road"
                : !areas.isEmpty() ? "area" : "none");
        regeocode.addProperty("addressSource", "dataset");
        JsonObject out = new JsonObject();
        out.addProperty("coordinateSystem", "WGS84");
        out.addProperty("datasetVersion", version);
        out.add("regeocode", regeocode);
        JsonArray areaItems = new JsonArray();
        for (JsonObject area : areas) {
            JsonObject a = new JsonObject();
            a.add("id", area.get("id"));
            a.addProperty("name", name(area, language));
            a.add("type", area.get("type"));
            a.add("location", area.get("location"));
            areaItems.add(a);
        }
        out.add("areas", areaItems);
        return out;
    }
}
