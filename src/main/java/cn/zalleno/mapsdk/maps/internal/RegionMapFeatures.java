/*
 * Converts a region JSON object into a GeoJSON FeatureCollection. It reads the road, building, POI
 * and water arrays in that order and skips rows marked confidential. Roads and buildings produce
 * one feature per display part: roads as LineStrings, and buildings as Points or closed Polygons
 * with a footprint zoom. POIs become Points, and water rows keep their supplied geometry.
 * Buildings and POIs pass through decorate, which looks their class up in the optional
 * categoryCatalog and fills icon, glyph, colour, zoom, priority and opacity properties from the
 * catalog or from the display-policy classes.
 */
package cn.zalleno.mapsdk.maps.internal;

import cn.zalleno.mapsdk.internal.PoiCategoryIcon;
import cn.zalleno.mapstyle.CategoryIconDesign;
import cn.zalleno.mapstyle.FeatureDisplayPolicy;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 将区域数据中的道路、建筑、POI 和水体转换为 GeoJSON FeatureCollection。 */
public final class RegionMapFeatures {
    private RegionMapFeatures() {
    }

    /**
     * Missing required fields throw JSONException. These include points when displayParts is
     * absent, a point's longitude or latitude, a POI's coordinates, and a water row's geometry.
     */
    public static JSONObject convert(JSONObject input) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject catalog = input.optJSONObject("categoryCatalog");
        // The array keys are the plural forms roads, buildings, pois and waters. This loop order
        // is also the order of the output features.
        for (String kind : new String[]{"road", "building", "poi", "water"}) {
            JSONArray rows = input.optJSONArray(kind.equals("poi") ? "pois" : kind + "s");
            // A kind with no array contributes nothing.
            if (rows == null) continue;
            for (int i = 0; i < rows.length(); i++) {
                // p is the property object for this row. A road or building row reuses it for each
                // of its parts.
                JSONObject row = rows.getJSONObject(i), p = new JSONObject();
                if (row.optBoolean("confidential")) continue;
                // A missing id becomes 0 and a missing name becomes an empty string, so several
                // rows without ids share a feature id.
                p.put("kind", kind).put("id", row.optLong("id")).put("name", row.optString("name"));
                JSONObject geometry;
                if (kind.equals("road") || kind.equals("building")) {
                    // 没有 displayParts 时，整条 points 作为唯一的部分。
                    JSONArray parts = row.optJSONArray("displayParts");
                    if (parts == null) {
                        parts = new JSONArray().put(row.getJSONArray("points"));
                    }
                    // Each part gets its own feature, suffixed with the part index p2.
                    for (int p2 = 0; p2 < parts.length(); p2++) {
                    // ring holds [longitude, latitude] pairs, the coordinate order GeoJSON uses.
                    JSONArray pp = parts.getJSONArray(p2), ring = new JSONArray();
                    for (int q = 0; q < pp.length(); q++) {
                        JSONObject pt = pp.getJSONObject(q);
                        ring.put(new JSONArray().put(pt.getDouble("longitude")).put(pt.getDouble("latitude")));
                    }
                    // An empty part is skipped but p2 still advances, so the part suffixes can
                    // have gaps.
                    if (ring.length() == 0) {
                        continue;
                    }
                    // If the class key is missing, roads default to residential and buildings to
                    // yes.
                    String cls = row.optString(kind.equals("road") ? "roadClass" : "buildingClass",
                            kind.equals("road") ? "residential" : "yes");
                    p.put("class", cls);
                    if (kind.equals("road")) {
                        // 道路至少需要两个点才能成线。
                        if (ring.length() < 2) {
                            continue;
                        }
                        // The road's minZoom depends on its class and the latitude of the part's
                        // first point.
                        p.put("oneWay", row.optBoolean("oneWay")).put("minZoom",
                                MapDisplayPolicy.roadZoom(cls, pp.getJSONObject(0).getDouble("latitude")));
                        // nameHidden is written only when true; its absence means the name is
                        // shown.
                        if (row.optBoolean("nameHidden")) {
                            p.put("nameHidden", true);
                        }
                        geometry = geometry("LineString", ring);
                    } else {
                        // 单点建筑渲染为点；两个点无法成面，跳过。
                        if (ring.length() != 1 && ring.length() < 3) {
                            continue;
                        }
                        // The first vertex is the origin for the area sum and the latitude for
                        // every zoom rule on this building.
                        double lat = pp.getJSONObject(0).getDouble("latitude");
                        double lon = pp.getJSONObject(0).getDouble("longitude");
                        double area = 0;
                        // 以首点为原点的鞋带公式，近似换算为平方米。
                        for (int v = 0; v < pp.length(); v++) {
                            JSONObject a = pp.getJSONObject(v);
                            JSONObject b = pp.getJSONObject((v + 1) % pp.length());
                            // Each term is a cross product in degrees, scaled by metres per degree
                            // of longitude at the origin latitude and metres per degree of
                            // latitude. The sum is twice the signed area, hence the abs/2 below.
                            // Example: a 0.001° square at the equator gives 111.32 × 110.54 ≈
                            // 12,305 m². A single point adds only zero terms.
                            area += ((a.getDouble("longitude") - lon) * (b.getDouble("latitude") - lat)
                                    - (b.getDouble("longitude") - lon) * (a.getDouble("latitude") - lat))
                                    * 111_320 * Math.cos(Math.toRadians(lat))
                                    * 110_540;
                        }
                        p.put("footprintMinZoom", MapDisplayPolicy.footprintZoom(lat, Math.abs(area) / 2));
                        // For buildings, decorate supplies minZoom and the other icon properties.
                        decorate(p, row, catalog, kind, cls, lat);
                        if (ring.length() == 1) geometry = geometry("Point", ring.get(0));
                        else {
                            // GeoJSON 多边形环必须首尾闭合。
                            if (!ring.get(0).toString().equals(ring.get(ring.length() - 1).toString())) ring.put(ring.get(0));
                            // Polygon coordinates are a list of rings; only the outer ring is
                            // written here.
                            geometry = geometry("Polygon", new JSONArray().put(ring));
                        }
                    }
                    // p is copied because it is mutated again for the next part. Without the copy,
                    // every part's feature would share one property object.
                    out.put(feature(kind + "-" + row.optLong("id") + "-" + p2, geometry, new JSONObject(p.toString())));
                    }
                    // Roads and buildings already added their part features, so this skips the
                    // single append at the end of the row.
                    continue;
                } else if (kind.equals("poi")) {
                    // A POI's class is its category, defaulting to place.
                    decorate(p, row, catalog, kind, row.optString("category", "place"), row.getDouble("latitude"));
                    geometry = geometry("Point", new JSONArray().put(row.getDouble("longitude")).put(row.getDouble("latitude")));
                } else {
                    // Water geometry is passed through unchanged; only its type and minZoom are
                    // added.
                    geometry = row.getJSONObject("geometry");
                    String type = row.optString("type", "water");
                    p.put("waterType", type).put("minZoom", FeatureDisplayPolicy.waterGeometryZoom(type));
                }
                // Include kind in the feature id to avoid collisions between kinds.
                out.put(feature(kind + "-" + row.optLong("id"), geometry, p));
            }
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", out);
    }

    /**
     * The first entry in catalog[kind] whose value, label or any alias equals cls (ignoring case)
     * becomes item. Zooms then come from item, with defaults of 16 and 18. Without an item they
     * come from MapDisplayPolicy by icon and latitude. Buildings instead use metre scales,
     * defaulting to 50.
     */
    private static void decorate(JSONObject p, JSONObject row, JSONObject catalog, String kind, String cls, double lat) throws JSONException {
        // A null catalog, or one with no array for this kind, leaves item null, so every property
        // comes from the fallbacks.
        JSONObject item = null; JSONArray catalogItems = catalog == null ? null : catalog.optJSONArray(kind);
        if (catalogItems != null) for (int i = 0; i < catalogItems.length(); i++) {
            JSONObject candidate = catalogItems.getJSONObject(i); boolean matches = cls.equalsIgnoreCase(candidate.optString("value"))
                || cls.equalsIgnoreCase(candidate.optString("label"));
            JSONArray aliases = candidate.optJSONArray("aliases");
            if (aliases != null) for (int j = 0; j < aliases.length(); j++) matches |= cls.equalsIgnoreCase(aliases.optString(j));
            if (matches) { item = candidate; break; }
        }
        // The icon is the item's icon, or cls when there is no item or it has no icon, normalised
        // by PoiCategoryIcon.key.
        String icon = PoiCategoryIcon.key(item == null ? cls : item.optString("icon", cls));
        // If the catalog resolves to worship but the raw class itself keys to temple, the more
        // specific temple icon is kept.
        if ("worship".equals(icon) && "temple".equals(PoiCategoryIcon.key(cls))) {
            icon = "temple";
        }
        boolean building = kind.equals("building");
        // Buildings count as verified only when fieldVerified is set; POIs always do.
        boolean labelAllowed = !building || row.optBoolean("fieldVerified");
        double iconZoom = item == null ? MapDisplayPolicy.poiZoom(icon, lat) : item.optDouble("minZoom", 16);
        double labelZoom = item == null ? MapDisplayPolicy.poiLabelZoom(icon, lat) : item.optDouble("labelMinZoom", 18);
        if (building) {
            // Buildings derive icon and name zooms from metre scales.
            iconZoom = FeatureDisplayPolicy.zoomForScale(item == null ? 50 : item.optDouble("iconScaleMeters", 50), lat);
            labelZoom = FeatureDisplayPolicy.zoomForScale(item == null ? 50 : item.optDouble("nameScaleMeters", 50), lat);
        }
        // Per-row display overrides; a nested resolvedStyle becomes a map without null fields.
        Map<String, Object> baselineRules = new HashMap<>();
        // display is optional; without it, baselineRules is empty.
        JSONObject rawDisplayRules = row.optJSONObject("display");
        if (rawDisplayRules != null) {
            Iterator<String> fields = rawDisplayRules.keys();
            while (fields.hasNext()) {
                String fieldName = fields.next();
                baselineRules.put(fieldName, rawDisplayRules.get(fieldName));
            }
        }
        Object baselineStyle = baselineRules.get("resolvedStyle");
        if (baselineStyle instanceof JSONObject) {
            JSONObject styleObject = (JSONObject) baselineStyle;
            HashMap<String, Object> style = new HashMap<>();
            Iterator<String> fieldNames = styleObject.keys();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                // Fields holding JSON null are dropped, so the style map holds only real values.
                if (!styleObject.isNull(fieldName)) style.put(fieldName, styleObject.get(fieldName));
            }
            baselineRules.put("resolvedStyle", style);
        }
        // A published rule applies only to verified, visible features; otherwise one is resolved here.
        boolean mapVisible = item == null || item.optBoolean("mapVisible", true);
        // fromPublication is consulted only for labelled, visible features. A null result from it,
        // or skipping it, falls through to resolve.
        FeatureDisplayPolicy.Result display = labelAllowed && mapVisible ? FeatureDisplayPolicy.fromPublication(baselineRules) : null;
        if (display == null) {
            // Priority comes from the catalog item, defaulting to 40, or otherwise from
            // MapDisplayPolicy.importance for the icon.
            display = FeatureDisplayPolicy.resolve(kind, labelAllowed,
                mapVisible, lat, iconZoom, labelZoom,
                item == null ? MapDisplayPolicy.importance(icon) : item.optInt("priority", 40),
                baselineRules);
        }
        String iconGlyph = item == null ? "" : item.optString("iconGlyph");
        // Buildings of class yes or house get fixed glyphs; all others use the glyph designed for
        // the icon.
        if (iconGlyph.isEmpty()) iconGlyph = building && cls.equals("yes") ? "楼"
            : (building && cls.equals("house") ? "宅" : CategoryIconDesign.glyph(icon));
        String iconColor = item == null ? "" : item.optString("iconColor");
        if (iconColor.isEmpty()) iconColor = CategoryIconDesign.color(icon);
        // A subdued result draws at 55% opacity. fieldVerified records labelAllowed, so it is
        // always true for POIs.
        p.put("category", cls).put("icon", icon)
            .put("iconGlyph", iconGlyph)
            .put("iconColor", iconColor)
            .put("minZoom", display.iconZoom)
            .put("labelMinZoom", display.nameZoom).put("priority", display.priority)
            .put("displayOpacity", display.subdued ? 0.55 : 1.0)
            .put("fieldVerified", labelAllowed);
    }

    private static JSONObject geometry(String t, Object coords) throws JSONException {
        return new JSONObject().put("type", t).put("coordinates", coords);
    }

    private static JSONObject feature(String id, JSONObject g, JSONObject p) throws JSONException {
        return new JSONObject().put("type", "Feature").put("id", id).put("geometry", g).put("properties", p);
    }

}
