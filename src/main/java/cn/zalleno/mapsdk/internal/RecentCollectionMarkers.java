/*
 * Keeps up to 100 saved collection receipts as JSON records keyed by kind and id, in insertion
 * order, evicting the oldest first. accept() adds or refreshes a record from a save payload and
 * its response, and updatePoi() edits or removes one. save() and restore() round-trip the records
 * as a JSON array string. search() matches record names. features() turns records that are not in
 * the published catalogs into point features; their capture* properties feed
 * RecentCollectionLabelView and the recent-collection icon filter.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapstyle.FeatureDisplayPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

public final class RecentCollectionMarkers {
    private CategoryDisplayRules rules = new CategoryDisplayRules(null);
    public void categoryRules(CategoryDisplayRules rules) { this.rules = rules; }
    /**
     * Insertion-ordered, so the first key is the oldest. accept removes a key before putting it so
     * that a refreshed record moves to the newest end.
     */
    private final LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
    public boolean hasRecords() { return !records.isEmpty(); }
    private static final long PUBLISHED_EDITOR_OFFSET = 1_000_000_000_000_000L;
    /** Removes the published editor offset from an id, keeping its sign. */
    public static long receiptId(long value) {
        // Examples: 1_000_000_000_000_042 gives 42, -1_000_000_000_000_042 gives -42, and 42 stays
        // 42.
        return value >= PUBLISHED_EDITOR_OFFSET ? value - PUBLISHED_EDITOR_OFFSET
                : value <= -PUBLISHED_EDITOR_OFFSET ? value + PUBLISHED_EDITOR_OFFSET : value;
    }
    public ZallenoLatLng accept(JSONObject payload, JSONObject response) throws JSONException {
        String kind = payload.getString("kind");
        // Other kinds return null without touching the records.
        if (!kind.equals("poi") && !kind.equals("building")) return null;
        long id = response.getLong("id");
        if (id <= 0) throw new JSONException("Missing saved item id");
        JSONArray array = payload.getJSONArray("points");
        List<ZallenoLatLng> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            points.add(new ZallenoLatLng(item.getDouble("latitude"), item.getDouble("longitude")));
        }
        // A building uses the centre of all its points and a poi uses its first point, so an empty
        // points array throws for a poi.
        ZallenoLatLng center = kind.equals("building") ? BuildingDestination.center(points) : points.get(0);
        String key = kind + "-" + id;
        JSONObject value = new JSONObject()
                .put("key", key).put("kind", kind).put("id", id).put("name", payload.getString("name"))
                .put("latitude", center.getLatitude()).put("longitude", center.getLongitude())
                .put("category", payload.optString(kind.equals("building") ? "buildingClass" : "category", "采集点"))
                .put("fieldVerified", Boolean.TRUE.equals(response.opt("fieldVerified")));
        records.remove(key);
        records.put(key, value);
        while (records.size() > 100) records.remove(records.keySet().iterator().next());
        return center;
    }
    public void updatePoi(JSONObject response) throws JSONException {
        String key = "poi-" + response.getLong("id");
        JSONObject record = records.get(key);
        // A deleted response removes the record whether or not it exists. Otherwise only an
        // existing record is updated, and a missing field makes getString or getDouble throw.
        if (response.optBoolean("deleted")) records.remove(key);
        else if (record != null) record.put("name", response.getString("name"))
                .put("category", response.getString("category"))
                .put("latitude", response.getDouble("latitude"))
                .put("longitude", response.getDouble("longitude"));
    }
    /**
     * Records are written oldest first, which restore relies on when it keeps the newest 100.
     */
    public String save() { return new JSONArray(new ArrayList<>(records.values())).toString(); }
    public List<ZallenoPoi> search(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<ZallenoPoi> result = new ArrayList<>();
        // A null or blank query returns no results.
        if (needle.isEmpty()) return result;
        for (JSONObject record : records.values()) {
            // Case-insensitive substring match, lowercased with the root locale.
            if (!record.optString("name").toLowerCase(Locale.ROOT).contains(needle)) continue;
            // Buildings are only searchable once field verified.
            if (record.optString("kind").equals("building")
                    && !Boolean.TRUE.equals(record.opt("fieldVerified"))) continue;
            String label = record.optString("name").trim();
            // Blank names are left out, as are names equal to the fixed excluded value or starting
            // with the excluded prefix.
            if (label.isEmpty() || label.equals("矩形区域") || label.startsWith("未命名")) continue;
            long id = record.optLong("id");
            // Building results carry the negated id, while pois keep the positive id.
            result.add(new ZallenoPoi(record.optString("kind").equals("building") ? -id : id,
                    record.optString("name"), record.optString("category", "采集点"),
                    new ZallenoLatLng(record.optDouble("latitude"), record.optDouble("longitude"))));
        }
        return result;
    }
    public void restore(String value) {
        records.clear();
        try {
            // Null input restores nothing, and only the last 100 array entries are read.
            JSONArray array = new JSONArray(value == null ? "[]" : value);
            int start = Math.max(0, array.length() - 100);
            for (int i = start; i < array.length(); i++) {
                // A repeated key keeps its first position but takes the later object.
                JSONObject item = array.getJSONObject(i);
                records.put(item.getString("key"), item);
            }
        } catch (JSONException ignored) {
            // Any malformed entry discards everything read so far.
            records.clear();
        }
    }
    public FeatureCollection features(List<ZallenoPoi> visiblePois, List<ZallenoBuilding> visibleBuildings) {
        if (records.isEmpty()) return FeatureCollection.fromFeatures(Collections.emptyList());
        // Records already present in the published catalogs are skipped.
        Set<String> publishedKeys = new HashSet<>();
        for (ZallenoPoi poi : visiblePois) {
            // receiptId strips the published offset so catalog ids line up with receipt keys. For
            // example, catalog poi 1_000_000_000_000_042 hides record poi-42.
            publishedKeys.add("poi-" + receiptId(poi.getId()));
        }
        for (ZallenoBuilding building : visibleBuildings) {
            publishedKeys.add("building-" + receiptId(building.getId()));
        }
        List<Feature> features = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : records.entrySet()) {
            if (publishedKeys.contains(entry.getKey())) continue;
            JSONObject record = entry.getValue();
            String kind = record.optString("kind", "poi"), category = record.optString("category", "采集点");
            FeatureDisplayPolicy.Result display = rules.resolve(kind, category,
                    !kind.equals("building") || Boolean.TRUE.equals(record.opt("fieldVerified")),
                    record.optDouble("latitude"), Collections.emptyMap());
            Feature feature = Feature.fromGeometry(Point.fromLngLat(record.optDouble("longitude"),
                    record.optDouble("latitude")));
            feature.addNumberProperty("id", record.optLong("id"));
            feature.addStringProperty("captureKind", record.optString("kind"));
            feature.addStringProperty("icon", "poi-" + rules.icon(
                    record.optString("kind", "poi"), record.optString("category", "采集点")));
            // Every label gets the same fixed suffix.
            feature.addStringProperty("name", record.optString("name") + " · 已采集");
            // Label key shared with the label view's previousSides.
            feature.addStringProperty("captureLabel", "capture-" + entry.getKey());
            feature.addNumberProperty("captureIconZoom", display.iconZoom);
            feature.addNumberProperty("captureNameZoom", display.nameZoom);
            feature.addNumberProperty("capturePriority", display.priority);
            // Sort key is the inverse of priority: priority 40 gives sort key 60.
            feature.addNumberProperty("captureSortKey", 100 - display.priority);
            // Hidden only when the rules give a reason other than empty or unverified, so an
            // unverified building still shows.
            feature.addBooleanProperty("captureVisible", display.reason.isEmpty()
                    || display.reason.equals("unverified"));
            feature.addStringProperty("captureColor", rules.colorValue(kind, category));
            features.add(feature);
        }
        return FeatureCollection.fromFeatures(features);
    }
}
