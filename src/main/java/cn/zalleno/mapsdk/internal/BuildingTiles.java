/*
 * Serves building footprints to a MapLibre custom geometry source, which calls back for each tile
 * at zooms 13 to 18 and gets the footprints whose bounds meet that tile. Footprints are indexed
 * into an immutable Frame that buckets them by cells of a zoom 17 grid; footprints covering more
 * than 64 cells go into a separate list that is checked for every tile. Installing a Frame
 * compares it with the installed one and invalidates only the regions whose cells changed. A
 * volatile zoom ceiling, set from the camera with hysteresis, hides footprints whose minimum zoom
 * is above it. Session reuses footprints across successive visible sets and can build their
 * geometry ahead of tile requests.
 */
package cn.zalleno.mapsdk.internal;

import android.os.Trace;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.sources.CustomGeometrySource;
import org.maplibre.android.style.sources.CustomGeometrySourceOptions;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Indexes building polygons once and serves the polygons that intersect each
 * requested tile rectangle.
 */
public final class BuildingTiles {

    private static final int MIN_ZOOM = 13;

    private static final int MAX_ZOOM = 18;

    /** Zoom level of the spatial index grid. */
    private static final int INDEX_ZOOM = 17;

    /**
     * 131072 cells per axis. A cell key is x * INDEX_SIZE + y and is decoded with / and %, so x =
     * 3, y = 5 gives 393221.
     */
    private static final int INDEX_SIZE = 1 << INDEX_ZOOM;

    private static final int BUFFER_PIXELS = 16;
    /**
     * Latitudes are clamped to the edge of the square Web Mercator world before the grid row is
     * computed.
     */
    private static final double MERCATOR_LIMIT = 85.05112878;

    private final CustomGeometrySource source;
    /**
     * Read on tile threads by the source callback and replaced as a whole by update, so a tile
     * always sees one complete frame.
     */
    private volatile Frame frame = EMPTY;
    /**
     * Starts unbounded, so every footprint is emitted until cameraZoom lowers it.
     */
    private volatile double tileCeiling = Double.POSITIVE_INFINITY;

    public BuildingTiles(String sourceId) {
        CustomGeometrySourceOptions options = new CustomGeometrySourceOptions()
                .withMinZoom(MIN_ZOOM)
                .withMaxZoom(MAX_ZOOM)
                .withBuffer(BUFFER_PIXELS)
                .withTolerance(0.375f)
                .withClip(true)
                .withWrap(true);

        // Runs once per requested tile and reads the current frame and ceiling at that moment.
        source = new CustomGeometrySource(sourceId, options, (bounds, zoom) -> {
            // Tile work runs at normal priority rather than a raised one.
            if (android.os.Process.getThreadPriority(android.os.Process.myTid()) < 0) {
                // A negative Android thread priority is a raised one, so only raised threads are
                // brought back to the default.
                android.os.Process.setThreadPriority(0);
            }
            Trace.beginSection("ZallenoMap footprint tile");
            try { return frame.tile(bounds, tileCeiling); }
            finally { Trace.endSection(); }
        });
        // Turns off prefetching of tiles at other zoom levels, so tiles are computed only for the
        // zoom being shown.
        source.setPrefetchZoomDelta(0);
    }

    public CustomGeometrySource source() {
        return source;
    }

    /** Updates the footprint zoom ceiling and refills regions that just became visible. */
    public void cameraZoom(double zoom) {
        double previous = tileCeiling;
        // The previous ceiling is passed in so that ceiling can apply hysteresis.
        double next = ceiling(previous, zoom);
        if (next == previous) return;
        tileCeiling = next;
        // Only a rising ceiling yields a region. When it falls, nothing is invalidated here.
        LatLngBounds refill = frame.newlyVisible(previous, next);
        if (refill != null) source.invalidateRegion(refill);
    }

    /** Highest footprint minimum zoom shown at {@code zoom}, with hysteresis around the steps. */
    static double ceiling(double previous, double zoom) {
        // Rising from 14.75, the step to 16.0 happens at zoom 14.5. Falling from a higher ceiling,
        // 14.75 returns only at 14.25 or below. Between those zooms the previous value is kept.
        if (zoom <= 14.25 || previous == 14.75 && zoom < 14.5) return 14.75;
        // From an unbounded ceiling, 16.0 returns only at zoom 15.0 or below. From 16.0 or 14.75,
        // the jump to unbounded waits until 15.75. For example, previous 16.0 at zoom 15.5 stays
        // 16.0, and previous unbounded at 15.5 stays unbounded.
        if (zoom <= 15.0 || previous <= 16.0 && zoom < 15.75) return 16.0;
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Installs the new data. Only changed geographic cells are invalidated.
     */
    public void update(Frame next) {
        // Plans against the installed frame and applies the plan at once.
        update(plan(next));
    }

    /**
     * The returned Update remembers which frame it was diffed against, so applying it later stays
     * correct.
     */
    public Update plan(Frame next) {
        return plan(frame, next);
    }

    public void update(Update update) {
        // A plan made against an older frame is recomputed against the installed one.
        if (update.previous != frame) update = plan(update.next);
        // The frame is installed before invalidating, so tiles refetched for the invalidated
        // regions already read the new data.
        frame = update.next;
        if (update.regions.isEmpty()) return;
        Trace.beginSection("ZallenoMap invalidate footprints");
        try {
            for (LatLngBounds region : update.regions) source.invalidateRegion(region);
        } finally { Trace.endSection(); }
    }

    /**
     * A diff between two frames: the frame it was computed from, the frame to install, and the
     * regions to invalidate.
     */
    public static final class Update {
        private final Frame previous, next;
        final List<LatLngBounds> regions;

        private Update(Frame previous, Frame next, List<LatLngBounds> regions) {
            this.previous = previous;
            this.next = next;
            this.regions = regions;
        }
    }

    static Update plan(Frame previous, Frame next) {
        // The same frame object needs no invalidation.
        if (previous == next) return new Update(previous, next, List.of());
        // Wide footprints are kept outside the cell index, so any change to them
        // invalidates the whole world.
        if (!previous.wide.equals(next.wide)) {
            return new Update(previous, next, List.of(LatLngBounds.world()));
        }

        // Cells that exist in only one frame, or whose buckets differ.
        Set<Long> changed = next.changedCells(previous);
        if (changed.isEmpty()) return new Update(previous, next, List.of());

        Extent all = new Extent();
        for (long key : changed) all.include((int) (key / INDEX_SIZE), (int) (key % INDEX_SIZE));
        // One rectangle is used when the changed cells fill at least half of their bounding
        // extent. For example, 6 cells in a 3×3 extent give area 9 ≤ 12.
        if (all.area() <= changed.size() * 2L) {
            return new Update(previous, next, List.of(all.bounds()));
        }

        // Sparse edits are grouped into coarser blocks until at most 24 rectangles remain.
        int shift = changed.size() <= 24 ? 0 : 2;
        Map<Long, Extent> groups = new HashMap<>();
        do {
            groups.clear();
            for (long key : changed) {
                int x = (int) (key / INDEX_SIZE), y = (int) (key % INDEX_SIZE);
                // The group key reuses the cell key layout on the coarser block coordinates.
                long group = (long) (x >> shift) * INDEX_SIZE + (y >> shift);
                groups.computeIfAbsent(group, ignored -> new Extent()).include(x, y);
            }
            ++shift;
        } while (groups.size() > 24);

        List<LatLngBounds> regions = new ArrayList<>(groups.size());
        for (Extent group : groups.values()) regions.add(group.bounds());
        return new Update(previous, next, regions);
    }

    /**
     * Starts with left above right, which marks an empty extent until include is called.
     */
    private static final class Extent {
        int left = INDEX_SIZE, right, top = INDEX_SIZE, bottom;

        void include(int x, int y) {
            left = Math.min(left, x); right = Math.max(right, x);
            top = Math.min(top, y); bottom = Math.max(bottom, y);
        }

        long area() { return (long) (right - left + 1) * (bottom - top + 1); }

        LatLngBounds bounds() {
            // Padding each corner cell by 15% of its span keeps the invalidated rectangle from
            // ending exactly on a cell edge.
            LatLngBounds first = padded(cellBounds((long) left * INDEX_SIZE + top),
                    MIN_TILE_SPAN_RATIO);
            if (left == right && top == bottom) return first;
            // The union of the top-left and bottom-right cells covers the whole extent.
            return first.union(padded(cellBounds((long) right * INDEX_SIZE + bottom),
                    MIN_TILE_SPAN_RATIO));
        }

        /** Bounds grown by one cell on each side, or null when nothing was included. */
        LatLngBounds refillBounds() {
            // Empty, because include was never called.
            if (left > right) return null;
            // Grows the extent in place, clamped to the grid, before computing its bounds.
            left = Math.max(0, left - 1); right = Math.min(INDEX_SIZE - 1, right + 1);
            top = Math.max(0, top - 1); bottom = Math.min(INDEX_SIZE - 1, bottom + 1);
            return bounds();
        }
    }

    /** Indexes {@code footprints} into a new frame. */
    public static Frame prepare(List<Feature> footprints) {
        // Features that are not polygons are dropped by footprint.
        return index(footprints, BuildingTiles::footprint);
    }

    /** Footprint for a polygon feature, bounded by its outer ring. */
    private static Footprint footprint(Feature feature) {
        // A null result makes index skip the item.
        if (feature == null || !(feature.geometry() instanceof Polygon polygon)) return null;
        if (polygon.coordinates().isEmpty() || polygon.coordinates().get(0).isEmpty()) return null;
        // Only the outer ring sets the bounds, and the minimum zoom comes from the feature's
        // footprintMinZoom property.
        return new Footprint(feature, boundsOf(polygon.coordinates().get(0)));
    }

    /**
     * Reusable indexing state for the changing visible set. Unchanged buildings
     * are looked up by identity and their footprints reused.
     */
    public static final class Session {
        /**
         * The categories object and the mode of the last prepare. Footprints are reused only when
         * both match the next call.
         */
        private CategoryDisplayRules rules;
        private boolean geometryOnly;
        /**
         * Footprints from the last prepare, keyed by building identity.
         */
        private Map<ZallenoBuilding, Footprint> previous = Collections.emptyMap();

        public Frame prepare(List<ZallenoBuilding> visible, CategoryDisplayRules categories,
                             Function<ZallenoBuilding, Feature> footprints) {
            // Feature mode: geometry comes from the caller, and nothing is warmed.
            return prepare(visible, categories, false,
                    building -> footprint(footprints.apply(building)), null, 0);
        }

        public Frame prepareShapes(List<ZallenoBuilding> visible) {
            return prepareShapes(visible, null, 0);
        }

        public Frame prepareShapes(List<ZallenoBuilding> visible, LatLngBounds viewport, double zoom) {
            return prepareShapes(visible, viewport, zoom, BuildingTiles::buildingShape);
        }

        /**
         * The warm ceiling looks two zoom levels ahead. At zoom 13, ceiling(∞, 15.0) is 16.0, so
         * shapes with a minimum zoom up to 16.0 in the view's tiles are built now.
         */
        Frame prepareShapes(List<ZallenoBuilding> visible, LatLngBounds viewport,
                            double zoom, Function<ZallenoBuilding, Feature> toShape) {
            // Shapes in the view's tiles that appear within two zoom levels are built ahead.
            return prepare(visible, null, true,
                    building -> Footprint.forShape(building, toShape),
                    viewport == null ? null : warmTileBounds(viewport, zoom),
                    ceiling(Double.POSITIVE_INFINITY, zoom + 2.0));
        }

        private Frame prepare(List<ZallenoBuilding> visible, CategoryDisplayRules categories,
                              boolean shapes, Function<ZallenoBuilding, Footprint> create,
                              LatLngBounds warmTiles, double warmCeiling) {
            // The categories are compared by reference, so a different but equal rules object
            // drops all reuse.
            Map<ZallenoBuilding, Footprint> reusable = rules == categories && geometryOnly == shapes
                    ? previous : Collections.emptyMap();
            // Identity keys mean a distinct but equal building object gets a new footprint rather
            // than the old one.
            Map<ZallenoBuilding, Footprint> current = new IdentityHashMap<>(visible.size());
            Frame result = index(visible, building -> {
                // Buildings with fewer than three points are skipped before any lookup or
                // creation.
                if (building.getPoints().size() < 3) return null;
                Footprint item = reusable.get(building);
                if (item == null) item = create.apply(building);
                if (item != null) {
                    // Build the geometry now for shapes inside the warmed tiles.
                    if (warmTiles != null && item.feature == null && item.minZoom <= warmCeiling
                            && intersects(warmTiles, item.bounds)) item.geometry();
                    // Only non-null footprints are remembered for reuse.
                    current.put(building, item);
                }
                return item;
            });
            // The state is replaced after indexing, so the next call reuses exactly this call's
            // footprints.
            rules = categories;
            geometryOnly = shapes;
            previous = current;
            return result;
        }
    }

    /** GeoJSON feature for a building: a closed polygon, or a point for a single vertex. */
    public static Feature buildingShape(ZallenoBuilding building) {
        List<Point> ring = new ArrayList<>(building.getPoints().size() + 1);
        for (ZallenoLatLng point : building.getPoints()) {
            ring.add(Point.fromLngLat(point.getLongitude(), point.getLatitude()));
        }
        // The ring is closed unless it is already closed. Three distinct points become four.
        if (ring.size() >= 3 && !ring.get(0).equals(ring.get(ring.size() - 1))) ring.add(ring.get(0));
        // After closing, a ring of 0, 2 or 3 points has no area. Three points with the first equal
        // to the last stay at 3 and return null, while a single point becomes a Point feature.
        if (ring.size() != 1 && ring.size() < 4) return null;
        Feature shape = Feature.fromGeometry(ring.size() == 1
                ? ring.get(0) : Polygon.fromLngLats(List.of(ring)));
        // The id lets tile features be matched back to their building.
        shape.addNumberProperty("id", building.getId());
        return shape;
    }

    /** Padded range of the tiles covering the viewport at the given zoom. */
    private static LatLngBounds warmTileBounds(LatLngBounds viewport, double zoom) {
        // The slippy zoom is floor(zoom) clamped to 13..17. Shifting index columns right by
        // INDEX_ZOOM minus that zoom gives tile columns, so zoom 15.6 uses shift 2 and index
        // column 1000 becomes tile column 250.
        int slippyZoom = Math.max(MIN_ZOOM, Math.min(INDEX_ZOOM, (int) Math.floor(zoom)));
        int shift = INDEX_ZOOM - slippyZoom;
        // The tiles at the north-west and south-east corners of the viewport bound the tile range.
        LatLngBounds first = LatLngBounds.from(slippyZoom,
                column(viewport.getLonWest()) >> shift, row(viewport.getLatNorth()) >> shift);
        LatLngBounds last = LatLngBounds.from(slippyZoom,
                column(viewport.getLonEast()) >> shift, row(viewport.getLatSouth()) >> shift);
        // The same margin ratio as tile() pads its search, so warmed shapes match what those tiles
        // will look up.
        double dx = first.getLongitudeSpan() * TILE_MARGIN_RATIO;
        // Mercator tiles differ in latitude height, so the larger of the two tiles sets the
        // vertical margin.
        double dy = Math.max(first.getLatitudeSpan(), last.getLatitudeSpan()) * TILE_MARGIN_RATIO;
        return new LatLngBounds(Math.min(MERCATOR_LIMIT, first.getLatNorth() + dy),
                Math.min(180, last.getLonEast() + dx),
                Math.max(-MERCATOR_LIMIT, last.getLatSouth() - dy),
                Math.max(-180, first.getLonWest() - dx));
    }

    private static <T> Frame index(List<T> items, Function<T, Footprint> resolve) {
        // An empty list returns the shared EMPTY frame. A list whose items all resolve to null
        // still gets a new frame.
        if (items.isEmpty()) return EMPTY;
        Map<Long, Bucket> cells = new HashMap<>();
        List<Footprint> wide = new ArrayList<>();
        Extent refillMiddle = new Extent();
        Extent refillDetail = new Extent();
        for (T item : items) {
            Footprint footprint = resolve.apply(item);
            if (footprint == null) continue;
            int left = footprint.left, right = footprint.right;
            int top = footprint.top, bottom = footprint.bottom;
            // Footprints hidden at the lowest ceiling are tracked: those up to 16.0 in the middle
            // extent, the rest in the detailed extent. newlyVisible uses these extents when the
            // ceiling rises.
            if (footprint.minZoom > 14.75) {
                Extent capacity = footprint.minZoom <= 16.0 ? refillMiddle : refillDetail;
                capacity.include(left, top); capacity.include(right, bottom);
            }
            long cellCount = (long) (right - left + 1) * (bottom - top + 1);
            // More than 64 cells, for example 9×8 = 72, goes to the wide list instead of the grid.
            if (cellCount > 64) { wide.add(footprint); continue; }
            for (int x = left; x <= right; x++) for (int y = top; y <= bottom; y++) {
                // A footprint is added to every cell it covers. tile() removes the repeats.
                cells.computeIfAbsent((long) x * INDEX_SIZE + y, key -> new Bucket(key))
                        .footprints.add(footprint);
            }
        }
        return new Frame(cells, wide, refillMiddle.refillBounds(), refillDetail.refillBounds());
    }

    /**
     * Indexed footprints: buckets per grid cell plus footprints too wide for the grid.
     */
    public static final class Frame {
        /**
         * Maps a cell key to its bucket. Only cells with footprints have entries.
         */
        private final Map<Long, Bucket> cells;
        private final List<Footprint> wide;
        /**
         * Refill regions for footprints with minimum zoom in (14.75, 16.0] and above 16.0, each
         * null when there are none.
         */
        private final LatLngBounds middle, detailed;

        private Frame(Map<Long, Bucket> cells, List<Footprint> wide, LatLngBounds middle,
                      LatLngBounds detailed) {
            this.cells = cells;
            this.wide = wide;
            this.middle = middle;
            this.detailed = detailed;
            // Fixed bucket order keeps tile output in the same order on every path.
            int order = 0;
            for (Bucket bucket : cells.values()) bucket.order = order++;
        }

        /** Region to refill when the zoom ceiling rises past 16.0, or null. */
        LatLngBounds newlyVisible(double previous, double next) {
            // A falling or unchanged ceiling shows nothing new.
            if (next <= previous) return null;
            // Crossing up to 16.0 reveals the middle footprints, and any rise above 16.0 adds the
            // detailed ones. Going from 14.75 straight to unbounded yields the union of both.
            LatLngBounds result = previous < 16.0 && next >= 16.0 ? middle : null;
            if (next > 16.0 && detailed != null) {
                return result == null ? detailed : result.union(detailed);
            }
            return result;
        }

        /** Cells whose contents changed since {@code previous}. */
        Set<Long> changedCells(Frame previous) {
            // The keys of both frames are merged in a fixed iteration order.
            Set<Long> keys = new LinkedHashSet<>(previous.cells.keySet());
            keys.addAll(cells.keySet());
            // Buckets compare by their footprints, not by identity.
            keys.removeIf(key -> Objects.equals(previous.cells.get(key), cells.get(key)));
            return keys;
        }

        FeatureCollection tile(LatLngBounds tileBounds) {
            return tile(tileBounds, Double.POSITIVE_INFINITY);
        }

        FeatureCollection tile(LatLngBounds tileBounds, double ceiling) {
            // Search a slightly padded rectangle so polygons at the tile edge are included.
            LatLngBounds candidateBounds = padded(tileBounds, TILE_MARGIN_RATIO);
            List<Feature> result = new ArrayList<>();
            // A footprint stored in several buckets is emitted once per tile.
            Set<Footprint> emitted = Collections.newSetFromMap(new IdentityHashMap<>());

            for (Bucket bucket : buckets(candidateBounds)) {
                // buckets() widens the cell range or returns every bucket, so each bucket is
                // checked against the padded tile before its footprints.
                if (!intersects(candidateBounds, bucket.bounds)) continue;
                addIntersecting(candidateBounds, bucket.footprints, emitted, result, ceiling);
            }
            // Wide footprints are checked for every tile.
            addIntersecting(candidateBounds, wide, emitted, result, ceiling);
            return FeatureCollection.fromFeatures(result);
        }

        private Collection<Bucket> buckets(LatLngBounds bounds) {
            // The range is widened by one cell on each side because the grid row and column
            // truncate, so a bound on a cell edge could miss the neighbouring cell.
            int minX = Math.max(0, column(bounds.getLonWest()) - 1);
            int maxX = Math.min(INDEX_SIZE - 1, column(bounds.getLonEast()) + 1);
            int minY = Math.max(0, row(bounds.getLatNorth()) - 1);
            int maxY = Math.min(INDEX_SIZE - 1, row(bounds.getLatSouth()) + 1);
            long candidateCount = (long) (maxX - minX + 1) * (maxY - minY + 1);

            // When the range has at least as many cells as the index, scan all buckets
            // instead of looking up each cell.
            if (candidateCount >= cells.size()) return cells.values();

            List<Bucket> candidates = new ArrayList<>();
            for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) {
                Bucket bucket = cells.get((long) x * INDEX_SIZE + y);
                if (bucket != null) candidates.add(bucket);
            }
            // Sorting by order makes the lookup path emit in the same order as a scan of
            // cells.values().
            candidates.sort(Comparator.comparingInt(bucket -> bucket.order));
            return candidates;
        }

        private static void addIntersecting(LatLngBounds bounds, List<Footprint> footprints,
                                            Set<Footprint> emitted, List<Feature> out, double ceiling) {
            for (Footprint footprint : footprints) {
                // The negated test also skips a NaN minimum zoom.
                if (!(footprint.minZoom <= ceiling)) continue;
                // A footprint is marked emitted even when its bounds miss the tile. Later buckets
                // would test it against the same bounds anyway.
                if (!emitted.add(footprint) || !intersects(bounds, footprint.bounds)) continue;
                // Shape footprints build their feature here on first use.
                out.add(footprint.geometry());
            }
        }
    }

    /**
     * Buckets are equal when their footprint lists are equal in order. That order follows the
     * input order in index.
     */
    private static final class Bucket {
        private final LatLngBounds bounds;
        private final List<Footprint> footprints = new ArrayList<>();
        private int order;
        private Bucket(long key) { this.bounds = cellBounds(key); }

        @Override public boolean equals(Object other) {
            return other instanceof Bucket && footprints.equals(((Bucket) other).footprints);
        }

        @Override public int hashCode() { return footprints.hashCode(); }
    }

    /**
     * Decodes a cell key into its tile bounds at the index zoom.
     */
    private static LatLngBounds cellBounds(long key) {
        return LatLngBounds.from(INDEX_ZOOM, (int) (key / INDEX_SIZE), (int) (key % INDEX_SIZE));
    }

    private static final class Footprint {
        /**
         * Null for a shape footprint until geometry() builds it. It is volatile so the
         * unsynchronized read in geometry() sees a fully set feature.
         */
        private volatile Feature feature;
        private final ZallenoBuilding building;
        private final Function<ZallenoBuilding, Feature> shape;
        private final double minZoom;
        private final LatLngBounds bounds;
        /**
         * The grid cell range covered by bounds. top is the row of the north edge and is the
         * smaller row index.
         */
        private final int left, right, top, bottom;

        private Footprint(Feature feature, LatLngBounds bounds) {
            // The minimum zoom comes from the feature's properties.
            this(feature, null, null, bounds, minimumZoom(feature));
        }

        private Footprint(Feature feature, ZallenoBuilding building,
                          Function<ZallenoBuilding, Feature> shape,
                          LatLngBounds bounds, double minZoom) {
            this.feature = feature;
            this.building = building;
            this.shape = shape;
            this.minZoom = minZoom;
            this.bounds = bounds;
            left = column(bounds.getLonWest());
            right = column(bounds.getLonEast());
            top = row(bounds.getLatNorth());
            bottom = row(bounds.getLatSouth());
        }

        private static double minimumZoom(Feature feature) {
            JsonElement minZoom = feature.getProperty("footprintMinZoom");
            // A missing or non-numeric property gives negative infinity, so the footprint passes
            // every ceiling.
            return minZoom != null && minZoom.isJsonPrimitive()
                    && minZoom.getAsJsonPrimitive().isNumber()
                    ? minZoom.getAsDouble() : Double.NEGATIVE_INFINITY;
        }

        static Footprint forShape(ZallenoBuilding building,
                                  Function<ZallenoBuilding, Feature> shape) {
            List<ZallenoLatLng> points = building.getPoints();
            // Three points whose first and last coincide enclose no area.
            if (points.size() == 3 && points.get(0).equals(points.get(2))) return null;
            // The extremes start inverted so the first point sets them all.
            double west = 180, east = -180, south = 90, north = -90;
            for (ZallenoLatLng point : points) {
                west = Math.min(west, point.getLongitude());
                east = Math.max(east, point.getLongitude());
                south = Math.min(south, point.getLatitude());
                north = Math.max(north, point.getLatitude());
            }
            // The minimum zoom comes from the first point's latitude and the polygon area.
            double footprintZoom = MapDisplayPolicy.footprintZoom(points.get(0).getLatitude(),
                    BuildingPresentation.area(points));
            return new Footprint(null, building, shape,
                    new LatLngBounds(north, east, south, west), footprintZoom);
        }

        Feature geometry() {
            // Fast path without locking once the feature exists.
            Feature existing = feature;
            if (existing != null) return existing;
            // Tile loading and warming can race; the feature is built once and shared.
            synchronized (this) {
                if (feature == null) {
                    Feature resolved = shape.apply(building);
                    // The minimum zoom is written into the feature so it travels with it.
                    resolved.addNumberProperty("footprintMinZoom", minZoom);
                    feature = resolved;
                }
                return feature;
            }
        }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Footprint footprint)) return false;
            // Footprints built from buildings are equal by id and point list, so a rebuilt
            // footprint of the same building does not mark its cells changed.
            if (building != null && footprint.building != null) {
                return building.getId() == footprint.building.getId()
                        && building.getPoints().equals(footprint.building.getPoints());
            }
            // Otherwise both must come from features. A building footprint never equals a feature
            // footprint.
            return building == footprint.building && feature.equals(footprint.feature);
        }

        @Override public int hashCode() {
            // The hash uses only the id, which keeps it consistent with the id-and-points
            // equality.
            return building == null ? feature.hashCode() : Long.hashCode(building.getId());
        }
    }

    private static LatLngBounds boundsOf(List<Point> ring) {
        double west = 180, east = -180, south = 90, north = -90;
        for (Point point : ring) {
            west = Math.min(west, point.longitude());
            east = Math.max(east, point.longitude());
            south = Math.min(south, point.latitude());
            north = Math.max(north, point.latitude());
        }
        return new LatLngBounds(north, east, south, west);
    }

    private static final double TILE_MARGIN_RATIO = 0.03625;
    private static final double MIN_TILE_SPAN_RATIO = 0.15;

    /**
     * Padding is clamped to the valid latitude and longitude ranges.
     */
    private static LatLngBounds padded(LatLngBounds bounds, double ratio) {
        double dx = bounds.getLongitudeSpan() * ratio;
        double dy = bounds.getLatitudeSpan() * ratio;
        return new LatLngBounds(Math.min(MERCATOR_LIMIT, bounds.getLatNorth() + dy),
                Math.min(180, bounds.getLonEast() + dx),
                Math.max(-MERCATOR_LIMIT, bounds.getLatSouth() - dy),
                Math.max(-180, bounds.getLonWest() - dx));
    }

    private static boolean intersects(LatLngBounds left, LatLngBounds right) {
        // The comparisons are closed, so rectangles that only touch still intersect.
        return left.getLonWest() <= right.getLonEast()
                && left.getLonEast() >= right.getLonWest()
                && left.getLatSouth() <= right.getLatNorth()
                && left.getLatNorth() >= right.getLatSouth();
    }

    /** Grid column at the index zoom. */
    private static int column(double longitude) {
        // Longitude maps linearly onto columns: 0° gives 65536, and 180° is clamped to the last
        // column.
        return Math.max(0, Math.min(INDEX_SIZE - 1,
                (int) ((longitude + 180) / 360 * INDEX_SIZE)));
    }

    private static int row(double latitude) {
        double radians = Math.toRadians(Math.max(-MERCATOR_LIMIT,
                Math.min(MERCATOR_LIMIT, latitude)));
        // This is the Web Mercator y formula. Latitude 0 gives log(tan 0 + 1/cos 0) = log 1 = 0,
        // so row 65536. Rows grow southward.
        return Math.max(0, Math.min(INDEX_SIZE - 1, (int) ((
                1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI)
                * INDEX_SIZE / 2)));
    }

    /**
     * The initial frame. Having no refill regions, it makes newlyVisible return null.
     */
    private static final Frame EMPTY = new Frame(Map.of(), List.of(), null, null);
}
