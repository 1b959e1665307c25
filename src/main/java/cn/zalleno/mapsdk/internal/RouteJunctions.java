/*
 * Finds junctions with major roads that a route goes straight through without a step of its own,
 * and adds a straight-ahead step at each. enrichGeometry builds junction nodes from road vertices
 * keyed by rounded coordinates and indexes route segments in a coarse grid. It projects each
 * qualifying node onto its nearest segment and filters the result by position, arm directions,
 * existing steps and route straightness. It then splices the new vertices into the geometry and
 * remaps steps, timing and junction indices before NavigationStraightPolicy.classify runs.
 * samePath compares two routes by their totals and simplified shapes.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Inserts straight-ahead notices where a route passes through a major junction without a step of its own. */
public final class RouteJunctions {

    /** Tells whether two routes have the same duration, distance and simplified shape. */
    public static boolean samePath(ZallenoRoute a, ZallenoRoute b) {
        // Durations must match exactly, while distances may differ by up to 0.1.
        if (a.getDurationSeconds() != b.getDurationSeconds()
                || Math.abs(a.getDistanceMeters() - b.getDistanceMeters()) > .1) return false;
        // Collinear runs are collapsed first, so routes that differ only by extra points on
        // straight stretches still compare equal; matching points must lie within 0.02 by
        // distanceMeters.
        List<ZallenoLatLng> x = shape(a), y = shape(b);
        if (x.size() != y.size()) return false;
        for (int i = 0; i < x.size(); i++) if (OfflineRouter.distanceMeters(x.get(i), y.get(i)) > .02) return false;
        return true;
    }

    /** Drops intermediate points that lie on the straight line between their neighbours. */
    private static List<ZallenoLatLng> shape(ZallenoRoute route) {
        List<ZallenoLatLng> result = new ArrayList<>();
        for (ZallenoLatLng point : route.getGeometry()) {
            // Removes the last kept point b while it lies on the line from a to the new point and
            // between them. That holds when the cross product is near zero, the point is not
            // behind a, and a-b is no longer than a-point; a duplicate of b is removed too.
            while (result.size() > 1) {
                ZallenoLatLng a = result.get(result.size() - 2);
                ZallenoLatLng b = result.get(result.size() - 1);
                double dx = b.getLongitude() - a.getLongitude(), dy = b.getLatitude() - a.getLatitude();
                double px = point.getLongitude() - a.getLongitude(), py = point.getLatitude() - a.getLatitude();
                if (Math.abs(dx * py - dy * px) > 1e-10 * Math.max(1e-9, Math.hypot(px, py))
                        || dx * px + dy * py < 0 || dx * dx + dy * dy > px * px + py * py) break;
                result.remove(result.size() - 1);
            }
            result.add(point);
        }
        return result;
    }

    /**
     * Represents every road vertex at one rounded position. roads holds road ids, arms holds
     * distinct headings (within 18 degrees counts as the same), and majorArms holds every heading
     * from a major road, duplicates included.
     */
    private static final class Node {
        final ZallenoLatLng p; final Set<Long> roads = new HashSet<>(); final List<Double> arms = new ArrayList<>();
        final List<Double> majorArms = new ArrayList<>(); Node(ZallenoLatLng p) { this.p = p; }
    }
    /**
     * A candidate junction on the route: the segment start index, the fraction along that segment,
     * the distance from the route start, and index, which is filled in once the vertex exists in
     * the new geometry.
     */
    private static final class Event {
        final int segment; final double fraction, at; int index;
        Event(int s, double f, double at) { segment = s; fraction = f; this.at = at; }
    }
    /**
     * Rounds to 1e-7 degrees so that vertices of different roads at the same place share one Node.
     */
    private static String key(ZallenoLatLng p) {
        return Math.round(p.getLatitude() * 1e7) + ":" + Math.round(p.getLongitude() * 1e7);
    }

    public static ZallenoRoute enrich(ZallenoRoute route, List<ZallenoRoad> roads) {
        // Only roads open to cars are considered here.
        ZallenoRoute enriched = enrichGeometry(route, roads, false);
        return NavigationStraightPolicy.classify(enriched, roads);
    }

    /** Like enrich, but takes every non-isolated road into account, not only those open to cars. */
    public static ZallenoRoute enrichWalking(ZallenoRoute route, List<ZallenoRoad> roads) {
        ZallenoRoute geometry = enrichGeometry(route, roads, true);
        return NavigationStraightPolicy.classify(geometry, roads);
    }

    private static ZallenoRoute enrichGeometry(ZallenoRoute route, List<ZallenoRoad> roads, boolean allPublicWays) {
        Map<String, Node> nodes = new HashMap<>();
        for (ZallenoRoad road : roads) {
            // Isolated roads never form junctions; without allPublicWays only car roads count.
            if (road.isIsolated() || !(allPublicWays || road.allowsCars())) continue;
            List<ZallenoLatLng> points = road.getPoints();
            for (int i = 0; i < points.size(); i++) {
                ZallenoLatLng point = points.get(i);
                Node node = nodes.computeIfAbsent(key(point), k -> new Node(point));
                node.roads.add(road.getId());
                for (int direction : new int[]{-1, 1}) {
                    int remote = i + direction;
                    // Skips neighbours closer than 6 m so that very short pieces do not set the
                    // heading; a road end gets only one arm.
                    while (remote >= 0 && remote < points.size()
                            && OfflineRouter.distanceMeters(point, points.get(remote)) < 6.0) remote += direction;
                    if (remote < 0 || remote >= points.size()) continue;
                    double heading = RouteDeviation.bearing(point, points.get(remote));
                    if (NavigationStraightPolicy.major(road.getRoadClass(), road.isRoundabout()))
                        node.majorArms.add(heading);
                    boolean duplicate = false;
                    for (double old : node.arms) if (RouteDeviation.angle(old, heading) < 18) duplicate = true;
                    if (!duplicate) node.arms.add(heading);
                }
            }
        }
        List<ZallenoLatLng> geometry = route.getGeometry();
        // at[i] is the cumulative distance from the route start to vertex i, and at[0] is 0.
        double[] at = new double[geometry.size()]; for (int i = 1; i < at.length; i++)
            at[i] = at[i - 1] + OfflineRouter.distanceMeters(geometry.get(i - 1), geometry.get(i));
        Map<String, Set<Integer>> grid = new HashMap<>();
        for (int i = 1; i < geometry.size(); i++) {
            // Samples each segment at most 100 m apart (250 m gives 3 intervals, 4 samples) and
            // records the segment's end index in each sample's 0.002-degree cell and its eight
            // neighbours, so a node's own cell lists the segments passing near it.
            int samples = Math.max(1, (int)Math.ceil((at[i] - at[i - 1]) / 100.0));
            for (int j = 0; j <= samples; j++) {
                ZallenoLatLng p = interpolate(geometry.get(i - 1), geometry.get(i), (double)j / samples);
                int x = (int)Math.floor(p.getLongitude() / .002), y = (int)Math.floor(p.getLatitude() / .002);
                for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
                    grid.computeIfAbsent((x + dx) + ":" + (y + dy), k -> new HashSet<>()).add(i);
            }
        }
        List<Event> found = new ArrayList<>();
        for (Node node : nodes.values()) {
            // A junction needs at least two roads, three distinct arms and one major arm.
            if (node.roads.size() < 2 || node.arms.size() < 3 || node.majorArms.isEmpty()) continue;
            Event best = null; double gap = 2.1;
            for (int i : grid.getOrDefault((int)Math.floor(node.p.getLongitude() / .002) + ":"
                    + (int)Math.floor(node.p.getLatitude() / .002), Collections.emptySet())) {
                ZallenoLatLng a = geometry.get(i - 1), b = geometry.get(i);
                // Converts degrees to metres (111195 per degree of latitude, scaled by cosine for
                // longitude) with the node at the origin.
                double sx = 111_195 * Math.cos(Math.toRadians(node.p.getLatitude()));
                double x1 = (a.getLongitude() - node.p.getLongitude()) * sx, y1 = (a.getLatitude() - node.p.getLatitude()) * 111_195,
                        x2 = (b.getLongitude() - node.p.getLongitude()) * sx, y2 = (b.getLatitude() - node.p.getLatitude()) * 111_195;
                // Box test: skips the segment when both endpoints lie more than 3 m to the same
                // side.
                if (Math.min(x1, x2) > 3 || Math.max(x1, x2) < -3 || Math.min(y1, y2) > 3 || Math.max(y1, y2) < -3) continue;
                double dx = x2 - x1, dy = y2 - y1;
                // Clamped projection of the origin onto the segment; the 0.001 floor avoids
                // division by zero on a zero-length segment.
                double fraction = Math.max(0, Math.min(1, -(x1 * dx + y1 * dy) / Math.max(.001, dx * dx + dy * dy)));
                double d = Math.hypot(x1 + fraction * dx, y1 + fraction * dy);
                // Keeps the closest segment, provided it lies within 2.1 m.
                if (d < gap) { gap = d; best = new Event(i - 1, fraction, at[i - 1] + fraction * (at[i] - at[i - 1])); }
            }
            // Junctions within 60 m of either end of the route are ignored.
            if (best == null || best.at < 60 || best.at > at[at.length - 1] - 60) continue;
            // Headings from the junction toward the route points 25 m back and 25 m ahead.
            double incoming = RouteDeviation.bearing(node.p, point(geometry, at, Math.max(0, best.at - 25)));
            double outgoing = RouteDeviation.bearing(node.p, point(geometry, at, Math.min(at[at.length - 1], best.at + 25)));
            // Only keep junctions with a major arm that is neither the incoming nor the outgoing direction.
            boolean byMajor = false; for (double arm : node.majorArms) if (RouteDeviation.angle(arm, incoming) > 25
                    && RouteDeviation.angle(arm, outgoing) > 25) byMajor = true;
            if (!byMajor) continue;
            // If an existing step already covers this junction, add no duplicate cue.
            boolean covered = false; for (ZallenoRouteStep step : route.getSteps()) { int i = step.getGeometryIndex();
                String action = NavigationCuePolicy.primaryInstruction(step.getInstruction());
                // A step counts as a decision if its text starts with the same prefix as the
                // inserted notice, or if it is a non-straight action that has a concise asset.
                boolean decision = action.startsWith("直行通过") || !NavigationCuePolicy.isStraight(action)
                        && NavigationCuePolicy.conciseAsset(action) != null;
                // A decision within 55 m, or a straight step within 2.1 m, covers the junction;
                // steps on the first or last vertex never do.
                if ((i > 0 && i < at.length - 1 && ((decision && Math.abs(at[i] - best.at) < 55)
                        || (NavigationCuePolicy.isStraight(action) && Math.abs(at[i] - best.at) < 2.1)))) { covered = true; break; } }
            if (covered) continue;
            ZallenoLatLng before = point(geometry, at, best.at - 25), after = point(geometry, at, best.at + 25),
                    center = point(geometry, at, best.at);
            // Only near-straight passages qualify: the route may turn at most 30 degrees between
            // the points 25 m before and 25 m after.
            if (RouteDeviation.angle(RouteDeviation.bearing(before, center), RouteDeviation.bearing(center, after)) > 30) continue;
            found.add(best);
        }
        found.sort(Comparator.comparingDouble(event -> event.at));
        List<Event> events = new ArrayList<>();
        // After sorting by distance, any event within 60 m of the last kept event is dropped;
        // events at 100, 140 and 170 m keep 100 and 170.
        for (Event event : found) if (events.isEmpty() || event.at - events.get(events.size() - 1).at >= 60) events.add(event);
        // Without events, the original route object is returned as is.
        if (events.isEmpty()) return route;
        List<ZallenoLatLng> points = new ArrayList<>(); List<Double> moving = new ArrayList<>(), delays = new ArrayList<>();
        // old maps each original vertex index to its index in the new points list. Timing is
        // rebuilt only when both per-segment lists have exactly one entry per segment.
        int[] old = new int[geometry.size()]; boolean timing = route.getMovingSeconds().size() == geometry.size() - 1
                && route.getEntryDelays().size() == geometry.size() - 1;
        int next = 0; points.add(geometry.get(0));
        for (int i = 0; i < geometry.size() - 1; i++) {
            double previous = 0; boolean first = true;
            while (next < events.size() && events.get(next).segment == i) {
                Event event = events.get(next++);
                // An event at a segment's start reuses the vertex already added, and one at its
                // end takes the vertex added next; neither splits the segment.
                if (event.fraction < 1e-6) { event.index = points.size() - 1; continue; }
                if (event.fraction > .999999) { event.index = points.size(); continue; }
                points.add(interpolate(geometry.get(i), geometry.get(i + 1), event.fraction)); event.index = points.size() - 1;
                // Splitting segment i divides its moving time by fraction: 10 s split at 0.3 gives
                // 3 s and then 7 s. The entry delay goes to the first piece and later pieces get
                // 0.
                if (timing) { moving.add(route.getMovingSeconds().get(i) * (event.fraction - previous));
                    delays.add(first ? route.getEntryDelays().get(i) : 0.0); }
                first = false; previous = event.fraction;
            }
            points.add(geometry.get(i + 1)); old[i + 1] = points.size() - 1;
            if (timing) { moving.add(route.getMovingSeconds().get(i) * (1 - previous));
                delays.add(first ? route.getEntryDelays().get(i) : 0.0); }
        }
        List<ZallenoRouteStep> steps = new ArrayList<>(); TreeSet<Integer> junctions = new TreeSet<>();
        for (ZallenoRouteStep step : route.getSteps()) {
            ZallenoRouteStep copy = new ZallenoRouteStep(step.getInstruction(), step.getDistanceMeters(),
                    step.getGeometryIndex() < 0 ? -1 : old[step.getGeometryIndex()]);
            // Carries an existing straight classification over to the copy.
            if (step.hasStraightClassification()) copy = copy.withStraightNotice(step.shouldAnnounceStraight());
            steps.add(copy);
        }
        // Junction indices outside the original geometry are dropped, and the TreeSet sorts them
        // and removes duplicates.
        for (int index : route.getJunctionIndices()) if (index >= 0 && index < old.length) junctions.add(old[index]);
        for (Event event : events) {
            // Each inserted step has zero distance and is marked to announce going straight.
            steps.add(new ZallenoRouteStep("直行通过主要岔路口", 0, event.index).withStraightNotice(true));
            junctions.add(event.index);
        }
        // The sort is stable, so an inserted step that shares an index with an existing step
        // follows it.
        steps.sort(Comparator.comparingInt(ZallenoRouteStep::getGeometryIndex));
        // Total distance and duration stay the same because the added vertices lie on the original
        // segments.
        return new ZallenoRoute(points, steps, route.getDistanceMeters(), route.getDurationSeconds(),
                moving, delays, new ArrayList<>(junctions)).withRoutingRevision(route.getRoutingRevision());
    }

    private static ZallenoLatLng point(List<ZallenoLatLng> geometry, double[] at, double distance) {
        // An exact hit returns that vertex. Otherwise -found - 1 is the insertion point, clamped
        // to 1 to length - 1, so distances outside the route extrapolate from the first or last
        // segment.
        int found = Arrays.binarySearch(at, distance); if (found >= 0) return geometry.get(found);
        int right = Math.max(1, Math.min(at.length - 1, -found - 1));
        return interpolate(geometry.get(right - 1), geometry.get(right),
                (distance - at[right - 1]) / Math.max(.001, at[right] - at[right - 1]));
    }

    /**
     * Linear interpolation in degrees: fraction 0 gives a and 1 gives b.
     */
    private static ZallenoLatLng interpolate(ZallenoLatLng a, ZallenoLatLng b, double fraction) {
        return new ZallenoLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * fraction,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * fraction);
    }
}
