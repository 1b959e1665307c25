/*
 * Stores server-computed routes as JSON files under the app's files directory, one file per
 * content hash of the route, and optionally copies the newest to latest.json. save validates and
 * encodes the route with server, dataset, version, name and save time, then prunes old route
 * files. load reads either the latest file or the file for a given route and returns it only if
 * server, dataset and age match and, for a given route, the decoded route hashes to the same id.
 * encode, decode and id define the stored form and the key, so changing them makes existing files
 * unreadable or unreachable.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;
import android.util.AtomicFile;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.navi.NavigationSession;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Online routes cached on disk, keyed by route id, plus the latest published one. */
public final class PreparedNavigation {
    /**
     * Seven days in milliseconds; snapshots at or past this age are rejected by usable.
     */
    public static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    /**
     * Decoded contents of one cached file; savedAt is wall-clock milliseconds taken from
     * System.currentTimeMillis when saving.
     */
    public static final class Snapshot {
        public final ZallenoRoute route;
        public final String server, dataset, version, name;
        public final long savedAt;

        Snapshot(ZallenoRoute route, String server, String dataset, String version, String name, long savedAt) {
            this.route = route;
            this.server = server;
            this.dataset = dataset;
            this.version = version;
            this.name = name;
            this.savedAt = savedAt;
        }

        /**
         * Trailing slashes are stripped from the given server because save stores it stripped, so
         * a server ending in '/' matches the same one without it. A savedAt in the future, as
         * after a clock change, fails now >= savedAt.
         */
        public boolean usable(String server, String dataset, long now) {
            return this.server.equals(server.replaceAll("/+$", "")) &&
                    this.dataset.equals(dataset) && now >= savedAt && now - savedAt < MAX_AGE;
        }
    }

    private static File directory(Context c) {
        return new File(c.getFilesDir(), "prepared-navigation");
    }

    public static void save(Context context, String server, String dataset, String version,
                            String name, ZallenoRoute route) throws Exception {
        save(context, server, dataset, version, name, route, true);
    }

    /** Writes the route under its id and, if requested, as the latest route. */
    static void save(Context context, String server, String dataset, String version,
                             String name, ZallenoRoute route, boolean makeCandidate) throws Exception {
        // A missing version is rejected before anything is written; an empty geometry makes the
        // next line throw.
        if (version == null || version.isEmpty()) throw new IOException("路线版本缺失");
        // Validation runs against the route's own final point, so a route that fails it is not
        // written.
        NavigationSession.validate(route, route.getGeometry().get(route.getGeometry().size() - 1));
        // The route JSON from encode is extended with metadata; schema 1 is the only value load
        // accepts.
        JSONObject body = encode(route).put("schema", 1)
                .put("server", server.replaceAll("/+$", "")).put("dataset", dataset)
                .put("version", version).put("name", name == null ? "已缓存目的地" : name)
                .put("savedAt", System.currentTimeMillis());
        File dir = directory(context);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建路线缓存目录");
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        // The file name is the route's content hash, so saving an identical route overwrites its
        // own file instead of adding one.
        NavigationCacheFiles.write(context, new File(dir, id(route) + ".json"), data);
        // latest.json gets the same bytes and is what load reads when no expected route is given.
        if (makeCandidate) NavigationCacheFiles.write(context, new File(dir, "latest.json"), data);
        // Keep only the eight most recently modified route files.
        File[] old = dir.listFiles((d, n) -> n.endsWith(".json") && !n.equals("latest.json"));
        if (old != null && old.length > 8) {
            // Sorted newest first, so indexes 8 and up are the oldest; with 11 files, three are
            // deleted.
            Arrays.sort(old, Comparator.comparingLong(File::lastModified).reversed());
            for (int i = 8; i < old.length; i++) new AtomicFile(old[i]).delete();
        }
    }

    /**
     * Every failure returns null instead of throwing: missing or oversized file, bad JSON, wrong
     * schema, invalid route, id mismatch, other server or dataset, or expiry.
     */
    public static Snapshot load(Context context, String server, String dataset, ZallenoRoute expected) {
        try {
            File file = new File(directory(context), expected == null ? "latest.json" : id(expected) + ".json");
            // Files over 16 MiB are refused before reading.
            if (file.length() > 16 * 1024 * 1024L) return null;
            JSONObject body = new JSONObject(new String(NavigationCacheFiles.read(context, file),
                    StandardCharsets.UTF_8));
            if (body.getInt("schema") != 1) return null;
            Snapshot result = new Snapshot(decode(body), body.getString("server"), body.getString("dataset"),
                    body.getString("version"), body.optString("name", "已缓存目的地"), body.getLong("savedAt"));
            // Recomputing the id from the decoded route confirms that the file named after
            // expected really holds that route.
            return result.usable(server, dataset, System.currentTimeMillis()) &&
                    (expected == null || id(expected).equals(id(result.route))) ? result : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Removes cached routes saved for this exact server and dataset. */
    public static void revoke(Context context, String server, String dataset) {
        // This includes latest.json, so the latest copy is removed too when it matches; listFiles
        // gives null when the directory does not exist.
        File[] files = directory(context).listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return;
        // A file that cannot be read or parsed is skipped and left in place, and the loop goes on.
        for (File file : files) try {
            JSONObject body = new JSONObject(new String(NavigationCacheFiles.read(context, file),
                    StandardCharsets.UTF_8));
            if (server.replaceAll("/+$", "").equals(body.optString("server")) &&
                    dataset.equals(body.optString("dataset"))) {
                new AtomicFile(file).delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Holds only route data; save adds schema, server, dataset, version, name and savedAt. Points
     * become [latitude, longitude] pairs and each step keeps its geometry index.
     */
    public static JSONObject encode(ZallenoRoute route) throws JSONException {
        JSONObject body = new JSONObject().put("distance", route.getDistanceMeters())
                .put("duration", route.getDurationSeconds())
                .put("routingRevision", route.getRoutingRevision());
        JSONArray geometry = new JSONArray(), steps = new JSONArray();
        for (ZallenoLatLng p : route.getGeometry())
            geometry.put(new JSONArray().put(p.getLatitude()).put(p.getLongitude()));
        for (ZallenoRouteStep s : route.getSteps())
            steps.put(new JSONObject().put("instruction", s.getInstruction())
                    .put("distance", s.getDistanceMeters()).put("index", s.getGeometryIndex()));
        return body.put("geometry", geometry).put("steps", steps)
                .put("moving", new JSONArray(route.getMovingSeconds()))
                .put("delays", new JSONArray(route.getEntryDelays()))
                .put("junctions", new JSONArray(route.getJunctionIndices()));
    }

    /**
     * Throws on fewer than 2 or over 100000 points, over 100000 steps, non-finite or out-of-range
     * coordinates, step or junction indexes outside the geometry, and negative or non-finite
     * timings; routingRevision is optional and defaults to empty.
     */
    public static ZallenoRoute decode(JSONObject body) throws Exception {
        JSONArray g = body.getJSONArray("geometry"), s = body.getJSONArray("steps");
        if (g.length() < 2 || g.length() > 100_000 || s.length() > 100_000)
            throw new IOException("Invalid cached route");
        List<ZallenoLatLng> points = new ArrayList<>();
        for (int i = 0; i < g.length(); i++) {
            JSONArray p = g.getJSONArray(i);
            double lat = p.getDouble(0), lng = p.getDouble(1);
            if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180)
                throw new IOException("Invalid coordinate");
            points.add(new ZallenoLatLng(lat, lng));
        }
        List<ZallenoRouteStep> steps = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            JSONObject x = s.getJSONObject(i);
            int index = x.getInt("index");
            if (index < 0 || index >= points.size()) throw new IOException("Invalid event");
            steps.add(new ZallenoRouteStep(x.getString("instruction"), x.getDouble("distance"), index));
        }
        List<Integer> junctions = new ArrayList<>();
        JSONArray current = body.getJSONArray("junctions");
        for (int i = 0; i < current.length(); i++) {
            int j = current.getInt(i);
            if (j < 0 || j >= points.size()) throw new IOException("Invalid junction");
            junctions.add(j);
        }
        ZallenoRoute result = new ZallenoRoute(points, steps, body.getDouble("distance"),
                body.getLong("duration"), numbers(body.getJSONArray("moving")),
                numbers(body.getJSONArray("delays")), junctions)
                .withRoutingRevision(body.optString("routingRevision", ""));
        // The same validation as save, so a file that decodes also passes the check applied before
        // writing.
        NavigationSession.validate(result, points.get(points.size() - 1));
        return result;
    }

    private static List<Double> numbers(JSONArray values) throws Exception {
        List<Double> result = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            double n = values.getDouble(i);
            if (!Double.isFinite(n) || n < 0) throw new IOException("Invalid timing");
            result.add(n);
        }
        return result;
    }

    /**
     * SHA-256 over a binary form of the route's fields, as 64 lowercase hex characters; both file
     * names and the match check in load depend on it, so changing the byte layout orphans existing
     * files.
     */
    public static String id(ZallenoRoute route) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (ZallenoLatLng p : route.getGeometry()) {
            out.writeDouble(p.getLatitude());
            out.writeDouble(p.getLongitude());
        }
        out.writeDouble(route.getDistanceMeters());
        out.writeLong(route.getDurationSeconds());
        for (ZallenoRouteStep s : route.getSteps()) {
            // writeUTF throws for an instruction longer than 65535 encoded bytes, which makes id
            // and therefore save fail.
            out.writeUTF(s.getInstruction());
            out.writeInt(s.getGeometryIndex());
            out.writeDouble(s.getDistanceMeters());
        }
        for (double moving : route.getMovingSeconds()) out.writeDouble(moving);
        // Markers between the variable-length lists keep their boundaries apart, so moving [5]
        // with no delays hashes differently from no moving and delays [5].
        out.writeLong(-1);
        for (double delay : route.getEntryDelays()) out.writeDouble(delay);
        out.writeLong(-2);
        for (int junction : route.getJunctionIndices()) out.writeInt(junction);
        // An empty revision writes nothing here, so such a route hashes from the earlier fields
        // alone.
        if (!route.getRoutingRevision().isEmpty()) {
            out.writeLong(-3);
            out.writeUTF(route.getRoutingRevision());
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()))
            hex.append(String.format(Locale.US, "%02x", value & 0xff));
        return hex.toString();
    }
}
