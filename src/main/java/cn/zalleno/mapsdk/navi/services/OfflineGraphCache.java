/*
 * Builds an on-disk cache of per-tile routing graph data for a corridor around a route, then
 * merges verified tiles into a directed graph for offline rerouting. The constructor derives the
 * tile set from the route geometry and two directories named by SHA-256 hashes of the server,
 * dataset, version identity and profile: one also keyed by route geometry, and one shared by every
 * route of the same identity. download fetches missing tiles into the shared directory under size
 * caps. read looks in the shared directory first, then the route-specific one, and copies verified
 * hits into the shared directory. load merges tiles into edges and turns under density caps, and
 * route accepts only endpoints and results that lie inside the tile set.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;
import android.util.AtomicFile;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.DirectedNavigationGraph;
import cn.zalleno.mapsdk.internal.OfflineRouter;
import cn.zalleno.mapsdk.services.core.CoordinateMode;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verifies, bounds and persists graph tiles before graph assembly.
 */
public final class OfflineGraphCache {
    public static final String PROFILE = "car-turns-service04-track02-foot-v1";
    /**
     * Caps on the whole offline-routing-graphs directory, on one shared dataset directory, and on
     * a single tile envelope; download checks all three, while read checks only the whole-cache
     * cap before copying a tile.
     */
    private static final long MAX_CACHE_BYTES = 512L * 1024L * 1024L;
    private static final long MAX_DATASET_BYTES = 256L * 1024L * 1024L;
    private static final int MAX_TILE_BYTES = 4 * 1024 * 1024;
    /**
     * Enforced in tiles() as the corridor set grows, so no route yields more than this many tiles.
     */
    private static final int MAX_TILES = 2048;
    /**
     * Counted over distinct edge ids in load(); turns are capped at three times this, and edge
     * points have their own total cap.
     */
    private static final int MAX_EDGES = 80000;
    private static final int MAX_TURNS = MAX_EDGES * 3;
    private static final int MAX_TOTAL_POINTS = 400000;
    /**
     * verify() rejects tiles stamped this long ago or more, and tiles stamped in the future.
     */
    private static final long MAX_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L;

    private final Context context;
    private final File root;
    /**
     * Route-specific directory, since its hash includes the route geometry key.
     */
    private final File dir;
    /**
     * Directory shared by all corridors with the same server, dataset, version identity and
     * profile; download writes new tiles only here.
     */
    private final File shared;
    private final String version;
    private final String routingRevision;
    /**
     * Tile cells as {x, y} in first-seen order along the route; fixed at construction and reused
     * by every later call.
     */
    private final List<int[]> tiles;

    /**
     * Tries the accepted route if there is one, otherwise the initial route. If that attempt fails
     * on the accepted route, it retries once with the initial route and attaches the first error
     * as suppressed. It rethrows at once if it already used the initial route or if the failure
     * was an interrupt.
     */
    public static ZallenoRoute routeFromCoverage(
            ZallenoRoute accepted, ZallenoRoute initial, RouteAttempt attempt) throws Exception {
        ZallenoRoute first = accepted == null ? initial : accepted;
        try {
            return attempt.calculate(first);
        } catch (Exception error) {
            // Retrying after an interrupt would delay cancellation, and when the first attempt
            // already used the initial route there is nothing else to fall back to.
            if (first == initial || Thread.currentThread().isInterrupted()
                    || error instanceof java.lang.InterruptedException
                    || error instanceof java.io.InterruptedIOException) {
                throw error;
            }
            try {
                return attempt.calculate(initial);
            } catch (Exception fallbackError) {
                fallbackError.addSuppressed(error);
                throw fallbackError;
            }
        }
    }

    /**
     * Walks the cause chain, and the first SdkException found decides the result on its own.
     * Because && binds tighter than ||, the HTTP status test applies only to code 2005. For
     * example, 2005 with status 503 gives true, 2005 with 404 gives false, and 2001 gives true
     * whatever the status. An interrupted thread always gives false.
     */
    public static boolean allowsFallback(Throwable error) {
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        boolean networkFailure = false;
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof SdkException) {
                SdkException exception = (SdkException) current;
                return exception.isPublicationUnavailable()
                        || exception.getErrorCode() == 2001
                        || exception.getErrorCode() == 2005
                        && (exception.getHttpStatus() >= 500 || exception.getHttpStatus() == 429);
            }
            // An IOException only sets a flag, so an SdkException deeper in the chain still
            // overrides it.
            if (current instanceof IOException) {
                networkFailure = true;
            }
        }
        return networkFailure;
    }

    public OfflineGraphCache(Context context, String server, String dataset, String version,
                             ZallenoRoute route) throws Exception {
        this.context = context;
        this.version = version;
        this.routingRevision = route.getRoutingRevision();
        tiles = tiles(route);
        root = new File(context.getFilesDir(), "offline-routing-graphs");
        // An empty revision adds nothing, so the identity is then just the version.
        String datasetIdentity = version + (routingRevision.isEmpty() ? "" : "\n" + routingRevision);
        // Trailing slashes are stripped so server strings that differ only by them hash to the
        // same directory; the newline separators keep adjacent fields from running together.
        dir = new File(root, hash((server.replaceAll("/+$", "") + "\n" + dataset + "\n"
                + datasetIdentity + "\n" + PROFILE + "\n"
                + RouteCorridor.geometryKey(route)).getBytes(StandardCharsets.UTF_8)));
        // Uses the same identity as dir but a fixed suffix in place of the geometry key, so tiles
        // are reused across routes.
        shared = new File(root, hash((server.replaceAll("/+$", "") + "\n" + dataset + "\n"
                + datasetIdentity + "\n" + PROFILE + "\nshared-tiles")
                .getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Samples each segment about every kilometre and, around each sample, marks every 0.025-degree
     * cell inside a half-width box. For example, a 2.5 km segment gives steps = 3, so four samples
     * at s = 0..3. The LinkedHashMap removes duplicate cells but keeps their order, and a route
     * with fewer than two points yields an empty list.
     */
    public static List<int[]> tiles(ZallenoRoute route) {
        Map<String, int[]> out = new LinkedHashMap<>();
        List<ZallenoLatLng> path = route.getGeometry();
        for (int i = 1; i < path.size(); i++) {
            ZallenoLatLng from = path.get(i - 1);
            ZallenoLatLng to = path.get(i);
            // Steps above 10000 mean a segment longer than about 10000 km, which is rejected
            // rather than sampled.
            int steps = Math.max(1, (int) Math.ceil(OfflineRouter.distanceMeters(from, to) / 1000.0));
            if (steps > 10000) {
                throw new IllegalArgumentException("\u7ebf\u8def\u8fc7\u957f\uff0c\u8bf7\u5206\u6bb5\u51c6\u5907\u79bb\u7ebf\u5bfc\u822a");
            }
            for (int s = 0; s <= steps; s++) {
                double lat = from.getLatitude()
                        + (to.getLatitude() - from.getLatitude()) * s / steps;
                double lng = from.getLongitude()
                        + (to.getLongitude() - from.getLongitude()) * s / steps;
                // Corridor half-width in degrees of latitude.
                double latDegrees = 0.049462655694950314;
                // Longitude half-width grows as 1/cos(latitude), with the divisor held at 0.08 or
                // more to bound it near the poles; at latitude 60 it is about 0.0989 degrees.
                double lngDegrees = latDegrees / Math.max(0.08,
                        Math.cos(Math.toRadians(lat)));
                // floor, not truncation, so negative coordinates map correctly: longitude -0.01
                // falls in cell -1.
                for (int x = (int) Math.floor((lng - lngDegrees) / 0.025);
                     x <= Math.floor((lng + lngDegrees) / 0.025);
                     x++) {
                    for (int y = (int) Math.floor((lat - latDegrees) / 0.025);
                         y <= Math.floor((lat + latDegrees) / 0.025);
                         y++) {
                        // 7200 × 0.025 = 180 and 3400 × 0.025 = 85, so valid cells span longitudes
                        // [-180, 180) and latitudes [-85, 85).
                        if (x < -7200 || x >= 7200 || y < -3400 || y >= 3400) {
                            throw new IllegalArgumentException("离线区域超出覆盖范围");
                        }
                        out.put(x + "_" + y, new int[]{x, y});
                        // Checked after each insert, so the set can never hold more than MAX_TILES
                        // cells.
                        if (out.size() > MAX_TILES) {
                            throw new IllegalArgumentException(
                                    "线路过长，请分段准备离线导航");
                        }
                    }
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    private File file(int[] tile) {
        return new File(dir, tile[0] + "_" + tile[1] + ".json");
    }

    /**
     * Checks age first, then the SHA-256 of the payload string, then parses the payload and
     * matches schema, version, revision, profile and tile coordinates. It returns the parsed
     * payload, and a missing field throws JSONException.
     */
    private JSONObject verify(JSONObject envelope, int[] tile) throws Exception {
        long cachedAt = envelope.getLong("cachedAt");
        long now = System.currentTimeMillis();
        if (cachedAt > now || now - cachedAt >= MAX_AGE_MILLIS) {
            throw new IOException("\u79bb\u7ebf\u8def\u7f51\u5df2\u8fc7\u671f");
        }
        String payload = envelope.getString("payload");
        // The hash covers the exact payload string bytes, which is why the payload is stored as a
        // string inside the envelope.
        if (!hash(payload.getBytes(StandardCharsets.UTF_8)).equals(envelope.getString("sha256"))) {
            throw new IOException("\u79bb\u7ebf\u8def\u7f51\u6821\u9a8c\u5931\u8d25");
        }
        JSONObject data = new JSONObject(payload);
        // optString with an empty default lets a payload without routingRevision match when this
        // cache's revision is empty.
        if (data.getInt("schema") != 1 || !version.equals(data.getString("datasetVersion"))
                || !routingRevision.equals(data.optString("routingRevision", ""))
                || !PROFILE.equals(data.getString("profile"))
                || data.getInt("x") != tile[0] || data.getInt("y") != tile[1]) {
            throw new IOException("\u79bb\u7ebf\u8def\u7f51\u7248\u672c\u4e0d\u5339\u914d");
        }
        return data;
    }

    private File sharedFile(int[] tile) {
        return new File(shared, tile[0] + "_" + tile[1] + ".json");
    }

    /**
     * Oversized, missing, unparsable or unverified files all come back as null, so callers treat
     * every such failure as an absent tile.
     */
    private CheckedTile readFile(File source, int[] tile) {
        try {
            if (source.length() > MAX_TILE_BYTES) {
                return null;
            }
            JSONObject envelope = new JSONObject(new String(NavigationCacheFiles.read(
                    context, source), StandardCharsets.UTF_8));
            return new CheckedTile(envelope, verify(envelope, tile));
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * On a miss in the shared directory, a verified route-specific tile is copied into the shared
     * directory with its original cachedAt, so its age is unchanged.
     */
    private JSONObject read(int[] tile) {
        CheckedTile value = readFile(sharedFile(tile), tile);
        if (value == null) {
            value = readFile(file(tile), tile);
            if (value != null) {
                try {
                    byte[] body = value.envelope.toString().getBytes(StandardCharsets.UTF_8);
                    // The size is recomputed by walking the whole cache root; if the copy does not
                    // fit, the tile is still returned, just not shared.
                    if (size(root) + body.length <= MAX_CACHE_BYTES
                            && (shared.isDirectory() || shared.mkdirs())) {
                        NavigationCacheFiles.write(context, sharedFile(tile), body);
                    }
                } catch (IOException ignored) {
                    // A verified tile remains useful even if the shared cache is full.
                }
            }
        }
        return value == null ? null : value.payload;
    }

    private static final class CheckedTile {
        final JSONObject envelope;
        final JSONObject payload;

        CheckedTile(JSONObject envelope, JSONObject payload) {
            this.envelope = envelope;
            this.payload = payload;
        }
    }

    public int total() {
        return tiles.size();
    }

    /**
     * Reads and verifies every tile again, so expired or corrupted tiles count as not completed.
     */
    public int completed() {
        int count = 0;
        for (int[] tile : tiles) {
            if (read(tile) != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Requires WGS84 coordinate mode. Tiles that already read back are skipped, but progress still
     * counts them. An interrupt stops the loop between tiles, and tiles already written stay, so a
     * later call resumes.
     */
    public void download(SdkClient client, RouteCorridor.Progress progress) throws Exception {
        if (client.getCoordinateMode().system
                != CoordinateMode.System.WGS84) {
            throw new IOException("当前坐标模式不支持离线重算");
        }
        if (!shared.isDirectory() && !shared.mkdirs()) {
            throw new IOException("无法创建离线路网缓存");
        }
        int done = 0;
        for (int[] tile : tiles) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("离线路网下载已暂停");
            }
            if (read(tile) == null) {
                Map<String, String> query = new HashMap<>(Map.of(
                        "version", version,
                        "x", Integer.toString(tile[0]),
                        "y", Integer.toString(tile[1])));
                if (!routingRevision.isEmpty()) {
                    query.put("routingRevision", routingRevision);
                }
                JSONObject envelope = (JSONObject) client.callBlocking(request -> client.request(
                        "navigation/offline-graph", query, null, request));
                // Stamped locally after the fetch, overwriting any server value, so the age check
                // in verify starts from download time.
                envelope.put("cachedAt", System.currentTimeMillis());
                verify(envelope, tile);
                byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
                // Directory sizes are recomputed for each tile, so tiles written earlier in this
                // loop count toward later checks.
                if (body.length > MAX_TILE_BYTES
                        || size(shared) + body.length > MAX_DATASET_BYTES
                        || size(root) + body.length > MAX_CACHE_BYTES) {
                    throw new IOException("离线路网空间超限，请分段规划或清理缓存");
                }
                NavigationCacheFiles.write(context, sharedFile(tile), body);
            }
            progress.update(++done, tiles.size());
        }
    }

    /**
     * Merges every tile, and one missing or expired tile fails the whole load. Edges are keyed by
     * id, so an edge repeated in overlapping tiles keeps its first copy. Turns are keyed by
     * "in:out", so a later tile's turn replaces an earlier one. TreeMaps make the output order by
     * key.
     */
    public DirectedNavigationGraph load() throws Exception {
        Map<Long, DirectedNavigationGraph.Edge> edges = new TreeMap<>();
        Map<String, DirectedNavigationGraph.Turn> turns = new TreeMap<>();
        int points = 0;
        for (int[] tile : tiles) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            JSONObject data = read(tile);
            if (data == null) {
                throw new IOException("离线路网未完整下载或已过期");
            }
            JSONArray edgeArray = data.getJSONArray("edges");
            JSONArray turnArray = data.getJSONArray("turns");
            for (int i = 0; i < edgeArray.length(); i++) {
                JSONObject value = edgeArray.getJSONObject(i);
                long id = value.getLong("id");
                // Duplicates are skipped before counting, so shared edges do not add to the point
                // total.
                if (edges.containsKey(id)) {
                    continue;
                }
                List<ZallenoLatLng> geometry = new ArrayList<>();
                JSONArray coordinates = value.getJSONArray("points");
                points += coordinates.length();
                // Checked before the edge is added; edges.size() >= MAX_EDGES means this edge
                // would exceed the cap.
                if (points > MAX_TOTAL_POINTS || edges.size() >= MAX_EDGES) {
                    throw new IOException("路网过密，请分段准备离线导航");
                }
                for (int j = 0; j < coordinates.length(); j++) {
                    JSONArray point = coordinates.getJSONArray(j);
                    // Point arrays are read as latitude at index 0 and longitude at index 1,
                    // matching the constructor's argument order.
                    geometry.add(new ZallenoLatLng(point.getDouble(0), point.getDouble(1)));
                }
                edges.put(id, new DirectedNavigationGraph.Edge(id, value.getLong("from"),
                        value.getLong("to"), value.getDouble("weight"),
                        value.getDouble("seconds"), geometry,
                        value.optString("roadClass", "OTHER")));
            }
            for (int i = 0; i < turnArray.length(); i++) {
                JSONObject value = turnArray.getJSONObject(i);
                long from = value.getLong("in");
                long to = value.getLong("out");
                turns.put(from + ":" + to, new DirectedNavigationGraph.Turn(from, to,
                        value.getDouble("weight"), value.getDouble("seconds")));
            }
            // Checked once per tile after merging, so a single tile can push past the cap before
            // this throws.
            if (turns.size() > MAX_TURNS) {
                throw new IOException("路网过密，请分段准备离线导航");
            }
        }
        return new DirectedNavigationGraph(new ArrayList<>(edges.values()),
                new ArrayList<>(turns.values()));
    }

    /**
     * Recomputes the cell index the same way tiles() does and scans the list; longitude 116.41
     * gives 116.41 / 0.025 = 4656.4, so x = 4656.
     */
    private boolean covers(ZallenoLatLng value) {
        int x = (int) Math.floor(value.getLongitude() / 0.025);
        int y = (int) Math.floor(value.getLatitude() / 0.025);
        for (int[] tile : tiles) {
            if (tile[0] == x && tile[1] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the graph from disk on each call, then rejects any result whose geometry leaves the
     * downloaded cells.
     */
    public ZallenoRoute route(ZallenoLatLng origin, ZallenoLatLng destination, Float heading)
            throws Exception {
        if (!covers(origin) || !covers(destination)) {
            throw new IOException("已超出下载的离线路网范围");
        }
        ZallenoRoute route = load().route(origin, destination, heading);
        for (ZallenoLatLng point : route.getGeometry()) {
            if (!covers(point)) {
                throw new IOException("可用绕行线路超出离线覆盖范围");
            }
        }
        return route.withRoutingRevision(routingRevision);
    }

    /**
     * A missing path has length 0, and a directory that cannot be listed counts as 0.
     */
    private static long size(File path) {
        if (!path.isDirectory()) {
            return path.length();
        }
        long result = 0;
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                result += size(child);
            }
        }
        return result;
    }

    /**
     * Deletes only folders with 64-hex-character names directly under the canonical root, and only
     * tile files (including the .bak and .new companions AtomicFile may leave) whose canonical
     * parent is that folder, so links that resolve elsewhere are left alone. A folder that still
     * holds other files is not removed.
     */
    public static void clear(Context context) throws IOException {
        File root = new File(context.getFilesDir(), "offline-routing-graphs").getCanonicalFile();
        File[] folders = root.listFiles();
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            if (!folder.getName().matches("[0-9a-f]{64}")
                    || !root.equals(folder.getCanonicalFile().getParentFile())) {
                continue;
            }
            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.getName().matches("-?[0-9]+_-?[0-9]+\\.json(?:\\.bak|\\.new)?")
                            && folder.getCanonicalFile().equals(
                                    child.getCanonicalFile().getParentFile())) {
                        new AtomicFile(child).delete();
                    }
                }
            }
            folder.delete();
        }
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters; & 255 prevents sign extension of
     * negative bytes.
     */
    private static String hash(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
            out.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return out.toString();
    }

    /**
     * Computes a route within the given corridor route; routeFromCoverage may call it twice.
     */
    public interface RouteAttempt {
        ZallenoRoute calculate(ZallenoRoute corridor) throws Exception;
    }
}
