/*
 * Turns a JSON map package (a file or an already parsed object) into immutable lists of roads,
 * POIs, buildings and waters plus a summary, then hands them to a MapDatabase. Parsing is split
 * from applying: prepare builds a PreparedPackage, and its apply method calls
 * MapDatabase.applyPrepared. A Session keeps the previous PreparedPackage between calls so that
 * unchanged collections are reused whole. In read-only snapshot mode it also keeps per-record
 * caches, keyed by object identity, for roads and buildings. "roads" and "pois" are required
 * arrays, while "buildings", "waters" and "attributions" may be absent.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoMapPackageResult;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoWater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MapPackageImporter {
    private MapPackageImporter() {}

    public static ZallenoMapPackageResult importFile(
            MapDatabase database, File packageFile) throws IOException {
        // A null path, a missing file or a directory is rejected before any reading starts.
        if (packageFile == null || !packageFile.isFile()) {
            throw new IOException("地图数据包不存在");
        }
        // JSON and argument errors from parsing are wrapped in IOException, so callers handle one
        // exception type. IOExceptions raised while building roads pass through unchanged.
        try {
            return parseAndReplace(database, packageFile);
        } catch (JSONException | IllegalArgumentException error) {
            throw new IOException("地图数据包格式错误：" + error.getMessage(), error);
        }
    }

    private static ZallenoMapPackageResult parseAndReplace(
            MapDatabase database, File packageFile)
            throws IOException, JSONException {
        JSONObject root = new JSONObject(readUtf8(packageFile));
        return importObject(database, root);
    }

    public static ZallenoMapPackageResult importObject(
            MapDatabase database, JSONObject root)
            throws IOException, JSONException {
        return importObject(database, root, false);
    }

    /**
     * With roadsOnly set, the same full parse still runs, and the flag is only passed on to
     * MapDatabase.applyPrepared.
     */
    public static ZallenoMapPackageResult importObject(
            MapDatabase database, JSONObject root, boolean roadsOnly)
            throws IOException, JSONException {
        return prepare(root).apply(database, roadsOnly);
    }

    public static PreparedPackage prepare(JSONObject root)
            throws IOException, JSONException {
        // No previous package, all four reuse flags false, empty caches and null next caches, so
        // every collection is parsed fresh and nothing is cached.
        return prepare(root, null, new boolean[4],
                Collections.emptyMap(), null, Collections.emptyMap(), null);
    }

    /**
     * Reuses work across successive prepare calls on one map package. Without snapshots, a
     * collection counts as unchanged when its JSON text equals the last call's text. With
     * read-only snapshots, it counts as unchanged when the JSONArray is the same instance, and
     * building and road objects are cached by identity.
     */
    public static final class Session {
        private final boolean readOnlySnapshots;
        private PreparedPackage previous;
        /**
         * Serialized "roads", "pois", "buildings", "waters" arrays from the last call, in that
         * order; all null in snapshot mode, where no strings are built.
         */
        private String[] fingerprints;
        /**
         * Arrays seen on the last call, in the same key order, compared by identity in snapshot
         * mode.
         */
        private JSONArray[] arrays;
        private Map<JSONArray, CachedBuilding> buildingRings =
                Collections.emptyMap();
        private Map<JSONObject, CachedRoad> roadSegments = Collections.emptyMap();

        public Session() { this(false); }

        public Session(boolean readOnlySnapshots) {
            this.readOnlySnapshots = readOnlySnapshots;
        }

        public PreparedPackage prepare(JSONObject root) throws IOException, JSONException {
            String[] next = new String[4];
            boolean[] reuse = new boolean[4];
            JSONArray[] nextArrays = new JSONArray[4];
            String[] keys = {"roads", "pois", "buildings", "waters"};
            // Indexes 0 and 1 (roads, pois) use getJSONArray and throw when missing; buildings and
            // waters may be null, which serializes to "[]" so an absent array matches an empty
            // one.
            for (int index = 0; index < keys.length; index++) {
                JSONArray array = index < 2
                        ? root.getJSONArray(keys[index])
                        : root.optJSONArray(keys[index]);
                nextArrays[index] = array;
                if (readOnlySnapshots) {
                    // On the first call previous is null, so nothing is reused and the null arrays
                    // field is never read.
                    reuse[index] = previous != null && array == arrays[index];
                } else {
                    next[index] = array == null ? "[]" : array.toString();
                    reuse[index] = previous != null
                            && next[index].equals(fingerprints[index]);
                }
            }
            // New identity caches exist only in snapshot mode and only for collections being
            // rebuilt. When a collection is reused, its old cache stays in place, because the
            // reused list still holds the same cached objects.
            Map<JSONArray, CachedBuilding> nextBuildingRings =
                    readOnlySnapshots && !reuse[2] ? new IdentityHashMap<>() : null;
            Map<JSONObject, CachedRoad> nextRoadSegments =
                    readOnlySnapshots && !reuse[0] ? new IdentityHashMap<>() : null;
            // The session fields are assigned only after this call returns, so a parse failure
            // leaves the previous state untouched for the next attempt.
            PreparedPackage result = MapPackageImporter.prepare(root, previous, reuse,
                    buildingRings, nextBuildingRings, roadSegments,
                    nextRoadSegments);
            if (nextBuildingRings != null) buildingRings = nextBuildingRings;
            if (nextRoadSegments != null) roadSegments = nextRoadSegments;
            previous = result;
            fingerprints = next;
            arrays = nextArrays;
            return result;
        }
    }

    /**
     * Snapshot of a building built from one record, used to tell whether it can be handed out
     * again unchanged.
     */
    private static final class CachedBuilding {
        final JSONObject record;
        final ZallenoBuilding building;
        final boolean manuallyVerified;
        final Map<String, Object> display;
        CachedBuilding(JSONObject record, ZallenoBuilding building) {
            this.record = record;
            this.building = building;
            manuallyVerified = building.isManuallyVerified();
            display = building.getDisplay();
        }
        /**
         * Requires the identical record object and that the building's manual-verification flag
         * and display map reference are the same as when it was cached.
         */
        boolean matches(JSONObject candidate) {
            return record == candidate
                    && building.isManuallyVerified() == manuallyVerified
                    && building.getDisplay() == display;
        }
    }

    /**
     * Keeps the navigation rules JSON as it was when the road was built, so a later change to the
     * road's rules stops reuse.
     */
    private static final class CachedRoad {
        final ZallenoRoad road;
        final String rules;
        CachedRoad(ZallenoRoad road) {
            this.road = road;
            rules = road.getNavigationRulesJson();
        }
    }

    /** Reuses cached roads whose rule JSON is unchanged and cached buildings whose record still matches. */
    private static PreparedPackage prepare(JSONObject root,
            PreparedPackage previous, boolean[] reuse,
            Map<JSONArray, CachedBuilding> previousBuildingCache,
            Map<JSONArray, CachedBuilding> nextBuildingCache,
            Map<JSONObject, CachedRoad> previousRoadCache,
            Map<JSONObject, CachedRoad> nextRoadCache)
            throws IOException, JSONException {
        // The four reuse flags follow the order roads, pois, buildings, waters. A true flag takes
        // the previous package's list as it is and skips that whole loop.
        JSONArray roadValues = root.getJSONArray("roads");
        JSONArray poiValues = root.getJSONArray("pois");
        JSONArray buildingValues = root.optJSONArray("buildings");
        List<ZallenoRoad> roads = reuse[0] ? previous.roads : new ArrayList<>();
        List<ZallenoPoi> pois = reuse[1] ? previous.pois : new ArrayList<>();
        List<ZallenoBuilding> buildings =
                reuse[2] ? previous.buildings : new ArrayList<>();
        for (int i = 0; !reuse[0] && i < roadValues.length(); i++) {
            JSONObject value = roadValues.getJSONObject(i);
            JSONArray displayParts = value.optJSONArray("displayParts");
            CachedRoad cached;
            // Only single-part roads (no "displayParts") are cached. A cached road is reused if
            // its current rules string still equals the one recorded.
            if (displayParts == null && nextRoadCache != null
                    && (cached = previousRoadCache.get(value)) != null
                    && cached.rules.equals(cached.road.getNavigationRulesJson())) {
                nextRoadCache.put(value, cached);
                roads.add(cached.road);
                continue;
            }
            // A road with displayParts yields one ZallenoRoad per part, all with the same id and
            // attributes. For example, three parts give three roads.
            int partCount = displayParts == null ? 1 : displayParts.length();
            for (int part = 0; part < partCount; part++) {
                JSONArray point = displayParts == null
                        ? value.getJSONArray("points")
                        : displayParts.getJSONArray(part);
                List<ZallenoLatLng> path = new ArrayList<>();
                for (int index = 0; index < point.length(); index++) {
                    JSONObject entry = point.getJSONObject(index);
                    path.add(new ZallenoLatLng(
                            entry.getDouble("latitude"), entry.getDouble("longitude")));
                }
                // Every part needs at least two points, otherwise the import fails naming the
                // road.
                if (path.size() < 2) {
                    throw new IOException(
                            "道路“" + value.optString("name") + "”节点不足");
                }
                // Missing id becomes 0 and missing speed 30. The class becomes "roundabout" when
                // junction is "roundabout" or the roundabout flag is true, and otherwise comes
                // from roadClass with "residential" as the default.
                ZallenoRoad builtRoad = new ZallenoRoad(
                        value.optLong("id", 0L),
                        value.getString("name"),
                        (value.optString("junction").equals("roundabout")
                                || value.optBoolean("roundabout", false))
                                ? "roundabout"
                                : value.optString("roadClass", "residential"),
                        value.optBoolean("oneWay", false),
                        value.optDouble("speedKph", 30),
                        path,
                        value.optBoolean("isolated", false),
                        value.optBoolean("nameHidden", false))
                        .withNavigationRules(value.optString("navigationRules", "{}"));
                roads.add(builtRoad);
                if (displayParts == null && nextRoadCache != null) {
                    nextRoadCache.put(value, new CachedRoad(builtRoad));
                }
            }
        }
        for (int i = 0; !reuse[1] && i < poiValues.length(); i++) {
            JSONObject value = poiValues.getJSONObject(i);
            // POIs are always rebuilt when not reused. A vehicle entrance is set only when both
            // entrance coordinates are present and non-null, and the entrance road id is
            // independently optional.
            pois.add(new ZallenoPoi(value.optLong("id", 0L),
                    value.getString("name"), value.optString("category", "其他"),
                    new ZallenoLatLng(value.getDouble("latitude"),
                            value.getDouble("longitude")))
                    .withDisplay(DisplaySettings.read(value.optJSONObject("display")))
                    .withVehicleEntrance(
                            value.isNull("entranceLatitude")
                                    || value.isNull("entranceLongitude")
                                    ? null
                                    : new ZallenoLatLng(
                                            value.getDouble("entranceLatitude"),
                                            value.getDouble("entranceLongitude")),
                            value.isNull("entranceRoadId")
                                    ? null : value.getLong("entranceRoadId")));
        }
        if (!reuse[2] && buildingValues != null) {
            for (int index = 0; index < buildingValues.length(); index++) {
                JSONObject value = buildingValues.getJSONObject(index);
                JSONArray ring = value.getJSONArray("points");
                // Keyed by the identity of the "points" array, so a record that kept its ring but
                // changed other fields can still reuse the parsed outline below.
                CachedBuilding cached = previousBuildingCache.get(ring);
                if (cached != null && cached.matches(value)) {
                    buildings.add(cached.building);
                    nextBuildingCache.put(ring, cached);
                    continue;
                }
                // Partial hit: the cached building's point list is shared rather than parsing the
                // ring again.
                List<ZallenoLatLng> outline =
                        cached == null ? null : cached.building.getPoints();
                if (outline == null) {
                    outline = new ArrayList<>(ring.length());
                    for (int point = 0; point < ring.length(); point++) {
                        JSONObject vertex = ring.getJSONObject(point);
                        outline.add(new ZallenoLatLng(
                                vertex.getDouble("latitude"),
                                vertex.getDouble("longitude")));
                    }
                }
                // Outlines with one point or with three or more are kept. Two-point and empty
                // outlines are dropped without an error.
                if (outline.size() == 1 || outline.size() >= 3) {
                    ZallenoBuilding building = new ZallenoBuilding(
                            value.optLong("id", 0L),
                            value.optString("name", "未命名建筑"),
                            value.optString("buildingClass", "yes"),
                            value.has("levels") && !value.isNull("levels")
                                    ? value.getInt("levels") : null,
                            outline,
                            value.optBoolean("fieldVerified", false))
                            .withManuallyVerified(
                                    value.optBoolean("manuallyVerified", false))
                            .withDisplay(DisplaySettings.read(
                                    value.optJSONObject("display")));
                    buildings.add(building);
                    // nextBuildingCache is null outside snapshot mode, and then nothing is stored.
                    if (nextBuildingCache != null) {
                        nextBuildingCache.put(ring,
                                new CachedBuilding(value, building));
                    }
                }
            }
        }
        // Attributions are not cached and are rebuilt on every call. Non-string entries become
        // strings through optString.
        List<String> attributions = new ArrayList<>();
        JSONArray values = root.optJSONArray("attributions");
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                attributions.add(values.optString(index));
            }
        }
        List<ZallenoWater> waters =
                reuse[3] ? previous.waters : new ArrayList<>();
        JSONArray waterValues = root.optJSONArray("waters");
        if (!reuse[3] && waterValues != null) {
            for (int index = 0; index < waterValues.length(); index++) {
                JSONObject water = waterValues.getJSONObject(index);
                // Water geometry is kept as serialized JSON text. id, type, geometry and label
                // coordinates are required, and entrance and display are optional.
                waters.add(new ZallenoWater(water.getLong("id"),
                        water.optString("name"), water.getString("type"),
                        water.getJSONObject("geometry").toString(),
                        water.getDouble("labelLatitude"),
                        water.getDouble("labelLongitude"),
                        water.isNull("entranceLatitude")
                                || water.isNull("entranceLongitude")
                                ? null
                                : new ZallenoLatLng(
                                        water.getDouble("entranceLatitude"),
                                        water.getDouble("entranceLongitude")),
                        DisplaySettings.read(water.optJSONObject("display"))));
            }
        }
        // Counts cover roads, POIs and buildings only, and a split road counts once per part.
        // Waters are not counted.
        ZallenoMapPackageResult summary = new ZallenoMapPackageResult(
                roads.size(), pois.size(), buildings.size(),
                root.optString("generatedAt", ""), attributions);
        return new PreparedPackage(roads, pois, buildings, waters, summary, reuse);
    }

    public static final class PreparedPackage {
        private final List<ZallenoRoad> roads;
        private final List<ZallenoPoi> pois;
        private final List<ZallenoBuilding> buildings;
        private final List<ZallenoWater> waters;
        private final ZallenoMapPackageResult result;

        public List<ZallenoWater> getWaters() { return waters; }

        private PreparedPackage(List<ZallenoRoad> roads, List<ZallenoPoi> pois,
                List<ZallenoBuilding> buildings, List<ZallenoWater> waters,
                ZallenoMapPackageResult result, boolean[] reusedCollections) {
            // A reused list comes from an earlier PreparedPackage whose constructor already
            // wrapped it, so it is stored as is instead of being wrapped a second time.
            this.roads = reusedCollections[0]
                    ? roads : Collections.unmodifiableList(roads);
            this.pois = reusedCollections[1]
                    ? pois : Collections.unmodifiableList(pois);
            this.buildings = reusedCollections[2]
                    ? buildings : Collections.unmodifiableList(buildings);
            this.waters = reusedCollections[3]
                    ? waters : Collections.unmodifiableList(waters);
            this.result = result;
        }

        public ZallenoMapPackageResult getResult() { return result; }
        public List<ZallenoRoad> getRoads() { return roads; }
        public List<ZallenoPoi> getPois() { return pois; }
        public List<ZallenoBuilding> getBuildings() { return buildings; }

        /**
         * Returns the summary built at prepare time, whatever the database does with the lists.
         */
        public ZallenoMapPackageResult apply(MapDatabase database, boolean roadsOnly) {
            database.applyPrepared(this, roadsOnly);
            return result;
        }
    }

    /**
     * Reads the whole file into memory before decoding it as UTF-8, so a multi-byte character
     * split across buffer reads is still decoded correctly.
     */
    private static String readUtf8(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
