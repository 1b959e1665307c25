/*
 * Works out which fixed-size lat/lng grid cells a route passes near, downloads each cell's road,
 * POI and building data from the server, and stores one JSON file per cell for offline navigation.
 * tiles() turns the route geometry into an ordered cell list, and geometryKey() together with
 * server, dataset and version names the route's cache directory under the app files dir.
 * download() fills missing cells through completeRegion(), which splits dense areas into
 * quadrants. completed(), viewport() and roads() then read cells back through read(), which also
 * accepts matching cells stored under other routes' directories.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.OfflineRouter;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads and stores the map cells along a route used while navigating offline. */
public final class RouteCorridor {
    /** Grid cell size in degrees. */
    public static final double CELL = .01;
    /** Maximum number of cells for one route. */
    public static final int MAX_TILES = 512;

    /**
     * One grid cell identified by integer indices, with x as the longitude index and y as the
     * latitude index, each counted in CELL-degree steps.
     */
    public static final class Tile {
        public final int x, y;

        Tile(int x, int y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Used both as the dedupe key in tiles() and as the cell file name stem; negative indices
         * keep their sign, e.g. "-7_-12", which the file-name pattern in clear() accepts.
         */
        public String key() {
            return x + "_" + y;
        }

        /** double={west,south,east,north} */
        public double[] box() {
            // For x = 11640, y = 3990 this gives about {116.40, 39.90, 116.41, 39.91}, since it
            // multiplies by CELL in floating point.
            return new double[]{x * CELL, y * CELL, (x + 1) * CELL, (y + 1) * CELL};
        }
    }

    /**
     * @param route route to cover
     * @return unique cells near at least one route sample, in stable route order
     */
    public static List<Tile> tiles(ZallenoRoute route) {
        // Keyed by Tile.key(), so a cell hit by several samples is stored once and keeps the
        // position of its first hit. A route with fewer than two points yields an empty list.
        LinkedHashMap<String, Tile> result = new LinkedHashMap<>();
        List<ZallenoLatLng> path = route.getGeometry();
        for (int i = 1; i < path.size(); i++) {
            ZallenoLatLng a = path.get(i - 1), b = path.get(i);
            // Samples each segment about every 200 m: a 450 m segment gives ceil(2.25) = 3 steps,
            // so samples at f = 0, 1/3, 2/3 and 1. Zero-length segments still get one step.
            int steps = Math.max(1, (int) Math.ceil(OfflineRouter.distanceMeters(a, b) / 200));
            if (steps > 100000) throw new IllegalArgumentException("路线过长");
            for (int s = 0; s <= steps; s++) {
                double f = s / (double) steps;
                double lat = a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f;
                double lng = a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f;
                double latDelta = 0.0019785062277980123;
                // Latitude margin is a fixed number of degrees, and the longitude margin is
                // widened by 1/cos(latitude) so it spans a similar ground distance. The 0.1 floor
                // caps the widening at ten times near the poles.
                double lngDelta = latDelta / Math.max(.1, Math.cos(Math.toRadians(lat)));
                for (int x = (int) Math.floor((lng - lngDelta) / CELL),
                        end = (int) Math.floor((lng + lngDelta) / CELL); x <= end; x++) {
                    for (int y = (int) Math.floor((lat - latDelta) / CELL),
                            endY = (int) Math.floor((lat + latDelta) / CELL); y <= endY; y++) {
                        // With CELL = 0.01 these bounds keep indices within longitude [-180, 180)
                        // and latitude [-90, 90).
                        if (x < -18000 || x >= 18000 || y < -9000 || y >= 9000) continue;
                        Tile tile = new Tile(x, y);
                        result.put(tile.key(), tile);
                        // Throws as soon as the 513th distinct cell is added, so no partial list
                        // is returned.
                        if (result.size() > MAX_TILES)
                            throw new IllegalArgumentException("路线沿线地图超过单次下载范围，请分段规划");
                    }
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    /** Strictly collinear interpolated vertices are not turn points, so they do not change the key. */
    public static String geometryKey(ZallenoRoute route) throws Exception {
        List<ZallenoLatLng> shape = new ArrayList<>();
        for (ZallenoLatLng point : route.getGeometry()) {
            // Walks back over the kept points: while the last kept point b lies on the straight
            // line from a to the new point and between them, b adds no turn and is dropped. For
            // example, (0,0), (0,1), (0,2) reduces to (0,0), (0,2).
            while (shape.size() > 1) {
                ZallenoLatLng a = shape.get(shape.size() - 2), b = shape.get(shape.size() - 1);
                double cross = (b.getLongitude() - a.getLongitude()) * (point.getLatitude() - a.getLatitude())
                        - (b.getLatitude() - a.getLatitude()) * (point.getLongitude() - a.getLongitude());
                // Tolerance scales with the a-to-point distance, and the 1e-9 floor keeps
                // coincident points from needing an exact zero cross product.
                boolean inline = Math.abs(cross) <= 1e-10 * Math.max(1e-9,
                        Math.hypot(point.getLongitude() - a.getLongitude(), point.getLatitude() - a.getLatitude()));
                // True when the new point lies in b's direction from a and at least as far away,
                // so b sits on the segment rather than beyond it.
                boolean between = (b.getLongitude() - a.getLongitude())
                        * (point.getLongitude() - a.getLongitude())
                        + (b.getLatitude() - a.getLatitude()) * (point.getLatitude() - a.getLatitude()) >= 0
                        && (b.getLongitude() - a.getLongitude()) * (b.getLongitude() - a.getLongitude())
                        + (b.getLatitude() - a.getLatitude()) * (b.getLatitude() - a.getLatitude())
                        <= (point.getLongitude() - a.getLongitude()) * (point.getLongitude() - a.getLongitude())
                        + (point.getLatitude() - a.getLatitude()) * (point.getLatitude() - a.getLatitude());
                if (!inline || !between) break;
                shape.remove(shape.size() - 1);
            }
            shape.add(point);
        }
        // Coordinates are rounded to 1e-7 degrees before hashing, so tiny floating differences
        // between equal routes give the same key.
        StringBuilder text = new StringBuilder();
        for (ZallenoLatLng point : shape) {
            text.append(Math.round(point.getLatitude() * 1e7)).append(',')
                    .append(Math.round(point.getLongitude() * 1e7)).append(';');
        }
        return hash(text.toString());
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, which is the directory-name
     * pattern that read() and clear() match.
     */
    private static String hash(String value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            out.append(String.format(Locale.US, "%02x", b & 255));
        return out.toString();
    }

    private final Context context;
    private final String server, dataset, version;
    private final File root, dir;
    private final List<Tile> tiles;

    public RouteCorridor(Context context, String server, String dataset, String version,
                         ZallenoRoute route) throws Exception {
        this.context = context;
        this.server = server.replaceAll("/+$", "");
        this.dataset = dataset;
        this.version = Objects.requireNonNull(version);
        this.tiles = tiles(route);
        this.root = new File(context.getFilesDir(), "route-corridors");
        // The directory depends on server, dataset, version and simplified geometry, so replanning
        // the same shape reuses it, while any change in those values starts a fresh directory.
        this.dir = new File(root, hash(this.server + "\n" + dataset + "\n" + version
                + "\n" + geometryKey(route)));
    }

    /** Returns a locally stored cell only after all component schemas are proven readable. */
    private JSONObject read(Tile tile) {
        // The route's own directory is tried first. The fallback scans sibling hash-named
        // directories newest-modified first, so the most recently written copy of a cell wins.
        JSONObject local = readFile(new File(dir, tile.key() + ".json"));
        if (local != null) return local;
        // Other route caches may still cover this cell; readFile checks server, dataset and version.
        File[] others = root.listFiles(file -> file.isDirectory() && file.getName().matches("[0-9a-f]{64}")
                && !file.equals(dir));
        if (others != null) {
            java.util.Arrays.sort(others, java.util.Comparator.comparingLong(File::lastModified).reversed());
            for (File other : others) {
                JSONObject candidate = readFile(new File(other, tile.key() + ".json"));
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    private JSONObject readFile(File file) {
        try {
            // Files over 8 MiB are refused before parsing. Any read or parse failure, a missing
            // roads/pois/buildings array or a missing stamp field throws into the catch, and the
            // method returns null.
            if (file.length() > 8 * 1024 * 1024) return null;
            JSONObject cached = new JSONObject(new String(NavigationCacheFiles.read(context, file),
                    StandardCharsets.UTF_8));
            cached.getJSONArray("roads");
            cached.getJSONArray("pois");
            cached.getJSONArray("buildings");
            // 604_800_000 ms is seven days. A negative age, from a clock set backwards, also
            // rejects the entry.
            long age = System.currentTimeMillis() - cached.getLong("cachedAt");
            if (cached.optBoolean("truncated") || age < 0 || age >= 604_800_000L
                    || !version.equals(cached.getString("datasetVersion"))
                    || !server.equals(cached.getString("cacheServer"))
                    || !dataset.equals(cached.getString("cacheDataset")))
                return null;
            return cached;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Counts cells readable from any corridor directory, so cells shared with other routes count
     * as completed without being downloaded here.
     */
    public int completed() { int n = 0; for (Tile t : tiles) if (read(t) != null) n++; return n; }
    public int total() { return tiles.size(); }

    public void download(SdkClient client, Progress progress) throws Exception {
        // The directory must exist before writing. A failed mkdirs on a directory that is still
        // missing aborts the whole download.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new java.io.IOException("无法创建沿线地图目录");
        int done = 0;
        progress.update(done, tiles.size());
        for (Tile tile : tiles) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("下载已暂停");
            // Cells that read() already accepts, including copies found in other routes'
            // directories, are skipped but still advance progress.
            if (read(tile) == null) {
                // Each fetch makes two blocking requests for the same bbox, one for the road layer
                // and one for the details layer, and combines them into one object. completeRegion
                // may call this several times for one cell.
                JSONObject cell = completeRegion(area -> (JSONObject) client.callBlocking(request -> {
                    Map<String, String> query = new HashMap<>();
                    query.put("version", version); query.put("bbox", area[0] + "," + area[1] + "," +
                            area[2] + "," + area[3]); query.put("zoom", "15");
                    query.put("layer", "roads");
                    JSONObject roads = client.request("maps/region", query, null, request);
                    query.put("layer", "details");
                    JSONObject detail = client.request("maps/region", query, null, request);
                    // Both layers must report the version the route was planned with; otherwise
                    // the download stops rather than mixing datasets.
                    if (!version.equals(roads.optString("datasetVersion"))
                            || !version.equals(detail.optString("datasetVersion")))
                        throw new java.io.IOException("地图版本已变化，请重新规划");
                    // The combined result counts as truncated if either layer was, which makes
                    // completeRegion split the area.
                    detail.put("truncated", roads.optBoolean("truncated")
                            || detail.optBoolean("truncated"));
                    detail.put("roads", roads.getJSONArray("roads"));
                    return detail;
                }), tile.box(), 0);
                // These stamps are what readFile later checks for age, server and dataset.
                cell.put("cachedAt", System.currentTimeMillis())
                        .put("cacheServer", server).put("cacheDataset", dataset);
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("下载已暂停");
                byte[] bytes = cell.toString().getBytes(StandardCharsets.UTF_8);
                // Size limits per cell, per route and for all corridors are checked before writing.
                if (bytes.length > 8 * 1024 * 1024 || size(dir) + bytes.length > 64L * 1024 * 1024
                        || size(root) + bytes.length > 256L * 1024 * 1024)
                    throw new java.io.IOException("离线地图空间已达上限，请清理缓存后重试");
                NavigationCacheFiles.write(context, new File(dir, tile.key() + ".json"), bytes);
            }
            progress.update(++done, tiles.size());
        }
    }

    /**
     * Recursive byte total. A missing path reports File.length() of a nonexistent file, which is
     * 0.
     */
    private static long size(File file) {
        if (!file.isDirectory()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /** Splits a truncated response into quadrants and merges the complete children. */
    public static JSONObject completeRegion(RegionFetcher fetcher, double[] area,
                                            int depth) throws Exception {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("下载已暂停");
        // Untruncated responses are returned as-is. A truncated one is split into four quadrants,
        // recursing down to depth 4, which means boxes 1/16 of the cell's width. Still being
        // truncated there is an error.
        JSONObject response = fetcher.fetch(area);
        if (!response.optBoolean("truncated")) return response;
        if (depth >= 4) throw new java.io.IOException("部分区域数据过密，沿线地图未完整下载");
        double midX = (area[0] + area[2]) / 2, midY = (area[1] + area[3]) / 2;
        // The merged object carries only the four arrays and the version, with truncated false
        // because every child was complete.
        JSONObject merged = new JSONObject().put("roads", new JSONArray())
                .put("pois", new JSONArray()).put("buildings", new JSONArray())
                .put("attributions", new JSONArray())
                .put("datasetVersion", response.getString("datasetVersion"))
                .put("truncated", false);
        Set<String> roads = new HashSet<>(), pois = new HashSet<>(), buildings = new HashSet<>();
        // Quadrants are south-west, south-east, north-west and north-east. Sets shared across them
        // drop features repeated in neighbouring quadrants.
        for (double[] child : new double[][]{
                {area[0], area[1], midX, midY}, {midX, area[1], area[2], midY},
                {area[0], midY, midX, area[3]}, {midX, midY, area[2], area[3]}}) {
            JSONObject part = completeRegion(fetcher, child, depth + 1);
            // Every quadrant must report the same dataset version as the parent response.
            if (!response.getString("datasetVersion").equals(part.getString("datasetVersion")))
                throw new java.io.IOException("地图版本已变化，请重新规划");
            append(merged.getJSONArray("roads"), part.getJSONArray("roads"), roads, true);
            append(merged.getJSONArray("pois"), part.getJSONArray("pois"), pois, false);
            append(merged.getJSONArray("buildings"), part.getJSONArray("buildings"), buildings, false);
            addAttributions(merged.getJSONArray("attributions"), part.optJSONArray("attributions"));
        }
        return merged;
    }

    public interface RegionFetcher { JSONObject fetch(double[] area) throws Exception; }

    /** Removes only corridor cache files. */
    public static void clear(Context context) throws java.io.IOException {
        // Canonical paths make sure only real children of the corridor root are touched, so a
        // symlinked entry resolving elsewhere is skipped.
        File root = new File(context.getFilesDir(), "route-corridors").getCanonicalFile();
        File[] files = root.listFiles();
        if (files == null) return;
        for (File dir : files) {
            if (!dir.getName().matches("[0-9a-f]{64}")
                    || !root.equals(dir.getCanonicalFile().getParentFile())) continue;
            File[] children = dir.listFiles();
            if (children != null) for (File child : children) {
                // Only cell files named "x_y.json", optionally with a .bak or .new suffix, are
                // deleted. Any other file is left in place.
                if (!child.getName().matches("-?[0-9]+_-?[0-9]+\\.json(?:\\.bak|\\.new)?")
                        || !dir.getCanonicalFile().equals(child.getCanonicalFile().getParentFile()))
                    continue;
                if (!child.delete() && child.exists())
                    throw new java.io.IOException("部分缓存仍在使用，请重试");
            }
            // File.delete() on a directory succeeds only when it is empty, so a directory holding
            // other files stays, and its result is not checked.
            dir.delete();
        }
    }

    /** Returns only data already downloaded for the current corridor; null when no visible cell is stored. */
    public JSONObject viewport(double west, double south, double east, double north) throws Exception {
        // Merges stored data for route cells that intersect the given box. Downloading is never
        // triggered here.
        JSONObject out = new JSONObject().put("roads", new JSONArray()).put("pois", new JSONArray())
                .put("buildings", new JSONArray()).put("attributions", new JSONArray());
        boolean any = false;
        Set<String> roadIds = new HashSet<>();
        Set<String> keys = new HashSet<>(), seenBuildings = new HashSet<>();
        // Reads at most 48 visible cells, nearest to the viewport center first.
        int loaded = 0;
        java.util.List<Tile> visible = new java.util.ArrayList<>();
        for (Tile tile : tiles) {
            double[] box = tile.box();
            // Edge contact counts as overlap, so a cell touching the viewport border is included.
            if (box[0] <= east && box[2] >= west && box[1] <= north && box[3] >= south)
                visible.add(tile);
        }
        double centerX = (west + east) / 2, centerY = (south + north) / 2;
        // Ordered by squared distance from each cell's centre to the viewport centre.
        visible.sort(java.util.Comparator.comparingDouble(tile ->
                Math.pow(tile.x * CELL + CELL / 2 - centerX, 2)
                        + Math.pow(tile.y * CELL + CELL / 2 - centerY, 2)));
        for (Tile tile : visible) {
            // The counter rises before the read, so cells with no stored data still use up one of
            // the 48 slots.
            if (loaded++ >= 48) break;
            JSONObject data = read(tile);
            if (data == null) continue;
            any = true;
            append(out.getJSONArray("roads"), data.getJSONArray("roads"), roadIds, true);
            append(out.getJSONArray("pois"), data.getJSONArray("pois"), keys, false);
            append(out.getJSONArray("buildings"), data.getJSONArray("buildings"), seenBuildings, false);
            addAttributions(out.getJSONArray("attributions"), data.optJSONArray("attributions"));
        }
        return any ? out : null;
    }

    /**
     * Compares entries by their string form, including entries already in target, so an
     * attribution repeated across cells appears once.
     */
    private static void addAttributions(JSONArray target, JSONArray values) {
        if (values == null) return;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < target.length(); i++) seen.add(String.valueOf(target.opt(i)));
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            if (seen.add(String.valueOf(value))) target.put(value);
        }
    }

    private static void append(JSONArray target, JSONArray values, Set<String> keys,
                               boolean geometry) throws Exception {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            // Roads are keyed by id plus their point list, so the same id clipped differently in
            // two cells is kept twice. POIs and buildings are keyed by id alone.
            String id = value.get("id").toString() + (geometry ? value.getJSONArray("points").toString() : "");
            if (keys.add(id)) target.put(value);
        }
    }

    public List<ZallenoRoad> roads() throws Exception {
        List<ZallenoRoad> out = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (Tile tile : tiles) {
            JSONObject data = read(tile); if (data == null) continue;
            JSONArray roads = data.getJSONArray("roads");
            for (int i = 0; i < roads.length(); i++) {
                JSONObject r = roads.getJSONObject(i);
                // Same id-plus-points dedupe as append(), applied across all cells in route order.
                if (!ids.add(r.getLong("id") + r.getJSONArray("points").toString())) continue;
                List<ZallenoLatLng> points = new ArrayList<>(); JSONArray p = r.getJSONArray("points");
                for (int j = 0; j < p.length(); j++)
                    points.add(new ZallenoLatLng(p.getJSONObject(j).getDouble("latitude"),
                            p.getJSONObject(j).getDouble("longitude")));
                // Missing fields fall back to an empty name and class, false for the flags, and 30
                // km/h as the speed.
                out.add(new ZallenoRoad(r.getLong("id"), r.optString("name"), r.optString("roadClass"),
                        r.optBoolean("oneWay"), r.optDouble("speedKph", 30), points,
                        r.optBoolean("isolated")));
            }
        }
        return out;
    }

    public interface Progress { void update(int done, int total); }
}
