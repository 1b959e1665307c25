/*
 * Builds map labels for POIs, buildings and named point areas, places them against the visible
 * viewport and publishes them to a MapLibre style as one GeoJSON source, three layers and
 * pre-rendered bitmaps. prepare and prepareAreas turn domain objects into point features that
 * carry icon and text image keys, and update and selectArea merge those into one Prepared that
 * updateLayout hands to layout. Layout alternates between a single background worker and the UI
 * thread: filtering, batched screen projection, MapLabelLayout.plan with bitmap rendering, then
 * validation on the UI thread. Finished frames reach the style in paced AnnotationWorkQueue steps:
 * image batches, optional progressive place publications, then a source commit followed by
 * applyVisibility. The generation and layoutGeneration counters let queued steps recognise they
 * are stale after bind or a newer request, and bitmapCache is shared across threads under the
 * instance monitor.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapstyle.FeatureDisplayPolicy;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import com.google.gson.JsonArray;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonOptions;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

/**
 * Renders the visibility plan as fixed-size map images.
 */
public final class ScreenMapLabels extends View {
    /**
     * Public so callers can refer to the name layer; the private NAME aliases it.
     */
    public static final String NAME_LAYER = "cartographic-names";
    /**
     * install treats the presence of SOURCE in a style as proof that all three layers were already
     * added.
     */
    private static final String SOURCE = "cartographic-anchors", NAME = NAME_LAYER,
            ICON = "cartographic-icons", DOT = "cartographic-dots";
    /**
     * MARKER_SCALE is the icon-size given to marker images and is reused in every icon width
     * calculation; TEXT_SCALE is the name size and also scales measured text. For example, a 40 px
     * icon at density 2 is laid out as 40 * 0.6 / 2 = 12 dp wide.
     */
    private static final float MARKER_SCALE = 0.6f, TEXT_SCALE = 0.984f;
    /**
     * labelMode switches to the CLOSE text layout at zoom 18 and above.
     */
    private static final double CLOSE_NAME_ZOOM = 18.0;
    /**
     * While moving, placement waits 160 ms instead of 120 ms, each queued work step waits 16 ms
     * longer, and up to 24 stale images may stay uploaded. Progressive publication adds at most 8
     * new places at intervals of at least 64 ms.
     */
    private static final int MOVING_PLACEMENT_MILLIS = 160,
            MOVING_UPLOAD_COOLDOWN_MILLIS = 16,
            MOVING_IMAGE_HISTORY = 24,
            PLACE_PUBLICATION_INTERVAL_MILLIS = 64,
            NEW_PLACES_PER_PUBLICATION = 8;

    /**
     * Result of a label hit test: either a POI or building id with its building flag, or an area
     * id and name with id 0 and building false.
     */
    public static final class Item {
        public final long id;
        public final boolean building;
        public final String areaId, name;

        Item(long id, boolean building) {
            this.id = id; this.building = building; areaId = null; name = null;
        }

        Item(String areaId, String name) {
            id = 0L; building = false; this.areaId = areaId; this.name = name;
        }
    }

    /**
     * Input to layout. update and updateLayout compare Prepared objects by reference, so a new
     * instance always counts as new data. Only prepare sorts its features by key.
     */
    public static final class Prepared {
        // Creation time distinguishes prepared data in the layout key.
        final long preparedAtNanos = System.nanoTime();
        /**
         * Holds marker icon bitmaps only; text bitmaps are added to a copy during layout.
         */
        final Map<String, Bitmap> images;
        final Map<String, Item> items;
        final List<Feature> features;

        Prepared(Map<String, Bitmap> images, Map<String, Item> items, List<Feature> features) {
            this.images = images; this.items = items; this.features = features;
        }
    }

    /** A laid-out label frame: source JSON, images and items. */
    public static final class Model {
        /**
         * json is exactly what commitLabels writes to the source, and features are the positioned
         * copies whose draw flags say what each label shows.
         */
        final String json;
        final Map<String, Bitmap> images;
        final Map<String, Item> items;
        final List<Feature> features;
        final boolean coupled;

        Model(String json, Map<String, Bitmap> images, Map<String, Item> items, List<Feature> features) {
            this(json, images, items, features, false);
        }

        Model(String json, Map<String, Bitmap> images, Map<String, Item> items, List<Feature> features, boolean coupled) {
            this.coupled = coupled;
            this.json = json; this.images = images; this.items = items; this.features = features;
        }

        /**
         * Collects the icon and themed label bitmaps of every feature in feature order; a key with
         * no bitmap maps to null rather than being skipped.
         */
        private static Map<String, Bitmap> themeImages(Map<String, Bitmap> images, List<Feature> features,
                                                       String label) {
            Map<String, Bitmap> result = new LinkedHashMap<>();
            for (Feature feature : features) for (String property : new String[] { "icon", label }) {
                if (feature.hasProperty(property)) {
                    String key = feature.getStringProperty(property);
                    result.put(key, images.get(key));
                }
            }
            return result;
        }

        Map<String, Bitmap> images(boolean night) {
            return themeImages(images, features, night ? "labelDark" : "label");
        }

        /**
         * Picks the images the committed frame needs. A feature with drawIcon came from layout and
         * obeys its flags. One without it passes only when minZoom <= zoom < duplicateMin; for
         * example, minZoom 15 at zoom 14 is skipped.
         */
        Map<String, Bitmap> images(boolean night, double zoom, boolean navigating) {
            Map<String, Bitmap> result = new LinkedHashMap<>();
            String label = night ? "labelDark" : "label";
            for (Feature feature : features) {
                // Unplaced features are filtered by zoom, placed ones by their draw flags.
                if (!feature.hasProperty("drawIcon")
                        && (feature.getNumberProperty("minZoom").doubleValue() > zoom
                        || zoom >= feature.getNumberProperty("duplicateMin").doubleValue())) continue;
                // A placed feature that draws neither icon nor name contributes no image.
                if (feature.hasProperty("drawIcon") && !feature.getBooleanProperty("drawIcon")
                        && !feature.getBooleanProperty("drawName")) continue;
                // The icon is needed when it is drawn or when the feature was never placed.
                if (!feature.hasProperty("drawIcon") || feature.getBooleanProperty("drawIcon")) {
                    String icon = feature.getStringProperty("icon");
                    result.put(icon, images.get(icon));
                }
                // A name image is needed when drawName is set, or, for an unplaced feature, once
                // nameZoom <= zoom.
                if (feature.hasProperty(label)
                        && (feature.hasProperty("drawName") ? feature.getBooleanProperty("drawName")
                        : feature.getNumberProperty("nameZoom").doubleValue() <= zoom)) {
                    String key = feature.getStringProperty(label);
                    result.put(key, images.get(key));
                }
            }
            return result;
        }
    }

    /**
     * model is the last committed frame and is what hit, hits, visibleBuildingIds and
     * paintSnapshot read.
     */
    private final float density; private MapLibreMap map; private Model model;
    /**
     * Empty string means no selection, so it never equals a feature key.
     */
    private String selectedKey = "";
    /**
     * dark and navigation change only through appearance. generation is bumped by every upload and
     * bind, which invalidates queued upload and trim steps. updateNanos is the duration of the
     * last final commit step.
     */
    private boolean dark, navigation; private long generation, updateNanos;
    /**
     * Access-ordered, so iteration starts at the least recently used bitmap. prepare, layout
     * worker steps and addPairedImage share it under the instance monitor, and two trim loops cut
     * it back to 8 MiB and 512 entries.
     */
    private final LinkedHashMap<String, Bitmap> bitmapCache = new LinkedHashMap<>(64, 0.75f, true);

    // Bounded LRU cache of text layouts.
    private final LinkedHashMap<String, MapLabelBitmap.ViewportLabel> textLayouts =
            new LinkedHashMap<>(64, 0.75f, true);

    /**
     * Building features use the BUILDING text style; all others use PLACE.
     */
    private static MapLabelBitmap.Style textStyle(Feature feature) {
        return feature.getBooleanProperty("building") ? MapLabelBitmap.Style.BUILDING : MapLabelBitmap.Style.PLACE;
    }

    /**
     * The key combines style, mode and text, so the same name is laid out separately for each
     * mode. Past 768 entries, the first entry in access order, the least recently used, is
     * dropped. The method is synchronized because the layout worker calls it.
     */
    private synchronized MapLabelBitmap.ViewportLabel textLayout(Feature feature,
                                                                 MapLabelBitmap.ViewportMode mode) {
        String text = feature.getStringProperty("labelText");
        MapLabelBitmap.Style style = textStyle(feature);
        String key = style + "|" + mode + "|" + text;
        MapLabelBitmap.ViewportLabel layout = textLayouts.get(key);
        if (layout == null) {
            layout = MapLabelBitmap.viewportLabel(text, density, style, mode);
            textLayouts.put(key, layout);
            if (textLayouts.size() > 768) textLayouts.remove(textLayouts.keySet().iterator().next());
        }
        return layout;
    }

    /**
     * Turns the pixel text layout into the dp size the planner uses. Area names also reserve room
     * for a 20 dp icon and a 3 dp gap. At density 2, a 100x30 px area label becomes 146x40 px,
     * reported as about 71.8 x 19.7 dp after TEXT_SCALE.
     */
    private MapLabelLayout.Candidate measureName(MapLabelLayout.Candidate candidate, Feature feature,
                                                 MapLabelBitmap.ViewportMode mode) {
        MapLabelBitmap.ViewportLabel label = textLayout(feature, mode);
        int width = label.width(), height = label.height();
        if (width > 0 && feature.hasProperty("areaId")) {
            int icon = Math.round(20 * density);
            width += icon + Math.round(3 * density);
            height = Math.max(height, icon);
        }
        return candidate.withNameSize(width * TEXT_SCALE / density, height * TEXT_SCALE / density,
                label.longName);
    }

    /**
     * Navigation always uses LEGACY text. Otherwise zoom 18 and above uses CLOSE, and zoom 17.9
     * stays at STREET.
     */
    private static MapLabelBitmap.ViewportMode labelMode(double zoom, boolean navigating) {
        if (navigating) return MapLabelBitmap.ViewportMode.LEGACY;
        return zoom >= CLOSE_NAME_ZOOM ? MapLabelBitmap.ViewportMode.CLOSE
                : MapLabelBitmap.ViewportMode.STREET;
    }

    /**
     * Per-style bookkeeping held weakly so a replaced Style drops its entries: image ids added to
     * the style, the last source JSON, the last visibility frame key, and the theme of the images
     * on display.
     */
    private final Map<Style, Set<String>> uploaded = new WeakHashMap<>();
    private final Map<Style, String> sourceFrames = new WeakHashMap<>();
    private final Map<Style, String> visibilityFrames = new WeakHashMap<>();
    private final Map<Style, Boolean> displayedThemes = new WeakHashMap<>();
    /**
     * Describes the upload in progress. upload drops an identical repeat request, and a non-null
     * pendingStyle holds off trimming and hasCommittedPlacement.
     */
    private Style pendingStyle; private String pendingJson; private boolean pendingDark;
    private Model pendingModel; private Set<String> pendingImages = Collections.emptySet();
    private Set<String> displayedImages = Collections.emptySet();
    /**
     * Labels currently in the source. Outside navigation they supply the previous sides for the
     * next layout and the base for progressive publication.
     */
    private Map<String, PlaceLabelProgress.Label> displayedPlaces = Collections.emptyMap();
    private long lastPlacePublicationMillis, progressivePlacePublications;
    private Supplier<RectF> viewport;
    /**
     * rawModel is the latest merged input to layout, built by mergeModels from the other three.
     */
    private Prepared rawModel, placeModel, areaModel, selectedAreaModel;
    private long layoutGeneration;
    private boolean placementQueued;
    private String selectedAreaKey = "";
    private long layoutStartedMillis, committedMillis;
    private long lastLayoutMillis, lastProjectionMaxNanos;
    /**
     * Only one layout runs at a time; a request made during a run sets layoutPending so the result
     * callback schedules another pass.
     */
    private boolean layoutRunning, layoutPending;
    /**
     * layoutKey, layoutCamera and layoutOrigin describe the last accepted layout and let layout
     * skip passes that would give the same result.
     */
    private String layoutKey = "";
    private CameraPosition layoutCamera;
    private PointF layoutOrigin;
    private Supplier<List<RectF>> obstacles;
    /**
     * One background thread, so the filtering and planning steps of successive layouts never
     * overlap. Each thread lowers its own priority before running its task.
     */
    private final ExecutorService layoutWorker = Executors.newSingleThreadExecutor(task -> new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        task.run();
    }, "ZallenoLabelLayout"));
    /**
     * Placement memory used only in navigation mode; outside it, displayedPlaces plays this role.
     */
    private final Map<String, Integer> previousSides = new HashMap<>();
    private final Set<String> previousIcons = new HashSet<>();
    private final Set<String> previousNames = new HashSet<>();
    /**
     * Clears the queued flag before running so that a camera change during this layout can queue
     * the next pass.
     */
    private final Runnable viewportPlacement = () -> {
        placementQueued = false;
        if (rawModel != null) layout(rawModel);
    };
    /**
     * Recreated on every bind with a map; it runs submitted steps on animation frames.
     */
    private AnnotationWorkQueue annotationWork;
    private final ImageUploadBudget uploadBudget = new ImageUploadBudget();
    private boolean viewportMoving;
    private boolean detailsDeferred;
    /**
     * Both camera movement and camera idle schedule a debounced placement pass.
     */
    private final MapLibreMap.OnCameraMoveListener cameraMotion = this::viewportChanged;
    private final MapLibreMap.OnCameraIdleListener idle = this::viewportChanged;
    /**
     * In snapshot mode a finished layout becomes model directly and is never uploaded to the
     * style.
     */
    private final boolean snapshotMode;

    /** Switches between moving and settled placement pacing. */
    public void setViewportMoving(boolean moving) {
        // Settling trims uploaded images down to the displayed set without the moving allowance.
        // The queued placement is cancelled and rescheduled so the new pacing delay applies.
        if (viewportMoving == moving) return; viewportMoving = moving;
        if (annotationWork != null) annotationWork.setMoving(moving);
        if (!moving) trimDisplayedImages();
        removeCallbacks(viewportPlacement);
        placementQueued = false;
        viewportChanged();
    }

    /** True once this view has displayed a label frame. */
    public boolean hasDisplayedFrame() { return model != null; }

    /**
     * Pauses or resumes label placement and uploads. Pausing leaves the last committed frame in place.
     */
    public void setDetailsDeferred(boolean deferred) {
        // In-flight layout steps check detailsDeferred and stop on their own. Resuming schedules a
        // fresh placement because the camera may have moved in the meantime.
        if (detailsDeferred == deferred) return;
        detailsDeferred = deferred;
        if (deferred) { removeCallbacks(viewportPlacement); placementQueued = false;
            if (annotationWork != null) annotationWork.pause(); }
        else { if (annotationWork != null) annotationWork.resume(); viewportChanged(); }
    }

    public ScreenMapLabels(Context context) {
        this(context, false);
    }

    /**
     * setWillNotDraw(true) skips onDraw; labels appear through the map layers or paintSnapshot.
     */
    public ScreenMapLabels(Context context, boolean snapshotMode) {
        super(context); this.snapshotMode = snapshotMode;
        density = getResources().getDisplayMetrics().density;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(true);
    }

    public void setObstacles(Supplier<List<RectF>> value) { obstacles = value; }

    /** Schedules a placement pass unless one is already queued or details are deferred. */
    public void viewportChanged() {
        // At most one placement is queued, 160 ms out while moving and 120 ms when settled;
        // further calls within that window are absorbed.
        if (detailsDeferred) return;
        if (placementQueued) return;
        placementQueued = true;
        postDelayed(viewportPlacement, viewportMoving ? MOVING_PLACEMENT_MILLIS : 120L);
    }

    public void setViewport(Supplier<RectF> value) { viewport = value; }

    /**
     * Falls back to the full view bounds; layout copies the result because the supplier may return
     * a shared object.
     */
    public RectF visibleViewport() {
        return viewport == null ? new RectF(0f, 0f, getWidth(), getHeight()) : viewport.get();
    }

    /**
     * Resets all frame state and bumps both generation counters, so any queued layout or upload
     * step sees a stale ticket and drops itself. Listeners move from the old map to the new one.
     */
    public void bind(MapLibreMap value) {
        ++generation; ++layoutGeneration; pendingStyle = null; pendingJson = null;
        pendingModel = null; displayedImages = Collections.emptySet();
        displayedPlaces = Collections.emptyMap(); lastPlacePublicationMillis = 0L;
        progressivePlacePublications = 0L;
        rawModel = null; placeModel = null; areaModel = null; selectedAreaModel = null; selectedAreaKey = "";
        layoutRunning = false; layoutPending = false; layoutKey = ""; layoutCamera = null; layoutOrigin = null;
        previousSides.clear(); previousIcons.clear(); previousNames.clear();
        removeCallbacks(viewportPlacement); placementQueued = false; viewportMoving = false;
        detailsDeferred = false;
        if (annotationWork != null) { annotationWork.close(); annotationWork = null; }
        if (map != null) {
            map.removeOnCameraIdleListener(idle); map.removeOnCameraMoveListener(cameraMotion);
        }
        map = value;
        if (map != null) {
            // While moving, each work step is pushed 16 ms before it is posted to the next
            // animation frame.
            annotationWork = new AnnotationWorkQueue(step -> {
                if (viewportMoving) postDelayed(() -> postOnAnimation(step), MOVING_UPLOAD_COOLDOWN_MILLIS);
                else postOnAnimation(step);
            });
            map.addOnCameraIdleListener(idle);
            map.addOnCameraMoveListener(cameraMotion);
        } else {
            // shutdownNow makes the worker refuse later tasks; layout then catches
            // RejectedExecutionException and only clears layoutRunning.
            layoutWorker.shutdownNow();
        }
    }

    /**
     * Road labels are staged by RoadLabels and uploaded through the same queue at priority 0,
     * while label uploads use 1 and trimming uses 2. The step also finishes if the map or style
     * changed.
     */
    public void updateRoadLabels(Style style, RoadLabels.Prepared next) {
        if (map == null || map.getStyle() != style || annotationWork == null) return;
        BooleanSupplier upload = RoadLabels.staged(style, next);
        annotationWork.submit(0, () -> map == null || map.getStyle() != style || upload.getAsBoolean());
    }

    /**
     * null clears the selection. Visibility is restyled at once so the selection sort applies
     * before the next placement.
     */
    public void select(String key) {
        selectedKey = key == null ? "" : key; applyVisibility(); viewportChanged();
    }

    /**
     * Relayout happens only when the theme or navigation flag actually changed and data exists.
     * applyVisibility still runs every time but skips an unchanged frame.
     */
    public void appearance(boolean night, boolean navigating) {
        boolean changed = dark != night || navigation != navigating;
        dark = night; navigation = navigating;
        if (changed && rawModel != null) updateLayout(rawModel);
        applyVisibility();
    }

    /**
     * When anchorLatitude is present, anchorLongitude must be present and numeric as well, or the
     * cast fails.
     */
    private static ZallenoLatLng anchor(ZallenoLatLng fallback, Map<String, Object> settings) {
        return settings.containsKey("anchorLatitude")
                ? new ZallenoLatLng(((Number) settings.get("anchorLatitude")).doubleValue(),
                ((Number) settings.get("anchorLongitude")).doubleValue()) : fallback;
    }

    /**
     * Features with exactZoom use a hard threshold. Others defer to MapLabelLayout.eligible, which
     * is told whether the key was shown last time.
     */
    private static boolean eligible(Feature feature, String field, double zoom, boolean previouslyVisible) {
        double threshold = feature.getNumberProperty(field).doubleValue();
        return feature.hasProperty("exactZoom") ? zoom >= threshold
                : MapLabelLayout.eligible(zoom, threshold, previouslyVisible);
    }

    /**
     * Buildings are added first and indexed by id and by name so POIs can be matched to them. A
     * POI linked by linkedBuildingId, or one lying inside a same-named building footprint, shares
     * that building's entityGroup when the trimmed names match ignoring case. Synchronized with
     * the other users of bitmapCache.
     */
    public synchronized Prepared prepare(List<ZallenoPoi> pois, List<ZallenoBuilding> buildings,
                                         CategoryDisplayRules rules) {
        List<Feature> features = new ArrayList<>(); Map<String, Bitmap> images = new LinkedHashMap<>();
        Map<String, Item> items = new HashMap<>();
        Map<Long, ZallenoBuilding> byId = new HashMap<>();
        Map<String, List<ZallenoBuilding>> byName = new HashMap<>();
        // Buildings without footprint points, or rejected by the label policy, get no feature and
        // cannot be matched by POIs.
        for (ZallenoBuilding b : buildings) if (!b.getPoints().isEmpty()
                && FeatureDisplayPolicy.buildingLabelEligible(
                b.getName(), b.getBuildingClass(), b.isLabelVerified())) {
            byId.put(b.getId(), b);
            byName.computeIfAbsent(b.getName(), k -> new ArrayList<>()).add(b);
            ZallenoLatLng c = anchor(BuildingDestination.center(b.getPoints()), b.getDisplay());
            add(features, images, items, b.getId(), true, b.getBuildingClass(), b.getName(), c,
                    rules.resolve("building", b.getBuildingClass(), true, c.getLatitude(),
                            b.getDisplay()), rules, 99.0);
        }
        for (ZallenoPoi p : pois) {
            ZallenoLatLng c = anchor(p.getLocation(), p.getDisplay());
            ZallenoBuilding duplicate = null;
            // Only a numeric linkedBuildingId is used; other values fall through to name matching.
            Object link = p.getDisplay().get("linkedBuildingId");
            if (link instanceof Number) duplicate = byId.get(((Number) link).longValue());
            // Name matching is the fallback for non-blank names only, and it takes the first
            // same-named building whose footprint contains the POI location.
            if (duplicate == null && !p.getName().trim().isEmpty()) {
                for (ZallenoBuilding b : byName.getOrDefault(p.getName(), Collections.emptyList())) {
                    if (BuildingDestination.contains(b.getPoints(), p.getLocation())) { duplicate = b; break; }
                }
            }
            // add can reject the POI, so the size comparison tells whether a new feature was
            // appended.
            int before = features.size();
            add(features, images, items, p.getId(), false, p.getCategory(), p.getName(), c,
                    rules.resolve("poi", p.getCategory(), true, c.getLatitude(), p.getDisplay()), rules,
                    99.0);
            // For example, POI "Mall " and building "mall" with id 42 give the POI entityGroup
            // "building:42", the same group the building set for itself.
            if (features.size() > before && duplicate != null
                    && p.getName().trim().equalsIgnoreCase(duplicate.getName().trim())) {
                features.get(features.size() - 1).addStringProperty("entityGroup", "building:" + duplicate.getId());
            }
        }
        // Evicts least recently used bitmaps until the cache is at most 8 MiB and at most 512
        // entries. With 600 small entries, at least 88 go.
        long bytes = 0;
        for (Bitmap bitmap : bitmapCache.values()) bytes += bitmap.getAllocationByteCount();
        Iterator<Map.Entry<String, Bitmap>> it = bitmapCache.entrySet().iterator();
        while (it.hasNext() && (bytes > 8L * 1024 * 1024 || bitmapCache.size() > 512)) {
            bytes -= it.next().getValue().getAllocationByteCount();
            it.remove();
        }
        // Key order is stable between calls; "building:" keys sort ahead of "poi:" keys.
        features.sort(Comparator.comparing(feature -> feature.getStringProperty("key")));
        return new Prepared(images, items, features);
    }

    /**
     * Turns each Point feature that has a nameZoom into an area label with its own icon and
     * per-theme text keys. Items map "area:<areaId>" to the area id and name. Synchronized because
     * it uses bitmapCache.
     */
    public synchronized Prepared prepareAreas(FeatureCollection collection) {
        List<Feature> features = new ArrayList<>(); Map<String, Bitmap> images = new HashMap<>();
        Map<String, Item> items = new HashMap<>();
        for (Feature source : Objects.requireNonNull(collection.features())) {
            // Only point areas with a name zoom are labelled.
            if (!source.hasProperty("nameZoom") || !(source.geometry() instanceof Point)) continue;
            String name = source.getStringProperty("name"), areaId = source.getStringProperty("areaId");
            String key = "area:" + areaId;
            String category = source.getStringProperty("categoryIcon");
            String ui = "poi:" + category; boolean custom = source.getBooleanProperty("customCategoryIcon");
            int fallback = Color.parseColor(source.getStringProperty("categoryColor"));
            MapMarkerArt art = MapMarkerArt.get(getContext());
            String artId = art.key("area", source.getStringProperty("mapArtCategory"), category, custom);
            // The hash covers every input that affects the drawn icon, so a cached bitmap is
            // reused only for identical art.
            String iconKey = "area-icon-" + hash(artId + "|" + ui + "|" + custom + "|" + fallback
                    + "|" + source.getStringProperty("categoryGlyph"));
            Bitmap icon = bitmapCache.get(iconKey);
            // Prefer generated art, then bundled UI icons for non-custom categories, then a drawn
            // glyph.
            if (icon == null) {
                // Prefer generated art, then bundled UI icons for non-custom categories, then a drawn glyph.
                icon = art.bitmap(artId, density);
                if (icon == null && !custom) icon = UiIcons.bitmap(getContext(), ui, density);
                if (icon == null) {
                    icon = CategoryIconBitmap.create(source.getStringProperty("categoryGlyph"),
                            fallback, density);
                }
                bitmapCache.put(iconKey, icon);
            }
            images.put(iconKey, icon);
            Feature f = Feature.fromGeometry(source.geometry(), null, key);
            f.addStringProperty("key", key); f.addStringProperty("areaId", areaId);
            f.addStringProperty("icon", iconKey); f.addBooleanProperty("building", false);
            // With the exact cutoff and minZoom equal to nameZoom, icon and name become eligible
            // together. A duplicateMin of 99 keeps the upper bound in Model.images open below zoom
            // 99.
            f.addBooleanProperty("exactZoom", true);
            f.addNumberProperty("minZoom", source.getNumberProperty("nameZoom"));
            f.addNumberProperty("nameZoom", source.getNumberProperty("nameZoom"));
            f.addNumberProperty("duplicateMin", 99); f.addNumberProperty("opacity", 1);
            // A sortKey of 5 gives a symbol sort key of 205 and a planner priority of 95.
            int sortKey = source.getNumberProperty("sortKey").intValue();
            f.addNumberProperty("sortKey", 200 + sortKey);
            f.addNumberProperty("priority", 100 - sortKey);
            // Areas use a fixed 14 dp lead between anchor and name instead of one derived from the
            // icon width.
            f.addNumberProperty("labelOffset", 14);
            f.addStringProperty("labelText", name);
            // Custom categories take the fallback color directly, while bundled ones ask UiIcons
            // first; either way MapMarkerArt may override it.
            int labelColor = art.color(artId, custom ? fallback
                    : UiIcons.color(getContext(), ui, fallback));
            f.addNumberProperty("labelColor", labelColor);
            // Only the keys are stored here; the bitmaps are drawn during layout with
            // drawWithIcon.
            for (boolean night : new boolean[] {false, true}) {
                f.addStringProperty(night ? "labelDark" : "label",
                        "area-text-" + hash(name + "|" + iconKey + "|" + night));
            }
            features.add(f); items.put(key, new Item(areaId, name));
        }
        return new Prepared(images, items, features);
    }

    /**
     * Reference comparison: passing the same instances again triggers no merge.
     */
    public void update(Prepared places, Prepared areas) {
        if (placeModel == places && areaModel == areas) return;
        placeModel = places; areaModel = areas; mergeModels();
    }

    /**
     * A selected area gets its own one-feature Prepared so it is labelled even when areaModel does
     * not contain it; mergeModels then drops that key from the other models.
     */
    public void selectArea(Feature area) {
        if (area == null && selectedAreaModel == null) return;
        selectedAreaKey = area == null ? "" : "area:" + area.getStringProperty("areaId");
        selectedAreaModel = area == null ? null : prepareAreas(FeatureCollection.fromFeatures(List.of(area)));
        mergeModels(); applyVisibility();
    }

    /**
     * With only places, the same instance passes through and its preparedAtNanos stays in the
     * layout key. Otherwise each merge creates a new Prepared, so the next layout never skips as
     * unchanged. Later models overwrite earlier ones on image or item key collisions.
     */
    private void mergeModels() {
        if (placeModel != null && areaModel == null && selectedAreaModel == null) { updateLayout(placeModel); return; }
        List<Feature> features = new ArrayList<>(); Map<String, Bitmap> images = new HashMap<>();
        Map<String, Item> items = new HashMap<>();
        for (Prepared base : new Prepared[] { placeModel, areaModel, selectedAreaModel }) {
            if (base == null) continue;
            images.putAll(base.images); items.putAll(base.items);
            for (Feature f : base.features) {
                // The selected area's copy from selectedAreaModel replaces any feature with the
                // same key from the places or areas.
                if (base != selectedAreaModel && selectedAreaKey.equals(f.getStringProperty("key"))) continue;
                features.add(f);
            }
        }
        updateLayout(new Prepared(images, items, features));
    }

    /**
     * A non-empty rule.reason rejects the entity, so no feature, image or item is added. Marker
     * icons are cached under a hash of the marker appearance, so equal-looking categories share
     * one bitmap.
     */
    private void add(List<Feature> features, Map<String, Bitmap> images, Map<String, Item> items, long id,
                     boolean building, String category, String name, ZallenoLatLng c,
                     FeatureDisplayPolicy.Result rule, CategoryDisplayRules rules, double duplicateMin) {
        if (!rule.reason.isEmpty()) return;
        String kind = building ? "building" : "poi";
        CategoryDisplayRules.Marker marker = rules.marker(getContext(), kind, category);
        int color = marker.color; String key = kind + ":" + id;
        String appearance = marker.key;
        String iconKey = "cart-icon-" + hash(appearance); Bitmap icon = bitmapCache.get(iconKey);
        if (icon == null) { icon = marker.bitmap(density); bitmapCache.put(iconKey, icon); }
        images.put(iconKey, icon);
        Feature f = Feature.fromGeometry(Point.fromLngLat(c.getLongitude(), c.getLatitude()), null, key);
        f.addStringProperty("key", key); f.addStringProperty("icon", iconKey);
        f.addNumberProperty("id", id); f.addBooleanProperty("building", building);
        f.addNumberProperty("minZoom", rule.iconZoom); f.addNumberProperty("nameZoom", rule.nameZoom);
        // MapLibre places symbols with lower symbol-sort-key first, so priority 80 gives 20 and is
        // placed ahead of priority 40, which gives 60.
        f.addNumberProperty("priority", rule.priority); f.addNumberProperty("sortKey", 100 - rule.priority);
        f.addNumberProperty("opacity", rule.subdued ? .55 : 1);
        f.addNumberProperty("duplicateMin", duplicateMin);
        // The mask drops alpha, so 0xFF3366CC becomes "#3366cc" for the dot layer's circle color.
        f.addStringProperty("color", String.format(Locale.ROOT, "#%06x", color & 0xffffff));
        // Non-legacy rules use an exact zoom cutoff.
        if (!"legacy".equals(rule.iconSource)) f.addBooleanProperty("exactZoom", true);
        if (rule.nameHidden()) f.addBooleanProperty("iconOnly", true);
        // Each building forms its own group; POIs join it only through prepare's duplicate check.
        if (building) f.addStringProperty("entityGroup", key);
        // The name lead is derived from the icon's displayed width in dp.
        f.addNumberProperty("labelOffset", MapLabelLayout.nameOffset(icon.getWidth() * MARKER_SCALE / density));
        // A name is attached only when the rule shows names and the policy accepts the name;
        // otherwise the feature has no label key and can only draw an icon.
        if (!rule.nameHidden() && (building ? FeatureDisplayPolicy.buildingNamed(name)
                : MapDisplayPolicy.named(name))) {
            f.addStringProperty("labelText", name); f.addNumberProperty("labelColor", color);
            for (boolean night : new boolean[] {false, true}) {
                f.addStringProperty(night ? "labelDark" : "label",
                        "cart-text-" + hash(textStyle(f) + "|" + name + "|" + appearance + "|" + night));
            }
        }
        features.add(f); items.put(key, new Item(id, building));
    }

    /**
     * Returns the first 12 bytes of the SHA-256 digest as 24 lowercase hex characters. Java
     * platforms must provide SHA-256, so the catch should never run.
     */
    private static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] hex = "0123456789abcdef".toCharArray(); char[] result = new char[24];
            for (int i = 0; i < 12; i++) { int b = bytes[i] & 0xff; result[i * 2] = hex[b >>> 4]; result[i * 2 + 1] = hex[b & 15]; }
            return new String(result);
        } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    /**
     * Runs once per style. It adds an empty source, then dots above the topmost line layer, icons
     * above dots and names above icons. Icons ignore other symbols for placement, while names take
     * part in collision.
     */
    private void install(Style style) {
        if (style.getSource(SOURCE) != null) return;
        style.addSource(new GeoJsonSource(SOURCE, FeatureCollection.fromFeatures(new Feature[0]),
                new GeoJsonOptions().withBuffer(256).withMaxZoom(18)));
        String topLine = null;
        for (Layer layer : style.getLayers()) if (layer instanceof LineLayer) topLine = layer.getId();
        // Dots start visible only in navigation; applyVisibility updates this when the mode
        // changes.
        CircleLayer dots = new CircleLayer(DOT, SOURCE).withProperties(
                PropertyFactory.visibility(navigation ? "visible" : "none"),
                PropertyFactory.circleRadius(1.8f),
                PropertyFactory.circleColor(Expression.get("color")),
                PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(.72f),
                PropertyFactory.circleOpacity(Expression.get("opacity")))
                .withFilter(Expression.eq(Expression.get("drawDot"), Expression.literal(true)));
        if (topLine == null) style.addLayer(dots); else style.addLayerAbove(dots, topLine);
        style.addLayerAbove(new SymbolLayer(ICON, SOURCE).withProperties(
                PropertyFactory.iconImage(Expression.get("icon")), PropertyFactory.iconSize(MARKER_SCALE),
                PropertyFactory.iconAllowOverlap(false), PropertyFactory.iconIgnorePlacement(true), PropertyFactory.iconPadding(2f),
                PropertyFactory.symbolSortKey(Expression.get("sortKey")), PropertyFactory.iconOpacity(Expression.get("opacity")))
                .withFilter(Expression.eq(Expression.get("drawIcon"), Expression.literal(true))), DOT);
        // Only features with a label key and drawName true show names; applyVisibility later swaps
        // the image property to the displayed theme.
        style.addLayerAbove(new SymbolLayer(NAME, SOURCE).withProperties(
                PropertyFactory.iconImage(Expression.get("label")), PropertyFactory.iconAnchor(Expression.get("nameAnchor")),
                PropertyFactory.iconOffset(Expression.get("nameOffset")),
                PropertyFactory.iconSize(Expression.get("nameSize")),
                PropertyFactory.iconAllowOverlap(false), PropertyFactory.iconIgnorePlacement(false), PropertyFactory.iconPadding(2f),
                PropertyFactory.symbolSortKey(Expression.get("sortKey")), PropertyFactory.iconOpacity(Expression.get("opacity")))
                .withFilter(Expression.all(Expression.has("label"),
                        Expression.eq(Expression.get("drawName"), Expression.literal(true)))), ICON);
    }

    /**
     * Works on a deep copy so the prepared feature stays unchanged between layouts. Side 0 puts
     * the name right of the icon, 1 below, 2 left and 3 above; anything else becomes 0.
     * icon-offset is multiplied by icon-size, so dividing by TEXT_SCALE keeps the gap at
     * labelOffset. For example, labelOffset 14 on side 0 gives [about 14.23, 0].
     */
    static Feature positionedLabel(Feature original, int candidate) {
        Feature copy = Feature.fromGeometry(original.geometry(), original.properties().deepCopy(),
                original.id());
        copy.addNumberProperty("nameSize", TEXT_SCALE);
        int side = candidate >= 0 && candidate < 4 ? candidate : 0;
        copy.addStringProperty("nameAnchor", side == 1 ? "top" : side == 3 ? "bottom"
                : side == 2 ? "right" : "left");
        JsonArray offset = new JsonArray();
        float lead = original.hasProperty("labelOffset") ? original.getNumberProperty("labelOffset").floatValue()
                : MapLabelLayout.nameOffset(0f);
        offset.add(side == 0 ? lead / TEXT_SCALE : side == 2 ? -lead / TEXT_SCALE : 0f);
        offset.add(side == 1 ? lead / TEXT_SCALE : side == 3 ? -lead / TEXT_SCALE : 0f);
        copy.addProperty("nameOffset", offset);
        return copy;
    }

    /**
     * Draws icon and name into one bitmap. Both label keys get a "-pair-<side>" suffix, so each
     * side has its own cache entry. At density 2, with a 40 px icon (half 12), labelOffset 14
     * (lead 28) and 100x30 px text, side 0 gives a 139x30 bitmap. The icon center is at (12, 15),
     * and the offset is [28.75, 0] dp, so the icon lands on the anchor point.
     */
    private synchronized void addPairedImage(Feature feature, Bitmap icon, MapLabelBitmap.ViewportLabel label,
                                             int side, boolean night, Map<String, Bitmap> images) {
        for (String property : new String[] { "label", "labelDark" }) {
            feature.addStringProperty(property, feature.getStringProperty(property) + "-pair-" + side);
        }
        String key = feature.getStringProperty(night ? "labelDark" : "label");
        float half = icon.getWidth() * MARKER_SCALE / 2f;
        float lead = feature.getNumberProperty("labelOffset").floatValue() * density;
        Bitmap combined = bitmapCache.get(key);
        if (combined == null) {
            Bitmap text = label.draw(night, feature.getNumberProperty("labelColor").intValue());
            float w = text.getWidth() * TEXT_SCALE, h = text.getHeight() * TEXT_SCALE;
            float x = side == 0 ? lead : side == 2 ? -lead - w : -w / 2f;
            float y = side == 1 ? lead : side == 3 ? -lead - h : -h / 2f;
            // The bitmap spans both the icon square [-half, half] and the text rectangle, each
            // measured from the icon center.
            float left = Math.min(-half, x), top = Math.min(-half, y);
            int width = (int) Math.ceil(Math.max(half, x + w) - left);
            int height = (int) Math.ceil(Math.max(half, y + h) - top);
            combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            combined.setDensity(icon.getDensity());
            Canvas canvas = new Canvas(combined);
            float anchorX = pairedAnchor(width, half, side, 0, 2);
            float anchorY = pairedAnchor(height, half, side, 1, 3);
            canvas.translate(anchorX, anchorY);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(icon, null, new RectF(-half, -half, half, half), paint);
            canvas.drawBitmap(text, null, new RectF(x, y, x + w, y + h), paint);
            // The text bitmap is drawn only into the combined image, so it is released right away.
            text.recycle();
            bitmapCache.put(key, combined);
        }
        images.put(key, combined);
        // The combined image is drawn at full size and centered; the offset moves its center so
        // the icon center sits on the feature point.
        feature.addStringProperty("nameAnchor", "center");
        feature.addNumberProperty("nameSize", 1);
        JsonArray offset = new JsonArray();
        offset.add((combined.getWidth() / 2f
                - pairedAnchor(combined.getWidth(), half, side, 0, 2)) / density);
        offset.add((combined.getHeight() / 2f
                - pairedAnchor(combined.getHeight(), half, side, 1, 3)) / density);
        feature.addProperty("nameOffset", offset);
    }

    /**
     * Gives the icon center along one axis: half from the start when the text lies on the positive
     * side, half from the end when it lies on the negative side, and the middle otherwise.
     */
    private static float pairedAnchor(int size, float half, int side, int positive, int negative) {
        return side == positive ? half : side == negative ? size - half : size / 2f;
    }

    private void commitLabels(Style style, Model next) { commitLabels(style, next.json); }

    /**
     * Returns false without touching the source when the JSON is unchanged. A real commit stamps
     * the time that progressive publication spaces itself against.
     */
    private boolean commitLabels(Style style, String json) {
        if (json.equals(sourceFrames.get(style))) return false;
        ((GeoJsonSource) style.getSource(SOURCE)).setGeoJson(json);
        sourceFrames.put(style, json);
        lastPlacePublicationMillis = SystemClock.uptimeMillis();
        return true;
    }

    /** True once a placement has been committed and no layout or upload is pending. */
    public boolean hasCommittedPlacement() {
        // Only snapshot mode and final upload commits set committedMillis, so progressive
        // publications alone do not count.
        return committedMillis > 0L && !layoutRunning && pendingStyle == null;
    }

    /** Draws the committed label frame onto the canvas and returns the number of images drawn. */
    public int paintSnapshot(Canvas canvas) {
        int painted = 0;
        if (map == null || model == null) return painted;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (Feature feature : model.features) {
            if (!(feature.geometry() instanceof Point)) continue;
            boolean named = feature.getBooleanProperty("drawName");
            boolean marked = feature.getBooleanProperty("drawIcon");
            if (!named && !marked) continue;
            String key = feature.getStringProperty(named ? (dark ? "labelDark" : "label") : "icon");
            Bitmap art = model.images.get(key);
            if (art == null) continue;
            Point point = (Point) feature.geometry();
            android.graphics.PointF position = map.getProjection().toScreenLocation(
                    new org.maplibre.android.geometry.LatLng(point.latitude(), point.longitude()));
            float scale = named ? feature.getNumberProperty("nameSize").floatValue() : MARKER_SCALE;
            float width = art.getWidth() * scale, height = art.getHeight() * scale;
            String anchor = named ? feature.getStringProperty("nameAnchor") : "center";
            float x = position.x, y = position.y;
            if (named) {
                JsonArray offset = feature.getProperty("nameOffset").getAsJsonArray();
                x += offset.get(0).getAsFloat() * density * scale;
                y += offset.get(1).getAsFloat() * density * scale;
            }
            // A "left" anchor puts the point at the image's left edge and "right" at its right
            // edge; anything else centers the image.
            float left = x - ("left".equals(anchor) ? 0f : "right".equals(anchor) ? width : width / 2f);
            float top = y - ("top".equals(anchor) ? 0f : "bottom".equals(anchor) ? height : height / 2f);
            RectF bounds = new RectF(left, top, left + width, top + height);
            if (!RectF.intersects(visibleViewport(), bounds)) continue;
            paint.setAlpha(Math.round(255 * feature.getNumberProperty("opacity").floatValue()));
            canvas.drawBitmap(art, null, bounds, paint);
            painted++;
        }
        return painted;
    }

    public void update(Prepared next) {
        if (next != null && placeModel != next) {
            placeModel = next;
            mergeModels();
        }
    }

    /**
     * Records the input as rawModel even when layout cannot run, so a later pass uses it. While
     * moving, new data is placed on the next animation frame instead of waiting for the debounce.
     * Otherwise it lays out at once.
     */
    private void updateLayout(Prepared next) {
        if (next == null || map == null || map.getStyle() == null) return;
        boolean newData = rawModel != next;
        rawModel = next;
        if (viewportMoving) {
            if (newData && !detailsDeferred) {
                // While moving, new data is placed on the next animation frame.
                removeCallbacks(viewportPlacement);
                placementQueued = true;
                postOnAnimation(viewportPlacement);
            } else {
                viewportChanged();
            }
            return;
        }
        layout(next);
    }

    /**
     * Builds a frame in four hops. The worker filters eligible features, the UI thread projects
     * them in slices, and the worker plans and renders bitmaps. The UI thread then checks the
     * result against current state and commits or uploads it.
     */
    private void layout(Prepared next) {
        if (detailsDeferred || map == null || map.getStyle() == null) return;
        if (layoutRunning) { layoutPending = true; return; }
        RectF rect = new RectF(visibleViewport());
        // A viewport under 1 px wide or tall, for example before the view is measured, produces no
        // layout.
        if (rect.width() < 1f || rect.height() < 1f) return;
        Style style = map.getStyle();
        CameraPosition camera = map.getCameraPosition();
        String selection = selectedAreaKey.isEmpty() ? selectedKey : selectedAreaKey;
        MapLabelBitmap.ViewportMode labelMode = labelMode(camera.zoom, navigation);
        // The camera is not part of the key; it is compared separately so small moves can reuse
        // the last layout.
        String viewKey = next.preparedAtNanos + ":" + rect + ":" + dark + ":"
                + labelMode + ":" + selection;
        if (viewKey.equals(layoutKey) && layoutCamera != null) {
            if (camera.equals(layoutCamera)) return;
            // While moving, skip relayout for small camera changes that shift the previous origin
            // by less than 18% of the viewport.
            if (viewportMoving && Math.abs(camera.zoom - layoutCamera.zoom) < .18
                    && Math.abs(camera.tilt - layoutCamera.tilt) < 3
                    && Math.abs(Math.IEEEremainder(camera.bearing - layoutCamera.bearing, 360)) < 8) {
                // On a 1080 px wide viewport, the previous camera target must have moved 194.4 px
                // or more horizontally, or 18% of the height vertically, to force a new pass.
                android.graphics.PointF previousOrigin = map.getProjection().toScreenLocation(layoutCamera.target);
                if (Math.abs(previousOrigin.x - layoutOrigin.x) < rect.width() * .18f
                        && Math.abs(previousOrigin.y - layoutOrigin.y) < rect.height() * .18f) return;
            }
        }
        android.graphics.PointF origin = map.getProjection().toScreenLocation(camera.target);
        // The ticket ties every later step to this run; bind or a newer layout bumps
        // layoutGeneration and makes them stale.
        layoutRunning = true; layoutPending = false; long ticket = ++layoutGeneration;
        long started = SystemClock.uptimeMillis();
        layoutStartedMillis = started;
        // The meters-per-pixel scale at the camera latitude is passed to the planner.
        double zoom = camera.zoom, scale = MapDisplayPolicy.scaleMeters(zoom, camera.target.getLatitude());
        boolean night = dark; boolean navigating = navigation;
        // Small camera changes let the planner keep previously visible labels.
        boolean retainVisible = !navigating && layoutCamera != null
                && Math.abs(camera.zoom - layoutCamera.zoom) < .12
                && Math.abs(camera.tilt - layoutCamera.tilt) < 2
                && Math.abs(Math.IEEEremainder(camera.bearing - layoutCamera.bearing, 360)) < 5;
        // Outside navigation, the previous sides and both eligibility key sets come from the
        // labels displayed now.
        Map<String, Integer> previous = new HashMap<>();
        if (navigating) previous.putAll(previousSides);
        else displayedPlaces.forEach((key, label) -> previous.put(key, label.side));
        Set<String> icons = navigating ? new HashSet<>(previousIcons) : previous.keySet();
        Set<String> names = navigating ? new HashSet<>(previousNames) : previous.keySet();
        List<MapLabelLayout.Candidate> candidates = new ArrayList<>();
        List<CompactLabelPlacement.Box> reserved = new ArrayList<>();
        // Obstacles and viewport are converted to dp, the unit the planner works in.
        if (obstacles != null) for (RectF box : obstacles.get())
            reserved.add(new CompactLabelPlacement.Box(
                    box.left / density, box.top / density, box.right / density, box.bottom / density));
        CompactLabelPlacement.Box bounds = new CompactLabelPlacement.Box(
                rect.left / density, rect.top / density, rect.right / density, rect.bottom / density);
        // The candidate margin comes from MapLabelLayout.markerViewport applied to the viewport,
        // not from the viewport itself.
        CompactLabelPlacement.Box ahead = MapLabelLayout.markerViewport(bounds);
        lastProjectionMaxNanos = 0L;
        try {
            layoutWorker.execute(() -> {
                int indexed = next.features.size();
                List<Feature> projected = new ArrayList<>();
                // Sized for every feature, but only the first projected.size() * 2 slots are
                // filled.
                double[] coordinates = new double[indexed * 2];
                for (Feature feature : next.features) {
                    String key = feature.getStringProperty("key");
                    // A feature must be icon-eligible, and outside navigation it also needs either
                    // iconOnly or an eligible name.
                    if (!(feature.geometry() instanceof Point) || !eligible(feature, "minZoom", zoom, icons.contains(key))) continue;
                    if (!(navigating || feature.hasProperty("iconOnly") || feature.hasProperty("label")
                            && eligible(feature, "nameZoom", zoom, names.contains(key)))) continue;
                    Point point = (Point) feature.geometry();
                    int at = projected.size() * 2;
                    // Coordinates are projected later in per-frame batches on the UI thread.
                    coordinates[at] = point.latitude(); coordinates[at + 1] = point.longitude();
                    projected.add(feature);
                }
                // Screen positions, in pixels relative to the layout origin, with two slots per
                // projected feature.
                double[] output = new double[projected.size() * 2];
                postOnAnimation(new Runnable() {
                    int index; double[] batch = new double[0]; double[] pixels = new double[0];
                    @Override public void run() {
                        // Only the current ticket may clear layoutRunning; a stale step leaves it
                        // to the newer run.
                        if (ticket != layoutGeneration || map == null || map.getStyle() != style) {
                            if (ticket == layoutGeneration) layoutRunning = false;
                            return;
                        }
                        if (detailsDeferred) { layoutRunning = false; return; }
                        if (index < output.length) {
                            // Project one slice per frame to keep frames short.
                            long frameStart = System.nanoTime();
                            // Projects 256 points per frame while moving and 512 when settled. For
                            // 700 settled features, that is 1024 doubles in the first frame and
                            // 376 in the second.
                            int length = Math.min(output.length - index,
                                    (viewportMoving ? 256 : 512) * 2);
                            if (batch.length != length) { batch = new double[length]; pixels = new double[length]; }
                            System.arraycopy(coordinates, index, batch, 0, length);
                            org.maplibre.android.maps.Projection projection = map.getProjection();
                            projection.toScreenLocations(batch, pixels);
                            android.graphics.PointF shifted = projection.toScreenLocation(camera.target);
                            // Undo camera movement since the layout started so all slices share one origin.
                            double dx = shifted.x - origin.x, dy = shifted.y - origin.y;
                            for (int i = 0; i < pixels.length; i += 2) {
                                output[index + i] = pixels[i] - dx; output[index + i + 1] = pixels[i + 1] - dy;
                            }
                            index += length;
                            lastProjectionMaxNanos = Math.max(lastProjectionMaxNanos,
                                    System.nanoTime() - frameStart);
                        }
                        // Keeps reposting until every slice is projected, then hands planning back
                        // to the worker.
                        if (index < output.length) { postOnAnimation(this); return; }
                        try {
                        layoutWorker.execute(() -> {
                        Map<String, Feature> indexed = new HashMap<>();
                        for (int i = 0; i < projected.size(); i++) {
                            float x = (float) (output[i * 2] / density);
                            float y = (float) (output[i * 2 + 1] / density);
                            // Non-finite positions, such as points behind a tilted camera, and
                            // points outside the candidate margin are skipped.
                            if (!Float.isFinite(x) || !Float.isFinite(y)
                                    || x < ahead.left || x > ahead.right
                                    || y < ahead.top || y > ahead.bottom) continue;
                            Feature feature = projected.get(i);
                            String key = feature.getStringProperty("key");
                            Bitmap icon = next.images.get(feature.getStringProperty("icon"));
                            boolean hasName = feature.hasProperty("label");
                            boolean named = hasName && eligible(feature, "nameZoom", zoom, names.contains(key));
                            // The footprint is 22 dp for areas, 20 dp when the icon bitmap is
                            // missing, and otherwise the icon's displayed width. Name eligibility
                            // is checked again against the previously shown names.
                            candidates.add(new MapLabelLayout.Candidate(key, feature.hasProperty("entityGroup")
                                            ? feature.getStringProperty("entityGroup") : "", x, y, 0f, 0f,
                                    feature.hasProperty("areaId") ? 22f
                                            : (icon == null ? 20f
                                            : icon.getWidth() * MARKER_SCALE / density),
                                    feature.getNumberProperty("priority").intValue(),
                                    feature.getBooleanProperty("building"), true, named,
                                    hasName, feature.hasProperty("iconOnly")));
                            indexed.put(key, feature);
                        }
                        // A copy, so text bitmaps added for this frame leave the prepared icon map
                        // unchanged.
                        Map<String, Bitmap> images = new HashMap<>(next.images);
                        // The measure callback runs only for named candidates, so unnamed ones
                        // never build a text layout.
                        Map<String, MapLabelLayout.Mark> placed = MapLabelLayout.plan(candidates, bounds,
                                reserved, previous, selection, scale, !navigating, retainVisible,
                                c -> c.named ? measureName(c, indexed.get(c.key), labelMode) : c);
                        List<Feature> features = new ArrayList<>();
                        for (Feature original : next.features) {
                            String key = original.getStringProperty("key");
                            MapLabelLayout.Mark mark = placed.get(key);
                            // Features the plan left out, or placed without an icon or dot, are
                            // not in the frame.
                            if (mark == null || (!mark.icon && !mark.dot)) continue;
                            boolean area = original.hasProperty("areaId"), named = mark.side >= 0;
                            // Outside navigation, a named place draws its icon and name as one image.
                            boolean paired = !area && !navigating && named;
                            Feature f = positionedLabel(original, mark.side);
                            f.addBooleanProperty("drawName", named);
                            // A paired name carries the icon inside its image, and a named area
                            // draws its icon into the text bitmap, so neither shows a separate
                            // icon.
                            f.addBooleanProperty("drawIcon", mark.icon && !paired && (!area || !named));
                            // Dots appear only in navigation and never for areas.
                            f.addBooleanProperty("drawDot", !area && navigating && (mark.dot || mark.icon));
                            f.addStringProperty("displayReason", mark.reason);
                            features.add(f);
                            if (!named) continue;
                            MapLabelBitmap.ViewportLabel label = textLayout(original, labelMode);
                            // The variant suffix gives each text layout variant its own image key.
                            for (String property : new String[] { "label", "labelDark" }) {
                                f.addStringProperty(property, f.getStringProperty(property) + "-" + label.variant());
                            }
                            Bitmap icon = next.images.get(f.getStringProperty("icon"));
                            if (paired) {
                                addPairedImage(f, icon, label, mark.side, night, images);
                                continue;
                            }
                            String id = f.getStringProperty(night ? "labelDark" : "label");
                            // The bitmap cache is shared with other threads.
                            synchronized (ScreenMapLabels.this) {
                                Bitmap text = bitmapCache.get(id);
                                if (text == null) {
                                    int color = f.getNumberProperty("labelColor").intValue();
                                    text = area ? label.drawWithIcon(night, color, icon)
                                            : label.draw(night, color);
                                    bitmapCache.put(id, text);
                                }
                                images.put(id, text);
                            }
                        }
                        // Applies the same 8 MiB and 512 entry limit as prepare, since this run
                        // may have added many text bitmaps.
                        synchronized (ScreenMapLabels.this) {
                            long bytes = 0;
                            for (Bitmap bitmap : bitmapCache.values()) bytes += bitmap.getAllocationByteCount();
                            Iterator<Map.Entry<String, Bitmap>> it = bitmapCache.entrySet().iterator();
                            while (it.hasNext() && (bytes > 8L * 1024 * 1024
                                    || bitmapCache.size() > 512)) {
                                bytes -= it.next().getValue().getAllocationByteCount();
                                it.remove();
                            }
                        }
                        // Ordered non-prefetched first, then by descending priority, so
                        // progressive publication and image upload start with the most important
                        // labels.
                        Map<String, PlaceLabelProgress.Label> places = new LinkedHashMap<>();
                        if (!navigating) {
                            String imageKey = night ? "labelDark" : "label";
                            features.stream().filter(feature -> feature.getBooleanProperty("drawName")
                                            || feature.getBooleanProperty("drawIcon"))
                                    // Prefetched names go last; otherwise higher priority comes first.
                                    .sorted(Comparator.<Feature, Boolean>comparing(feature ->
                                                    feature.getStringProperty("displayReason")
                                                            .equals("prefetched_name"))
                                            .thenComparingInt(feature ->
                                                    -feature.getNumberProperty("priority").intValue()))
                                    .forEach(feature -> {
                                        String key = feature.getStringProperty("key");
                                        // Named places are published with their label image, which
                                        // for paired labels already contains the icon; others use
                                        // the icon image.
                                        String image = feature.getStringProperty(
                                                feature.getBooleanProperty("drawName")
                                                        ? imageKey : "icon");
                                        places.put(key, new PlaceLabelProgress.Label(
                                                image, feature.toJson(), placed.get(key).side));
                                    });
                        }
                        // Navigation publishes every feature at once; otherwise the source JSON is
                        // built from the ordered places.
                        String json = navigating ? FeatureCollection.fromFeatures(features).toJson()
                                : PlaceLabelProgress.geoJson(places);
                        Model prepared = new Model(json, images, next.items, features);
                        Map<String, Bitmap> wanted = prepared.images(night, zoom, navigating);
                        // Final check on the UI thread, since theme, data or camera may have
                        // changed while the worker ran.
                        post(() -> {
                            if (ticket != layoutGeneration || map == null || map.getStyle() != style) {
                                if (ticket == layoutGeneration) layoutRunning = false;
                                return;
                            }
                            layoutRunning = false;
                            if (detailsDeferred) return;
                            // Newer data arrived during the run, so the latest rawModel is laid
                            // out instead.
                            if (rawModel != next) { updateLayout(rawModel); return; }
                            if (night != dark || navigating != navigation) {
                                updateLayout(rawModel); return;
                            }
                            // The captured zoom rejects a layout that raced a fast camera change.
                            if (Math.abs(map.getCameraPosition().zoom - zoom) > .28
                                    // Crossing the close-zoom threshold changes the text layouts.
                                    || labelMode(map.getCameraPosition().zoom, navigating) != labelMode) {
                                viewportChanged(); return;
                            }
                            // Saved even outside navigation, but layout reads them only in
                            // navigation mode.
                            previousSides.clear(); previousIcons.clear(); previousNames.clear();
                            for (Map.Entry<String, MapLabelLayout.Mark> entry : placed.entrySet()) {
                                MapLabelLayout.Mark mark = entry.getValue();
                                if (mark.icon || mark.dot) previousIcons.add(entry.getKey());
                                if (mark.side >= 0) {
                                    previousSides.put(entry.getKey(), mark.side);
                                    previousNames.add(entry.getKey());
                                }
                            }
                            layoutKey = viewKey; layoutCamera = camera; layoutOrigin = origin;
                            lastLayoutMillis = SystemClock.uptimeMillis() - started;
                            if (snapshotMode) {
                                // Snapshot mode commits directly without uploading to the style.
                                model = prepared;
                                committedMillis = SystemClock.uptimeMillis();
                            } else {
                                upload(prepared, wanted, places);
                            }
                            // Runs another pass when a request came in during the run, or when the
                            // theme flipped between this check and upload.
                            if (layoutPending || night != dark) viewportChanged();
                        });
                        });
                        } catch (RejectedExecutionException ignored) { layoutRunning = false; }
                    }
                });
            });
        } catch (RejectedExecutionException ignored) { layoutRunning = false; }
    }

    /**
     * Brings a finished frame onto the style through the work queue. An identical pending request
     * is ignored. If the source already holds the JSON and every image is uploaded, only the
     * displayed state is updated; otherwise images are staged before the source commit.
     */
    private void upload(Model next, Map<String, Bitmap> wanted,
                        Map<String, PlaceLabelProgress.Label> places) {
        if (next == null || map == null || map.getStyle() == null) return;
        Style style = map.getStyle(); install(style);
        boolean nextDark = dark;
        if (style == pendingStyle && nextDark == pendingDark && next.json.equals(pendingJson)
                && pendingImages.equals(wanted.keySet())) return;
        // Each upload invalidates the previous upload's steps through generation.
        long token = ++generation;
        Set<String> known = uploaded.computeIfAbsent(style, k -> new LinkedHashSet<>());
        if (next.json.equals(sourceFrames.get(style)) && known.containsAll(wanted.keySet())) {
            pendingStyle = null; pendingJson = null; pendingModel = null;
            annotationWork.submit(1, () -> {
                if (token != generation || map == null || map.getStyle() != style) return true;
                model = next; displayedImages = wanted.keySet(); displayedPlaces = places;
                displayedThemes.put(style, nextDark);
                applyVisibility(); committedMillis = SystemClock.uptimeMillis();
                trimDisplayedImages(); return true;
            }); return;
        }
        pendingStyle = style; pendingJson = next.json; pendingDark = nextDark; pendingModel = next; pendingImages = new HashSet<>(wanted.keySet());
        // Images of ordered places come first, then the rest, so the most important labels' images
        // are uploaded earliest.
        Map<String, Bitmap> ordered = new LinkedHashMap<>();
        for (PlaceLabelProgress.Label label : places.values()) {
            if (wanted.containsKey(label.image)) ordered.put(label.image, wanted.get(label.image));
        }
        ordered.putAll(wanted);
        List<Map.Entry<String, Bitmap>> pending = new ArrayList<>();
        for (Map.Entry<String, Bitmap> e : ordered.entrySet()) {
            if (!known.contains(e.getKey())) pending.add(e);
        }
        // One step per frame: publish a progressive subset, or upload an image batch, or commit.
        // It returns true once committed or stale, and false while work remains.
        annotationWork.submit(1, new BooleanSupplier() {
        int index;
        @Override public boolean getAsBoolean() {
            if (token != generation || map == null || map.getStyle() != style) return true;
            long start = System.nanoTime();
            // Progressive publishing runs only when there are places and the displayed theme
            // matches, or when nothing has been displayed on this style yet.
            boolean progressive = !places.isEmpty()
                    && displayedThemes.getOrDefault(style, nextDark) == nextDark;
            // At least 64 ms apart, PlaceLabelProgress.ready adds up to 8 new places whose images
            // are already uploaded to those on display.
            if (progressive && !places.equals(displayedPlaces)
                    && SystemClock.uptimeMillis() - lastPlacePublicationMillis
                    >= PLACE_PUBLICATION_INTERVAL_MILLIS) {
                Map<String, PlaceLabelProgress.Label> ready = PlaceLabelProgress.ready(
                        places, displayedPlaces, known, NEW_PLACES_PER_PUBLICATION);
                if (!ready.isEmpty() && commitLabels(style, PlaceLabelProgress.geoJson(ready))) {
                    model = next; displayedPlaces = ready;
                    displayedThemes.put(style, nextDark); applyVisibility();
                    ++progressivePlacePublications;
                    return false;
                }
            }
            // ImageUploadBudget decides how many images fit into one frame and learns from the
            // recorded upload times.
            java.util.HashMap<String, Bitmap> batch = new java.util.HashMap<>();
            long bytes = 0;
            while (index < pending.size()) {
                Map.Entry<String, Bitmap> e = pending.get(index);
                long next = e.getValue().getByteCount();
                if (!uploadBudget.allows(bytes, batch.size(), next, 1)) break;
                ++index; bytes += next; batch.put(e.getKey(), e.getValue());
            }
            if (!batch.isEmpty()) {
                long uploadStart = System.nanoTime();
                style.addImages(batch);
                uploadBudget.record(bytes, System.nanoTime() - uploadStart); known.addAll(batch.keySet()); return false;
            }
            if (index < pending.size()) return false;
            // After all images are uploaded, stepping continues through progressive publications
            // until every place is displayed, unless the source already holds the final JSON.
            if (progressive && !places.equals(displayedPlaces)
                    && !next.json.equals(sourceFrames.get(style))) return false;
            // Final commit: the full frame's JSON and images become the displayed state.
            pendingStyle = null; pendingJson = null; pendingModel = null; model = next;
            displayedImages = wanted.keySet(); displayedPlaces = places;
            commitLabels(style, next);
            displayedThemes.put(style, nextDark);
            applyVisibility();
            updateNanos = System.nanoTime() - start;
            committedMillis = SystemClock.uptimeMillis();
            trimDisplayedImages();
            return true;
        }
        });
    }

    /**
     * Removes uploaded images that are not displayed, oldest upload first and at most 4 per step.
     * While moving, 24 extra images stay. For example, with 60 uploaded and 30 displayed while
     * moving, the limit is 54, so 4 and then 2 are removed.
     */
    private void trimDisplayedImages() {
        // Skipped while an upload is pending, so images it still needs are never removed.
        if (annotationWork == null || map == null || map.getStyle() == null || pendingStyle != null) return;
        Style style = map.getStyle(); Set<String> known = uploaded.get(style);
        if (known == null || known.size() <= displayedImages.size()
                + (viewportMoving ? MOVING_IMAGE_HISTORY : 0)) return;
        long token = generation;
        Iterator<String> obsolete = new ArrayList<>(known).iterator();
        annotationWork.submit(2, () -> {
            if (token != generation || map == null || map.getStyle() != style || pendingStyle != null) {
                return true;
            }
            // Recomputed each step because the moving state can change between frames.
            int limit = displayedImages.size()
                    + (viewportMoving ? MOVING_IMAGE_HISTORY : 0);
            int removed = 0;
            while (known.size() > limit && obsolete.hasNext() && removed < 4) {
                String id = obsolete.next();
                if (displayedImages.contains(id)) continue;
                style.removeImage(id); known.remove(id); ++removed;
            }
            return known.size() <= limit || !obsolete.hasNext();
        });
    }

    /**
     * Restyles the layers only when the displayed theme, navigation flag or selection changed for
     * this style. The selected key gets sort key -1 so it is placed before everything else.
     */
    private void applyVisibility() {
        if (map == null || map.getStyle() == null) return;
        Style style = map.getStyle(); if (style.getSource(SOURCE) == null) return;
        boolean displayedDark = displayedThemes.getOrDefault(style, dark);
        String selection = selectedAreaKey.isEmpty() ? selectedKey : selectedAreaKey;
        String frame = displayedDark + ":" + navigation + ":" + selection;
        if (frame.equals(visibilityFrames.get(style))) return;
        visibilityFrames.put(style, frame);
        Expression order = Expression.switchCase(
                Expression.eq(Expression.get("key"), Expression.literal(selection)),
                Expression.literal(-1), Expression.get("sortKey"));
        // In navigation, opacity is scaled by 0.88 for priority 75 and up and by 0.46 below. A
        // subdued 0.55 feature with priority 50 ends at about 0.25.
        Expression opacity = navigation ? Expression.product(Expression.get("opacity"),
                Expression.switchCase(Expression.gte(Expression.get("priority"), Expression.literal(75)),
                        Expression.literal(.88f), Expression.literal(.46f))) : Expression.get("opacity");
        String markerVisibility = navigation ? "visible" : "none";
        style.getLayer(ICON).setProperties(PropertyFactory.symbolSortKey(order),
                PropertyFactory.iconOpacity(opacity));
        style.getLayer(DOT).setProperties(PropertyFactory.visibility(markerVisibility),
                PropertyFactory.circleOpacity(opacity),
                PropertyFactory.circleStrokeOpacity(opacity));
        SymbolLayer names = (SymbolLayer) style.getLayerAs(NAME);
        names.setProperties(PropertyFactory.symbolSortKey(order));
        // Names use the theme whose images were last displayed.
        names.setProperties(PropertyFactory.iconImage(Expression.get(displayedDark ? "labelDark" : "label")),
                PropertyFactory.iconOpacity(opacity));
    }

    /**
     * Returns the item of the first rendered feature whose key the committed model knows, or null
     * outside the visible viewport.
     */
    public Item hit(float x, float y) {
        if (model == null || map == null || !visibleViewport().contains(x, y)) return null;
        for (Feature feature : map.queryRenderedFeatures(new PointF(x, y), NAME, ICON, DOT)) {
            Item item = model.items.get(feature.getStringProperty("key"));
            if (item != null) return item;
        }
        return null;
    }

    /** Returns the labelled items rendered within a touch tolerance around the point. */
    public List<Item> hits(float x, float y) {
        if (model == null || map == null || !visibleViewport().contains(x, y)) return Collections.emptyList();
        Map<String, Item> found = new LinkedHashMap<>();
        // Searches a 20 dp square around the point. Keys are deduplicated in first-seen order,
        // since one place can render in several layers.
        for (Feature feature : map.queryRenderedFeatures(new RectF(x - 10f * density, y - 10f * density,
                x + 10f * density, y + 10f * density), NAME, ICON, DOT)) {
            String key = feature.getStringProperty("key");
            Item item = model.items.get(key);
            if (item != null) found.put(key, item);
        }
        return new ArrayList<>(found.values());
    }

    /**
     * Reads ids from rendered building features in the visible viewport, so only buildings
     * currently drawn are counted.
     */
    public Set<Long> visibleBuildingIds() {
        Set<Long> result = new HashSet<>();
        if (map == null || model == null) return result;
        for (Feature feature : map.queryRenderedFeatures(visibleViewport(), NAME, ICON, DOT)) {
            if (feature.getBooleanProperty("building")) result.add(feature.getNumberProperty("id").longValue());
        }
        return result;
    }

    /**
     * Duration in nanoseconds of the last final upload commit step.
     */
    public long lastDrawNanos() { return updateNanos; }
}
