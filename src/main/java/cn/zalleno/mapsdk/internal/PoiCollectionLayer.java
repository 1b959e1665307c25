/*
 * Shows editable points of interest from a collection server on a MapLibre map and sends taps and
 * long presses on them to an edit dialog. Each camera idle calls refresh, which bumps a generation
 * counter, cancels the running fetch and schedules load 250 ms later on the main thread. load
 * pages through the server on a single worker thread and posts the collected rows back, where they
 * are applied only if the generation still matches. paint turns the visible features into
 * per-feature label images and into the GeoJSON source behind a dot layer and a name layer. closed
 * and generation are volatile because the worker loop reads them.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

final class PoiCollectionLayer implements AutoCloseable {
    private final Context context;
    private final String server;
    private final MapLibreMap map;
    private final Consumer<String> message;
    private final Consumer<JSONObject> changed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * POI id to feature; insertion order is the order rows arrived and is kept in the GeoJSON
     * source.
     */
    private final Map<Long, Feature> visible = new LinkedHashMap<>();
    /**
     * POI id to the name|marker key whose label image is currently registered in the style, used
     * to skip rebuilding unchanged images.
     */
    private final Map<Long, String> labels = new HashMap<>();
    /**
     * Held as one instance so removeCallbacks in refresh can find and drop an already scheduled
     * load.
     */
    private final Runnable fetch = this::load;
    private final MapLibreMap.OnCameraIdleListener camera = this::refresh;
    private CategoryDisplayRules rules = new CategoryDisplayRules(null);
    private volatile boolean closed;
    /**
     * Incremented on every refresh, edit result and close; a fetch captures it as a token and its
     * results are dropped once it no longer matches.
     */
    private volatile long generation;
    private Future<?> pending;
    private AlertDialog editor;
    /**
     * Uptime in milliseconds before which singleTap swallows taps; set by edit.
     */
    private long ignoreTapUntil;

    /**
     * Requires the map style to be loaded already, since getStyle() is used without a null check.
     */
    PoiCollectionLayer(Context context, String server, MapLibreMap map, Consumer<String> message, Consumer<JSONObject> changed) {
        this.context = context;
        this.server = server;
        this.map = map;
        this.message = message;
        this.changed = changed;
        Style style = map.getStyle();
        style.addSource(new GeoJsonSource("editable-pois", FeatureCollection.fromFeatures(new Feature[0])));
        style.addLayer(new CircleLayer("editable-poi-dot", "editable-pois").withProperties(
                PropertyFactory.circleRadius(5f), PropertyFactory.circleColor("#1268e5"),
                PropertyFactory.circleStrokeColor("#ffffff"), PropertyFactory.circleStrokeWidth(1.5f)));
        // Each feature's label property names its own style image (set in paint); with overlap
        // off, colliding labels are hidden while the dots still draw.
        style.addLayer(new SymbolLayer("editable-poi-name", "editable-pois").withProperties(
                PropertyFactory.iconImage(Expression.get("label")), PropertyFactory.iconAllowOverlap(false),
                PropertyFactory.iconAnchor("left"), PropertyFactory.iconOffset(new Float[]{10f, 0f})));
        map.addOnCameraIdleListener(camera);
        refresh();
    }

    /**
     * Clearing the cache makes every cache key mismatch, so the next paint rebuilds and re-adds
     * every label image under its existing image id.
     */
    void setCategoryRules(CategoryDisplayRules rules) {
        this.rules = rules;
        labels.clear();
        paint();
    }

    /**
     * Debounces camera moves: three idles 100 ms apart cause a single load 250 ms after the last,
     * and the generation bump makes any result still in flight be ignored.
     */
    void refresh() {
        if (closed) return;
        generation++;
        // cancel(true) interrupts the worker, which the paging loop checks before each page.
        if (pending != null) pending.cancel(true);
        main.removeCallbacks(fetch);
        main.postDelayed(fetch, 250L);
    }

    private void load() {
        if (closed) return;
        // Snapshot of the generation; the worker and both posted callbacks compare against it.
        long token = generation;
        // Below zoom 15 the layer shows nothing and asks the user to zoom in instead of fetching a
        // large area.
        if (map.getCameraPosition().zoom < 15.0) {
            visible.clear();
            paint();
            message.accept(SdkUiText.text(context, "请放大地图，长按地点可编辑或删除"));
            return;
        }
        LatLngBounds b = map.getProjection().getVisibleRegion().latLngBounds;
        // Bounding box in west,south,east,north order.
        String box = b.getLonWest() + "," + b.getLatSouth() + "," + b.getLonEast() + "," + b.getLatNorth();
        pending = worker.submit(() -> {
            try {
                long after = 0;
                List<JSONObject> collected = new ArrayList<>();
                // Rows from all pages are gathered on the worker and copied into visible only
                // after the last page, so a half-loaded area is never drawn.
                while (!closed && generation == token && !Thread.currentThread().isInterrupted()) {
                    JSONObject response = CollectionClient.request(server, "/pois?bbox=" + box + "&after=" + after + "&limit=100", null);
                    JSONArray rows = response.getJSONArray("items");
                    for (int i = 0; i < rows.length(); i++) collected.add(rows.getJSONObject(i));
                    if (!response.optBoolean("hasMore")) {
                        main.post(() -> {
                            if (!closed && generation == token) {
                                visible.clear();
                                for (JSONObject row : collected) {
                                    Feature f = Feature.fromGeometry(Point.fromLngLat(row.optDouble("longitude"),
                                            row.optDouble("latitude")));
                                    f.addNumberProperty("id", row.optLong("id"));
                                    f.addStringProperty("name", row.optString("name"));
                                    f.addStringProperty("category", row.optString("category"));
                                    // A repeated id overwrites the earlier feature but keeps its
                                    // original position in the map.
                                    visible.put(row.optLong("id"), f);
                                }
                                paint();
                            }
                        });
                        return;
                    }
                    // Cursor paging: the first request uses after=0, and a reply with
                    // nextAfter=100 makes the next request use after=100.
                    long next = response.getLong("nextAfter");
                    // A cursor that does not advance would repeat the same page forever, so it
                    // ends the load with an error instead.
                    if (next <= after) throw new IllegalStateException("无效分页");
                    after = next;
                }
            } catch (Exception e) {
                main.post(() -> {
                    if (!closed && token == generation) {
                        visible.clear();
                        paint();
                        message.accept(e instanceof CollectionClient.AuthenticationRequired
                                ? SdkUiText.text(context, "请登录已获批维护权限的账号后编辑地点")
                                : SdkUiText.text(context, "地点加载失败，请移动地图重试：")
                                + SdkUiText.error(context, e));
                    }
                });
            }
        });
    }

    /**
     * Does nothing when the map has no style; otherwise builds missing or changed label images,
     * drops images of features no longer visible, then replaces the source data.
     */
    private void paint() {
        Style style = map.getStyle();
        if (style == null) return;
        float density = context.getResources().getDisplayMetrics().density;
        for (Map.Entry<Long, Feature> entry : visible.entrySet()) {
            Feature feature = entry.getValue();
            String key = "editable-poi-" + entry.getKey();
            String name = feature.getStringProperty("name");
            CategoryDisplayRules.Marker marker = rules.marker(context, "poi", feature.getStringProperty("category"));
            String cacheKey = name + "|" + marker.key;
            if (!cacheKey.equals(labels.get(entry.getKey()))) {
                // Cache key example: name "Cafe" with marker key "food" gives "Cafe|food", and the
                // image is rebuilt only when that string changes.
                Bitmap icon = marker.bitmap(density);
                try {
                    style.addImage(key, MapLabelBitmap.withIcon(name, density, false, icon, marker.color));
                } finally {
                    // The marker bitmap is released even when building or adding the label image
                    // throws.
                    icon.recycle();
                }
                labels.put(entry.getKey(), cacheKey);
            }
            // Set on every pass because features from a new load are fresh objects without this
            // property.
            feature.addStringProperty("label", key);
        }
        // Iterates over a copy because entries are removed from labels inside the loop.
        for (Long id : new ArrayList<>(labels.keySet())) {
            if (!visible.containsKey(id)) {
                style.removeImage("editable-poi-" + id);
                labels.remove(id);
            }
        }
        ((GeoJsonSource) style.getSource("editable-pois")).setGeoJson(FeatureCollection.fromFeatures(new ArrayList<>(visible.values())));
    }

    /**
     * Searches a square of 12 dp on each side around the point on both layers; at density 3 that
     * is a 72 by 72 pixel box. A POI hit on both layers is listed once, and ids no longer in
     * visible are skipped.
     */
    private List<Long> hit(LatLng p) {
        PointF screen = map.getProjection().toScreenLocation(p);
        float pad = 12f * context.getResources().getDisplayMetrics().density;
        Set<Long> ids = new LinkedHashSet<>();
        for (Feature f : map.queryRenderedFeatures(new RectF(screen.x - pad, screen.y - pad, screen.x + pad, screen.y + pad),
                "editable-poi-dot", "editable-poi-name")) {
            if (f.hasProperty("id") && visible.containsKey(f.getNumberProperty("id").longValue()))
                ids.add(f.getNumberProperty("id").longValue());
        }
        return new ArrayList<>(ids);
    }

    /**
     * Returns true when the tap is consumed: inside the window after a long press, while the
     * editor is open, or over a POI, where it only shows a hint. False leaves a tap on empty space
     * to the caller.
     */
    boolean singleTap(LatLng p) {
        if (SystemClock.uptimeMillis() >= ignoreTapUntil && (editor == null || !editor.isShowing())) {
            if (!hit(p).isEmpty()) {
                message.accept(SdkUiText.text(context, "长按地点可编辑名称、分类或删除；空白处单击可新增地点"));
                return true;
            }
            return false;
        }
        return true;
    }

    boolean edit(LatLng p) {
        // Blocks the single tap that follows the end of this long press for 700 ms.
        ignoreTapUntil = SystemClock.uptimeMillis() + 700L;
        if (editor != null && editor.isShowing()) return true;
        List<Long> ids = hit(p);
        if (ids.isEmpty()) {
            message.accept(SdkUiText.text(context, "请长按已显示的地点标记或名称"));
            return true;
        }
        if (ids.size() == 1) open(ids.get(0));
        else {
            String[] names = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++)
                names[i] = visible.get(ids.get(i)).getStringProperty("name") + " #" + ids.get(i);
            editor = CollectionUi.sheetBuilder(context)
                    .setTitle(SdkUiText.text(context, SdkUiText.text(context, "选择地点")))
                    .setItems(names, (d, w) -> open(ids.get(w)))
                    .setNegativeButton(SdkUiText.text(context, SdkUiText.text(context, "取消")), null)
                    .show();
        }
        return true;
    }

    /**
     * After a save or delete, the generation bump discards any load started before the edit, the
     * POI is removed at once so stale data is not shown, and refresh then loads the area again.
     */
    void open(long id) {
        editor = PoiEditDialog.show(context, server, id, result -> {
            if (closed) return;
            generation++;
            visible.remove(id);
            paint();
            changed.accept(result);
            message.accept(result.optBoolean("deleted")
                    ? SdkUiText.text(context, "地点已删除，将随下一次地图发布同步") : SdkUiText.text(context, "地点已保存，将随下一次地图发布同步"));
            refresh();
        });
    }

    @Override
    public void close() {
        closed = true;
        generation++;
        main.removeCallbacksAndMessages(null);
        map.removeOnCameraIdleListener(camera);
        if (editor != null) editor.dismiss();
        if (pending != null) pending.cancel(true);
        worker.shutdownNow();
    }
}
