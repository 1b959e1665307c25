/*
 * Shows raster tiles from a caller-supplied TileProvider as MapLibre image sources and raster
 * layers, one pair per tile. On each camera idle, refresh works out the x/y/zoom tiles covering
 * the visible area, drops installed tiles now out of view and hands the missing ones to a single
 * background thread. That thread calls the provider, decodes the bytes and posts each result to
 * the main thread, where install adds it to the style unless a newer refresh, cache clear or
 * removal has bumped the generation meanwhile. The worker never touches tiles or empty itself; it
 * only posts results back.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.zalleno.mapsdk.maps.model.Tile;
import cn.zalleno.mapsdk.maps.model.TileOverlayOptions;
import cn.zalleno.mapsdk.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.LatLngQuad;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.ImageSource;

/** Dynamic raster tile overlay above the base map. */

public final class TileOverlay {
    /**
     * Shared counter giving each overlay a distinct id, which prefixes all of its layer and source
     * ids.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Tile data over 8 MiB is treated as empty without being decoded.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Images wider or taller than 2048 pixels are treated as empty, judged from the header before
     * any full decode.
     */
    private static final int MAX_DECODE_EDGE = 2048;
    private final String id;
    private final ZallenoMap owner;
    private final MapLibreMap map;
    private final TileProvider provider;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread, so provider calls run one at a time in request order and the thread does
     * not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Zalleno tile provider");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Installed tiles, layer id to bitmap, in insertion order so firstLayer returns the earliest
     * installed layer.
     */
    private final Map<String, Bitmap> tiles = new LinkedHashMap<>();
    /**
     * Tile ids for which no usable image came back; they are not requested again while they stay
     * in view.
     */
    private final Set<String> empty = new HashSet<>();
    private Future<?> task;
    private boolean removed;
    private boolean visible;
    private float zIndex;
    /**
     * Bumped by refresh, clearTileCache and remove; results posted under an older value are
     * discarded.
     */
    private long generation;
    private final MapLibreMap.OnCameraIdleListener idle = this::refresh;

    TileOverlay(ZallenoMap owner, MapLibreMap map, TileOverlayOptions options) {
        id = "zalleno-tiles-" + IDS.incrementAndGet();
        this.owner = owner;
        this.map = map;
        provider = Objects.requireNonNull(options.getTileProvider(), "Tile provider required");
        visible = options.isVisible();
        zIndex = options.getZIndex();
        map.addOnCameraIdleListener(idle);
    }

    private void check() {
        owner.check();
        if (removed) throw new IllegalStateException("TileOverlay removed");
    }

    public String getId() {
        check();
        return id;
    }

    public void setVisible(boolean value) {
        check();
        visible = value;
        Style style = map.getStyle();
        // Only installed layers are toggled here; tiles added later pick up the current flag in
        // install.
        if (style != null) for (String tile : tiles.keySet()) {
            Layer layer = style.getLayer(tile);
            if (layer != null) {
                layer.setProperties(new PropertyValue[] {
                        PropertyFactory.visibility(value ? Property.VISIBLE : Property.NONE)});
            }
        }
        // refresh does nothing while hidden, so tiles for a camera that moved meanwhile are
        // fetched on showing.
        if (value) refresh();
    }

    public boolean isVisible() {
        check();
        return visible;
    }

    public void setZIndex(float value) {
        check();
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Finite zIndex required");
        zIndex = value;
        reorder();
    }

    public float getZIndex() {
        check();
        return zIndex;
    }

    void reorder() {
        Style style = map.getStyle();
        if (style == null) return;
        String below = owner.tileLayerAbove(this, zIndex);
        for (String tile : tiles.keySet()) {
            Layer layer = style.getLayer(tile);
            if (layer == null) continue;
            // Each layer is taken out and added again under the layer from tileLayerAbove, or on
            // top when there is none; walking in insertion order keeps the tiles' stacking among
            // themselves.
            style.removeLayer(tile);
            if (below != null && style.getLayer(below) != null) style.addLayerBelow(layer, below);
            else style.addLayer(layer);
        }
    }

    String firstLayer() { return tiles.isEmpty() ? null : tiles.keySet().iterator().next(); }

    private static double tileX(double longitude, int zoom) {
        // Column in a 2^zoom grid, e.g. longitude 0 at zoom 2 gives 180/360 × 4 = 2.0.
        return ((longitude + 180d) / 360d) * (1 << zoom);
    }
    private static double tileY(double latitude, int zoom) {
        // Latitude is clamped to the Web Mercator limit so the logarithm stays finite; latitude 0
        // gives 0.5, the middle row.
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        double mercator = 0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI);
        return mercator * (1 << zoom);
    }
    void refresh() {
        // Returns quietly when removed or hidden, since it also serves as the camera idle
        // callback.
        if (removed || !visible) return;
        owner.check();
        Style style = map.getStyle();
        if (style == null) return;
        long epoch = ++generation;
        // Interrupts the previous batch; its worker loop stops at the next interrupt check.
        if (task != null) task.cancel(true);
        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        int zoom = Math.max(0, Math.min(24, (int) Math.floor(map.getCameraPosition().zoom)));
        int n, left, right, top, bottom;
        // Lower the zoom until the visible area needs at most 64 tiles.
        while (true) {
            n = 1 << zoom;
            left = (int) Math.floor(tileX(bounds.getLonWest(), zoom));
            right = (int) Math.floor(tileX(bounds.getLonEast(), zoom));
            // A view across the antimeridian has its east column left of its west one; at zoom 3
            // (n = 8), west 170 gives column 7 and east -170 gives 0, so right becomes 8, later
            // wrapped to 0.
            if (right < left) right += n;
            // Caps the span at one world width so no column is requested twice.
            right = Math.min(right, left + n - 1);
            top = Math.max(0, (int) Math.floor(tileY(bounds.getLatNorth(), zoom)));
            bottom = Math.min(n - 1, (int) Math.floor(tileY(bounds.getLatSouth(), zoom)));
            // Multiplied as long because at high zoom rows times columns can exceed int range;
            // e.g. 10 × 8 = 80 tiles is over the limit, so zoom drops a level, roughly halving
            // each side.
            if ((long) (right - left + 1) * (bottom - top + 1) <= 64 || zoom == 0) break;
            zoom--;
        }
        List<int[]> pending = new ArrayList<>();
        Set<String> required = new HashSet<>();
        for (int y = top; y <= bottom; y++) {
            for (int rawX = left; rawX <= right; rawX++) {
                int x = Math.floorMod(rawX, n);
                String tileId = id + "-" + zoom + "-" + x + "-" + y;
                required.add(tileId);
                if (!tiles.containsKey(tileId) && !empty.contains(tileId)) {
                    pending.add(new int[] {x, y, zoom});
                }
            }
        }
        for (String existing : new ArrayList<>(tiles.keySet())) {
            if (!required.contains(existing)) drop(existing);
        }
        // Forgets empty markers for tiles out of view, so they are asked for again if they return.
        empty.retainAll(required);
        task = worker.submit(() -> {
            for (int[] request : pending) {
                // Checked before and after the provider call so a cancelled batch stops without
                // posting more results.
                if (Thread.currentThread().isInterrupted()) return;
                Tile tile;
                try {
                    tile = provider.getTile(request[0], request[1], request[2]);
                } catch (RuntimeException failure) {
                    Log.e("ZallenoTileOverlay", "Tile provider failed", failure);
                    // A failing tile is logged and skipped without being marked empty, so the next
                    // refresh asks for it again.
                    continue;
                }
                if (Thread.currentThread().isInterrupted()) return;
                Bitmap image = null;
                if (tile != null && tile.data != null && tile.data.length > 0
                        && tile.data.length <= MAX_BYTES) {
                    BitmapFactory.Options dimensions = new BitmapFactory.Options();
                    dimensions.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length, dimensions);
                    if (dimensions.outWidth > 0 && dimensions.outWidth <= MAX_DECODE_EDGE
                            && dimensions.outHeight > 0
                            && dimensions.outHeight <= MAX_DECODE_EDGE) {
                        image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    }
                }
                Bitmap result = image;
                main.post(() -> {
                    // A stale or post-removal result is recycled instead of installed.
                    if (removed || generation != epoch) {
                        if (result != null) result.recycle();
                        return;
                    }
                    String tileId = id + "-" + request[2] + "-" + request[0] + "-" + request[1];
                    // Null here covers a null tile, empty or oversized data, an image over the
                    // edge limit, or bytes that did not decode.
                    if (result == null) empty.add(tileId);
                    else install(tileId, request, result);
                });
            }
        });
    }

    private void install(String tileId, int[] request, Bitmap image) {
        Style style = map.getStyle();
        if (style == null) {
            image.recycle();
            return;
        }
        // Turns the grid cell back into corner coordinates; e.g. zoom 1 (count 2), x 1, y 0 spans
        // longitudes 0 to 180 and latitudes about 85.05 down to 0.
        double count = 1 << request[2];
        double west = request[0] / count * 360d - 180d;
        double east = (request[0] + 1) / count * 360d - 180d;
        double north = latitude(request[1] / count);
        double south = latitude((request[1] + 1) / count);
        // Corners are passed top-left, top-right, bottom-right, bottom-left, the order LatLngQuad
        // takes.
        LatLngQuad gridQuad = new LatLngQuad(
                new LatLng(north, west),
                new LatLng(north, east),
                new LatLng(south, east),
                new LatLng(south, west));
        String sourceId = tileId + "-source";
        try {
            ImageSource source = new ImageSource(sourceId, gridQuad, image);
            style.addSource(source);
            // Zero fade makes tiles appear at once; visibility follows the overlay's current flag.
            RasterLayer layer = new RasterLayer(tileId, sourceId).withProperties(new PropertyValue[] {
                    PropertyFactory.rasterFadeDuration(0f),
                    PropertyFactory.visibility(visible ? Property.VISIBLE : Property.NONE)});
            String below = owner.tileLayerAbove(this, zIndex);
            if (below != null && style.getLayer(below) != null) style.addLayerBelow(layer, below);
            else style.addLayer(layer);
            // Recorded only after the layer is added, so a failed install leaves no entry.
            tiles.put(tileId, image);
        } catch (RuntimeException failure) {
            // Rolls back whatever was added before the failure and frees the bitmap.
            if (style.getLayer(tileId) != null) style.removeLayer(tileId);
            if (style.getSource(sourceId) != null) style.removeSource(sourceId);
            image.recycle();
            Log.e("ZallenoTileOverlay", "Tile render failed", failure);
        }
    }

    private static double latitude(double normalizedY) {
        // Inverse of tileY: normalized row 0 gives about 85.05°, 0.5 gives 0° and 1 about -85.05°.
        double mercator = Math.PI * (1d - 2d * normalizedY);
        return Math.toDegrees(Math.atan(Math.sinh(mercator)));
    }
    private void drop(String tileId) {
        Style style = map.getStyle();
        if (style != null) {
            // The layer goes first because it uses the source.
            if (style.getLayer(tileId) != null) style.removeLayer(tileId);
            if (style.getSource(tileId + "-source") != null) {
                style.removeSource(tileId + "-source");
            }
        }
        Bitmap image = tiles.remove(tileId);
        if (image != null) image.recycle();
    }
    public void clearTileCache() {
        check();
        // Bumping the generation first discards results already queued for the main thread.
        ++generation;
        if (task != null) task.cancel(true);
        for (String tile : new ArrayList<>(tiles.keySet())) drop(tile);
        empty.clear();
        refresh();
    }
    public void remove() {
        owner.check();
        if (removed) return;
        // Set before cleanup so callbacks still queued on the main thread recycle their bitmaps
        // instead of installing them.
        removed = true;
        ++generation;
        map.removeOnCameraIdleListener(idle);
        if (task != null) task.cancel(true);
        // Stops the worker thread for good, so the overlay cannot fetch again.
        worker.shutdownNow();
        for (String tile : new ArrayList<>(tiles.keySet())) drop(tile);
        empty.clear();
        owner.remove(this);
    }
}
