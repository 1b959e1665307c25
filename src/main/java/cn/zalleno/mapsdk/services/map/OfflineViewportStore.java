/*
 * Keeps a per-namespace directory of gzip-compressed JSON viewport frames and also builds frames
 * from blocks in a ViewportDiskCache. save writes a record of bounds, publication version, save
 * time and data through a temp file renamed to a name encoding zoom and bounds, then trims the
 * directory by count, total size and age. load and loadLatest rank files by name-derived bounds or
 * modification time and let read reject records that are stale, from another version or out of
 * range. streetFrame needs every overlapping road and detail block, while roadFrame merges
 * whichever stamped road blocks are valid.
 */
package cn.zalleno.mapsdk.services.map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the bounded, namespace-scoped on-disk cache of gzip-compressed viewport frames.
 */
final class OfflineViewportStore {
    /**
     * 604800000 ms is seven days; it limits a saved record's age, a block's age since validation
     * and a file's age in trim.
     */
    static final long MAX_AGE = 604800000L;
    /**
     * trim keeps at most 12 .gz files and 32 MiB in total; one uncompressed record may not pass 16
     * MiB, checked in save and while decompressing in read.
     */
    private static final int MAX_FILES = 12;
    private static final long MAX_DISK_BYTES = 32L * 1024 * 1024;
    private static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    private final File directory;
    /**
     * A second datasetVersion value that matchesContent accepts besides the requested one; empty
     * turns it off.
     */
    private final String displayVersion;

    static final class Frame {
        final String key;
        /**
         * [west, south, east, north] in degrees, the layout read validates.
         */
        final double[] bounds;
        final long expiresAt;
        final JSONObject data;
        /** True when the frame was assembled from road blocks only. */
        final boolean roadsOnly;
        /** Bounds of each road block in the frame, keyed by block key. */
        final Map<String, double[]> roadBlocks;
        /**
         * Content hash per block key; an empty map makes matchesBlock false for every key.
         */
        private final Map<String, String> blockHashes;
        Frame(String key, double[] bounds, long expiresAt, JSONObject data) {
            this(key, bounds, expiresAt, data, Collections.emptyMap(), Collections.emptyMap());
        }
        Frame(String key, double[] bounds, long expiresAt, JSONObject data,
                Map<String, double[]> roadBlocks, Map<String, String> blockHashes) {
            this.key = key; this.bounds = bounds; this.expiresAt = expiresAt; this.data = data;
            this.roadBlocks = roadBlocks; this.blockHashes = blockHashes;
            // streetFrame passes empty roadBlocks with filled hashes, so its frames are not
            // roads-only yet still answer matchesBlock.
            roadsOnly = !roadBlocks.isEmpty();
        }
        /** True when the block was loaded into this frame with the given content hash. */
        boolean matchesBlock(String blockKey, String contentHash) {
            // An empty hash never matches, even when the block was stored with an empty
            // contentHash.
            return !contentHash.isEmpty() && contentHash.equals(blockHashes.get(blockKey));
        }
        /** True only when every cached road block under the visible bounds was replaced. */
        boolean visibleRoadsReplaced(double[] visibleBounds,
                Predicate<String> visibleSourceLoaded) {
            // Only blocks overlapping the visible area with positive area are checked; with no
            // road blocks the answer is true.
            for (Map.Entry<String, double[]> block : roadBlocks.entrySet())
                if (ViewportWindows.overlap(block.getValue(), visibleBounds) > 0.0
                        && !visibleSourceLoaded.test(block.getKey())) return false;
            return true;
        }
    }

    OfflineViewportStore(File parent, String namespace) { this(parent, namespace, ""); }
    OfflineViewportStore(File parent, String namespace, String displayVersion) {
        // Resolves to parent/offline-map/namespace; nothing is created until save.
        this.directory = new File(new File(parent, "offline-map"), namespace);
        this.displayVersion = displayVersion;
    }

    /** Hex SHA-256 digest of the identity and key, used as the cache directory name. */
    static String namespace(String trustIdentity, String apiKey) {
        // A newline joins the inputs, and each digest byte becomes two lowercase hex digits,
        // giving 64 characters.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((trustIdentity + "\n" + apiKey).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest)
                result.append(Character.forDigit((value & 0xff) >> 4, 16))
                    .append(Character.forDigit(value & 0x0f, 16));
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    void save(String version, double[] bounds, JSONObject data, long now) {
        // Nothing is written for an empty version, data whose datasetVersion matches neither
        // accepted value, or data flagged truncated.
        if (version.isEmpty() || !matchesContent(version, data) || data.optBoolean("truncated")) return;
        // isDirectory is checked again because mkdirs also returns false when the directory was
        // created concurrently.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) return;

        File partial = null;
        try {
            JSONObject coverage = data.optJSONObject("viewportCoverage");
            // Zoom comes from viewportCoverage, defaulting to 14; values outside 8–22 are not
            // cached.
            int zoom = coverage == null ? 14 : coverage.optInt("zoom", 14);
            if (zoom < 8 || zoom > 22) return;
            // Locale.ROOT keeps a dot separator so fileBounds can parse the name: zoom 12 with
            // bounds [116.1, 39.8, 116.5, 40.1] gives z12_116.1000,39.8000,116.5000,40.1000.gz,
            // and zoom 15 the same without the prefix. The name rounds to four decimals; the
            // record keeps exact bounds.
            String name = prefix(zoom) + String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f.gz",
                    bounds[0], bounds[1], bounds[2], bounds[3]);
            JSONObject record = new JSONObject()
                .put("bounds", new JSONArray(bounds))
                .put("publication", version)
                .put("savedAt", now)
                .put("data", data);

            byte[] framed = record.toString().getBytes(StandardCharsets.UTF_8);
            // The limit is on uncompressed bytes, matching the one read applies.
            if (framed.length > MAX_FRAME_BYTES) return;
            // Made in the target directory so the rename stays on one file system; the .tmp suffix
            // keeps it out of every .gz listing.
            partial = File.createTempFile("offline-", ".tmp", directory);
            try (OutputStream output = new GZIPOutputStream(new FileOutputStream(partial))) {
                output.write(framed);
            }
            if (!partial.renameTo(new File(directory, name))) return;
            trim(now);
        } catch (IOException | JSONException ignored) {
            // The cache is optional; write failures are ignored.
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes a
            // leftover from a failed write or rename.
            if (partial != null) partial.delete();
        }
    }

    /** Deletes every cached frame in this namespace. */
    void clear() {
        // Only .gz files go; the directory and any .tmp files stay.
        File[] files = directory.listFiles((root, name) -> name.endsWith(".gz"));
        if (files != null) for (File file : files) file.delete();
    }

    Frame load(String version, long expiresAt, double[] viewport, long now) {
        // Zoom 14 selects the unprefixed files.
        return load(version, expiresAt, viewport, 14, now);
    }

    /**
     * Selects the disk frame with the largest rendered-viewport intersection. Equal
     * overlap prefers the most recently written file.
     */
    Frame load(String version, long expiresAt, double[] viewport, int zoom, long now) {
        // filesAtZoom matches by prefix only, so every zoom from 14 up reads the same unprefixed
        // set and lower zooms only their own zNN_ files.
        if (version.isEmpty() || now >= expiresAt) return null;
        File[] paths = filesAtZoom(zoom);
        if (paths == null) return null;
        // reversed applies to the whole chain: larger name-derived overlap first, newer
        // modification time first on ties; unparsable names get overlap 0 and sort last.
        Arrays.sort(paths, Comparator
            .comparingDouble((File file) -> overlap(fileBounds(file), viewport))
            .thenComparingLong(File::lastModified).reversed());
        for (File path : paths) {
            // Sorted descending, so once one file has no overlap none of the rest do.
            if (overlap(fileBounds(path), viewport) <= 0.0) break;
            Frame frame = read(path, version, expiresAt, now);
            // Rechecked with the record's exact bounds, which can differ from the rounded name.
            if (frame != null && overlap(frame.bounds, viewport) > 0.0) return frame;
        }
        return null;
    }

    /**
     * Loads the newest valid z14 frame regardless of the current viewport.
     */
    Frame loadLatest(String version, long expiresAt, long now) {
        if (version.isEmpty() || now >= expiresAt) return null;
        File[] paths = filesAtZoom(14);
        if (paths == null) return null;
        // Newest first; the first record passing read's checks wins whatever its bounds.
        Arrays.sort(paths, Comparator.comparingLong(File::lastModified).reversed());
        for (File path : paths) {
            Frame frame = read(path, version, expiresAt, now);
            if (frame != null) return frame;
        }
        return null;
    }

    private Frame read(File path, String version, long expiresAt, long now) {
        try (InputStream input = new GZIPInputStream(new FileInputStream(path));
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Stops once the decompressed size would pass 16 MiB, so an oversized or corrupt
                // file cannot fill memory.
                if (output.size() + count > MAX_FRAME_BYTES) return null;
                output.write(buffer, 0, count);
            }
            JSONObject record = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            long savedAt = record.getLong("savedAt");
            JSONObject data = record.getJSONObject("data");
            double[] bounds = bounds(record.getJSONArray("bounds"));
            // Rejects a save time in the future or seven days old, a publication other than
            // version (datasetVersion stands in when the record has none), mismatched content, and
            // bounds beyond ±180 longitude or ±85 latitude or with no area.
            if (savedAt > now || now - savedAt >= MAX_AGE
                    || !version.equals(record.optString("publication",
                            data.optString("datasetVersion")))
                    || !matchesContent(version, data)
                    || bounds[0] < -180 || bounds[2] > 180 || bounds[1] < -85 || bounds[3] > 85
                    || bounds[0] >= bounds[2] || bounds[1] >= bounds[3]) return null;
            // Expiry is the earlier of expiresAt and savedAt plus seven days: saved a day ago with
            // expiresAt thirty days ahead, the frame expires in six days.
            return new Frame(path.getName() + ':' + savedAt, bounds,
                Math.min(expiresAt, savedAt + MAX_AGE), data);
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    static boolean covers(double[] bounds, double[] viewport) {
        // True only for full containment, shared edges included.
        return bounds[0] <= viewport[0] && bounds[1] <= viewport[1]
            && bounds[2] >= viewport[2] && bounds[3] >= viewport[3];
    }

    /** Accepts data tagged with either the publication version or the display version. */
    private boolean matchesContent(String version, JSONObject data) {
        String content = data.optString("datasetVersion");
        // With version "v2", data tagged "v2" passes, and "v1" too when displayVersion is "v1".
        return version.equals(content) || (!displayVersion.isEmpty() && displayVersion.equals(content));
    }

    private static double overlap(double[] bounds, double[] viewport) {
        if (bounds == null) return 0.0;
        // Intersection area with each side clamped at 0: [0,0,2,2] and [1,1,3,3] give 1 × 1 = 1,
        // disjoint boxes 0; a null box from an unparsable name also gives 0.
        return Math.max(0.0, Math.min(bounds[2], viewport[2]) - Math.max(bounds[0], viewport[0]))
            * Math.max(0.0, Math.min(bounds[3], viewport[3]) - Math.max(bounds[1], viewport[1]));
    }

    private static double[] bounds(JSONArray values) throws JSONException {
        return new double[] {
            values.getDouble(0), values.getDouble(1), values.getDouble(2), values.getDouble(3)
        };
    }

    private static double[] fileBounds(File file) {
        String value = file.getName();
        // Drops any zNN_ prefix, then the three-character .gz suffix, leaving four comma-separated
        // numbers.
        if (value.startsWith("z")) value = value.substring(value.indexOf('_') + 1);
        String[] parts = value.substring(0, value.length() - 3).split(",");
        if (parts.length != 4) return null;
        try {
            return new double[] {
                Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                Double.parseDouble(parts[2]), Double.parseDouble(parts[3])
            };
        } catch (NumberFormatException unused) {
            return null;
        }
    }

    /** Caps the zoom at the z14 band. */
    static int zoomBand(int zoom) {
        // 12 stays 12; 15 and above become 14.
        return Math.min(14, zoom);
    }

    /** Zoom levels from 14 up use unprefixed file names; lower zooms are prefixed with their zoom. */
    private static String prefix(int zoom) {
        return zoom < 14 ? "z" + zoom + "_" : "";
    }

    /** Lists the cached files stored under the file-name prefix of the given zoom. */
    private File[] filesAtZoom(int zoom) {
        String prefix = prefix(zoom);
        // An empty prefix selects only names not starting with z.
        return directory.listFiles((root, name) -> name.endsWith(".gz")
            && (prefix.isEmpty() ? !name.startsWith("z") : name.startsWith(prefix)));
    }

    /**
     * Assembles an offline street frame from cached road and detail blocks, falling back
     * to z15 detail blocks and then to detail blocks without a profile suffix.
     */
    static Frame streetFrame(ViewportDiskCache cache, String version, String publicationDigest,
                             long expiresAt, double[] viewport, int zoom, long now) {
        // Tries the loader's detail zoom with :style2, then zoom 15 with :style2 if that differs,
        // then zoom 15 with no profile; the first complete frame wins.
        if (zoom < 14 || version.isEmpty() || publicationDigest.isEmpty() || now >= expiresAt) return null;
        int detailZoom = RegionViewportLoader.detailZoom(zoom);
        Frame frame = streetFrame(cache, version, publicationDigest, expiresAt, viewport, zoom, now,
            detailZoom, ":style2");
        if (frame == null && detailZoom != 15) {
            frame = streetFrame(cache, version, publicationDigest, expiresAt, viewport, zoom, now,
                15, ":style2");
        }
        if (frame != null) return frame;
        return streetFrame(cache, version, publicationDigest, expiresAt, viewport, zoom, now, 15, "");
    }

    /** Attempts one detail zoom only, with profile suffix fixed by the caller. */
    private static Frame streetFrame(ViewportDiskCache cache, String version,
                                     String publicationDigest, long expiresAt, double[] viewport,
                                     int zoom, long now, int detailZoom, String detailProfile) {
        // One-element array shared by every block read within this attempt; each attempt starts a
        // new one.
        int[] budget = {4194304};
        List<JSONObject> blocks = new ArrayList<>();
        Map<String, String> blockHashes = new LinkedHashMap<>();
        StringBuilder key = new StringBuilder("street:");
        long cacheExpiry = expiresAt;
        int detailMaximumZoom = 0;
        JSONObject coverage = new JSONObject();
        /* A frame is all-or-nothing: any missing, foreign or stale block rejects it. */
        try {
            for (String layer : new String[] {"roads", "details"}) {
                boolean road = layer.equals("roads");
                int tileZoom = road ? RegionViewportLoader.roadTileZoom(zoom)
                    : RegionViewportLoader.detailTileZoom(zoom);
                // Road blocks use band 16 at zoom 16 and above, else 14; detail blocks use this
                // attempt's detail zoom.
                int bandZoom = road ? zoom >= 16 ? 16 : 14 : detailZoom;
                List<ViewportChunks.Tile> requested = ViewportChunks.tileRange(viewport, tileZoom).tiles();
                // Every tile in the range counts, overlapping or not, against 12 blocks across
                // both layers.
                if (blocks.size() + requested.size() > 12) return null;
                int loaded = 0;
                for (ViewportChunks.Tile tile : requested) {
                    if (ViewportWindows.overlap(viewport, tile.bounds) <= 0.0) continue;
                    // For example "14:roads:<tile>" and "15:details:<tile>:style2"; road keys
                    // never carry the profile.
                    String blockKey = bandZoom + ":" + layer + ":" + tile.key
                        + (road ? "" : detailProfile);
                    JSONObject data = cache.publicationBlock(version, blockKey, budget);
                    // A missing block, a stamp other than publicationDigest, or no roads or
                    // buildings array rejects the whole attempt.
                    if (data == null
                            || !publicationDigest.equals(data.optString("_offlineStamp"))
                            || data.optJSONArray(road ? "roads" : "buildings") == null) return null;
                    long blockExpiry = data.optLong("_validatedAt", 0L);
                    // _validatedAt must be set, not in the future and under seven days old; the
                    // frame expires seven days after its oldest validation, or earlier at
                    // expiresAt.
                    if (blockExpiry <= 0L || blockExpiry > now
                        || now - blockExpiry >= MAX_AGE) return null;
                    cacheExpiry = Math.min(cacheExpiry, blockExpiry + MAX_AGE);
                    blockHashes.put(blockKey, data.optString("contentHash"));
                    // Each block and its validation time enter the key, so revalidating any block
                    // changes the frame key.
                    key.append(blockKey).append('@').append(blockExpiry).append('/');
                    blocks.add(data);
                    // Highest tile zoom across both layers, passed to residentBounds with the
                    // viewport to derive the frame bounds.
                    detailMaximumZoom = Math.max(detailMaximumZoom, tile.z);
                    loaded += 1;
                }
                // A layer without any overlapping block leaves the frame incomplete.
                if (loaded == 0) return null;
                coverage.put(layer, new JSONObject().put("requested", loaded)
                    .put("loaded", loaded).put("complete", true));
            }
            double[] residentBounds = ViewportChunks.residentBounds(viewport, detailMaximumZoom);
            JSONObject data = ViewportTileStore.merge(blocks, true);
            data.put("viewportCoverage", coverage.put("zoom", zoom)
                .put("bounds", new JSONArray(residentBounds)));
            // Empty road-block map, so roadsOnly is false; the hashes still let matchesBlock
            // compare blocks.
            return new Frame(key.toString(), residentBounds, cacheExpiry, data,
                Collections.emptyMap(), blockHashes);
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Merges unexpired road blocks carrying the expected stamp into a roads-only frame;
     * returns null when no such block is cached.
     */
    static Frame roadFrame(ViewportDiskCache cache, String version, String publicationDigest,
                           long expiresAt, double[] viewport, int zoom, long now) {
        // Unlike streetFrame, unusable blocks are skipped instead of failing the frame.
        if (publicationDigest.isEmpty() || version.isEmpty() || now >= expiresAt) return null;
        // 16 at zoom 16 and above, else zoomBand: 15 becomes 14, 12 stays 12.
        int zoomBand = zoom >= 16 ? 16 : zoomBand(zoom);
        List<JSONObject> blocks = new ArrayList<>();
        Map<String, double[]> roadBlocks = new LinkedHashMap<>();
        Map<String, String> blockHashes = new HashMap<>();
        StringBuilder key = new StringBuilder("roads:");
        long frameExpiry = expiresAt;
        double[] visualTile = null;
        ViewportChunks.TileRange baselineRange = ViewportChunks.tileRange(
            viewport, RegionViewportLoader.roadTileZoom(zoom));
        int checked = 0;
        for (ViewportChunks.Tile baseline : ViewportChunks.requestTiles(baselineRange, zoomBand)) {
            if (ViewportWindows.overlap(baseline.bounds, viewport) <= 0.0) continue;
            // At most six overlapping road tiles are read from disk.
            if (checked++ == 6) break;
            String blockKey = zoomBand + ":roads:" + baseline.key;
            JSONObject data = cache.publicationBlock(version, blockKey);
            if (data == null || !publicationDigest.equals(data.optString("_offlineStamp"))) continue;
            long validatedAt = data.optLong("_validatedAt", 0L);
            JSONArray roads = data.optJSONArray("roads");
            // Blocks with an empty roads array are skipped too.
            if (validatedAt > now
                    || now - validatedAt >= MAX_AGE
                    || roads == null || roads.length() == 0) continue;
            long tileExpiry = validatedAt + MAX_AGE;
            blocks.add(data);
            roadBlocks.put(blockKey, baseline.bounds);
            blockHashes.put(blockKey, data.optString("contentHash"));
            key.append(blockKey).append('@').append(validatedAt).append('/');
            frameExpiry = Math.min(frameExpiry, tileExpiry);
            // The first loaded tile's bounds become the frame bounds.
            if (visualTile == null) visualTile = baseline.bounds;
        }
        if (blocks.isEmpty()) return null;
        try {
            JSONObject data = ViewportTileStore.merge(blocks, false);
            data.put("viewportCoverage", new JSONObject().put("zoom", zoom));
            return new Frame(key.toString(), visualTile, frameExpiry, data, roadBlocks, blockHashes);
        } catch (JSONException ignored) {
            return null;
        }
    }

    /** Keeps the newest small working set plus a bounded recovery age and byte budget. */
    private void trim(long now) {
        // Walks files newest first with a running size that includes deleted ones; a file goes
        // when it is past the twelfth, lifts the total over 32 MiB, or is seven days old. Sizes
        // 20, 10 and 5 MiB keep two and delete the third at 35 MiB, and every later file too. All
        // zoom prefixes share these limits.
        File[] files = directory.listFiles((root, name) -> name.endsWith(".gz"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        long kept = 0;
        for (int index = 0; index < files.length; index++) {
            kept += files[index].length();
            if (index >= MAX_FILES || kept > MAX_DISK_BYTES
                    || now - files[index].lastModified() >= MAX_AGE) {
                files[index].delete();
            }
        }
    }
}
