/*
 * Clusters a list of map items into markers for the part of the map that is in view. The
 * constructor and setData copy the items and their positions into unmodifiable snapshots. Each
 * refresh, run on every change and when the camera goes idle, filters positions to the current
 * bounds and projects them to screen pixels on the calling thread. It then hands the grouping to a
 * one-thread executor. The result is posted back to the main looper, where old markers are removed
 * and new ones added in batches. A generation counter lets any newer refresh or destroy drop older
 * work, and marker clicks map back to their member items.
 */
package cn.zalleno.mapsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import cn.zalleno.mapsdk.maps.internal.ClusterGrid;
import cn.zalleno.mapsdk.maps.model.BitmapDescriptor;
import cn.zalleno.mapsdk.maps.model.BitmapDescriptorFactory;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.LatLngBounds;
import cn.zalleno.mapsdk.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/// A marker cluster overlay.
///
/// It snapshots items, clusters only those inside the viewport on a single background worker, and
/// adds at most 32 cluster markers per main-loop step. Labels are prerendered bitmap descriptors
/// cached by cluster size; the current marker set is cleared before the new one is added.
public final class ClusterOverlay implements ZallenoMap.MapTool {
    private final ZallenoMap map;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with an unbounded queue, so only one grouping job runs at a time; refresh cancels
     * and purges older jobs so they do not pile up.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    private final int radius;
    /**
     * Insertion-ordered map from each added marker to its unmodifiable member list, read by
     * markerClick and emptied by clearMarkers.
     */
    private final Map<Marker, List<ClusterItem>> markers = new LinkedHashMap<>();
    /**
     * Keyed by member count; emptied when the renderer changes and whenever it reaches 64 entries.
     */
    private final Map<Integer, BitmapDescriptor> icons = new HashMap<>();
    /**
     * Groups are merged only while the camera zoom is below this value.
     */
    private float maxZoom = 20;
    private List<ClusterItem> items = Collections.emptyList();
    private List<LatLng> positions = Collections.emptyList();
    private ClusterRender renderer;
    private OnClusterClickListener listener;
    private Future<?> pending;
    /**
     * Incremented by every refresh and by destroy; posted work compares its captured epoch with
     * this value and stops on a mismatch.
     */
    private long generation;
    private boolean destroyed;

    /// Creates and registers a cluster overlay. Radius is pixels.
    public ClusterOverlay(ZallenoMap map, List<? extends ClusterItem> items, int clusterRadius, Context context) {
        this.map = Objects.requireNonNull(map);
        map.check();
        Objects.requireNonNull(context);
        if (clusterRadius < 1 || clusterRadius > 1_024) {
            throw new IllegalArgumentException("Cluster radius must be 1–1024 pixels");
        }
        this.radius = clusterRadius;
        // The snapshot is taken before registering, so a bad list throws before the map knows this
        // tool, and refresh needs the positions.
        snapshot(items);
        map.addTool(this);
        refresh();
    }

    private void check() {
        map.check();
        if (destroyed) throw new IllegalStateException("Cluster overlay destroyed");
    }

    private void snapshot(List<? extends ClusterItem> values) {
        Objects.requireNonNull(values);
        // Fields are assigned only after the loop, so a null item or position throws and leaves
        // the previous snapshot in place.
        if (values.size() > 20_000) throw new IllegalArgumentException("At most 20000 cluster items");
        List<ClusterItem> nextItems = new ArrayList<>();
        List<LatLng> nextPositions = new ArrayList<>();
        for (ClusterItem item : values) {
            nextItems.add(Objects.requireNonNull(item));
            nextPositions.add(Objects.requireNonNull(item.getPosition()));
        }
        items = Collections.unmodifiableList(nextItems);
        positions = Collections.unmodifiableList(nextPositions);
    }

    /// Snapshots new source data and rebuilds clusters.
    public void setData(List<? extends ClusterItem> values) {
        check();
        snapshot(values);
        refresh();
    }

    /// Adds one item by replacing the data snapshot.
    public void addClusterItem(ClusterItem item) {
        check();
        // Builds a new list from the current snapshot instead of mutating it; a null item fails in
        // snapshot and the old data stays.
        List<ClusterItem> next = new ArrayList<>(items);
        next.add(item);
        setData(next);
    }

    /// Returns source item count.
    public int getCount() {
        check();
        return items.size();
    }

    /// Returns current visible cluster count.
    public int getClustersCount() {
        check();
        return markers.size();
    }

    /// Disables clustering at zoom greater than or equal to this finite 0–24 value.
    public void setMaxZoom(float zoom) {
        check();
        if (!Float.isFinite(zoom) || zoom < 0 || zoom > 24) {
            throw new IllegalArgumentException("Zoom must be 0–24");
        }
        maxZoom = zoom;
        refresh();
    }

    /// Sets the renderer; its icons are cached by cluster size.
    public void setClusterRenderer(ClusterRender value) {
        check();
        renderer = value;
        icons.clear();
        refresh();
    }

    /// Sets the cluster-click delegate.
    public void setOnClusterClickListener(OnClusterClickListener value) {
        check();
        listener = value;
    }

    @Override
    public void cameraIdle() {
        // Skips check, so a camera callback that arrives after destroy is ignored rather than
        // throwing.
        if (!destroyed) refresh();
    }

    private void refresh() {
        long epoch = ++generation;
        if (pending != null) pending.cancel(true);
        worker.purge();
        // Drops every callback this handler still holds, including batched render steps of the
        // previous generation.
        main.removeCallbacksAndMessages(null);
        LatLngBounds bounds = map.getBounds();
        Projection projection = map.getProjection();
        List<ClusterGrid.Point> visible = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            LatLng p = positions.get(i);
            // A southwest longitude greater than the northeast one means the bounds cross the
            // antimeridian. For example, with 170 and -170, a point at 175 passes the first test,
            // -175 passes the second, and 0 passes neither.
            boolean inLongitude = bounds.southwest.longitude <= bounds.northeast.longitude
                    ? p.longitude >= bounds.southwest.longitude && p.longitude <= bounds.northeast.longitude
                    : p.longitude >= bounds.southwest.longitude || p.longitude <= bounds.northeast.longitude;
            if (!(p.latitude < bounds.southwest.latitude) && !(p.latitude > bounds.northeast.latitude) && inLongitude) {
                // Projection runs here on the calling thread, so the worker only sees pixels. The
                // index i ties each point back to the snapshot.
                Point pixel = projection.toScreenLocation(p);
                visible.add(new ClusterGrid.Point(i, pixel.x, pixel.y, p));
            }
        }
        // Captured because setData may replace items before render runs; group indices refer to
        // this list.
        List<ClusterItem> snapshot = items;
        // With maxZoom 20 and a camera zoom of 20, merge is false and points are not merged.
        boolean merge = map.getCameraPosition().zoom < maxZoom;
        pending = worker.submit(() -> {
            List<ClusterGrid.Group> groups = ClusterGrid.group(visible, radius, merge);
            // cancel(true) interrupts this thread, so an outdated grouping posts nothing.
            if (Thread.currentThread().isInterrupted()) return;
            main.post(() -> {
                if (!destroyed && generation == epoch) {
                    clearMarkers();
                    render(groups, snapshot, 0, epoch);
                }
            });
        });
    }

    /**
     * Adds at most 32 markers per call and schedules the rest. For example, 70 groups go in as
     * 0–31, then 32–63 after 16 ms, then 64–69.
     */
    private void render(List<ClusterGrid.Group> groups, List<ClusterItem> snapshot, int offset, long epoch) {
        if (destroyed || generation != epoch) return;
        int end = Math.min(groups.size(), offset + 32);
        for (int i = offset; i < end; i++) {
            ClusterGrid.Group group = groups.get(i);
            List<ClusterItem> members = new ArrayList<>();
            for (int index : group.indices) members.add(snapshot.get(index));
            BitmapDescriptor image = icon(members.size());
            // icon may run renderer code, so the generation is checked again before a marker is
            // added.
            if (destroyed || generation != epoch) return;
            Marker marker = map.addMarker(new MarkerOptions().position(group.position)
                    .icon(image).infoWindowEnable(false));
            markers.put(marker, Collections.unmodifiableList(members));
        }
        if (end < groups.size()) {
            main.postDelayed(() -> render(groups, snapshot, end, epoch), 16);
        }
    }

    private BitmapDescriptor icon(int count) {
        BitmapDescriptor cached = icons.get(count);
        if (cached != null) return cached;
        // With density 2 the size is round(88) = 88 px; with density 0.5 it would be 22 and is
        // raised to the 24 minimum.
        int size = Math.max(24, Math.round(44 * map.density()));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        try {
            Drawable drawable = renderer == null ? null : renderer.getDrawAble(count);
            if (drawable != null) {
                // The drawable's own bounds are saved and restored in finally, so the caller's
                // drawable keeps them even if draw throws.
                Rect before = new Rect(drawable.getBounds());
                try {
                    drawable.setBounds(0, 0, size, size);
                    drawable.draw(canvas);
                } finally {
                    drawable.setBounds(before);
                }
            } else {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(0xff1268e5);
                canvas.drawCircle(size / 2f, size / 2f, size * 0.47f, paint);
                paint.setColor(0xffffffff);
                paint.setTextAlign(Paint.Align.CENTER);
                // Counts of 1000 or more get smaller text so four or more digits fit inside the
                // circle.
                paint.setTextSize(size * (count >= 1_000 ? 0.25f : 0.34f));
                // Ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline to center the text vertically on the circle.
                canvas.drawText(Integer.toString(count), size / 2f, size / 2f
                        - (paint.ascent() + paint.descent()) / 2f, paint);
            }
            BitmapDescriptor result = BitmapDescriptorFactory.fromBitmap(bitmap);
            // The whole cache is cleared at 64 entries rather than evicting one.
            if (icons.size() >= 64) icons.clear();
            icons.put(count, result);
            return result;
        } finally {
            bitmap.recycle();
        }
    }

    /// @return true when marker belongs to this overlay.
    @Override
    public boolean markerClick(Marker marker) {
        // Markers this overlay did not add return false, so the map can handle them; owned markers
        // return true even with no listener.
        List<ClusterItem> members = markers.get(marker);
        if (members == null) return false;
        if (listener != null) listener.onClick(marker, members);
        return true;
    }

    private void clearMarkers() {
        for (Marker marker : markers.keySet()) marker.remove();
        markers.clear();
    }

    /// Alias of `destroy()`.
    public void onDestroy() {
        destroy();
    }

    @Override
    public void destroy() {
        map.check();
        // Repeated calls return early, after map.check still runs.
        if (destroyed) return;
        destroyed = true;
        // Advancing the generation makes any task already posted to the main looper stop without
        // touching markers.
        generation++;
        if (pending != null) pending.cancel(true);
        // Interrupts a running grouping job and drops queued ones; later refreshes are blocked by
        // the destroyed flag.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        clearMarkers();
        icons.clear();
        items = Collections.emptyList();
        positions = Collections.emptyList();
        listener = null;
        renderer = null;
        map.removeTool(this);
    }

    /// Draws per-cluster-size bitmap labels.
    public interface ClusterRender {
        /// Called only for cache misses.
        android.graphics.drawable.Drawable getDrawAble(int clusterNum);
    }

    /// Cluster click callback with member items.
    public interface OnClusterClickListener {
        /// Called when a cluster marker is clicked.
        void onClick(Marker marker, List<ClusterItem> clusterItems);
    }
}
