/*
 * Decides whether each straight-ahead step of a route should be announced, based on whether a
 * major road meets the route at that point. `classify` first indexes the road network. Every
 * vertex is keyed by its coordinate. Each key records the ids of the roads through it and the
 * bearings of the arms of major roads leaving it. Vertices shared by two or more roads become
 * junctions, bucketed into a coarse lat/lon grid. Each straight step is then matched to the
 * nearest junction within 2.1 m. A step is marked important when some major arm points away from
 * both the approach and the departure direction. The route is rebuilt only when at least one
 * step's notice flag changes.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NavigationStraightPolicy {
    private NavigationStraightPolicy() {
    }

    /**
     * A null or blank class matches none of the listed types. The roundabout flag alone is enough
     * to make a road major, whatever its class string says.
     */
    public static boolean major(String value, boolean roundabout) {
        String type = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return roundabout || Arrays.asList("motorway", "motorway_link", "trunk", "trunk_link",
            "primary", "primary_link", "secondary", "secondary_link", "roundabout",
            "主干道", "次干道", "二级干道", "环岛").contains(type);
    }

    /**
     * Plain substring checks on the raw instruction; null is never major.
     */
    public static boolean explicitMajor(String instruction) {
        return instruction != null && (instruction.contains("主要") || instruction.contains("主干道")
            || instruction.contains("次干道") || instruction.contains("二级干道")
            || instruction.contains("环岛"));
    }

    /**
     * Collects what is known about one rounded coordinate. `roads` is a set, so a road passing the
     * same vertex twice counts once. `majorArms` keeps every bearing added, duplicates included.
     */
    private static final class Junction {
        final ZallenoLatLng point;
        final Set<Long> roads = new HashSet<>();
        final List<Double> majorArms = new ArrayList<>();

        Junction(ZallenoLatLng point) {
            this.point = point;
        }
    }

    public static ZallenoRoute classify(ZallenoRoute route, List<ZallenoRoad> roads) {
        Map<String, Junction> nodes = new HashMap<>();
        for (ZallenoRoad road : roads) {
            // Isolated roads add nothing to the index, so they can never form or join a junction.
            if (road.isIsolated()) continue;
            List<ZallenoLatLng> points = road.getPoints();
            for (int i = 0; i < points.size(); i++) {
                ZallenoLatLng p = points.get(i);
                // The first point seen for a key becomes the junction's position; later points
                // rounding to the same key only add roads and arms.
                Junction node = nodes.computeIfAbsent(key(p), k -> new Junction(p));
                node.roads.add(road.getId());
                if (!major(road.getRoadClass(), road.isRoundabout())) continue;
                // Walks outward in each direction past vertices closer than 6 m, so near-duplicate
                // points cannot decide the arm bearing. At a road's end only one arm exists, e.g.
                // index 0 yields only the +1 arm.
                for (int d : new int[] {-1, 1}) {
                    int j = i + d;
                    while (j >= 0 && j < points.size()
                        && OfflineRouter.distanceMeters(p, points.get(j)) < 6) j += d;
                    if (j >= 0 && j < points.size()) {
                        node.majorArms.add(RouteDeviation.bearing(p, points.get(j)));
                    }
                }
            }
        }
        Map<String, List<Junction>> cells = new HashMap<>();
        for (Junction node : nodes.values()) {
            // A vertex used by just one road is not a junction and is left out of the search grid.
            if (node.roads.size() < 2) continue;
            // Cells are 1e-4 degree squares, about 11 m north-south. This is well above the 2.1 m
            // match radius, so the 3×3 neighbour search below reaches junctions just across a cell
            // edge.
            String cell = ((long) Math.floor(node.point.getLatitude() * 10000)) + ":"
                + ((long) Math.floor(node.point.getLongitude() * 10000));
            cells.computeIfAbsent(cell, k -> new ArrayList<>()).add(node);
        }

        List<ZallenoLatLng> geometry = route.getGeometry();
        List<ZallenoRouteStep> steps = new ArrayList<>();
        boolean changed = false;
        for (ZallenoRouteStep step : route.getSteps()) {
            int index = step.getGeometryIndex();
            // Only straight instructions at interior geometry indices are examined, which also
            // keeps geometry on both sides for the heading calls.
            if (!NavigationCuePolicy.isStraight(step.getInstruction())
                || index <= 0 || index >= geometry.size() - 1) {
                steps.add(step);
                continue;
            }
            ZallenoLatLng p = geometry.get(index);
            Junction match = null;
            long lat = (long) Math.floor(p.getLatitude() * 10000);
            long lon = (long) Math.floor(p.getLongitude() * 10000);
            // Starting at 2.1 means only junctions closer than 2.1 m can match; on equal gaps the
            // first one found is kept.
            double nearest = 2.1;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (Junction node : cells.getOrDefault((lat + dy) + ":" + (lon + dx), Collections.emptyList())) {
                        double gap = OfflineRouter.distanceMeters(p, node.point);
                        if (gap < nearest) {
                            nearest = gap;
                            match = node;
                        }
                    }
                }
            }
            if (match == null) {
                steps.add(step);
                continue;
            }
            // Adding 180 turns the incoming travel heading into a bearing that points back along
            // the approach, matching how arm bearings point away from the junction.
            double before = NavigationHeading.incoming(geometry, index, 25) + 180;
            double after = NavigationHeading.outgoing(geometry, index, 25);
            boolean important = false;
            for (double arm : match.majorArms) {
                // With `angle` as the bearing difference: approach from the south (before 180) and
                // departure north (after 0) make a 90° arm important. A 5° arm is only 5° from
                // `after`, so it is treated as the route's own road.
                if (RouteDeviation.angle(arm, before) > 25 && RouteDeviation.angle(arm, after) > 25) {
                    important = true;
                }
            }
            // A step already classified with the same answer is kept as the same object, so an
            // unchanged route produces no new steps.
            if (step.hasStraightClassification() && step.shouldAnnounceStraight() == important) {
                steps.add(step);
            } else {
                steps.add(step.withStraightNotice(important));
                changed = true;
            }
        }
        // When nothing changed the input route instance itself is returned; otherwise a copy
        // carries every original field plus the routing revision.
        return changed ? new ZallenoRoute(geometry, steps, route.getDistanceMeters(),
            route.getDurationSeconds(), route.getMovingSeconds(), route.getEntryDelays(),
            route.getJunctionIndices()).withRoutingRevision(route.getRoutingRevision()) : route;
    }

    /**
     * Rounding to 1e-7 degrees, roughly a centimetre, makes vertices that roads share by
     * coordinate land on the same key.
     */
    private static String key(ZallenoLatLng p) {
        return Math.round(p.getLatitude() * 1e7) + ":" + Math.round(p.getLongitude() * 1e7);
    }
}
