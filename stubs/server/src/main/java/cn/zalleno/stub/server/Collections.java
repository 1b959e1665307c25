package cn.zalleno.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The collection backend and track uploads of the stand-in service: Basic sign-in against the
 * town's surveyors, submissions stored in memory by request id, photos by SHA-256, editable places
 * with optimistic concurrency, building inspections, and uploaded navigation tracks.
 */
final class Collections {
    private final Town town;
    private final Map<String, JsonObject> submissions = new LinkedHashMap<>();
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final Map<Long, JsonObject> pois = new LinkedHashMap<>();
    private final Map<Long, JsonObject> inspections = new LinkedHashMap<>();
    final Map<String, JsonObject> tracks = new LinkedHashMap<>();
    private long nextId = 5000;

    Collections(Town town) {
        this.town = town;
        for (JsonObject poi : town.list("pois")) {
            JsonObject p = new JsonObject();
            p.add("id", poi.get("id"));
            p.addProperty("name", Town.name(poi, "zh-CN"));
            p.add("category", poi.get("category"));
            p.add("latitude", poi.get("latitude"));
            p.add("longitude", poi.get("longitude"));
            p.addProperty("updatedAt", "2026-12-01T00:00:00Z");
            pois.put(poi.get("id").getAsLong(), p);
        }
    }

    private boolean signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return false;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        for (JsonObject user : town.list("collectionUsers")) {
            if (pair.equals(user.get("username").getAsString() + ":" + user.get("password").getAsString())) return true;
        }
        return false;
    }

    synchronized StubServer.Reply handle(String path, Map<String, String> query, JsonObject body, byte[] raw,
                                         String authorization, String method) {
        if (!signedIn(authorization)) return StubServer.Reply.error(401, "LOGIN_REQUIRED", "请登录");
        String[] parts = path.isEmpty() ? new String[0] : path.substring(1).split("/");
        if (parts.length == 0) return submit(body);
        switch (parts[0]) {
            case "options": return options();
            case "region-language": {
                JsonObject out = new JsonObject();
                List<JsonObject> areas = town.areasAt(Double.parseDouble(query.get("latitude")),
                        Double.parseDouble(query.get("longitude")));
                out.addProperty("defaultLanguage", areas.isEmpty() ? "zh-CN"
                        : areas.get(areas.size() - 1).get("defaultLanguage").getAsString());
                return new StubServer.Reply(200, out);
            }
            case "mine": return parts.length == 1 ? mine(query) : record(parts[1], body, method);
            case "photos": return photo(parts.length > 1 ? parts[1] : null, body);
            case "pois": return parts.length == 1 ? pois(query) : poi(Long.parseLong(parts[1]), body,
                    parts.length > 2 && parts[2].equals("delete"), method);
            case "building-inspections": return buildings(query);
            case "buildings": return inspection(Long.parseLong(parts[1]), body, method);
            default: return StubServer.Reply.error(404, "NOT_FOUND", "Unknown collection path");
        }
    }

    private StubServer.Reply options() {
        JsonObject out = new JsonObject();
        JsonArray categories = new JsonArray();
        JsonObject catalog = town.data.getAsJsonObject("categoryCatalog");
        for (JsonElement item : catalog.getAsJsonArray("poi")) categories.add(item.getAsJsonObject().get("value"));
        out.add("poiCategories", categories);
        out.add("buildingTypes", catalog.get("building"));
        out.add("roadTypes", catalog.get("road"));
        out.add("categoryCatalog", catalog);
        return new StubServer.Reply(200, out);
    }

    /** POST "": stores a submission once per request id and returns its receipt. */
    private StubServer.Reply submit(JsonObject body) {
        if (body == null || !body.has("requestId") || !body.has("kind")) {
            return StubServer.Reply.error(400, "INVALID_ARGUMENT", "requestId and kind are required");
        }
        String requestId = body.get("requestId").getAsString();
        JsonObject stored = submissions.get(requestId);
        if (stored == null) {
            stored = body.deepCopy();
            stored.addProperty("id", nextId++);
            stored.addProperty("recordVersion", "1");
            stored.addProperty("editable", true);
            stored.addProperty("createdAt", java.time.Instant.now().toString());
            submissions.put(requestId, stored);
        }
        JsonObject receipt = new JsonObject();
        receipt.add("id", stored.get("id"));
        receipt.add("kind", stored.get("kind"));
        receipt.addProperty("requestId", requestId);
        receipt.addProperty("state", "stored");
        receipt.addProperty("fieldVerified", false);
        return new StubServer.Reply(200, receipt);
    }

    private StubServer.Reply mine(Map<String, String> query) {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        String kind = query.getOrDefault("kind", "");
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        List<JsonObject> matched = new ArrayList<>();
        for (JsonObject s : submissions.values()) {
            String name = s.has("name") ? s.get("name").getAsString() : "";
            if ((kind.isEmpty() || kind.equals(s.get("kind").getAsString())) && name.toLowerCase(Locale.ROOT).contains(q)) {
                matched.add(s);
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject s : matched.subList(Math.min(matched.size(), page * 10), Math.min(matched.size(), (page + 1) * 10))) {
            JsonObject item = new JsonObject();
            for (String key : new String[] {"requestId", "kind", "name", "names", "defaultLanguage", "createdAt", "editable"}) {
                if (s.has(key)) item.add(key, s.get(key));
            }
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.addProperty("total", matched.size());
        return new StubServer.Reply(200, out);
    }

    private StubServer.Reply record(String requestId, JsonObject body, String method) {
        JsonObject stored = submissions.get(requestId);
        if (stored == null) return StubServer.Reply.error(404, "NOT_FOUND", "Never received");
        if ("POST".equals(method)) {
            if (!stored.get("recordVersion").getAsString().equals(body.get("recordVersion").getAsString())) {
                return StubServer.Reply.error(409, "CONFLICT", "Record changed meanwhile");
            }
            for (Map.Entry<String, JsonElement> e : body.entrySet()) stored.add(e.getKey(), e.getValue());
            stored.addProperty("recordVersion", String.valueOf(Long.parseLong(stored.get("recordVersion").getAsString()) + 1));
        }
        return new StubServer.Reply(200, stored);
    }

    private StubServer.Reply photo(String id, JsonObject body) {
        if (id == null) {
            byte[] data = Base64.getDecoder().decode(body.get("data").getAsString());
            String sha = StubServer.sha256(data);
            photos.put(sha, data);
            JsonObject out = new JsonObject();
            out.addProperty("id", sha);
            return new StubServer.Reply(200, out);
        }
        if (!photos.containsKey(id)) return StubServer.Reply.error(404, "NOT_FOUND", "No such photo");
        return new StubServer.Reply(200, photos.get(id), "image/jpeg");
    }

    private StubServer.Reply pois(Map<String, String> query) {
        String[] b = query.get("bbox").split(",");
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        JsonArray items = new JsonArray();
        boolean more = false;
        long last = after;
        for (JsonObject p : pois.values()) {
            double lat = p.get("latitude").getAsDouble(), lon = p.get("longitude").getAsDouble();
            if (p.has("deleted") || p.get("id").getAsLong() <= after || lon < Double.parseDouble(b[0])
                    || lat < Double.parseDouble(b[1]) || lon > Double.parseDouble(b[2]) || lat > Double.parseDouble(b[3])) continue;
            if (items.size() == limit) { more = true; break; }
            items.add(p);
            last = p.get("id").getAsLong();
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.addProperty("hasMore", more);
        out.addProperty("nextAfter", last);
        return new StubServer.Reply(200, out);
    }

    private StubServer.Reply poi(long id, JsonObject body, boolean delete, String method) {
        JsonObject p = pois.get(id);
        if (p == null || p.has("deleted")) return StubServer.Reply.error(404, "NOT_FOUND", "No such place");
        if ("POST".equals(method)) {
            if (!p.get("updatedAt").getAsString().equals(body.get("updatedAt").getAsString())) {
                return StubServer.Reply.error(409, "CONFLICT", "Place changed meanwhile");
            }
            if (delete) p.addProperty("deleted", true);
            if (body.has("name")) p.add("name", body.get("name"));
            if (body.has("category")) p.add("category", body.get("category"));
            p.addProperty("updatedAt", java.time.Instant.now().toString());
        }
        return new StubServer.Reply(200, p);
    }

    private JsonObject inspectionOf(long id) {
        return inspections.computeIfAbsent(id, key -> {
            JsonObject i = new JsonObject();
            i.addProperty("revision", 0);
            i.addProperty("state", "UNCHECKED");
            i.addProperty("note", "");
            i.addProperty("issue", "");
            return i;
        });
    }

    private JsonObject building(long id) {
        for (JsonObject b : town.list("buildings")) if (b.get("id").getAsLong() == id) return b;
        return null;
    }

    private StubServer.Reply buildings(Map<String, String> query) {
        String[] b = query.get("bbox").split(",");
        double[] bbox = {Double.parseDouble(b[0]), Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(b[3])};
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        JsonArray items = new JsonArray();
        long last = after;
        for (JsonObject building : town.list("buildings")) {
            long id = building.get("id").getAsLong();
            if (id <= after || !Town.touches(Town.ring(building), bbox)) continue;
            JsonObject item = new JsonObject();
            JsonObject summary = new JsonObject();
            summary.addProperty("id", id);
            summary.addProperty("name", Town.name(building, "zh-CN"));
            summary.add("buildingClass", building.get("buildingClass"));
            JsonArray points = new JsonArray();
            for (double[] p : Town.ring(building)) points.add(Town.point(p));
            summary.add("points", points);
            item.add("building", summary);
            item.add("inspection", inspectionOf(id));
            items.add(item);
            last = id;
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.addProperty("hasMore", false);
        out.addProperty("nextAfter", last);
        return new StubServer.Reply(200, out);
    }

    private StubServer.Reply inspection(long id, JsonObject body, String method) {
        JsonObject building = building(id);
        if (building == null) return StubServer.Reply.error(404, "NOT_FOUND", "No such building");
        JsonObject inspection = inspectionOf(id);
        if ("POST".equals(method)) {
            if (inspection.get("revision").getAsLong() != body.get("revision").getAsLong()) {
                return StubServer.Reply.error(409, "CONFLICT", "Inspection changed meanwhile");
            }
            for (String key : new String[] {"state", "note", "issue"}) inspection.add(key, body.get(key));
            inspection.addProperty("revision", inspection.get("revision").getAsLong() + 1);
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("updatedAt", "2026-12-01T00:00:00Z");
        summary.addProperty("name", Town.name(building, "zh-CN"));
        summary.add("levels", building.get("levels"));
        summary.add("buildingClass", building.get("buildingClass"));
        JsonObject out = new JsonObject();
        out.add("building", summary);
        out.add("inspection", inspection);
        return new StubServer.Reply(200, out);
    }

    /** POST /api/navigation-tracks/upload: stores the journal by its id. */
    synchronized StubServer.Reply track(JsonObject body) {
        if (body == null || !body.has("id")) return StubServer.Reply.error(400, "INVALID_ARGUMENT", "id is required");
        tracks.put(body.get("id").getAsString(), body);
        JsonObject out = new JsonObject();
        out.addProperty("status", "stored");
        out.add("id", body.get("id"));
        return new StubServer.Reply(200, out);
    }
}
