package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.LruCache;

import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.maps.internal.MapThemePalette;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.android.style.sources.VectorSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

import static org.maplibre.android.style.expressions.Expression.get;
import static org.maplibre.android.style.expressions.Expression.gte;
import static org.maplibre.android.style.expressions.Expression.interpolate;
import static org.maplibre.android.style.expressions.Expression.linear;
import static org.maplibre.android.style.expressions.Expression.stop;
import static org.maplibre.android.style.expressions.Expression.zoom;
import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.iconPadding;
import static org.maplibre.android.style.layers.PropertyFactory.lineCap;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineJoin;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.rasterBrightnessMax;
import static org.maplibre.android.style.layers.PropertyFactory.rasterBrightnessMin;
import static org.maplibre.android.style.layers.PropertyFactory.rasterOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.symbolSortKey;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;

/** Optional whole-country terrain for low-zoom overview. */
public final class OverviewBasemap {
    public static final String CREDIT = "© OpenStreetMap contributors · Copernicus DEM";

    private static final String NATURAL = "shan-overview-natural";
    private static final String RELIEF = "shan-overview-relief";
    private static final String TOWNS = "shan-overview-towns";
    private static final String ANCHOR = "building-fill";
    /**
     * Caps the manifest at 512 KiB (524288 bytes). `readManifest` rejects anything longer, whether
     * it comes from the cache or the network.
     */
    private static final int MAX_MANIFEST_BYTES = 512 * 1024;
    private final String url;
    private final String terrainCredit;
    private final float[] bounds;
    private final int minZoom;
    private final FeatureCollection towns;
    private final Map<String, Supplier<Bitmap>> townImages;
    /**
     * The LRU budget is counted in bitmap bytes, not entries. An ARGB_8888 label of 200×50 pixels
     * costs 40000 bytes, so about 52 of that size fit in 2 MiB.
     */
    private final LruCache<String, Bitmap> recentTownImages =
            new LruCache<String, Bitmap>(2 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private OverviewBasemap(String url, String terrainCredit, float[] bounds, int minZoom,
            FeatureCollection towns, Map<String, Supplier<Bitmap>> townImages) {
        this.url = url;
        this.terrainCredit = terrainCredit;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.towns = towns;
        this.townImages = townImages;
    }

    public static boolean installed(Style style) {
        // Presence is judged by the natural source alone. Relief and the towns layer are not
        // checked.
        return style != null && style.getSource(NATURAL) != null;
    }

    /** Loads the road lines from an app asset. */
    public static void showRoadAsset(Style style, String assetPath, boolean visible, boolean night) {
        // The source is created only on first use. If it is missing and the call asks for hidden
        // roads, nothing is created. Later calls reuse the source and layers and only change
        // visibility and colours.
        final String source = "host-overview-roads";
        boolean created = style.getSource(source) == null;
        if (created) {
            if (!visible) return;
            style.addSource(new GeoJsonSource(source, URI.create("asset://" + assetPath)));
        }
        // Four layers result: casing and fill, each for secondary and primary. Each is added
        // directly below "road-casing", so later additions sit higher. The final stack from bottom
        // to top is secondary casing, primary casing, secondary fill, primary fill.
        for (boolean casing : new boolean[] {true, false}) {
            for (boolean secondary : new boolean[] {true, false}) {
                String id = "host-road-" + (secondary ? "secondary" : "primary")
                        + (casing ? "-casing" : "");
                if (created) {
                    LineLayer layer = new LineLayer(id, source).withFilter(Expression.eq(
                            Expression.get("secondary"), Expression.literal(secondary)));
                    // Secondary roads appear from zoom 11 and primary roads from zoom 8. Both stop
                    // at zoom 14.
                    layer.setMinZoom(secondary ? 11f : 8f);
                    layer.setMaxZoom(14f);
                    // A casing is 0.6 wider than its fill. A primary casing is 1.7 + 0.6 = 2.3,
                    // and a secondary fill is 1.15.
                    layer.setProperties(
                            lineWidth((secondary ? 1.15f : 1.7f) + (casing ? 0.6f : 0f)),
                            lineJoin("round"),
                            lineCap("round"));
                    style.addLayerBelow(layer, "road-casing");
                }
                // The layer is looked up again so that layers created by an earlier call are also
                // restyled. The null check covers a style that has the source but not this layer.
                Layer layer = style.getLayer(id);
                if (layer != null) {
                    layer.setProperties(
                            visibility(visible ? "visible" : "none"),
                            lineColor(casing ? MapThemePalette.roadCasingColor(night)
                                    : MapThemePalette.overviewRoadColor(secondary, night)));
                }
            }
        }
    }

    /**
     * The cached manifest is tried first. Only when it is absent or fails validation is the
     * network used, and a freshly validated manifest then replaces the cache.
     */
    public static OverviewBasemap fetch(String base, String language, float density, File cache)
            throws Exception {
        URI baseUri = URI.create(base);
        // Plain HTTP is accepted only for the loopback host 127.0.0.1. Every other host needs
        // https.
        boolean local = "http".equals(baseUri.getScheme())
                && "127.0.0.1".equals(baseUri.getHost());
        // The path must already be normalized and carry no query, fragment or user info. Every
        // segment must use letters, digits, dot, underscore or hyphen, and the path must not end
        // in a slash. So "/overview/v3" passes, while "/overview/v3/" and "/a/../v3" fail.
        if ((!local && !"https".equals(baseUri.getScheme())) || baseUri.getHost() == null
                || baseUri.getUserInfo() != null || baseUri.getQuery() != null
                || baseUri.getFragment() != null || !baseUri.normalize().equals(baseUri)
                || !baseUri.getPath().matches(
                        "/(?:[a-zA-Z0-9._-]+/)*[a-zA-Z0-9][a-zA-Z0-9._-]*")) {
            throw new IOException("Overview tiles require a versioned HTTPS path");
        }
        // The cache file name is the URL-safe Base64 of the SHA-256 of the base string. A 32-byte
        // digest gives 44 characters, and each base URL, and so each version, gets its own file.
        byte[] identity = MessageDigest.getInstance("SHA-256")
                .digest(base.getBytes(StandardCharsets.UTF_8));
        File directory = new File(cache, "shan-overview");
        AtomicFile file = new AtomicFile(new File(directory,
                Base64.encodeToString(identity, Base64.URL_SAFE | Base64.NO_WRAP)));
        // A cached manifest still goes through `parse`. A corrupt or mismatched file is ignored
        // and the manifest is fetched again.
        try {
            try (FileInputStream input = file.openRead()) {
                return parse(base, language, density, readManifest(input));
            }
        } catch (IOException | JSONException ignored) {
            // No usable cached manifest; fetch it below.
        }
        // The manifest lives at the base path plus "/manifest.json".
        HttpURLConnection conn = (HttpURLConnection) baseUri
                .resolve(baseUri.getPath() + "/manifest.json").toURL().openConnection();
        // With redirects off, any 3xx reply is not followed and fails the 200 check below.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Overview manifest unavailable");
            }
            try (InputStream input = conn.getInputStream()) {
                byte[] content = readManifest(input);
                // Parsing happens before caching, so only manifests that pass validation are
                // written to disk.
                OverviewBasemap parsed = parse(base, language, density, content);
                try {
                    FileOutputStream output = file.startWrite();
                    try {
                        output.write(content);
                        file.finishWrite(output);
                    } catch (IOException e) {
                        // `failWrite` discards the partly written file and leaves the previous
                        // cached copy in place.
                        file.failWrite(output);
                    }
                } catch (IOException ignored) {
                    // The manifest remains usable even when the cache cannot be updated.
                }
                return parsed;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Accumulates the stream and throws once the total would pass the cap. A manifest of exactly
     * 512 KiB is still accepted.
     */
    private static byte[] readManifest(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > MAX_MANIFEST_BYTES) {
                throw new IOException("Overview manifest too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static OverviewBasemap parse(String base, String language, float density,
            byte[] content) throws IOException, JSONException {
        JSONObject manifest = new JSONObject(new String(content, StandardCharsets.UTF_8));
        // The schema must be 1, and the base URL must end in "/" plus the manifest's version. A
        // manifest for "v3" is therefore accepted only under a path ending "/v3".
        if (manifest.getInt("schema") != 1 || !base.endsWith("/" + manifest.getString("version"))) {
            throw new IOException("Overview manifest version mismatch");
        }
        JSONArray box = manifest.getJSONArray("bounds");
        // The bounds are read in the order west, south, east, north.
        float[] bounds = {
                (float) box.getDouble(0),
                (float) box.getDouble(1),
                (float) box.getDouble(2),
                (float) box.getDouble(3)
        };
        // The check is written as a negation so that NaN values fail it. Latitude is limited to
        // ±85, within the Web Mercator range.
        if (!(bounds[0] >= -180 && bounds[2] <= 180 && bounds[1] >= -85 && bounds[3] <= 85
                && bounds[0] < bounds[2] && bounds[1] < bounds[3])) {
            throw new IOException("Invalid overview bounds");
        }
        int minZoom = catalogMinZoom(manifest);
        JSONArray places = manifest.getJSONArray("towns");
        // Manifests with more than 512 town entries are rejected outright.
        if (places.length() > 512) throw new IOException("Too many overview towns");
        List<Feature> features = new ArrayList<>();
        Map<String, Supplier<Bitmap>> images = new LinkedHashMap<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            String text = townName(place, language);
            // A town with no usable name in any of the fallback keys is dropped.
            if (text.isEmpty()) continue;
            double lon = place.getDouble("lon");
            double lat = place.getDouble("lat");
            // Towns more than 0.001° outside the bounds, or with NaN coordinates, are skipped.
            if (!(lon >= bounds[0] - 0.001 && lon <= bounds[2] + 0.001
                    && lat >= bounds[1] - 0.001 && lat <= bounds[3] + 0.001)) continue;
            boolean city = place.optBoolean("city");
            // Image ids use the manifest index, so skipped entries leave gaps. Ids stay stable
            // whatever language is chosen.
            String image = "shan-town-" + i;
            Feature feature = Feature.fromGeometry(Point.fromLngLat(lon, lat));
            feature.addStringProperty("image", image);
            // Priority 0 marks cities and 1 marks other towns. It drives both the ranking sort and
            // the symbol sort key.
            feature.addNumberProperty("priority", city ? 0 : 1);
            features.add(feature);
            // Each bitmap is drawn only when its supplier is called. Cities are scaled by density
            // × 1.25 and other towns by density × 1.1.
            images.put(image, () -> MapLabelBitmap.colored(text, density * (city ? 1.25f : 1.1f),
                    false, 0xFF344666));
        }
        // Ranking runs only below zoom 5. Otherwise features get no "fromZoom" property and the
        // towns layer has no zoom filter.
        if (minZoom < 5) rankOverviewPlaces(features, minZoom);
        return new OverviewBasemap(base, manifest.getString("terrainCredit"), bounds, minZoom,
                FeatureCollection.fromFeatures(features), images);
    }

    /** Gives each town the first zoom at which it leads its grid cell, cities first. */
    private static void rankOverviewPlaces(List<Feature> places, int minZoom) {
        // `List.sort` is stable, so cities come first and keep their manifest order among
        // themselves. Earlier entries win grid cells.
        places.sort(Comparator.comparingInt(
                place -> place.getNumberProperty("priority").intValue()));
        for (int zoom = minZoom; zoom < 8; zoom++) {
            // The grid has eight cells per tile side. At zoom 4 that is 2^7 = 128 cells across the
            // world.
            int tilesPerSide = 1 << (zoom + 3);
            HashSet<Long> occupied = new HashSet<>();
            for (Feature place : places) {
                Point point = (Point) place.geometry();
                // This is the Web Mercator row, computed from the sine of the latitude. At the
                // equator the sine is 0, the log term is 0, and the row is tilesPerSide / 2.
                double y = Math.sin(Math.toRadians(point.latitude()));
                int x = (int) Math.floor((point.longitude() + 180.0) / 360.0 * tilesPerSide);
                int tileY = (int) Math.floor((0.5 - Math.log((1.0 + y) / (1.0 - y))
                        / (4.0 * Math.PI)) * tilesPerSide);
                // Column and row are packed into one long: x in the high 32 bits, the row in the
                // low 32.
                long key = ((long) x << 32) | (tileY & 0xffff_ffffL);
                // Only the first town to reach a cell claims it at this zoom. Towns already ranked
                // at a lower zoom still claim cells, and `fromZoom` keeps the earliest zoom won.
                if (occupied.add(key) && !place.hasProperty("fromZoom")) {
                    place.addNumberProperty("fromZoom", zoom);
                }
            }
        }
        // Towns that never lead a cell below zoom 8 get 8.
        for (Feature place : places) {
            if (!place.hasProperty("fromZoom")) place.addNumberProperty("fromZoom", 8);
        }
    }

    /** Reads the manifest minimum zoom, defaulting to 8. */
    static int catalogMinZoom(JSONObject manifest) throws IOException, JSONException {
        // A missing minZoom means 8. Values outside 0–8 reject the whole manifest.
        int minZoom = manifest.optInt("minZoom", 8);
        if (minZoom < 0 || minZoom > 8) throw new IOException("Invalid overview minimum zoom");
        return minZoom;
    }

    private static String townName(JSONObject place, String language) {
        String tag = SdkLanguage.normalize(language);
        // Each language tries its own key first, then "name", then the others. Tags other than
        // my-MM and en-US fall back to the Chinese-first order.
        String[] order = "my-MM".equals(tag) ? new String[] {"my", "name", "en", "zh"}
                : "en-US".equals(tag) ? new String[] {"en", "name", "my", "zh"}
                : new String[] {"zh", "name", "en", "my"};
        for (String key : order) {
            String text = place.optString(key).trim();
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    public String licences() {
        return CREDIT + "\nhttps://www.openstreetmap.org/copyright\n" + terrainCredit;
    }

    /** Installs terrain now and returns a task that prepares the first town labels. */
    public Runnable installForView(Style style, boolean night, Consumer<Runnable> frames) {
        // Returns a no-op task when the style already has the overview, so terrain is never added
        // twice.
        if (installed(style)) return () -> {};
        installTerrain(style, night);
        // The returned task renders only the default-tier labels, not the full town set.
        return () -> prepareTownLayer(style, frames, true);
    }

    /** Supplies a town image, reusing recently drawn bitmaps. */
    public void supplyTownImage(Style style, String id) {
        Supplier<Bitmap> draw = townImages.get(id);
        // Ids this manifest did not create are ignored.
        if (draw == null) return;
        Bitmap bitmap = recentTownImages.get(id);
        if (bitmap == null) {
            // A bitmap missing from the LRU is redrawn and cached again, so repeated requests for
            // the same id reuse one bitmap.
            bitmap = draw.get();
            recentTownImages.put(id, bitmap);
        }
        style.addImage(id, bitmap);
    }

    private void installTerrain(Style style, boolean night) {
        // Natural vector tiles go up to zoom 13 and relief rasters up to 11. Their layers run to
        // zoom 15 and 14, so the last levels are overzoomed.
        TileSet natural = tiles(url, bounds, "natural", "pbf", minZoom, 13);
        natural.setAttribution("© OpenStreetMap contributors");
        TileSet relief = tiles(url, bounds, "relief", "png", minZoom, 11);
        relief.setAttribution(terrainCredit);
        style.addSource(new VectorSource(NATURAL, natural));
        style.addSource(new RasterSource(RELIEF, relief, 256));

        // All overview layers go below "water-fill" when the style has it, otherwise below
        // "building-fill".
        String anchor = style.getLayer("water-fill") == null ? ANCHOR : "water-fill";
        // Relief opacity holds at 0.35 up to zoom 8, drops to 0.26 at 12 and fades to 0 at 14,
        // matching the layer's maxZoom.
        addBelow(style, new RasterLayer(RELIEF, RELIEF).withProperties(
                rasterOpacity(interpolate(linear(), zoom(),
                        stop(3, 0.35f), stop(8, 0.35f), stop(12, 0.26f), stop(14, 0f)))),
                anchor,
                14);
        addBelow(style, new FillLayer("shan-overview-green", NATURAL).withSourceLayer("green"),
                anchor, 15);
        addBelow(style, new FillLayer("shan-overview-water", NATURAL).withSourceLayer("water"),
                anchor, 15);
        // Channel lines stay 1 wide up to zoom 8 and widen to 2 at zoom 14.
        addBelow(style, new LineLayer("shan-overview-channel", NATURAL).withSourceLayer("channel")
                .withProperties(lineWidth(interpolate(linear(), zoom(), stop(3, 1f), stop(8, 1f),
                        stop(14, 2f)))), anchor, 15);
        // Colours are left to `appearance`, so the same code sets them at install and on later
        // theme changes.
        appearance(style, night);
    }

    private void installTownLayer(Style style) {
        style.addSource(new GeoJsonSource(TOWNS, towns));
        SymbolLayer labels = new SymbolLayer(TOWNS, TOWNS).withProperties(
                iconImage(get("image")), iconPadding(9f), symbolSortKey(get("priority")));
        // The zoom filter is used only when ranking ran, because only then does every feature
        // carry "fromZoom".
        if (minZoom < 5) labels.setFilter(gte(zoom(), get("fromZoom")));
        addBelow(style, labels, "road-name", 15);
    }

    /**
     * Unlike `installForView`, this renders every town label before adding the towns layer.
     */
    public void install(Style style, boolean night, Consumer<Runnable> frames) {
        if (installed(style)) return;
        installTerrain(style, night);
        prepareTownLayer(style, frames, false);
    }

    private void prepareTownLayer(Style style, Consumer<Runnable> frames,
            boolean defaultOnly) {
        // Bitmaps are drawn off the main thread at background priority. Only the finished map is
        // handed to the main looper.
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Map<String, Bitmap> rendered = new LinkedHashMap<>();
            for (Feature place : towns.features()) {
                // In default-only mode nothing is rendered when minZoom is 5 or more, and this
                // check runs before "fromZoom" is read, since that property does not exist then.
                // Otherwise only towns visible by zoom 4 are kept, capped at 24 in the sorted
                // order.
                if (defaultOnly && (minZoom >= 5
                        || place.getNumberProperty("fromZoom").intValue() > 4)) continue;
                String id = place.getStringProperty("image");
                rendered.put(id, townImages.get(id).get());
                if (defaultOnly && rendered.size() == 24) break;
            }
            // Style calls are made on the main thread, so the upload is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> uploadTowns(style, rendered, frames));
        }, "ZallenoOverviewLabels").start();
    }

    private void uploadTowns(Style style, Map<String, Bitmap> rendered,
            Consumer<Runnable> frames) {
        // One iterator is shared by every frame callback, and entries are removed as they are
        // uploaded.
        Iterator<Map.Entry<String, Bitmap>> images = rendered.entrySet().iterator();
        frames.accept(new Runnable() {
            @Override
            public void run() {
                LinkedHashMap<String, Bitmap> batch = new LinkedHashMap<>();
                // At most eight images go up per frame. For 24 bitmaps, three frames each upload
                // eight, and the layer is installed in the third.
                while (images.hasNext() && batch.size() < 8) {
                    Map.Entry<String, Bitmap> image = images.next();
                    batch.put(image.getKey(), image.getValue());
                    images.remove();
                }
                if (!batch.isEmpty()) style.addImages(batch);
                // The callback re-queues itself while images remain, so the layer is never added
                // before all its images exist.
                if (images.hasNext()) {
                    frames.accept(this);
                    return;
                }
                installTownLayer(style);
            }
        });
    }

    private void addBelow(Style style, Layer layer, String anchor, float maxZoom) {
        // Every terrain and town layer starts at the manifest's minimum zoom.
        layer.setMinZoom(minZoom);
        layer.setMaxZoom(maxZoom);
        style.addLayerBelow(layer, anchor);
    }

    static TileSet tiles(String url, float[] bounds, String set, String suffix, float minZoom,
            float maxZoom) {
        // The tile template is url/set/{z}/{x}/{y}.suffix, so relief tile 5/23/14 is read from url
        // + "/relief/5/23/14.png".
        TileSet tiles = new TileSet("2.2.0", url + "/" + set + "/{z}/{x}/{y}." + suffix);
        tiles.setBounds(bounds);
        tiles.setMinZoom(minZoom);
        tiles.setMaxZoom(maxZoom);
        return tiles;
    }

    public static void appearance(Style style, boolean night) {
        // This does nothing before installation. Afterwards it relies on `installTerrain` having
        // added all four layers.
        if (!installed(style)) return;
        style.getLayer("shan-overview-green").setProperties(
                fillColor(night ? "#274339" : "#d1e5cf"), fillOpacity(0.85f));
        style.getLayer("shan-overview-water").setProperties(
                fillColor(night ? "#315d74" : "#b4dce9"));
        style.getLayer("shan-overview-channel").setProperties(
                lineColor(night ? "#447d99" : "#8dc9df"));
        style.getLayer(RELIEF).setProperties(
                rasterBrightnessMin(night ? 0f : 0.18f),
                rasterBrightnessMax(night ? 0.26f : 0.82f));
    }
}
