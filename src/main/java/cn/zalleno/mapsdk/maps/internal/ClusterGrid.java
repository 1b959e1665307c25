/*
 * Groups points that already have finite screen positions into square grid cells, or one group per
 * index when clustering is off. Buckets live in a LinkedHashMap, so groups come out in the order
 * their first point appeared, and the same input order always gives the same output. Each group is
 * placed at the mean latitude and a wrap-aware mean longitude of its members.
 */
package cn.zalleno.mapsdk.maps.internal;

import cn.zalleno.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Deterministic grid clustering of screen positions. */
public final class ClusterGrid {
    private ClusterGrid() {
    }

    /**
     * Screen-space input point. The index is the caller's identifier and is copied into
     * Group.indices.
     */
    public static final class Point {
        public final int index;
        public final double x;
        public final double y;
        public final LatLng position;
        public Point(int index, double x, double y, LatLng position) {
            this.index = index;
            this.x = x;
            this.y = y;
            this.position = Objects.requireNonNull(position);
            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                throw new IllegalArgumentException("Finite screen position required");
            }
        }
    }

    public static final class Group {
        public final List<Integer> indices;
        public final LatLng position;
        /**
         * Requires a non-empty list because it reads element 0; group only builds groups from
         * buckets that received a point.
         */
        Group(List<Point> points) {
            List<Integer> list = new ArrayList<>();
            double lat = 0;
            double lng = 0;
            // Each longitude is shifted to within ±180 of the first point's before averaging. For
            // 179 and -179 the second becomes 181; the mean of 180 then normalises to -180 rather
            // than averaging to 0.
            double reference = points.get(0).position.longitude;
            for (Point point : points) {
                list.add(point.index);
                lat += point.position.latitude;
                lng += reference + Math.IEEEremainder(point.position.longitude - reference, 360);
            }
            lng /= points.size();
            lng = ((lng + 180) % 360 + 360) % 360 - 180;
            indices = Collections.unmodifiableList(list);
            position = new LatLng(lat / points.size(), lng);
        }
    }

    /** Groups points deterministically; disabled clustering yields singleton groups. */
    public static List<Group> group(List<Point> points, int gridSizePx, boolean clustering) {
        if (gridSizePx <= 0) throw new IllegalArgumentException("Positive grid size required");
        Map<String, List<Point>> buckets = new LinkedHashMap<>();
        for (Point point : points) {
            // Returns an empty list, never a partial result, when the thread is interrupted. The
            // interrupt flag stays set for the caller.
            if (Thread.currentThread().isInterrupted()) return Collections.emptyList();
            // Floor keeps negative coordinates in their own cells: with a 50 px grid, x = -1 lands
            // in cell -1 and x = 1 in cell 0. With clustering off, points sharing an index still
            // share a group.
            String key = clustering
                    ? (long) Math.floor(point.x / gridSizePx) + ":" + (long) Math.floor(point.y / gridSizePx)
                    : "point:" + point.index;
            buckets.computeIfAbsent(key, ignored -> new ArrayList<>()).add(point);
        }
        List<Group> groups = new ArrayList<>();
        for (List<Point> bucket : buckets.values()) groups.add(new Group(bucket));
        return groups;
    }
}
