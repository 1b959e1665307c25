/*
 * Keeps map objects that lie within a fixed distance of a route, using a local flat projection in
 * meters anchored at the route's first point. The constructor projects each route segment and
 * registers it in every 250 m grid cell its radius-widened bounds touch; segments spanning more
 * than 256 cells go to a list that is always scanned. Point, box and polygon tests all fetch
 * candidate segments from the grid and then apply exact squared-distance and crossing checks.
 * filter applies the point and polygon tests to JSON feature arrays and caches its last input and
 * output per array.
 */
package cn.zalleno.mapsdk.services.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Planar corridor of a given half width around a route polyline, used to keep only
 * map objects that lie near that line.
 *
 * <p>Segments are indexed in a 250 m lookup grid; segments that would cover too many
 * cells are kept in a separate list and checked on every lookup.
 */
public final class RouteDetailCorridor {
    public static final double DEFAULT_HALF_WIDTH_METERS = 100.0;
    /**
     * Used only by intersectsRoadBox, and only when it exceeds the corridor's own half width.
     */
    private static final double ROAD_HALF_WIDTH_METERS = 240.0;

    /**
     * Meters per degree of latitude; longitude differences are also scaled by cos.
     */
    private static final double METERS = 111_195.0;
    private static final double CELL = 250.0;

    private final double longitude;
    private final double latitude;
    /**
     * Cosine of the anchor latitude, applied to every longitude difference; the 0.01 floor keeps
     * it positive.
     */
    private final double cos;
    private final double radius;
    private final double radiusSquared;
    /**
     * Each entry is {x1, y1, x2, y2} in projected meters; the same array instance may sit in
     * several grid cells.
     */
    private final List<double[]> segments = new ArrayList<>();
    private final List<double[]> longSegments = new ArrayList<>();
    /**
     * Cell key to the segments whose bounding box, widened by radius, covers that cell.
     */
    private final Map<Long, List<double[]>> grid = new HashMap<>();
    /**
     * Index 0 caches "pois" and index 1 caches "buildings": the last input array and the array
     * returned for it.
     */
    private final JSONArray[] previous = new JSONArray[2];
    private final JSONArray[] filtered = new JSONArray[2];

    /**
     * No segments are stored, so every lookup finds no candidates and each test returns false.
     */
    private RouteDetailCorridor() {
        latitude = 0;
        longitude = 0;
        cos = 1;
        radius = DEFAULT_HALF_WIDTH_METERS;
        radiusSquared = radius * radius;
    }

    /** Corridor without route segments; it contains nothing. */
    public static RouteDetailCorridor none() {
        return new RouteDetailCorridor();
    }

    public RouteDetailCorridor(double[][] route, double halfWidthMeters) {
        // The half width must lie between 10 and 1000 meters.
        if (route == null || route.length < 2 || !Double.isFinite(halfWidthMeters) || halfWidthMeters < 10.0 || halfWidthMeters > 1000.0) {
            throw new IllegalArgumentException("Invalid route band");
        }
        for (double[] p : route) {
            if (p == null || p.length != 2 || !Double.isFinite(p[0]) || !Double.isFinite(p[1])
                    || Math.abs(p[0]) > 85.0 || Math.abs(p[1]) > 180.0) {
                throw new IllegalArgumentException("Invalid WGS84 route point");
            }
        }
        // Route points are {latitude, longitude}, and the first one becomes the projection origin.
        latitude = route[0][0];
        longitude = route[0][1];
        cos = Math.max(0.01, Math.cos(Math.toRadians(latitude)));
        radius = halfWidthMeters;
        radiusSquared = radius * radius;
        for (int i = 1; i < route.length; i++) {
            double[] a = route[i - 1];
            double[] b = route[i];
            for (double[] p : new double[][]{a, b}) {
                if (p.length != 2 || !Double.isFinite(p[0]) || !Double.isFinite(p[1]) || Math.abs(p[0]) > 85.0 || Math.abs(p[1]) > 180.0) {
                    throw new IllegalArgumentException("Invalid WGS84 route point");
                }
            }
            double[] s = {x(a[1]), y(a[0]), x(b[1]), y(b[0])};
            segments.add(s);
            int w = cell(Math.min(s[0], s[2]) - radius);
            int e = cell(Math.max(s[0], s[2]) + radius);
            int south = cell(Math.min(s[1], s[3]) - radius);
            int north = cell(Math.max(s[1], s[3]) + radius);
            // A 1000 m eastward segment with radius 100 spans x from -100 to 1100 and y from -100
            // to 100, which is 6 by 2 cells. That gives 12 cells, so it is gridded. The long cast
            // keeps the product from overflowing int.
            if ((long) (e - w + 1) * (north - south + 1) > 256) {
                longSegments.add(s);
                continue;
            }
            for (int gx = w; gx <= e; gx++) {
                for (int gy = south; gy <= north; gy++) {
                    grid.computeIfAbsent(key(gx, gy), k -> new ArrayList<>()).add(s);
                }
            }
        }
    }

    /**
     * Wraps the longitude difference into [-180, 180]. With the anchor at 179 and a point at -179,
     * d is -358, which becomes 2, so the point lies two degrees east.
     */
    private double x(double lon) {
        double d = lon - longitude;
        if (d > 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d * METERS * cos;
    }

    private double y(double lat) {
        return (lat - latitude) * METERS;
    }

    /**
     * Uses floor rather than an int cast, so -100 m maps to cell -1 instead of 0.
     */
    private static int cell(double n) {
        return (int) Math.floor(n / CELL);
    }

    private static long key(int x, int y) {
        // x fills the high 32 bits and y the low 32 bits. The mask stops a negative y from
        // sign-extending over x, so (1, -1) gives 0x1_FFFFFFFF.
        return ((long) x << 32) ^ (y & 0xffff_ffffL);
    }

    public boolean contains(double lat, double lon) {
        double px = x(lon), py = y(lat);
        // One cell is enough, because every segment within radius of the point was registered in
        // the point's cell.
        List<double[]> nearby = grid.get(key(cell(px), cell(py)));
        if (nearby != null) {
            for (double[] s : nearby) if (distance(px, py, s[0], s[1], s[2], s[3]) <= radiusSquared) return true;
        }
        for (double[] s : longSegments) if (distance(px, py, s[0], s[1], s[2], s[3]) <= radiusSquared) return true;
        return false;
    }

    private List<double[]> candidates(double w, double s, double e, double n) {
        int west = cell(w), east = cell(e), south = cell(s), north = cell(n);
        // A query this wide returns the full segment list, which already includes the long ones.
        if ((long) (east - west + 1) * (north - south + 1) > 256) return segments;
        // Deduplicates segments found in several cells; arrays compare by identity.
        Set<double[]> values = new LinkedHashSet<>(longSegments);
        for (int gx = west; gx <= east; gx++) {
            for (int gy = south; gy <= north; gy++) {
                List<double[]> part = grid.get(key(gx, gy));
                if (part != null) values.addAll(part);
            }
        }
        return new ArrayList<>(values);
    }

    public boolean intersectsBox(double west, double south, double east, double north) {
        return intersectsBox(west, south, east, north, radius);
    }

    /** Box overlap test with a wider half width, allowing vertices outside the narrow strip. */
    boolean intersectsRoadBox(double[] box) {
        return intersectsBox(box[0], box[1], box[2], box[3], Math.max(radius, ROAD_HALF_WIDTH_METERS));
    }

    private boolean intersectsBox(double west, double south, double east, double north, double halfWidth) {
        // West greater than east means the box crosses the antimeridian, so it is tested as two
        // boxes, for example 179.9 to 180 and -180 to -179.9.
        if (west > east) return intersectsBox(west, south, 180.0, north, halfWidth)
                || intersectsBox(-180.0, south, east, north, halfWidth);
        // Projecting the centre and adding half the degree width keeps e at least w. Projecting
        // each edge through x separately could wrap one edge and not the other.
        double middle = x((west + east) * 0.5), half = (east - west) * METERS * cos * 0.5;
        double w = middle - half, e = middle + half, s = y(south), n = y(north);
        double limit = halfWidth * halfWidth;
        for (double[] line : candidates(w - halfWidth, s - halfWidth, e + halfWidth, n + halfWidth)) {
            // An endpoint inside the box covers a segment lying wholly within it. Otherwise the
            // segment must cross, or come within halfWidth of, one of the four edges.
            if (inside(line[0], line[1], w, s, e, n) || inside(line[2], line[3], w, s, e, n)) return true;
            if (near(line, w, s, e, s, limit) || near(line, e, s, e, n, limit)
                    || near(line, e, n, w, n, limit) || near(line, w, n, w, s, limit)) return true;
        }
        return false;
    }

    public <T> boolean intersects(List<T> points, ToDoubleFunction<T> lat, ToDoubleFunction<T> lon) {
        if (points.isEmpty()) return false;
        double[] xx = new double[points.size()], yy = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            xx[i] = x(lon.applyAsDouble(points.get(i)));
            yy[i] = y(lat.applyAsDouble(points.get(i)));
        }
        return polygon(xx, yy);
    }

    /**
     * The bounding box of the vertices, widened by radius, limits which segments are checked.
     */
    private boolean polygon(double[] xx, double[] yy) {
        if (xx.length == 0) return false;
        double w = Double.POSITIVE_INFINITY, e = -w, s = w, n = -w;
        for (int i = 0; i < xx.length; i++) {
            w = Math.min(w, xx[i]); e = Math.max(e, xx[i]); s = Math.min(s, yy[i]); n = Math.max(n, yy[i]);
        }
        for (double[] line : candidates(w - radius, s - radius, e + radius, n + radius)) {
            // The inside test needs at least three vertices. It catches a route segment lying deep
            // inside a large polygon, far from every edge.
            if (xx.length > 2 && (inPolygon(line[0], line[1], xx, yy) || inPolygon(line[2], line[3], xx, yy))) return true;
            for (int i = 0; i < xx.length; i++) {
                // The modulo adds the closing edge from the last vertex to the first. A single
                // vertex yields one zero-length edge, so the check becomes a point distance.
                int j = (i + 1) % xx.length;
                if (near(line, xx[i], yy[i], xx[j], yy[j])) return true;
            }
        }
        return false;
    }

    private boolean near(double[] s, double ax, double ay, double bx, double by) {
        return near(s, ax, ay, bx, by, radiusSquared);
    }

    /**
     * Two segments that do not cross are closest at one of the four endpoints. Testing those four
     * squared distances against limit is therefore exact.
     */
    private static boolean near(double[] s, double ax, double ay, double bx, double by, double limit) {
        return crosses(s[0], s[1], s[2], s[3], ax, ay, bx, by)
                || distance(ax, ay, s[0], s[1], s[2], s[3]) <= limit
                || distance(bx, by, s[0], s[1], s[2], s[3]) <= limit
                || distance(s[0], s[1], ax, ay, bx, by) <= limit
                || distance(s[2], s[3], ax, ay, bx, by) <= limit;
    }

    /**
     * Returns the squared distance from P to segment AB, with t clamped to [0, 1]. For the segment
     * (0,0)-(10,0), the point (5,3) gives t = 0.5 and 9, and the point (15,0) clamps to t = 1 and
     * gives 25. A zero-length segment measures to A.
     */
    private static double distance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, q = dx * dx + dy * dy;
        double t = q == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / q));
        return Math.pow(px - ax - t * dx, 2) + Math.pow(py - ay - t * dy, 2);
    }

    private static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    /**
     * Bounding-box overlap plus opposite-side tests; the <= 0 counts touching endpoints and
     * collinear overlap as crossing.
     */
    private static boolean crosses(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
        return Math.max(ax, bx) >= Math.min(cx, dx) && Math.max(cx, dx) >= Math.min(ax, bx)
                && Math.max(ay, by) >= Math.min(cy, dy) && Math.max(cy, dy) >= Math.min(ay, by)
                && cross(ax, ay, bx, by, cx, cy) * cross(ax, ay, bx, by, dx, dy) <= 0
                && cross(cx, cy, dx, dy, ax, ay) * cross(cx, cy, dx, dy, bx, by) <= 0;
    }

    private static boolean inside(double x, double y, double w, double s, double e, double n) {
        return x >= w && x <= e && y >= s && y <= n;
    }

    private static boolean inPolygon(double x, double y, double[] xx, double[] yy) {
        boolean in = false;
        for (int i = 0, j = xx.length - 1; i < xx.length; j = i++) {
            // Even-odd ray cast toward +x. The first condition ensures yy[i] differs from yy[j]
            // before the division.
            if (yy[i] > y != yy[j] > y && x < (xx[j] - xx[i]) * (y - yy[i]) / (yy[j] - yy[i]) + xx[i]) in = !in;
        }
        return in;
    }

    /**
     * Returns a copy of {@code data} whose "pois" and "buildings" arrays keep only the objects
     * inside the corridor, without mutating {@code data}.
     */
    public synchronized JSONObject filter(JSONObject data) throws JSONException {
        // Shallow copy: values other than the filtered arrays are shared with data.
        JSONObject result = new JSONObject();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            result.put(k, data.get(k));
        }
        String[] arrays = {"pois", "buildings"};
        for (int k = 0; k < arrays.length; k++) {
            JSONArray source = data.optJSONArray(arrays[k]);
            if (source == null) continue;
            // Identity cache: the last input, or the array returned for it, gets that returned
            // array again without re-testing.
            if (source == previous[k] || source == filtered[k]) {
                result.put(arrays[k], filtered[k]);
                continue;
            }
            JSONArray keep = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject f = source.getJSONObject(i);
                boolean accepted;
                // A point feature also needs "longitude"; getDouble throws JSONException if it is
                // missing.
                if (f.has("latitude")) accepted = contains(f.getDouble("latitude"), f.getDouble("longitude"));
                else {
                    JSONArray points = f.optJSONArray("points");
                    // A feature without "points" gets zero vertices, so polygon returns false and
                    // the feature is dropped.
                    int count = points == null ? 0 : points.length();
                    double[] xx = new double[count], yy = new double[count];
                    for (int p = 0; p < count; p++) {
                        xx[p] = x(points.getJSONObject(p).getDouble("longitude"));
                        yy[p] = y(points.getJSONObject(p).getDouble("latitude"));
                    }
                    accepted = polygon(xx, yy);
                }
                if (accepted) keep.put(f);
            }
            previous[k] = source;
            // When nothing is removed, the source array itself is kept and returned, so the result
            // shares it with data.
            filtered[k] = keep.length() == source.length() ? source : keep;
            result.put(arrays[k], filtered[k]);
        }
        return result;
    }
}
