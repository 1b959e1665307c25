/*
 * Smooths road polylines for vector rendering without moving the points where roads meet.
 * junctions builds a set of fixed point keys for a whole block of roads: the ends of each road,
 * and any vertex shared by two or more roads. smooth is then called per road with that set, and
 * replaces each other interior bend with a short curved arc. Both methods use key, so a vertex is
 * fixed only if its coordinates quantize to the same key in both calls. sameDisplayRoads compares
 * road lists by the fields the renderer draws.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Preserve displayed intersections while rounding ordinary vector geometry. */
public final class RenderLineSmoother {
    private RenderLineSmoother() {
    }

    /** Compare fields used by the vector renderer instead of relying on {@link ZallenoRoad#equals}. */
    public static boolean sameDisplayRoads(
            java.util.List<ZallenoRoad> first,
            java.util.List<ZallenoRoad> second) {
        // Lists are compared by position, so the same roads in a different order count as
        // different.
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            ZallenoRoad a = first.get(index);
            ZallenoRoad b = second.get(index);
            // The same instance at both positions needs no field comparison.
            if (a == b) {
                continue;
            }
            if (a.getId() != b.getId()
                    || a.isOneWay() != b.isOneWay()
                    || a.isNameHidden() != b.isNameHidden()
                    || !a.getName().equals(b.getName())
                    || !a.getRoadClass().equals(b.getRoadClass())
                    || !a.getPoints().equals(b.getPoints())) {
                return false;
            }
        }
        return true;
    }

    /** Pack a quantized coordinate pair in O(1), with no allocation. */
    static long key(ZallenoLatLng point) {
        // Latitude goes in the high 32 bits and longitude in the low 32 bits. The mask stops a
        // negative longitude's sign extension from overwriting the latitude half; without it, a
        // longitude key of -1 would set all 64 bits.
        return ((long) coordinateKey(point.getLatitude()) << 32)
                | (coordinateKey(point.getLongitude()) & 0xffff_ffffL);
    }

    /** Preserves coordinate signs without allocating, including negative zero. */
    private static int coordinateKey(double value) {
        // Quantizes to 1e-7 degrees, so 12.34567891 becomes 123456789. Values within ±180 stay
        // below about 1.8e9 and fit in an int.
        int magnitude = (int) Math.round(Math.abs(value) * 1e7);
        // Tests the raw sign bit rather than value >= 0, so -0.0 takes the negative path.
        if (Double.doubleToRawLongBits(value) >= 0L) {
            return magnitude;
        }
        // Tiny negative values that round to 0 map to Integer.MIN_VALUE instead of colliding with
        // positive zero. No in-range magnitude can reach that value.
        return magnitude == 0 ? Integer.MIN_VALUE : -magnitude;
    }

    /** Return immutable block-wide junction and endpoint keys. */
    public static Set<Long> junctions(java.util.List<ZallenoRoad> roads) {
        Map<Long, Integer> occurrences = new HashMap<>();
        Set<Long> fixed = new HashSet<>();
        for (ZallenoRoad road : roads) {
            java.util.List<ZallenoLatLng> points = road.getPoints();
            if (points.isEmpty()) {
                continue;
            }
            // Both ends of each road are fixed, even when no other road touches them.
            fixed.add(key(points.get(0)));
            fixed.add(key(points.get(points.size() - 1)));
            // Each vertex counts once per road, so a road that crosses itself does not make its
            // own junction.
            Set<Long> vertices = new HashSet<>();
            for (ZallenoLatLng point : points) {
                long vertex = key(point);
                if (vertices.add(vertex)) {
                    occurrences.merge(vertex, 1, Integer::sum);
                }
            }
        }
        // A key seen in two or more different roads is a shared vertex and stays fixed.
        occurrences.forEach((id, count) -> {
            if (count > 1) {
                fixed.add(id);
            }
        });
        return Collections.unmodifiableSet(fixed);
    }

    /** Smooth a single source road while consulting a block-wide endpoint set. */
    public static java.util.List<ZallenoLatLng> smooth(java.util.List<ZallenoLatLng> points,
                                                     Set<Long> fixed) {
        // Two or fewer points have no interior vertex to round, so the list is copied unchanged.
        if (points.size() < 3) {
            return new ArrayList<>(points);
        }
        java.util.List<ZallenoLatLng> smoothed = new ArrayList<>();
        smoothed.add(points.get(0));
        for (int index = 1; index < points.size() - 1; index++) {
            ZallenoLatLng before = points.get(index - 1);
            ZallenoLatLng current = points.get(index);
            ZallenoLatLng after = points.get(index + 1);
            if (fixed.contains(key(current))) {
                smoothed.add(current);
                continue;
            }
            double previous = OfflineRouter.distanceMeters(before, current);
            double next = OfflineRouter.distanceMeters(current, after);
            double turn = RouteDeviation.angle(
                    RouteDeviation.bearing(before, current),
                    RouteDeviation.bearing(current, after));
            // Very short segments, near-straight and sharp turns keep the original vertex.
            if (previous < 0.5 || next < 0.5 || turn < 3.0 || turn >= 60.0) {
                smoothed.add(current);
                continue;
            }
            // The arc starts and ends this far from the vertex along each leg. The distance is
            // capped at 3 m, at a quarter of the shorter leg, and at 1.2/sin(turn/2). Example:
            // legs of 20 m and 8 m with a 30° turn give min(3, 2, 4.64) = 2 m. The quarter cap
            // keeps arcs at neighbouring vertices from overlapping.
            double cut = Math.min(Math.min(3.0, Math.min(previous, next) * 0.25),
                    1.2 / Math.sin(Math.toRadians(turn / 2.0)));
            // cut/previous is at most 0.25, so enter lies on the incoming leg near current; exit
            // is placed the same way on the outgoing leg.
            ZallenoLatLng enter = lerp(current, before, cut / previous);
            ZallenoLatLng exit = lerp(current, after, cut / next);
            smoothed.add(enter);
            // Samples a quadratic Bézier curve with current as its control point. Step 6 lands
            // exactly on exit, so each rounded vertex becomes 7 points, counting enter.
            for (int step = 1; step <= 6; step++) {
                double fraction = step / 6.0;
                smoothed.add(lerp(lerp(enter, current, fraction), lerp(current, exit, fraction), fraction));
            }
        }
        smoothed.add(points.get(points.size() - 1));
        return smoothed;
    }

    /**
     * Interpolates linearly in degrees: fraction 0 gives start and 1 gives end.
     */
    private static ZallenoLatLng lerp(ZallenoLatLng start, ZallenoLatLng end, double fraction) {
        return new ZallenoLatLng(
                start.getLatitude() + (end.getLatitude() - start.getLatitude()) * fraction,
                start.getLongitude() + (end.getLongitude() - start.getLongitude()) * fraction);
    }
}
