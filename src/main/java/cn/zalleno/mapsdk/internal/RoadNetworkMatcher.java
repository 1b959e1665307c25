/*
 * Snaps location fixes to car roads. The constructor splits each car road into segments and
 * buckets them in a grid of 0.001-degree cells; segments whose bounding box covers more than 100
 * cells go to a list checked on every fix. It also links roads that share a vertex rounded to 1e-6
 * degrees. update() gathers nearby segments, keeps the best-scoring projection per road, penalizes
 * roads not connected to the last confident match, and derives confidence from distance, margin
 * and penalty. Only confident results become continuity state, which reset() clears.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/** Grid-indexed road matcher with recorded-time continuity. */
public final class RoadNetworkMatcher {
    /**
     * location is the snapped point when confident and the raw fix otherwise; roadId is -1 and
     * distance NaN when nothing matched.
     */
    public static final class Result {
        public final ZallenoLatLng location; public final long roadId; public final double distance;
        public final double margin; public final boolean confident;
        Result(ZallenoLatLng p, long r, double d, double m, boolean c) {
            location = p; roadId = r; distance = d; margin = m; confident = c; }
    }
    private static final class Segment {
        /**
         * direction is the initial bearing from a to b in degrees, compared with the fix heading.
         */
        final ZallenoRoad road; final ZallenoLatLng a, b; final double direction;
        Segment(ZallenoRoad r, ZallenoLatLng a, ZallenoLatLng b) {
            road = r; this.a = a; this.b = b; direction = RouteDeviation.bearing(a, b);
        }
    }
    private static final class Candidate {
        /**
         * score starts as distance plus any heading penalty and may gain the continuity penalty.
         */
        final Segment segment; final ZallenoLatLng p; final double distance; double score;
        Candidate(Segment s, ZallenoLatLng p, double d, double score) {
            segment = s; this.p = p; this.distance = d; this.score = score;
        }
    }
    /**
     * Keyed "x:y", with x from longitude cells and y from latitude cells.
     */
    private final Map<String, List<Segment>> grid = new HashMap<>();
    private final List<Segment> longSegments = new ArrayList<>();
    /**
     * Each road at a shared vertex maps to every road at that vertex, itself included.
     */
    private final Map<Long, Set<Long>> neighbors = new HashMap<>();
    /**
     * pendingId and pendingCount track consecutive geometric wins; lastTime is the recorded time
     * of the last confident result.
     */
    private Result last; private long lastTime; private long pendingId = Long.MIN_VALUE; private int pendingCount;

    /** Clears the continuity state. */
    public void reset() { last = null; lastTime = 0; pendingId = Long.MIN_VALUE; pendingCount = 0; }

    public RoadNetworkMatcher(List<ZallenoRoad> roads) {
        Map<String, Set<Long>> vertices = new HashMap<>();
        int count = 0;
        for (ZallenoRoad road : roads) {
            // An interrupted building thread aborts with CancellationException.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            if (!road.allowsCars()) continue;
            for (ZallenoLatLng p : road.getPoints()) vertices.computeIfAbsent(vertex(p), k -> new HashSet<>()).add(road.getId());
            for (int i = 1; i < road.getPoints().size(); i++) {
                // The interrupt check runs only on every 256th point index to keep the loop cheap.
                if ((i & 255) == 0 && Thread.currentThread().isInterrupted())
                    throw new CancellationException();
                // Segments are counted across all roads, and exceeding 500,000 throws.
                if (++count > 500_000) throw new IllegalArgumentException("Too many matching segments");
                Segment s = new Segment(road, road.getPoints().get(i - 1), road.getPoints().get(i));
                int x0 = cell(Math.min(s.a.getLongitude(), s.b.getLongitude())), x1 = cell(Math.max(s.a.getLongitude(), s.b.getLongitude()));
                int y0 = cell(Math.min(s.a.getLatitude(), s.b.getLatitude())), y1 = cell(Math.max(s.a.getLatitude(), s.b.getLatitude()));
                // Cell spans 12 by 9 give 13 × 10 = 130 cells, over 100, so that segment goes to
                // longSegments; the long cast avoids int overflow for huge boxes.
                if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) > 100) longSegments.add(s);
                else for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) grid.computeIfAbsent(x + ":" + y, k -> new ArrayList<>()).add(s);
            }
        }
        for (Set<Long> ids : vertices.values()) if (ids.size() > 1)
            for (long id : ids) neighbors.computeIfAbsent(id, k -> new HashSet<>()).addAll(ids);
    }
    /**
     * floor keeps negative coordinates in the correct cell: -0.0005 maps to -1, not 0.
     */
    private static int cell(double d) { return (int) Math.floor(d * 1_000); }
    /**
     * Points that round to the same microdegree share a key, which is how roads are found to
     * connect.
     */
    private static String vertex(ZallenoLatLng p) { return Math.round(p.getLatitude() * 1e6) + ":" + Math.round(p.getLongitude() * 1e6); }

    public Result update(ZallenoLocationSample fix) {
        ZallenoLatLng raw = fix.getLocation();
        // Accuracy outside (0, 30] m, NaN included, yields an unknown result.
        if (fix.getAccuracyMeters() <= 0 || fix.getAccuracyMeters() > 30 || !Float.isFinite(fix.getAccuracyMeters())) return unknown(raw);
        // Continuity needs a confident last match and a fix newer by less than 8 s.
        boolean continuity = last != null && last.confident
                && fix.getRecordedAtMillis() > lastTime && fix.getRecordedAtMillis() - lastTime < 8_000;
        Set<Segment> nearby = new HashSet<>(longSegments);
        int cx = cell(raw.getLongitude()), cy = cell(raw.getLatitude());
        // Longitude cells shrink with cos(latitude), so the east-west search widens: 1 cell each
        // side at the equator, 2 at 60°, capped at 50 near the poles.
        int longitudeCells = Math.min(50, (int) Math.ceil(1 / Math.max(0.02,
                Math.cos(Math.toRadians(raw.getLatitude())))));
        // Searches (2 × longitudeCells + 1) by 3 cells around the fix's cell.
        for (int x = cx - longitudeCells; x <= cx + longitudeCells; x++)
            for (int y = cy - 1; y <= cy + 1; y++) {
                List<Segment> values = grid.get(x + ":" + y);
                if (values != null) nearby.addAll(values);
            }
        Map<Long, Candidate> byRoad = new HashMap<>();
        for (Segment s : nearby) {
            // Projection uses a flat approximation scaled by cos of the fix latitude; t is clamped
            // so the point stays on the segment.
            double scale = Math.cos(Math.toRadians(raw.getLatitude()));
            double x = (s.b.getLongitude() - s.a.getLongitude()) * scale, y = s.b.getLatitude() - s.a.getLatitude();
            double length = x * x + y * y; if (length == 0) continue;
            double t = Math.max(0, Math.min(1, ((raw.getLongitude() - s.a.getLongitude()) * scale * x + (raw.getLatitude() - s.a.getLatitude()) * y) / length));
            ZallenoLatLng p = new ZallenoLatLng(s.a.getLatitude() + (s.b.getLatitude() - s.a.getLatitude()) * t,
                    s.a.getLongitude() + (s.b.getLongitude() - s.a.getLongitude()) * t);
            double d = OfflineRouter.distanceMeters(raw, p);
            // The radius is 1.5 × accuracy clamped to 12–30 m: accuracy 4 gives 12 m, 10 gives 15
            // m, 30 gives 30 m.
            if (d > Math.min(30, Math.max(12, fix.getAccuracyMeters() * 1.5))) continue;
            double score = d;
            // Heading counts only when moving at least 1.2 m/s with a bearing whose accuracy is
            // 35° or better or not finite; each degree adds 0.3, so 20° adds 6.
            if (fix.hasSpeed() && fix.getSpeedMetersPerSecond() >= 1.2 && fix.hasBearing()
                    && (!Float.isFinite(fix.getBearingAccuracyDegrees()) || fix.getBearingAccuracyDegrees() <= 35)) {
                double angle = RouteDeviation.angle(fix.getBearingDegrees(), s.direction);
                // Two-way roads match either direction, so 170° becomes 10°.
                if (!s.road.isOneWay()) angle = Math.min(angle, 180 - angle);
                score += angle * 0.3;
            }
            Candidate candidate = new Candidate(s, p, d, score);
            Candidate existing = byRoad.get(s.road.getId());
            if (existing == null || candidate.score < existing.score) byRoad.put(s.road.getId(), candidate);
        }
        // With no candidate the geometric win streak restarts.
        if (byRoad.isEmpty()) { pendingCount = 0; return unknown(raw); }
        Candidate geometric = Collections.min(byRoad.values(), Comparator.comparingDouble(c -> c.score));
        // Count how many consecutive fixes the same road has won geometrically.
        if (geometric.segment.road.getId() == pendingId) pendingCount++;
        else { pendingId = geometric.segment.road.getId(); pendingCount = 1; }
        for (Candidate c : byRoad.values()) {
            if (continuity && c.segment.road.getId() != last.roadId) {
                boolean connected = neighbors.getOrDefault(last.roadId, Collections.emptySet()).contains(c.segment.road.getId());
                // Penalize roads not connected to the last matched road, unless the
                // geometric winner has won three times in a row within 5 m.
                if (!connected && !(pendingCount >= 3 && c == geometric && c.distance <= 5)) c.score += 18;
            }
        }
        List<Candidate> ranked = new ArrayList<>(byRoad.values()); ranked.sort(Comparator.comparingDouble(c -> c.score));
        Candidate best = ranked.get(0);
        // A lone candidate gets margin 100, so it always passes the margin check.
        double margin = ranked.size() > 1 ? ranked.get(1).score - best.score : 100;
        // Not confident when a clearly closer road lost only through the continuity penalty.
        boolean confidence = (best == geometric || !(geometric.distance + 3 < best.distance))
                && margin >= 5 && best.distance <= Math.min(10, Math.max(4, fix.getAccuracyMeters()))
                && best.score - best.distance <= 12;
        // Confidence also needs best distance within accuracy clamped to 4–10 m and penalties of
        // at most 12, so a candidate carrying the 18 continuity penalty is never confident. When
        // not confident the raw location is returned, but roadId still names the best road.
        Result result = new Result(confidence ? best.p : raw, best.segment.road.getId(),
                best.distance, margin, confidence);
        // Unconfident fixes leave last and lastTime unchanged, so the 8 s continuity window counts
        // from the last confident fix.
        if (confidence) { last = result; lastTime = fix.getRecordedAtMillis(); }
        return result;
    }
    private static Result unknown(ZallenoLatLng p) { return new Result(p, -1, Double.NaN, 0, false); }
}
