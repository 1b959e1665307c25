/*
 * Classifies the stretch of route around a travelled distance as SIMPLE, BALANCED or DENSE by
 * counting decision positions in windows behind and ahead of it. Positions come from the route's
 * junction indices and announceable steps. fromRoads also adds road intersections taken from road
 * polylines and snapped onto the route line. The constructor sorts and thins the candidates into
 * an array, which count() searches by binary search when at() is called.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NavigationRoadScene {
    public enum Scene { SIMPLE, BALANCED, DENSE }
    private final double length;
    private final double[] positions;
    /**
     * Only when true can at() return SIMPLE; fromRoute always passes false, and fromRoads passes
     * it only for a non-empty road list.
     */
    private final boolean complete;
    private final boolean walking;

    private NavigationRoadScene(double length, Collection<Double> values, boolean complete, boolean walking) {
        this.length = length; this.complete = complete; this.walking = walking;
        List<Double> sorted = new ArrayList<>(values); Collections.sort(sorted);
        List<Double> distinct = new ArrayList<>();
        // Drops values within 30 m of either end and values less than 35 m past the last kept one.
        // For length 500 and values 20, 50, 70, 90, 480: 20 and 480 fail the margin, 50 is kept,
        // 70 is only 20 m on, and 90 (40 m past 50) is kept.
        for (double value : sorted) if (Double.isFinite(value) && value > 30.0 && value < length - 30.0
                && (distinct.isEmpty() || value - distinct.get(distinct.size() - 1) >= 35.0)) distinct.add(value);
        positions = new double[distinct.size()];
        for (int i = 0; i < positions.length; i++) positions[i] = distinct.get(i);
    }

    /**
     * Cumulative metres from the start to each geometry point; at[0] is 0, and empty geometry
     * gives an empty array.
     */
    private static double[] distances(ZallenoRoute route) {
        List<ZallenoLatLng> g = route.getGeometry();
        double[] at = new double[g.size()];
        for (int i = 1; i < at.length; i++)
            at[i] = at[i - 1] + OfflineRouter.distanceMeters(g.get(i - 1), g.get(i));
        return at;
    }

    /**
     * Index 0 and the last point are skipped, so the route's start and end never count as
     * decisions.
     */
    private static List<Double> routeDecisions(ZallenoRoute route, double[] at) {
        List<Double> values = new ArrayList<>();
        for (int i : route.getJunctionIndices()) if (i > 0 && i < at.length - 1) values.add(at[i]);
        for (ZallenoRouteStep step : route.getSteps()) {
            int i = step.getGeometryIndex(); if (i <= 0 || i >= at.length - 1) continue;
            String action = NavigationCuePolicy.primaryInstruction(step.getInstruction());
            // A step counts if it is a straight that should be announced, or starts with the first
            // literal, or is a non-straight with a concise asset that neither starts with the
            // second literal nor contains the third.
            if ((step.hasStraightClassification() && step.shouldAnnounceStraight())
                    || action.startsWith("直行通过")
                    || (!NavigationCuePolicy.isStraight(action)
                    && !action.startsWith("沿当前道路向")
                    && NavigationCuePolicy.conciseAsset(action) != null
                    && !action.contains("到达"))) {
                values.add(at[i]);
            }
        }
        return values;
    }

    /** Scene built from the route's own decision points, without road data. */
    public static NavigationRoadScene fromRoute(ZallenoRoute route, boolean walking) {
        double[] at = distances(route);
        return new NavigationRoadScene(at.length == 0 ? 0.0 : at[at.length - 1],
                routeDecisions(route, at), false, walking);
    }

    /**
     * One merged road vertex, holding the ids of the roads through it and their distinct outgoing
     * headings.
     */
    private static final class Node {
        final ZallenoLatLng point;
        final Set<Long> roads = new HashSet<>();
        final List<Double> arms = new ArrayList<>();
        Node(ZallenoLatLng point) { this.point = point; }
    }

    /**
     * Rounds to 1e-7 degrees so that vertices shared by several roads merge into one Node.
     */
    private static String key(ZallenoLatLng p) {
        return Math.round(p.getLatitude() * 1E7) + ":"
                + Math.round(p.getLongitude() * 1E7);
    }
    private static String cell(ZallenoLatLng p) {
        return (int) Math.floor(p.getLongitude() / 0.002d) + ":" + (int) Math.floor(p.getLatitude() / 0.002d);
    }

    public static NavigationRoadScene fromRoads(ZallenoRoute route, List<ZallenoRoad> roads, boolean complete, boolean walking) {
        double[] at = distances(route); List<Double> values = routeDecisions(route, at); List<ZallenoLatLng> g = route.getGeometry();
        Map<String, Node> nodes = new HashMap<>();
        for (ZallenoRoad road : roads) {
            if (road.isIsolated() || (!walking && !road.allowsCars())) continue;
            List<ZallenoLatLng> points = road.getPoints();
            for (int i = 0; i < points.size(); i++) {
                ZallenoLatLng p = points.get(i); Node node = nodes.computeIfAbsent(key(p), k -> new Node(p));
                node.roads.add(road.getId());
                // Points closer than 6 m are skipped in each direction, so very short segments do
                // not produce headings.
                for (int direction : new int[]{-1, 1}) {
                    int j = i + direction;
                    while (j >= 0 && j < points.size() && OfflineRouter.distanceMeters(p, points.get(j)) < 6) j += direction;
                    if (j < 0 || j >= points.size()) continue;
                    double heading = RouteDeviation.bearing(p, points.get(j)); boolean duplicate = false;
                    // Headings within 18 degrees count as one arm, so a straight road through a
                    // vertex gives two arms.
                    for (double old : node.arms) if (RouteDeviation.angle(old, heading) < 18) duplicate = true;
                    if (!duplicate) node.arms.add(heading);
                }
            }
        }
        // Maps each 0.002-degree cell to the route segments i (from point i-1 to i) sampled in it
        // or in a neighbouring cell.
        Map<String, Set<Integer>> segments = new HashMap<>();
        for (int i = 1; i < g.size(); i++) {
            // Samples at most 100 m apart: a 250 m segment gives count 3 and fractions 0, 1/3, 2/3
            // and 1.
            int count = Math.max(1, (int) Math.ceil((at[i] - at[i - 1]) / 100d));
            for (int j = 0; j <= count; j++) {
                double f = (double) j / count;
                ZallenoLatLng a = g.get(i - 1), b = g.get(i);
                int x = (int) Math.floor((a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f) / 0.002d);
                int y = (int) Math.floor((a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f) / 0.002d);
                for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
                    segments.computeIfAbsent((x + dx) + ":" + (y + dy), ignored -> new HashSet<>()).add(i);
            }
        }
        for (Node node : nodes.values()) {
            // Only vertices on at least two roads with at least three arms count as intersections.
            if (node.roads.size() < 2 || node.arms.size() < 3) continue;
            // Works in local metres and keeps the nearest segment only if it lies under 2.1 m
            // away.
            double best = 2.1, position = -1; double sx = 111_195 * Math.cos(Math.toRadians(node.point.getLatitude()));
            for (int i : segments.getOrDefault(cell(node.point), Collections.<Integer>emptySet())) {
                ZallenoLatLng a = g.get(i - 1), b = g.get(i);
                double ax = (a.getLongitude() - node.point.getLongitude()) * sx, ay = (a.getLatitude() - node.point.getLatitude()) * 111_195;
                double dx = (b.getLongitude() - a.getLongitude()) * sx, dy = (b.getLatitude() - a.getLatitude()) * 111_195;
                // Clamped projection parameter of the node on the segment; the 1e-3 floor guards
                // zero-length segments.
                double f = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / Math.max(1e-3, dx * dx + dy * dy)));
                double gap = Math.hypot(ax + f * dx, ay + f * dy); if (gap < best) { best = gap; position = at[i - 1] + f * (at[i] - at[i - 1]); }
            }
            // When no segment lies within 2.1 m, position stays -1 and the node is dropped.
            if (position >= 0) values.add(position);
        }
        return new NavigationRoadScene(at.length == 0 ? 0.0 : at[at.length - 1], values, complete && !roads.isEmpty(), walking);
    }

    public Scene at(double progress) {
        // Non-finite progress or a zero-length route gives BALANCED; otherwise progress is clamped
        // into [0, length].
        if (!Double.isFinite(progress) || length <= 0) return Scene.BALANCED; progress = Math.max(0, Math.min(length, progress));
        double begin = Math.max(0, progress - (walking ? 100 : 200)), end = Math.min(length, progress + (walking ? 400 : 650));
        int count = count(begin, end); double span = end - begin;
        // Driving mid-route spans 850 m: three points give 3.5 per km (not dense), four give 4.7.
        if (count >= 3 && count * 1000d / Math.max(1d, span) >= 4.5d) return Scene.DENSE;
        begin = Math.max(0, progress - 300); end = Math.min(length, progress + 1200);
        // The window clipped at the route ends must still be 900 m long, so at progress 100 on a
        // 600 m route it stays BALANCED.
        if (complete && end - begin >= 900 && count(begin, end) == 0) return Scene.SIMPLE;
        return Scene.BALANCED;
    }

    /**
     * Counts positions in the closed range [begin, end]. For positions {100, 300} and the range
     * 100 to 300, a becomes 0 and b becomes 2.
     */
    private int count(double begin, double end) {
        int a = Arrays.binarySearch(positions, begin), b = Arrays.binarySearch(positions, end);
        if (a < 0) a = -a - 1; if (b < 0) b = -b - 1; else b++;
        return Math.max(0, b - a);
    }
}
