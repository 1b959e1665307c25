/*
 * Builds a directed road graph whose edges carry polylines, cost and time, with explicit turn
 * records saying which edge may follow which, and plans offline driving routes over it. route()
 * snaps the start and destination onto the nearest edge within 30 m, optionally adds each point's
 * opposite-direction twin edge (id ^ 1), and runs an edge-based Dijkstra search for every
 * start/end pairing, keeping the cheapest result. Because the search state is an edge rather than
 * a node, turn costs and forbidden turns are honoured naturally. The winning edge path is then
 * turned into geometry, decision steps, junction indices and a prorated duration. The edge and
 * turn maps are filled once in the constructor and only read afterwards.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class DirectedNavigationGraph {

    /**
     * A directed road piece from node `from` to node `to`, where weight is the routing cost and
     * seconds the travel time; the constructor rejects negative or non-finite values, polylines
     * with fewer than two points, and coordinates beyond ±85° latitude or ±180° longitude.
     */
    public static final class Edge {
        public final long id;
        public final long from;
        public final long to;
        public final double weight;
        public final double seconds;
        public final List<ZallenoLatLng> points;
        public final String roadClass;

        public Edge(long id, long from, long to, double weight, double seconds, List<ZallenoLatLng> points) {
            // The default road class counts as major in major(), because it is not on the minor
            // list there.
            this(id, from, to, weight, seconds, points, "PRIMARY");
        }

        public Edge(long id, long from, long to, double weight, double seconds, List<ZallenoLatLng> points, String roadClass) {
            if (points == null || points.size() < 2 || !Double.isFinite(weight) || weight < 0
                    || !Double.isFinite(seconds) || seconds < 0) throw new IllegalArgumentException("Invalid graph edge");
            for (ZallenoLatLng p : points) if (p == null || !Double.isFinite(p.getLatitude())
                    || !Double.isFinite(p.getLongitude()) || Math.abs(p.getLatitude()) > 85
                    || Math.abs(p.getLongitude()) > 180) throw new IllegalArgumentException("Invalid graph coordinate");
            this.id = id;
            this.from = from;
            this.to = to;
            this.weight = weight;
            this.seconds = seconds;
            // The points are copied into an unmodifiable list, so later changes to the caller's
            // list cannot alter this edge's geometry.
            this.points = Collections.unmodifiableList(new ArrayList<>(points));
            this.roadClass = roadClass;
        }
    }

    /**
     * A permitted move from edge `in` onto edge `out` with its own extra cost and time; only the
     * numbers are checked here, and the graph constructor checks that the two edges exist and
     * meet.
     */
    public static final class Turn {
        public final long in;
        public final long out;
        public final double weight;
        public final double seconds;

        public Turn(long in, long out, double weight, double seconds) {
            if (!Double.isFinite(weight) || weight < 0 || !Double.isFinite(seconds) || seconds < 0)
                throw new IllegalArgumentException("Invalid turn");
            this.in = in;
            this.out = out;
            this.weight = weight;
            this.seconds = seconds;
        }
    }

    private final Map<Long, Edge> edges = new HashMap<>();
    /**
     * Turns are grouped by incoming edge id, so the search can list the moves leaving the current
     * edge.
     */
    private final Map<Long, List<Turn>> turns = new HashMap<>();

    public DirectedNavigationGraph(List<Edge> edges, List<Turn> turns) {
        // A repeated edge id rejects the whole graph, because put returns the earlier mapping.
        for (Edge edge : edges) if (this.edges.put(edge.id, edge) != null) throw new IllegalArgumentException("Duplicate edge");
        Set<String> seen = new HashSet<>();
        for (Turn turn : turns) {
            Edge a = this.edges.get(turn.in);
            Edge b = this.edges.get(turn.out);
            // A turn is accepted only if both edges exist, the incoming edge ends at the node
            // where the outgoing edge begins, and the in:out pair has not appeared before; all
            // edges are stored first, so the order of the two lists does not matter.
            if (a == null || b == null || a.to != b.from || !seen.add(turn.in + ":" + turn.out)) {
                throw new IllegalArgumentException("Invalid turn topology");
            }
            this.turns.computeIfAbsent(turn.in, ignored -> new ArrayList<>()).add(turn);
        }
    }

    /**
     * Where a point projects onto an edge: segment is the index of the end point of the segment
     * that was hit, fraction is the position within that segment, along is the metres from the
     * edge start to the projection, length is the whole edge, and distance is the gap from the
     * input point.
     */
    private static final class Snap {
        Edge edge;
        int segment;
        double fraction;
        double along;
        double length;
        double distance;
        ZallenoLatLng point;
    }

    /**
     * Scans every segment of every edge and projects the point using a flat approximation in which
     * longitude is scaled by cos(latitude) and t is clamped to [0,1]; ties within 0.01 m go to the
     * lower edge id, so the choice does not depend on HashMap iteration order.
     */
    private Snap snap(ZallenoLatLng point, Float heading) {
        Snap best = null;
        for (Edge edge : edges.values()) {
            double length = 0;
            for (int i = 1; i < edge.points.size(); i++) length += OfflineRouter.distanceMeters(edge.points.get(i - 1), edge.points.get(i));
            double along = 0;
            for (int i = 1; i < edge.points.size(); i++) {
                ZallenoLatLng a = edge.points.get(i - 1);
                ZallenoLatLng b = edge.points.get(i);
                double meters = OfflineRouter.distanceMeters(a, b);
                double cos = Math.cos(Math.toRadians(point.getLatitude()));
                double dx = (b.getLongitude() - a.getLongitude()) * cos;
                double dy = b.getLatitude() - a.getLatitude();
                // A zero-length segment takes t = 0, which avoids dividing by zero.
                double t = dx * dx + dy * dy == 0
                        ? 0
                        : Math.max(0, Math.min(1, ((point.getLongitude() - a.getLongitude()) * cos * dx
                        + (point.getLatitude() - a.getLatitude()) * dy) / (dx * dx + dy * dy)));
                ZallenoLatLng p = new ZallenoLatLng(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
                        a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
                double d = OfflineRouter.distanceMeters(point, p);
                // atan2(dx, dy) measures clockwise from north, so a segment running due east (dx >
                // 0, dy = 0) gives 90°.
                double bearing = (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
                boolean direction = heading == null
                        || Math.abs((bearing - heading + 540) % 360 - 180) <= 80;
                if (direction && d <= 30
                        && (best == null || d < best.distance - 0.01
                        || (Math.abs(d - best.distance) < 0.01 && edge.id < best.edge.id))) {
                    best = new Snap();
                    best.edge = edge;
                    best.segment = i;
                    best.fraction = t;
                    best.point = p;
                    best.distance = d;
                    // The distance along the edge is the length of all earlier segments plus the
                    // hit fraction of this one.
                    best.along = along + t * meters;
                    best.length = length;
                }
                along += meters;
            }
        }
        // This is reached when no heading-compatible edge lies within 30 m, and it applies to both
        // the start and the destination.
        if (best == null) throw new IllegalStateException("当前位置或终点不在已下载的可通行道路上");
        return best;
    }

    /**
     * A queue entry whose cost is the cost of reaching the end of the edge; entries made stale by
     * a later improvement are skipped when polled rather than removed.
     */
    private static final class State {
        long edge;
        double cost;

        State(long edge, double cost) {
            this.edge = edge;
            this.cost = cost;
        }
    }

    private static final class Result {
        final ZallenoRoute route;
        final double weight;

        Result(ZallenoRoute route, double weight) {
            this.route = route;
            this.weight = weight;
        }
    }

    /**
     * A heading restricts the start snap to edges running within 80° of it, and the twin is tried
     * only when no heading is given; the destination always tries its twin, so up to four searches
     * run. A failure from any pair is kept and rethrown only if every pair fails.
     */
    public ZallenoRoute route(ZallenoLatLng start, ZallenoLatLng destination, Float heading) {
        Snap a = snap(start, heading);
        Snap b = snap(destination, null);
        List<Snap> starts = new ArrayList<>();
        List<Snap> ends = new ArrayList<>();
        starts.add(a);
        ends.add(b);
        // With no compass heading, also try the paired opposite-direction edge at the start.
        if (heading == null) {
            Snap reverse = reverse(a);
            if (reverse != null) starts.add(reverse);
        }
        Snap reverse = reverse(b);
        if (reverse != null) ends.add(reverse);
        Result best = null;
        IllegalStateException failure = null;
        for (Snap from : starts) {
            for (Snap to : ends) {
                try {
                    Result route = route(from, to);
                    if (best == null || route.weight < best.weight) best = route;
                } catch (IllegalStateException e) {
                    // CancellationException is a subclass of IllegalStateException, so without
                    // this check a cancellation would be swallowed and the remaining pairs would
                    // still be searched.
                    if (e instanceof CancellationException) throw e;
                    failure = e;
                }
            }
        }
        if (best == null) throw failure == null
                ? new IllegalStateException("没有合法离线路线") : failure;
        return best.route;
    }

    /**
     * The twin is accepted only if it joins the same nodes in reverse and every point matches the
     * mirrored point within 0.01 m. The snap is then mirrored: with 5 points, segment 2 becomes 5
     * - 2 = 3, fraction t becomes 1 - t, and along becomes length - along.
     */
    private Snap reverse(Snap original) {
        Edge edge = edges.get(original.edge.id ^ 1L);
        if (edge == null || edge.from != original.edge.to || edge.to != original.edge.from
                || edge.points.size() != original.edge.points.size()) return null;
        for (int i = 0; i < edge.points.size(); i++) {
            if (OfflineRouter.distanceMeters(edge.points.get(i),
                    original.edge.points.get(edge.points.size() - 1 - i)) > 0.01) return null;
        }
        Snap snap = new Snap();
        snap.edge = edge;
        snap.segment = edge.points.size() - original.segment;
        snap.fraction = 1 - original.fraction;
        snap.along = original.length - original.along;
        snap.length = original.length;
        snap.distance = original.distance;
        snap.point = original.point;
        return snap;
    }

    private Result route(Snap a, Snap b) {
        Map<Long, Double> distance = new HashMap<>();
        Map<Long, Long> previous = new HashMap<>();
        Map<Long, Turn> via = new HashMap<>();
        PriorityQueue<State> queue = new PriorityQueue<>(Comparator.comparingDouble((State s) -> s.cost));
        // Only the untravelled share of the start edge is charged; for weight 100, length 200 m
        // and along 50 m, the initial cost is 100 × (1 - 0.25) = 75.
        double initial = a.edge.weight * (1 - a.along / Math.max(0.001, a.length));
        distance.put(a.edge.id, initial);
        queue.add(new State(a.edge.id, initial));
        // When the destination lies ahead on the start edge, the direct stretch becomes the bound
        // to beat; if nothing beats it, endFrom stays null and the path is that single edge.
        double bestCost = a.edge.id == b.edge.id && b.along >= a.along
                ? a.edge.weight * (b.along - a.along) / Math.max(0.001, a.length)
                : Double.POSITIVE_INFINITY;
        Long endFrom = null;
        while (!queue.isEmpty()) {
            // The thread's interrupt flag is checked on every poll, so a long search can be
            // cancelled and the exception reaches the caller of the public route().
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            State current = queue.poll();
            // Stale entries are skipped, as are states already dearer than the best complete
            // route; since all weights are non-negative, costs can only grow from there.
            if (current.cost != distance.get(current.edge) || current.cost > bestCost) continue;
            for (Turn turn : turns.getOrDefault(current.edge, Collections.<Turn>emptyList())) {
                Edge next = edges.get(turn.out);
                // The cost of finishing on the destination edge charges only up to the snapped
                // point; for a next weight of 40 and b.along of 30 m out of 120 m, this adds 10
                // plus the turn weight. The current edge is recorded so the path can be rebuilt.
                double partial = current.cost + turn.weight + next.weight * b.along / Math.max(0.001, b.length);
                if (next.id == b.edge.id && partial < bestCost) {
                    bestCost = partial;
                    endFrom = current.edge;
                }
                // This is the cost of driving the whole next edge, used to keep searching beyond
                // it.
                double cost = current.cost + turn.weight + next.weight;
                if (cost < distance.getOrDefault(next.id, Double.POSITIVE_INFINITY)) {
                    distance.put(next.id, cost);
                    previous.put(next.id, current.edge);
                    via.put(next.id, turn);
                    queue.add(new State(next.id, cost));
                }
            }
        }
        if (!Double.isFinite(bestCost)) throw new IllegalStateException("已下载路网中没有合法连接，请返回原路线或联网重新规划");
        List<Edge> path = new ArrayList<>();
        if (endFrom != null) {
            // Walks the predecessor links back from the edge that precedes the destination edge to
            // the start edge, then reverses them and appends the destination edge.
            long id = endFrom;
            while (true) {
                path.add(edges.get(id));
                if (id == a.edge.id) break;
                Long parent = previous.get(id);
                if (parent == null) throw new IllegalStateException("Broken path");
                id = parent;
            }
            Collections.reverse(path);
            path.add(b.edge);
        } else {
            path.add(a.edge);
        }
        List<ZallenoLatLng> points = new ArrayList<>();
        List<ZallenoRouteStep> steps = new ArrayList<>();
        List<Integer> junctions = new ArrayList<>();
        double seconds = 0;
        for (int n = 0; n < path.size(); n++) {
            Edge edge = path.get(n);
            // The first edge begins at a.segment, the end point of the snapped segment, because
            // a.point has already been added; later edges start at index 1, since their point 0 is
            // the junction.
            int from = n == 0 ? a.segment : 1;
            int to = n == path.size() - 1 ? b.segment : edge.points.size() - 1;
            if (n == 0) {
                points.add(a.point);
                steps.add(new ZallenoRouteStep("沿当前道路出发", 0, 0));
            } else {
                // The junction index is the last point added so far, which is the end of the
                // previous edge.
                int index = points.size() - 1;
                Edge before = path.get(n - 1);
                String action = action(before, edge);
                int arms = 0;
                int majorArms = 0;
                for (Turn turn : turns.getOrDefault(before.id, Collections.<Turn>emptyList())) {
                    // Turns onto the previous edge's twin are left out of the arm counts.
                    if (turn.out != (before.id ^ 1L)) {
                        arms++;
                        if (major(edges.get(turn.out))) majorArms++;
                    }
                }
                // Going straight counts only with several major arms; turns only with more than one onward arm.
                boolean decision = action.equals("掉头")
                        || (action.equals("直行") ? majorArms > 1 : arms > 1);
                if (decision) {
                    // A straight decision gets its own instruction text, and every step here is
                    // given distance 0.
                    ZallenoRouteStep step = new ZallenoRouteStep(action.equals("直行") ? "直行通过主要岔路口" : action, 0, index);
                    if (action.equals("直行")) {
                        boolean notice = false;
                        for (Turn option : turns.getOrDefault(before.id, Collections.<Turn>emptyList())) {
                            Edge branch = edges.get(option.out);
                            // The notice is set when some other onward arm, neither the chosen
                            // edge nor the twin, is major according to NavigationStraightPolicy.
                            if (option.out != edge.id && option.out != (before.id ^ 1L)
                                    && NavigationStraightPolicy.major(branch.roadClass, false)) {
                                notice = true;
                            }
                        }
                        step = step.withStraightNotice(notice);
                    }
                    steps.add(step);
                    junctions.add(index);
                }
                // The constructor keeps in:out pairs unique, so the first match is the turn
                // actually taken.
                for (Turn turn : turns.getOrDefault(before.id, Collections.<Turn>emptyList())) {
                    if (turn.out == edge.id) {
                        seconds += turn.seconds;
                        break;
                    }
                }
            }
            for (int i = from; i <= to; i++) {
                // The last point of the last edge is replaced by the snapped destination.
                ZallenoLatLng p = n == path.size() - 1 && i == to ? b.point : edge.points.get(i);
                // Points within 0.01 m of the previous point are dropped, which removes duplicate
                // vertices where edges join.
                if (OfflineRouter.distanceMeters(points.get(points.size() - 1), p) > 0.01) points.add(p);
            }
            double fraction = 1.0;
            if (n == 0) fraction -= a.along / Math.max(0.001, a.length);
            // Time is prorated at both ends; on a single edge, going from 0.25 to 0.75 of its
            // length gives 1 - 0.25 - 0.25 = 0.5 of its seconds, and max(0, …) keeps the result
            // from going negative.
            if (n == path.size() - 1) fraction -= 1 - b.along / Math.max(0.001, b.length);
            seconds += edge.seconds * Math.max(0, fraction);
        }
        // Fewer than two points means the start and destination coincide within 0.01 m.
        if (points.size() < 2) throw new IllegalStateException("目的地距离过近");
        steps.add(new ZallenoRouteStep("到达目的地", 0, points.size() - 1));
        double meters = 0;
        // Metres are measured from the final geometry, not taken from edge weights.
        for (int i = 1; i < points.size(); i++) meters += OfflineRouter.distanceMeters(points.get(i - 1), points.get(i));
        // The duration is rounded up to whole seconds, while the result's weight is the search
        // cost used to compare candidate pairs.
        return new Result(new ZallenoRoute(points, steps, meters, (long) Math.ceil(seconds),
                Collections.emptyList(),
                Collections.emptyList(),
                junctions), bestCost);
    }

    /**
     * Compares the bearing of the last segment of a with the first segment of b, both scaled by
     * cos of the junction latitude. For in 0° and out 90°, delta = (90 - 0 + 540) % 360 - 180 =
     * 90, which gives the right-turn label; beyond 150° means a U-turn and under 30° means
     * straight.
     */
    private static String action(Edge a, Edge b) {
        ZallenoLatLng x = a.points.get(a.points.size() - 2);
        ZallenoLatLng y = a.points.get(a.points.size() - 1);
        ZallenoLatLng z = b.points.get(1);
        double cos = Math.cos(Math.toRadians(y.getLatitude()));
        double in = Math.toDegrees(Math.atan2((y.getLongitude() - x.getLongitude()) * cos, y.getLatitude() - x.getLatitude()));
        double out = Math.toDegrees(Math.atan2((z.getLongitude() - y.getLongitude()) * cos, z.getLatitude() - y.getLatitude()));
        double delta = (out - in + 540) % 360 - 180;
        return Math.abs(delta) > 150 ? "掉头" : Math.abs(delta) < 30 ? "直行" : delta > 0 ? "右转" : "左转";
    }

    /**
     * Any road class not on the minor list counts as major, compared case-insensitively, so
     * unlisted class names count as major too.
     */
    private static boolean major(Edge edge) {
        return !Arrays.asList("SERVICE", "TRACK", "PATH", "FOOTWAY", "CYCLEWAY", "STEPS", "OTHER")
                .contains(edge.roadClass.toUpperCase(Locale.ROOT));
    }
}
