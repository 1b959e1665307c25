package cn.zalleno.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The town's roads as a graph of segments between nodes: routes by shortest time or distance,
 * their guidance in the service's Chinese vocabulary, traffic along a path and offline-graph cells.
 */
final class RoadGraph {
    static final String PROFILE = "car-turns-service04-track02-foot-v1";
    private static final Set<String> FOOT_ONLY = Set.of("footway", "path", "steps", "pedestrian", "cycleway");
    private static final double WALK_SPEED = 5 / 3.6;

    static final class Segment {
        final int index;
        final JsonObject road;
        final long a;
        final long b;
        final double[] pa;
        final double[] pb;
        final double meters;
        boolean closed;

        Segment(int index, JsonObject road, long a, long b, double[] pa, double[] pb) {
            this.index = index;
            this.road = road;
            this.a = a;
            this.b = b;
            this.pa = pa;
            this.pb = pb;
            this.meters = Geo.meters(pa[0], pa[1], pb[0], pb[1]);
        }

        double kph() { return road.get("speedKph").getAsDouble(); }
        boolean oneWay() { return road.get("oneWay").getAsBoolean(); }
        String roadClass() { return road.get("roadClass").getAsString(); }
        double[] at(double t) { return new double[] {pa[0] + t * (pb[0] - pa[0]), pa[1] + t * (pb[1] - pa[1])}; }
    }

    /** Part of a segment travelled in one direction, from fraction from to fraction to. */
    static final class Hop {
        final Segment segment;
        final boolean forward;
        final double from;
        final double to;

        Hop(Segment segment, boolean forward, double from, double to) {
            this.segment = segment;
            this.forward = forward;
            this.from = from;
            this.to = to;
        }

        double meters() { return Math.abs(to - from) * segment.meters; }
        double bearing() {
            double[] p = forward ? segment.pa : segment.pb, q = forward ? segment.pb : segment.pa;
            return Geo.bearing(p[0], p[1], q[0], q[1]);
        }
        Long endNode() { return to == 1 ? Long.valueOf(segment.b) : to == 0 ? Long.valueOf(segment.a) : null; }
    }

    static final class Snap {
        final Segment segment;
        final double t;

        Snap(Segment segment, double t) {
            this.segment = segment;
            this.t = t;
        }
    }

    final Town town;
    final List<Segment> segments = new ArrayList<>();
    final Map<Long, List<Segment>> byNode = new HashMap<>();
    final String revision;

    RoadGraph(Town town) {
        this.town = town;
        StringBuilder canonical = new StringBuilder();
        for (JsonObject road : town.list("roads")) {
            JsonArray chain = road.getAsJsonArray("nodes");
            for (int i = 1; i < chain.size(); i++) {
                long a = chain.get(i - 1).getAsLong(), b = chain.get(i).getAsLong();
                Segment s = new Segment(segments.size(), road, a, b, town.nodes.get(a), town.nodes.get(b));
                segments.add(s);
                byNode.computeIfAbsent(a, k -> new ArrayList<>()).add(s);
                byNode.computeIfAbsent(b, k -> new ArrayList<>()).add(s);
                canonical.append(s.index).append(':').append(a).append('>').append(b).append(':')
                        .append(road.get("roadClass").getAsString()).append(':').append(s.oneWay()).append(';');
            }
        }
        for (JsonObject event : town.list("traffic")) {
            if (!"CLOSURE".equals(event.get("kind").getAsString())) continue;
            for (Segment s : eventSegments(event)) s.closed = true;
        }
        revision = "car-" + StubServer.sha256(canonical.toString());
    }

    /** The segments of the event's road between its two nodes. */
    List<Segment> eventSegments(JsonObject event) {
        JsonArray chain = town.road(event.get("roadId").getAsLong()).getAsJsonArray("nodes");
        List<Long> ids = new ArrayList<>();
        for (JsonElement id : chain) ids.add(id.getAsLong());
        int from = ids.indexOf(event.get("fromNode").getAsLong()), to = ids.indexOf(event.get("toNode").getAsLong());
        List<Segment> out = new ArrayList<>();
        for (Segment s : segments) {
            if (s.road.get("id").getAsLong() != event.get("roadId").getAsLong()) continue;
            int i = ids.indexOf(s.a);
            if (i >= Math.min(from, to) && i < Math.max(from, to)) out.add(s);
        }
        return out;
    }

    static boolean usable(Segment s, boolean walking) {
        return walking ? !s.roadClass().equals("motorway") && !s.roadClass().equals("trunk")
                : !FOOT_ONLY.contains(s.roadClass());
    }

    static boolean travels(Segment s, boolean forward, boolean walking) {
        return walking || forward || !s.oneWay();
    }

    static double cost(Segment s, boolean walking, boolean distance) {
        return distance ? s.meters : s.meters / (walking ? WALK_SPEED : s.kph() / 3.6);
    }

    /** The nearest usable segment within maxMeters, optionally only on one road. */
    Snap snap(double lat, double lon, boolean walking, Long roadId, Predicate<Segment> excluded) {
        Snap best = null;
        double bestMeters = 300;
        for (Segment s : segments) {
            if (!usable(s, walking) || excluded.test(s)) continue;
            if (roadId != null && s.road.get("id").getAsLong() != roadId) continue;
            double t = Geo.fraction(lat, lon, s.pa[0], s.pa[1], s.pb[0], s.pb[1]);
            double[] p = s.at(t);
            double m = Geo.meters(lat, lon, p[0], p[1]);
            if (m < bestMeters) { bestMeters = m; best = new Snap(s, t); }
        }
        return best;
    }

    /** Cheapest hops from one snapped point to another, or null when none exists. */
    List<Hop> search(Snap from, Snap to, boolean walking, boolean distance, Predicate<Segment> excluded) {
        final long start = -1, target = -2;
        Map<Long, Double> best = new HashMap<>();
        Map<Long, Object[]> previous = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((x, y) -> Double.compare((double) x[0], (double) y[0]));
        best.put(start, 0.0);
        queue.add(new Object[] {0.0, start});
        while (!queue.isEmpty()) {
            Object[] top = queue.poll();
            double d = (double) top[0];
            long node = (long) top[1];
            if (d > best.getOrDefault(node, Double.MAX_VALUE)) continue;
            if (node == target) break;
            List<Hop> hops = new ArrayList<>();
            if (node == start) {
                Segment s = from.segment;
                hops.add(new Hop(s, true, from.t, 1));
                hops.add(new Hop(s, false, from.t, 0));
                if (s == to.segment) hops.add(new Hop(s, to.t >= from.t, from.t, to.t));
            } else {
                for (Segment s : byNode.get(node)) {
                    if (!usable(s, walking) || excluded.test(s)) continue;
                    if (s.a == node) hops.add(new Hop(s, true, 0, s == to.segment ? to.t : 1));
                    if (s.b == node) hops.add(new Hop(s, false, 1, s == to.segment ? to.t : 0));
                }
            }
            for (Hop hop : hops) {
                if (!travels(hop.segment, hop.forward, walking)) continue;
                boolean arrives = hop.segment == to.segment && hop.to == to.t;
                long next = arrives ? target : hop.to == 1 ? hop.segment.b : hop.segment.a;
                double nd = d + Math.abs(hop.to - hop.from) * cost(hop.segment, walking, distance);
                if (nd < best.getOrDefault(next, Double.MAX_VALUE)) {
                    best.put(next, nd);
                    previous.put(next, new Object[] {node, hop});
                    queue.add(new Object[] {nd, next});
                }
            }
        }
        if (!previous.containsKey(target)) return null;
        List<Hop> out = new ArrayList<>();
        for (long at = target; at != start; at = (long) previous.get(at)[0]) out.add((Hop) previous.get(at)[1]);
        Collections.reverse(out);
        out.removeIf(hop -> hop.meters() < 0.01);
        return out;
    }

    /** Distinct usable segments meeting at the node. */
    int arms(long node, boolean walking) {
        int count = 0;
        for (Segment s : byNode.getOrDefault(node, List.of())) if (usable(s, walking)) count++;
        return count;
    }

    /** The action for a turn, in the service's Chinese vocabulary. */
    static String action(double delta) {
        double angle = Math.abs(delta);
        if (angle < 30) return "直行通过路口";
        if (angle < 115) return delta > 0 ? "右转" : "左转";
        if (angle < 150) return delta > 0 ? "向右后方行驶" : "向左后方行驶";
        return "掉头";
    }

    static double turnSeconds(double delta) {
        double angle = Math.abs(delta);
        return angle < 30 ? 2 : angle >= 150 ? 15 : delta > 0 ? 5 : 8;
    }

    /** A computed route: points, the hop that ends at each point, and its guidance. */
    final class Route {
        final List<double[]> points = new ArrayList<>();
        final List<Hop> hopTo = new ArrayList<>();
        final boolean walking;

        Route(List<Hop> hops, boolean walking) {
            this.walking = walking;
            Hop first = hops.get(0);
            points.add(first.segment.at(first.from));
            hopTo.add(null);
            for (Hop hop : hops) {
                points.add(hop.segment.at(hop.to));
                hopTo.add(hop);
            }
        }

        String roadName(Hop hop, String language) { return Town.name(hop.segment.road, language); }

        /** Path indices where the road changes: the start of each run of one road. */
        List<Integer> runStarts() {
            List<Integer> out = new ArrayList<>();
            out.add(0);
            for (int i = 1; i + 1 < points.size(); i++) {
                if (hopTo.get(i).segment.road != hopTo.get(i + 1).segment.road) out.add(i);
            }
            return out;
        }

        String instruction(int index) {
            if (index == 0) return "沿" + roadName(hopTo.get(1), "zh-CN") + "出发";
            double delta = Geo.turn(hopTo.get(index).bearing(), hopTo.get(index + 1).bearing());
            return action(delta) + "，进入" + roadName(hopTo.get(index + 1), "zh-CN");
        }

        double movingSeconds(int segment) {
            Hop hop = hopTo.get(segment + 1);
            return hop.meters() / (walking ? WALK_SPEED : hop.segment.kph() / 3.6);
        }

        double entryDelay(int segment) {
            if (segment == 0 || walking) return 0;
            Long node = hopTo.get(segment).endNode();
            if (node == null || arms(node, false) < 3) return 0;
            return turnSeconds(Geo.turn(hopTo.get(segment).bearing(), hopTo.get(segment + 1).bearing()));
        }

        double meters(int from, int to) {
            double m = 0;
            for (int i = from + 1; i <= to; i++) m += hopTo.get(i).meters();
            return m;
        }

        JsonArray path() {
            JsonArray path = new JsonArray();
            for (double[] p : points) path.add(Town.lonLat(p[0], p[1]));
            return path;
        }

        double seconds() {
            double total = 0;
            for (int i = 0; i + 1 < points.size(); i++) total += movingSeconds(i) + entryDelay(i);
            return total;
        }
    }

    /** navigation/driving: path, maneuvers, junctions and per-segment times. */
    JsonObject driving(Route route) {
        JsonObject out = new JsonObject();
        JsonArray maneuvers = new JsonArray(), junctions = new JsonArray(), moving = new JsonArray(), delays = new JsonArray();
        List<Integer> starts = route.runStarts();
        int last = route.points.size() - 1;
        for (int r = 0; r < starts.size(); r++) {
            JsonObject m = new JsonObject();
            m.addProperty("geometryIndex", starts.get(r));
            m.addProperty("instruction", route.instruction(starts.get(r)));
            m.addProperty("distanceMeters", route.meters(starts.get(r), r + 1 < starts.size() ? starts.get(r + 1) : last));
            maneuvers.add(m);
        }
        JsonObject arrive = new JsonObject();
        arrive.addProperty("geometryIndex", last);
        arrive.addProperty("instruction", "到达目的地");
        arrive.addProperty("distanceMeters", 0);
        maneuvers.add(arrive);
        for (int i = 1; i < last; i++) {
            Long node = route.hopTo.get(i).endNode();
            if (node != null && arms(node, false) >= 3) junctions.add(i);
        }
        for (int i = 0; i < last; i++) {
            moving.add(route.movingSeconds(i));
            delays.add(route.entryDelay(i));
        }
        out.add("path", route.path());
        out.add("maneuvers", maneuvers);
        out.add("junctionIndices", junctions);
        out.addProperty("distance", route.meters(0, last));
        out.addProperty("time", Math.round(route.seconds()));
        out.add("movingSeconds", moving);
        out.add("entryDelays", delays);
        out.addProperty("routingRevision", revision);
        out.addProperty("datasetVersion", town.version);
        out.addProperty("coordinateSystem", "WGS84");
        return out;
    }

    /** routes/driving and routes/walking: the route as road steps with guidance. */
    JsonObject steps(Route route, String language) {
        JsonArray steps = new JsonArray();
        List<Integer> starts = route.runStarts();
        int last = route.points.size() - 1;
        for (int r = 0; r < starts.size(); r++) {
            int from = starts.get(r), to = r + 1 < starts.size() ? starts.get(r + 1) : last;
            double seconds = 0;
            for (int i = from; i < to; i++) seconds += route.movingSeconds(i) + route.entryDelay(i);
            steps.add(step(route.roadName(route.hopTo.get(from + 1), language), route.meters(from, to), from, to,
                    route.instruction(from), seconds));
        }
        steps.add(step(route.roadName(route.hopTo.get(last), language), 0, last, last, "到达目的地", 0));
        JsonObject out = new JsonObject();
        out.addProperty("routeId", "route-" + StubServer.sha256(route.path().toString()).substring(0, 16));
        out.addProperty("datasetVersion", town.version);
        out.addProperty("distance", route.meters(0, last));
        out.addProperty("time", Math.round(route.seconds()));
        out.add("path", route.path());
        out.add("steps", steps);
        return out;
    }

    private static JsonObject step(String road, double meters, int start, int end, String instruction, double seconds) {
        JsonObject s = new JsonObject();
        s.addProperty("roadName", road);
        s.addProperty("distanceMeters", meters);
        s.addProperty("startIndex", start);
        s.addProperty("endIndex", end);
        s.addProperty("roundabout", false);
        s.addProperty("instruction", instruction);
        s.addProperty("duration", seconds);
        return s;
    }

    /** navigation/traffic: active events projected onto the posted path, within 20 m of it. */
    JsonArray traffic(List<double[]> path) {
        double[] along = new double[path.size()];
        for (int i = 1; i < path.size(); i++) {
            along[i] = along[i - 1] + Geo.meters(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        }
        JsonArray events = new JsonArray();
        for (JsonObject event : town.list("traffic")) {
            double min = Double.MAX_VALUE, max = -1;
            for (Segment s : eventSegments(event)) {
                for (int k = 0; k <= 20; k++) {
                    double[] p = s.at(k / 20.0);
                    for (int i = 1; i < path.size(); i++) {
                        double[] a = path.get(i - 1), b = path.get(i);
                        double t = Geo.fraction(p[0], p[1], a[0], a[1], b[0], b[1]);
                        double[] q = {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])};
                        if (Geo.meters(p[0], p[1], q[0], q[1]) > 20) continue;
                        double m = along[i - 1] + t * (along[i] - along[i - 1]);
                        min = Math.min(min, m);
                        max = Math.max(max, m);
                    }
                }
            }
            if (max < 0) continue;
            JsonObject e = new JsonObject();
            e.add("kind", event.get("kind"));
            e.addProperty("alongMeters", min);
            e.addProperty("endAlongMeters", max);
            e.add("warningId", event.get("id"));
            events.add(e);
        }
        return events;
    }

    /** navigation/offline-graph payload of cell (x, y): its directed edges and the turns at its nodes. */
    JsonObject offlineCell(int x, int y) {
        JsonArray edges = new JsonArray(), turns = new JsonArray();
        Set<Integer> added = new java.util.HashSet<>();
        for (Segment s : segments) {
            if (!usable(s, false)) continue;
            boolean inCell = cell(s.pa, x, y) || cell(s.pb, x, y)
                    || Town.touches(List.of(s.pa, s.pb), new double[] {x * 0.025, y * 0.025, (x + 1) * 0.025, (y + 1) * 0.025});
            if (inCell) addEdges(s, edges, added);
        }
        for (Map.Entry<Long, List<Segment>> node : byNode.entrySet()) {
            if (!cell(town.nodes.get(node.getKey()), x, y)) continue;
            List<long[]> in = new ArrayList<>(), out = new ArrayList<>();
            for (Segment s : node.getValue()) {
                if (!usable(s, false)) continue;
                addEdges(s, edges, added);
                if (s.b == node.getKey()) in.add(new long[] {2L * s.index, s.index, 1});
                if (s.a == node.getKey()) out.add(new long[] {2L * s.index, s.index, 1});
                if (!s.oneWay() && s.a == node.getKey()) in.add(new long[] {2L * s.index + 1, s.index, 0});
                if (!s.oneWay() && s.b == node.getKey()) out.add(new long[] {2L * s.index + 1, s.index, 0});
            }
            for (long[] e : in) {
                for (long[] f : out) {
                    boolean uTurn = e[1] == f[1];
                    if (uTurn && (in.size() > 1 || segments.get((int) e[1]).road.has("noUTurn"))) continue;
                    Segment a = segments.get((int) e[1]), b = segments.get((int) f[1]);
                    double delta = Geo.turn(new Hop(a, e[2] == 1, 0, 1).bearing(), new Hop(b, f[2] == 1, 0, 1).bearing());
                    double seconds = node.getValue().size() >= 3 ? turnSeconds(delta) : 0;
                    JsonObject turn = new JsonObject();
                    turn.addProperty("in", e[0]);
                    turn.addProperty("out", f[0]);
                    turn.addProperty("weight", seconds);
                    turn.addProperty("seconds", seconds);
                    turns.add(turn);
                }
            }
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("schema", 1);
        payload.addProperty("datasetVersion", town.version);
        payload.addProperty("routingRevision", revision);
        payload.addProperty("profile", PROFILE);
        payload.addProperty("x", x);
        payload.addProperty("y", y);
        payload.add("edges", edges);
        payload.add("turns", turns);
        return payload;
    }

    private static boolean cell(double[] p, int x, int y) {
        return Math.floor(p[1] / 0.025) == x && Math.floor(p[0] / 0.025) == y;
    }

    private static void addEdges(Segment s, JsonArray edges, Set<Integer> added) {
        if (!added.add(s.index)) return;
        for (int direction = 0; direction < (s.oneWay() ? 1 : 2); direction++) {
            boolean forward = direction == 0;
            double seconds = s.meters / (s.kph() / 3.6);
            JsonObject e = new JsonObject();
            e.addProperty("id", 2L * s.index + direction);
            e.addProperty("from", forward ? s.a : s.b);
            e.addProperty("to", forward ? s.b : s.a);
            e.addProperty("weight", seconds);
            e.addProperty("seconds", seconds);
            JsonArray points = new JsonArray();
            for (double[] p : forward ? List.of(s.pa, s.pb) : List.of(s.pb, s.pa)) {
                JsonArray point = new JsonArray();
                point.add(p[0]);
                point.add(p[1]);
                points.add(point);
            }
            e.add("points", points);
            e.addProperty("roadClass", s.roadClass().toUpperCase(java.util.Locale.ROOT));
            edges.add(e);
        }
    }
}
