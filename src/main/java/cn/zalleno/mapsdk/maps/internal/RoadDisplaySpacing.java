/*
 * Computes a per-road width cap so that near-parallel roads lying close together do not merge when
 * drawn wide. apply collects road LineString features and their coordinates, and limits returns,
 * for each road, 72% of its smallest gap to a near-parallel neighbour, in pixels at zoom 0.
 * Overlaps within 60 m of a vertex the two roads share are ignored. apply stores each finite cap
 * as renderMaxWidthZ0, which MapThemePalette multiplies by 2^z.
 */
package cn.zalleno.mapsdk.maps.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/** 计算 {@code renderMaxWidthZ0} 属性，将相邻、近平行的道路分开显示。*/
public final class RoadDisplaySpacing {
    // CELL 为网格边长（米），SEARCH 为判定相邻的最大间距（米），COS_PARALLEL 对应 12° 的平行容差。
    private static final double CELL = 64, SEARCH = 40, COS_PARALLEL = Math.cos(Math.toRadians(12));
    private RoadDisplaySpacing() {
    }

    /**
     * Features are changed in place. Only features with kind road and LineString geometry take
     * part, and roads and lines stay index-aligned.
     */
    public static void apply(FeatureCollection out) {
        List<Feature> roads = new ArrayList<>(); List<double[][]> lines = new ArrayList<>();
        for (Feature f : out.features()) {
            if (!f.hasProperty("kind") || !"road".equals(f.getStringProperty("kind"))
                    || !(f.geometry() instanceof LineString line)) continue;
            List<Point> pts = line.coordinates(); double[][] v = new double[pts.size()][2];
            for (int i = 0; i < pts.size(); i++) {
                v[i][0] = pts.get(i).longitude(); v[i][1] = pts.get(i).latitude();
            }
            roads.add(f); lines.add(v);
        }
        double[] limits = limits(lines);
        for (int i = 0; i < roads.size(); i++) {
            // The old value is removed first, so a road that no longer has a close neighbour loses
            // its stale cap.
            Feature f = roads.get(i); f.removeProperty("renderMaxWidthZ0");
            if (Double.isFinite(limits[i])) f.addNumberProperty("renderMaxWidthZ0", limits[i]);
        }
    }

    /**
     * A road piece in local metres: start point, direction vector and length, tagged with the
     * index of its road.
     */
    private static final class Segment {
        int road; double x, y, dx, dy, length;
        Segment(int r, double x, double y, double dx, double dy) {
            road = r; this.x = x; this.y = y; this.dx = dx; this.dy = dy; length = Math.hypot(dx, dy);
        }
    }

    /**
     * Returns one limit per input road, POSITIVE_INFINITY meaning no cap. Coordinates are
     * projected to metres about the first vertex of the first non-empty road, with the cosine
     * floored at 0.1. metersPerPixel is ground metres per pixel at zoom 0, scaled by that cosine.
     */
    public static double[] limits(List<double[][]> roads) {
        double[] limits = new double[roads.size()]; Arrays.fill(limits, Double.POSITIVE_INFINITY);
        double[] origin = null; for (double[][] r : roads) if (r.length > 0) { origin = r[0]; break; }
        if (origin == null) return limits;
        double lat = origin[1], sx = 111_319.490793 * Math.max(.1, Math.cos(Math.toRadians(lat))), sy = 111_319.490793;
        double metersPerPixel = 78_271.516964 * Math.max(.1, Math.cos(Math.toRadians(lat)));
        // 记录每对道路的共享顶点；交叉口附近的近邻不限制宽度。
        Map<Long, Integer> firstShared = new HashMap<>(); Map<Long, List<Integer>> roadsByJunction = new HashMap<>();
        Map<Long, List<double[]>> junctionPoints = new HashMap<>();
        for (int r = 0; r < roads.size(); r++) for (double[] p : roads.get(r)) {
            // Vertices are matched after rounding to 1e-7 degrees, so only coincident points count
            // as shared.
            long k = key((int) Math.round(p[0] * 1e7), (int) Math.round(p[1] * 1e7));
            Integer first = firstShared.putIfAbsent(k, r);
            // Roads are scanned in index order, so first and every earlier sharer have lower
            // indices than r. The pair keys therefore come out as (min, max), which matches the
            // lookup below.
            if (first != null && first != r) {
                List<Integer> shared = roadsByJunction.computeIfAbsent(k, ignored -> new ArrayList<>());
                if (!shared.contains(r)) {
                    double[] point = new double[]{(p[0] - origin[0]) * sx, (p[1] - origin[1]) * sy};
                    junctionPoints.computeIfAbsent(key(first, r), ignored -> new ArrayList<>()).add(point);
                    for (int other : shared) junctionPoints.computeIfAbsent(key(other, r), ignored -> new ArrayList<>()).add(point);
                    shared.add(r);
                }
            }
        }
        // A spatial hash of 64 m cells. Each piece is compared only with pieces already inserted,
        // so every pair is checked once.
        Map<Long, List<Segment>> grid = new HashMap<>();
        for (int r = 0; r < roads.size(); r++) {
            double[][] p = roads.get(r); for (int i = 1; i < p.length; i++) {
                double x = (p[i - 1][0] - origin[0]) * sx, y = (p[i - 1][1] - origin[1]) * sy;
                double dx = (p[i][0] - p[i - 1][0]) * sx, dy = (p[i][1] - p[i - 1][1]) * sy, len = Math.hypot(dx, dy);
                // Segments under about 6 m, or with non-finite length, are ignored.
                if (!Double.isFinite(len) || len < 5.99999999) continue;
                // Segments are split into pieces of at most 40 m, up to 256 pieces. Example: 100 m
                // gives ceil(2.5) = 3 pieces of 33.3 m.
                int parts = Math.min(256, Math.max(1, (int) Math.ceil(len / SEARCH)));
                for (int s = 0; s < parts; s++) {
                    Segment a = new Segment(r, x + dx * s / parts, y + dy * s / parts, dx / parts, dy / parts);
                    int gx = (int) Math.floor((a.x + a.dx * .5) / CELL), gy = (int) Math.floor((a.y + a.dy * .5) / CELL);
                    // The 5×5 block of cells covers ±128 m around the piece's midpoint cell.
                    for (int nx = gx - 2; nx <= gx + 2; nx++) for (int ny = gy - 2; ny <= gy + 2; ny++) {
                        List<Segment> bucket = grid.get(key(nx, ny)); if (bucket == null) continue;
                        for (Segment b : bucket) {
                            if (a.road == b.road) continue;
                            double maxSpan = SEARCH + (a.length + b.length) * .5;
                            if (Math.abs(a.x + a.dx * .5 - b.x - b.dx * .5) > maxSpan
                                    || Math.abs(a.y + a.dy * .5 - b.y - b.dy * .5) > maxSpan) continue;
                            // The negated comparison also rejects NaN.
                            double gap = parallelGap(a, b); if (!(gap < SEARCH)) continue;
                            List<double[]> sharedPoints = junctionPoints.get(key(Math.min(a.road, b.road), Math.max(a.road, b.road)));
                            if (nearJunction(a, sharedPoints) || nearJunction(b, sharedPoints)) continue;
                            // Example: a 20 m gap at the equator gives 0.72 × 20 / 78,271.5 ≈
                            // 1.84e-4. At z=14 that becomes about 3.0 px.
                            double cap = .72 * gap / metersPerPixel;
                            limits[a.road] = Math.min(limits[a.road], cap);
                            limits[b.road] = Math.min(limits[b.road], cap);
                        }
                    }
                    grid.computeIfAbsent(key(gx, gy), ignored -> new ArrayList<>()).add(a);
                }
            }
        }
        return limits;
    }

    /**
     * Packs x into the high 32 bits and y, as unsigned, into the low 32. It is also used for pairs
     * of road indices.
     */
    private static long key(int x, int y) { return ((long) x << 32) ^ (y & 0xffff_ffffL); }

    /**
     * True when the piece's midpoint is within 60 m of any vertex the two roads share; a null list
     * means they share none.
     */
    private static boolean nearJunction(Segment a, List<double[]> points) {
        if (points == null) return false;
        for (double[] p : points) {
            if (Math.hypot(a.x + a.dx * .5 - p[0], a.y + a.dy * .5 - p[1]) < 60) return true;
        }
        return false;
    }

    /**
     * Returns infinity unless the pieces lie within 12° of each other in either direction, overlap
     * by at least 6 m along a's axis, and stay on one side of a's line at least 0.3 m away.
     * Otherwise it returns the smaller perpendicular offset at the two ends of the overlap.
     */
    private static double parallelGap(Segment a, Segment b) {
        double ux = a.dx / a.length, uy = a.dy / a.length;
        if (Math.abs(ux * b.dx + uy * b.dy) < COS_PARALLEL * b.length) return Double.POSITIVE_INFINITY;
        // t0 and t1 are b's endpoints projected onto a's axis; the overlap is then clipped to a's
        // own length.
        double bx = b.x - a.x, by = b.y - a.y, t0 = bx * ux + by * uy, t1 = t0 + b.dx * ux + b.dy * uy;
        double lo = Math.max(0, Math.min(t0, t1)), hi = Math.min(a.length, Math.max(t0, t1));
        if (hi - lo < 6) return Double.POSITIVE_INFINITY;
        // n0 and n1 are b's signed perpendicular offsets from a's line. An overlap of 6 m or more
        // guarantees t1 ≠ t0 for the interpolation.
        double n0 = bx * uy - by * ux, n1 = n0 + b.dx * uy - b.dy * ux;
        double d0 = n0 + (n1 - n0) * (lo - t0) / (t1 - t0), d1 = n0 + (n1 - n0) * (hi - t0) / (t1 - t0);
        // A sign change means b crosses a's line. An offset under 0.3 m is treated as the same
        // road line.
        if (d0 * d1 <= 0 || Math.min(Math.abs(d0), Math.abs(d1)) < .3) return Double.POSITIVE_INFINITY;
        return Math.min(Math.abs(d0), Math.abs(d1));
    }
}
