/*
 * Builds a routable graph from road polylines and answers driving or walking route queries over
 * it. The constructor turns each usable road into nodes and segments. It then snaps each road end
 * onto a nearby segment of another road with connector edges, and rebuildSegmentEdges splits every
 * segment at its junction nodes to create the road edges. Each routes call snaps the start and
 * destination onto segments as new junctions, rebuilds the edges, and runs a turn-aware search
 * through TurnAwareSearch. It then adds Yen-style spur alternatives and turns each path into
 * geometry, per-edge times, junction marks and Chinese guidance steps. The nodes, segments and
 * junction sets are shared state that every query extends, and exportGraph writes the same graph
 * out as numbered edges, allowed turns and connection tolerances.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.routing.NavigationRules;
import cn.zalleno.routing.TravelTimeModel;
import cn.zalleno.routing.TurnAwareSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

/**
 * An instance holds a mutable graph that each query changes, because snapped query points stay
 * attached to their segments. newRequest builds a separate graph copy for another time model.
 */
public final class OfflineRouter {
    /**
     * Switches on bend and fork wording in buildSteps. It starts as true, so version-2 style
     * guidance is on until setGuidanceVersion is given 1 or null.
     */
    private boolean detailedGuidance = true;

    public void setDetailedGuidance(boolean detailedGuidance) {
        this.detailedGuidance = detailedGuidance;
    }

    /**
     * A null version maps to 1, and 1 or 2 pass through unchanged. Any other value throws
     * IllegalArgumentException; for example, 3 is rejected.
     */
    public static int guidanceVersion(Integer guidanceVersion) {
        if (guidanceVersion != null && guidanceVersion != 1 && guidanceVersion != 2)
            throw new IllegalArgumentException("Unsupported guidance version");
        return guidanceVersion == null ? 1 : guidanceVersion;
    }

    public void setGuidanceVersion(Integer guidanceVersion) {
        // Version 2 turns detailed guidance on, and version 1 or null turns it off.
        setDetailedGuidance(guidanceVersion(guidanceVersion) == 2);
    }

    public void setPreference(TravelTimeModel.Preference preference) {
        // Road edge times come from the model, and routes recomputes them through
        // rebuildSegmentEdges. The new preference therefore applies from the next query on, both
        // to edge times and to the ordering of alternatives.
        timeModel = timeModel.withPreference(preference);
    }
    // Maximum distance for snapping road endpoints onto nearby segments.
    private static final double SNAP_METERS = 12.0;
    private static final double GRID_DEGREES = 0.00025; //~28 m latitude grid used only for nearby lookup.
    /**
     * Keyed by the six-decimal coordinate text from key(), so points that print the same share one
     * node.
     */
    private final Map<String, Node> nodes = new HashMap<>();
    /**
     * One segment per consecutive point pair of each usable road. Segments outlive edge rebuilds
     * and are the only source of road edges.
     */
    private final List<Segment> segments = new ArrayList<>();
    /**
     * Two entries per usable road, for its first and last node. connectNearbyEndpoints snaps them,
     * and exportGraph lists them as connection points.
     */
    private final List<Endpoint> endpoints = new ArrayList<>();
    /**
     * Maps a packed grid cell key to the segments whose bounding box touches that cell. addRoad
     * fills it and nearbySegments reads it.
     */
    private final Map<Long, List<Segment>> segmentIndex = new HashMap<>();
    /**
     * Roads left out of routing. Their shapes are used only to tighten snapping in
     * touchesRestricted.
     */
    private final List<ZallenoRoad> restrictedRoads = new ArrayList<>();
    /**
     * Turn rules keyed by the road id as text; walking stores the empty rule set for every road.
     * Connector edges carry the id "connector", which no numeric road id matches, so lookups for
     * them fall back to the empty rules.
     */
    private final Map<String, NavigationRules> navigationRules = new HashMap<>();
    /**
     * Holds every input road, usable or restricted, by id text. exportGraph and importantStraight
     * read class and flags from here.
     */
    private final Map<String, ZallenoRoad> roadMetadata = new HashMap<>();
    private TravelTimeModel timeModel;
    /**
     * In walking mode, one-way and roundabout flags, turn rules and turn delays are all ignored.
     */
    private boolean walking;

    public OfflineRouter(List<ZallenoRoad> roads) {
        // Driving router using a default travel-time model.
        this(roads, new TravelTimeModel());
    }

    public OfflineRouter(List<ZallenoRoad> roads, TravelTimeModel timeModel) {
        this(roads,
             timeModel,
             false);
    }

    /** Build a foot-routing view of the same offline road data. */
    public static OfflineRouter forWalking(List<ZallenoRoad> roads) {
        return new OfflineRouter(roads,
                                 new TravelTimeModel(),
                                 true);
    }

    private OfflineRouter(List<ZallenoRoad> roads,
                          TravelTimeModel timeModel,
                          boolean walking) {
        // walking must be set before addRoad runs, because edge times and directions depend on it.
        this.walking = walking;
        this.timeModel = Objects.requireNonNull(timeModel);
        // Roads that cannot be used are kept only as restricted geometry.
        for (ZallenoRoad road : roads) {
            // isInterrupted leaves the interrupt flag set, so the caller still sees it after the
            // CancellationException.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Route calculation cancelled");
            }
            // Walking routes ignore every road's turn restrictions.
            navigationRules.put(String.valueOf(road.getId()),
                                walking ? NavigationRules.EMPTY
                                        : road.getNavigationRules());
            roadMetadata.put(String.valueOf(road.getId()),
                             road);
            // Walking keeps every road whose class is not one of the listed values, whatever
            // allowsCars says; the comparison is exact and case-sensitive. Driving keeps only
            // roads that allow cars.
            if (walking
                ? !Arrays.asList("closed",
                                 "motorway",
                                 "motorway_link",
                                 "trunk",
                                 "trunk_link").contains(road.getRoadClass())
                : road.allowsCars()) {
                addRoad(road);
            } else {
                restrictedRoads.add(road);
            }
        }
        // Snapping runs after all roads are added, so every segment is indexed and
        // protectedJunctions sees every precise road.
        connectNearbyEndpoints();
        // Replaces the edges addRoad and connectSegment created with edges split at every snapped
        // junction.
        rebuildSegmentEdges();
    }

    /**
     * Copy the built graph for use with another travel-time model.
     */
    public OfflineRouter newRequest(TravelTimeModel timeModel) {
        return new OfflineRouter(this,
                                 timeModel);
    }

    private OfflineRouter(OfflineRouter template,
                          TravelTimeModel timeModel) {
        // The copy uses its own time model, but road edge times are only computed when its
        // rebuildSegmentEdges runs.
        this.timeModel = Objects.requireNonNull(timeModel);
        detailedGuidance = template.detailedGuidance;
        walking = template.walking;
        navigationRules.putAll(template.navigationRules);
        restrictedRoads.addAll(template.restrictedRoads);
        roadMetadata.putAll(template.roadMetadata);
        // Only connector edges are copied; road edges are rebuilt from the segments.
        Map<Node, Node> copies = new IdentityHashMap<>();
        // Each copied node keeps its key and location and starts with no edges or neighbours.
        for (Map.Entry<String, Node> entry : template.nodes.entrySet()) {
            Node copy = new Node(entry.getValue().location);
            copies.put(entry.getValue(), copy);
            nodes.put(entry.getKey(), copy);
        }
        // Connector edges are recreated between the copied nodes with their original times. Road
        // edges and neighbour sets stay empty until routes calls rebuildSegmentEdges.
        for (Map.Entry<Node, Node> entry : copies.entrySet()) {
            for (Edge edge : entry.getKey().edges) {
                if (edge.connector) {
                    entry.getValue().edges.add(new Edge(copies.get(edge.to),
                                                        edge.meters,
                                                        edge.seconds,
                                                        edge.roadName,
                                                        true,
                                                        edge.minor,
                                                        edge.roundabout,
                                                        edge.roadId));
                }
            }
        }
        // Segments keep their road, offset and junction nodes, mapped onto the copies. Split
        // points, including those left by earlier queries on the template, carry over.
        for (Segment original : template.segments) {
            Segment copy = new Segment(original.road,
                                       copies.get(original.from),
                                       copies.get(original.to),
                                       original.along);
            for (Node junction : original.junctions) {
                copy.junctions.add(copies.get(junction));
            }
            segments.add(copy);
        }
        // Endpoints point at the copied nodes, so exportGraph on the copy reports the same
        // connection nodes.
        for (Endpoint original : template.endpoints) {
            endpoints.add(new Endpoint(original.road,
                                       copies.get(original.node)));
        }
    }

    public ZallenoRoute route(ZallenoLatLng start,
                            ZallenoLatLng destination) {
        // routes either returns at least one route or throws, so element 0 is always present.
        return routes(start,
                      destination,
                      1).get(0);
    }

    /** Return the best route, then up to two Yen alternatives over the road graph. */
    public List<ZallenoRoute> routes(ZallenoLatLng start,
                                   ZallenoLatLng destination,
                                   int maxAlternatives) {
        // No heading and no entrance road.
        return routes(start, destination, maxAlternatives, null);
    }

    /** Prefer routes that start in the direction of {@code heading}. */
    public List<ZallenoRoute> routes(ZallenoLatLng start,
                                   ZallenoLatLng destination,
                                   int maxAlternatives,
                                   Float heading) {
        // No entrance road, so the destination may snap to any usable road.
        return routes(start, destination, maxAlternatives, heading, null);
    }

    /**
     * 目的地只吸附到指定的入口道路。
     */
    public List<ZallenoRoute> routes(ZallenoLatLng start,
                                   ZallenoLatLng destination,
                                   int maxAlternatives,
                                   Float startHeading,
                                   Long entranceRoadId) {
        // Clamps the total number of routes to between 1 and 3; for example, 0 becomes 1 and 5
        // becomes 3.
        maxAlternatives = Math.max(1,
                                   Math.min(3,
                                            maxAlternatives));
        // The start snaps with the heading as a tie-breaker to any road within 120 m. The
        // destination snaps with no heading, either to the entrance road within 40 m or to any
        // road within 120 m.
        Node source = projectEndpoint(start,
                                      startHeading,
                                      null);
        Node target = projectEndpoint(destination,
                                      null,
                                      entranceRoadId);
        // Both snapped nodes were added as junctions to their segments. The rebuild splits those
        // segments so the nodes get edges, and it recomputes road times with the current model, so
        // it must come before any search.
        rebuildSegmentEdges();
        if (source == null || target == null)
            throw new IllegalStateException("起点或目的地附近没有可通车道路，请核对入口或定位");
        // Without a heading, the forward-start flag has no effect, because both startAllowed and
        // the marked U-turn check need a heading.
        Path first = shortest(source,
                              target,
                              Collections.emptySet(),
                              Collections.emptyMap(),
                              null,
                              null,
                              startHeading,
                              true);
        // If no path starts forward along the heading, retry without that requirement.
        if (first == null && startHeading != null)
            first = shortest(source,
                             target,
                             Collections.emptySet(),
                             Collections.emptyMap(),
                             null,
                             null,
                             startHeading,
                             false);
        // The fallback runs only when the search failed, no entrance road was given, and the
        // snapped target lies more than 12 m from the requested point.
        if (first == null
            && entranceRoadId == null
            && distanceMeters(destination,
                              target.location) > 12.0) {
            // 如果常规吸附失败，就给目的地连接最近的几条 100 m 内道路并重试连通性。
            Map<Long,
                Double> arrivalDistances = new HashMap<>();
            // Scans every segment rather than the grid and keeps, for each road, its least
            // distance within 100 m.
            for (Segment segment : segments) {
                double distance = project(destination,
                                          segment.from.location,
                                          segment.to.location).distanceMeters;
                if (distance <= 100.0)
                    arrivalDistances.merge(segment.road.getId(),
                                           distance,
                                           Math::min);
            }
            List<Long> arrivalIds = new ArrayList<>(arrivalDistances.keySet());
            // Nearest road first; for example, roads at 30, 8 and 55 m are tried in the order 8,
            // 30, 55, and at most 12 are tried.
            arrivalIds.sort(Comparator.comparingDouble(arrivalDistances::get));
            for (Long arrivalRoadId : arrivalIds.subList(0,
                                                         Math.min(12,
                                                                  arrivalIds.size()))) {
                // Each attempt adds a junction node to that road's segment, and the node stays
                // there even if the search from it fails.
                Node alternative = projectEndpoint(destination,
                                                   null,
                                                   arrivalRoadId,
                                                   100.0);
                // A snap back onto the original target node would only repeat the search that
                // already failed.
                if (alternative == null || alternative == target)
                    continue;
                // The new node has no edges until its segment is split again.
                rebuildSegmentEdges();
                Path alternativeRoute = shortest(source,
                                                 alternative,
                                                 Collections.emptySet(),
                                                 Collections.emptyMap(),
                                                 null,
                                                 null,
                                                 startHeading,
                                                 true);
                if (alternativeRoute == null && startHeading != null)
                    alternativeRoute = shortest(source,
                                                alternative,
                                                Collections.emptySet(),
                                                Collections.emptyMap(),
                                                null,
                                                null,
                                                startHeading,
                                                false);
                // The first road that connects wins, and the remaining roads are not tried.
                if (alternativeRoute != null) {
                    target = alternative;
                    first = alternativeRoute;
                    break;
                }
            }
        }
        if (first == null)
            throw new IllegalStateException("起点与终点之间道路不连通");
        // Yen's method: paths holds the accepted routes in order, and candidates holds spur routes
        // that are not yet accepted.
        List<Path> paths = new ArrayList<>();
        paths.add(first);
        // Candidates are ordered by timeModel.compare on each candidate's total seconds, which
        // include turn delays, and its meters.
        PriorityQueue<Path> candidates
                = new PriorityQueue<>(11,
                                      (a,
                                       b) -> timeModel.compare(a.seconds,
                                                               a.meters,
                                                               b.seconds,
                                                               b.meters));
        // Holds the node sequences already accepted or queued, so a spur that rebuilds one of them
        // is dropped.
        Set<List<Node>> seen = new HashSet<>();
        seen.add(first.nodes);
        // Each round spurs only from the route accepted last, then accepts the best queued
        // candidate; queued candidates carry over between rounds.
        while (paths.size() < maxAlternatives) {
            Path last = paths.get(paths.size() - 1);
            // Spur index i covers each node of the last route except the target.
            for (int i = 0;
                    i < last.edges.size();
                    i++) {
                // The root is nodes 0 to i, so node i is the spur node.
                List<Node> root = last.nodes.subList(0,
                                                     i + 1);
                Map<Node,
                    Set<Node>> banned
                        = new HashMap<>();
                // For each accepted route that shares this root, the edge it takes out of the spur
                // node is banned, so the spur must leave differently.
                for (Path path : paths) {
                    if (path.nodes.size() > i + 1
                            && path.nodes.subList(0,
                                                  i + 1).equals(root))
                        banned.computeIfAbsent(path.nodes.get(i),
                                               unused -> new HashSet<>()).add(path.nodes.get(i + 1));
                }
                // Root nodes before the spur node are banned so the spur cannot loop back. For i
                // above 0, the incoming edge and previous node let turn rules and turn costs apply
                // at the spur node. At i == 0 the heading applies, and a forward start is demanded
                // only if the best route itself leaves within 110 degrees of it.
                Path spur = shortest(last.nodes.get(i),
                                     target,
                                     new HashSet<>(last.nodes.subList(0,
                                       i)),
                                     banned,
                                     i == 0 ? null
                                             : last.edges.get(i - 1),
                                     i == 0 ? null
                                             : last.nodes.get(i - 1),
                                     i == 0 ? startHeading
                                             : null,
                                     i == 0
                            && startHeading != null
                            && RouteDeviation.angle(RouteDeviation.bearing(source.location,
                                                                           first.edges.get(0).to.location),
                                                    startHeading)
                               <= 110.0);
                if (spur == null)
                    continue;
                // Joins the root nodes before i with the spur nodes, which begin at node i. For
                // example, with i == 2 the result is nodes 0 and 1 followed by the whole spur.
                // Edges are joined the same way.
                List<Node> ns = new ArrayList<>(last.nodes.subList(0,
                                                                   i));
                ns.addAll(spur.nodes);
                if (!seen.add(ns))
                    continue;
                List<Edge> es = new ArrayList<>(last.edges.subList(0,
                                                                   i));
                es.addAll(spur.edges);
                candidates.add(new Path(ns,
                                        es));
            }
            // An empty queue ends the loop early, so fewer routes than requested may be returned.
            if (candidates.isEmpty())
                break;
            paths.add(candidates.poll());
        }
        List<ZallenoRoute> result = new ArrayList<>();
        for (Path path : paths) {
            List<ZallenoLatLng> geometry = new ArrayList<>();
            for (Node node : path.nodes)
                geometry.add(node.location);
            double seconds = path.seconds;
            // moving holds each edge's driving time. delays holds the turn time at the edge's
            // start node, 0 for the first edge. The two lists add up to path.seconds, because Path
            // sums the same terms.
            List<Double> moving = new ArrayList<>();
            List<Double> delays = new ArrayList<>();
            for (int i = 0;
                    i < path.edges.size();
                    i++) {
                moving.add(path.edges.get(i).seconds);
                delays.add(i == 0 ? 0.0
                                  : turnSeconds(path.nodes.get(i - 1),
                                                path.nodes.get(i),
                                                path.edges.get(i - 1),
                                                path.edges.get(i)));
            }
            // Junction marks are node indexes. For example, if branching nodes 3 and 4 lie 5 m
            // apart, only 3 is marked, because marks must be more than 12 m apart.
            List<Integer> junctions = new ArrayList<>();
            int last = -1;
            for (int j = 1;
                    j < path.nodes.size() - 1;
                    j++) {
                // Mark only nodes with a significant side branch, skipping roundabouts and
                // nodes close to the previous mark.
                if (hasLongBranch(path.nodes.get(j),
                                  path.nodes.get(j - 1),
                                  path.nodes.get(j + 1))
                    && !path.edges.get(j).roundabout
                    && (last < 0
                        || distanceMeters(geometry.get(last),
                                          geometry.get(j)) > SNAP_METERS)) {
                    junctions.add(j);
                    last = j;
                }
            }
            // The step geometry indexes refer to path.nodes, which are the same positions as in
            // geometry.
            List<ZallenoRouteStep> instructions = buildSteps(path.nodes,
                                                           path.edges);
            // A route that starts against the current heading begins with a U-turn step.
            if (startHeading != null && Float.isFinite(startHeading) && geometry.size() > 1
                && RouteDeviation.angle(startHeading,
                                        NavigationHeading.outgoing(geometry,
                                                                   0,
                                                                   25.0)) >= 135.0) {
                // Replaces step 0 with a U-turn step. Step 0 is usually the departure step, or the
                // roundabout entry when the route starts on one. The check uses the bearing over
                // the first 25 m against the heading, with a threshold of 135 degrees.
                instructions.set(0,
                                 new ZallenoRouteStep("请在允许掉头的位置掉头",
                                                    0,
                                                    0));
            }
            // Duration is rounded to whole seconds; for example, 125.6 s becomes 126.
            result.add(new ZallenoRoute(geometry,
                                      instructions,
                                      path.meters,
                                      Math.round(seconds),
                                      moving,
                                      delays,
                                      junctions));
        }
        return result;
    }

    public ZallenoRoute via(ZallenoLatLng start,
                          ZallenoLatLng via,
                          ZallenoLatLng end) {
        // Second leg with no heading and any destination road.
        return via(start,
                   via,
                   end,
                   null);
    }

    /**
     * Plan in two stages. The second search starts with the incoming bearing of the first leg.
     */
    public ZallenoRoute via(ZallenoLatLng start,
                          ZallenoLatLng via,
                          ZallenoLatLng end,
                          Float startHeading) {
        return via(start,
                   via,
                   end,
                   startHeading,
                   null);
    }

    /**
     * Route through the via point; {@code entranceRoadId} limits where the final destination snaps.
     */
    public ZallenoRoute via(ZallenoLatLng start,
                          ZallenoLatLng via,
                          ZallenoLatLng end,
                          Float startHeading,
                          Long entranceRoadId) {
        // The first leg is planned alone, with the caller's heading, as a single route.
        ZallenoRoute first = routes(start,
                                  via,
                                  1,
                                  startHeading).get(0);
        List<ZallenoLatLng> firstGeometry = first.getGeometry();
        // Uses the bearing over the last 25 m into the via point, so the second leg is judged as
        // continuing in the direction of arrival. A single-point first leg falls back to the start
        // heading.
        Float viaHeading = firstGeometry.size() > 1 ? Float.valueOf((float) NavigationHeading.incoming(firstGeometry,
                                                                                                       firstGeometry.size() - 1,
                                                                                                       25.0))
                                                    : startHeading;
        ZallenoRoute second = routes(via,
                                   end,
                                   1,
                                   viaHeading,
                                   entranceRoadId).get(0);
        List<ZallenoLatLng> geometry = new ArrayList<>(first.getGeometry());
        // offset is the via point's index in the joined geometry. For example, with a first leg of
        // 10 points, a second-leg step at index 3 moves to 12.
        int offset = geometry.size() - 1;
        // The second leg's first point is skipped so the legs join at the first leg's last point.
        geometry.addAll(second.getGeometry().subList(1,
                                                     second.getGeometry().size()));
        List<ZallenoRouteStep> steps = new ArrayList<>();
        // Drops the first leg's arrival step, matched by the text for "arrive".
        for (ZallenoRouteStep step : first.getSteps()) {
            if (!step.getInstruction().contains("到达"))
                steps.add(step);
        }
        // Drops the second leg's departure step and turns its U-turn-start step into a plain
        // U-turn step. Indexes are shifted into the joined geometry.
        for (ZallenoRouteStep step : second.getSteps()) {
            if (!step.getInstruction().contains("出发"))
                steps.add(new ZallenoRouteStep(step.getInstruction().equals("请在允许掉头的位置掉头") ? "掉头" : step.getInstruction(),
                                             step.getDistanceMeters(),
                                             step.getGeometryIndex() + offset));
        }
        // Distance and duration are the plain sums of both legs; turn time at the via point is not
        // added.
        return new ZallenoRoute(geometry,
                              steps,
                              first.getDistanceMeters() + second.getDistanceMeters(),
                              first.getDurationSeconds() + second.getDurationSeconds());
    }

    private Path shortest(Node source,
                          Node target,
                          Set<Node> bannedNodes,
                          Map<Node,
                              Set<Node>> bannedEdges) {
        // No incoming edge, so the first movement from the source has no turn rule or turn delay.
        return shortest(source,
                        target,
                        bannedNodes,
                        bannedEdges,
                        null,
                        null);
    }

    private Path shortest(Node source,
                          Node target,
                          Set<Node> bannedNodes,
                          Map<Node,
                              Set<Node>> bannedEdges,
                          Edge startVehicleIncoming,
                          Node startVehicleFrom) {
        // No heading, so any first edge is allowed and U-turns follow only the road rules.
        return shortest(source,
                        target,
                        bannedNodes,
                        bannedEdges,
                        startVehicleIncoming,
                        startVehicleFrom,
                        null,
                        false);
    }

    private Path shortest(Node source,
                          Node target,
                          Set<Node> bannedNodes,
                          Map<Node,
                              Set<Node>> bannedEdges,
                          Edge startVehicleIncoming,
                          Node startVehicleFrom,
                          Float startHeading,
                          boolean enforceForwardStart) {
        // A null result from the search means no path, and it is returned as null. The callbacks
        // below supply edges, costs and rules to the search from this graph.
        TurnAwareSearch.Path<Node,
            Edge> found
                = TurnAwareSearch.find(source,
                                   target,
                                   startVehicleIncoming,
                                   startVehicleFrom,
                                   new TurnAwareSearch.Graph<Node, Edge>() {
            @Override public Iterable<Edge> edges(Node n) { return n.edges; }
            @Override public Node to(Edge e) { return e.to; }
            @Override public double meters(Edge e) { return e.meters; }
            @Override public double seconds(Edge e) { return e.seconds; }
            @Override public boolean startAllowed(Node at,
                                                  Edge outgoing) {
                // With no usable heading, any first edge is accepted.
                if (startHeading == null || !Float.isFinite(startHeading)) return true;
                double exitHeading = bearing(at.location,
                                             outgoing.to.location);
                // When forward starts are enforced, the first edge must leave within 110 degrees
                // of the heading. The outgoing road's rules must also allow turning from the
                // heading onto that edge's bearing at the start point.
                return (!enforceForwardStart
                        || RouteDeviation.angle(startHeading,
                                                exitHeading) <= 110.0)
                        && navigationRules.getOrDefault(outgoing.roadId,
                                                        NavigationRules.EMPTY)
                                          .allows(at.location.getLatitude(),
                                                  at.location.getLongitude(),
                                                  startHeading,
                                                  exitHeading);
            }
            @Override public boolean allowed(Node from,
                                             Edge outgoing) {
                // Rejects edges into a banned node and edges on a banned from-to pair from a Yen
                // spur.
                return !bannedNodes.contains(outgoing.to)
                    && !bannedEdges.getOrDefault(from,
                                                 Collections.emptySet()).contains(outgoing.to);
            }
            @Override public boolean transitionAllowed(Node previous,
                                                       Node at,
                                                       Edge incoming,
                                                       Edge outgoing) {
                // With no previous node there is no turn to check.
                if (previous == null) return true;
                // Restrictions are looked up on the road being left, not the road being entered.
                NavigationRules rules = navigationRules.getOrDefault(incoming.roadId,
                                                                     NavigationRules.EMPTY);
                double in = bearing(previous.location,
                                    at.location);
                double out = bearing(at.location,
                                     outgoing.to.location);
                // A U-turn here means going straight back to the node just left.
                boolean uTurn = outgoing.to == previous;
                // A U-turn is never allowed onto or off a connector edge.
                if (uTurn && (incoming.connector || outgoing.connector))
                    return false;
                // In a forward-start search, U-turns are allowed only where marked.
                if (enforceForwardStart && startHeading != null && uTurn
                    && !rules.markedUTurn(at.location.getLatitude(),
                                          at.location.getLongitude(),
                                          in))
                    return false;
                // The road's rules get the approach and exit bearings and the U-turn flag, and
                // decide whether the movement is allowed.
                return rules.allows(at.location.getLatitude(),
                                    at.location.getLongitude(),
                                    in,
                                    out,
                                    uTurn);
            }
            @Override public double transition(Node previous,
                                               Node at,
                                               Edge incoming,
                                               Edge outgoing) {
                // Turn cost is shared with Path and the result delays, so search totals and
                // reported totals match.
                return turnSeconds(previous, at, incoming, outgoing);
            }
        },
                                   timeModel);
        return found == null ? null
                             : new Path(found.nodes,
                                        found.edges);
    }

    private double turnSeconds(Node previous,
                               Node at,
                               Edge incoming,
                               Edge outgoing) {
        // Walking and the first edge of a route have no turn delay.
        if (previous == null || walking) return 0;
        // The turn angle is the exit bearing minus the approach bearing, normalised to ±180, with
        // positive values meaning right. For example, an approach at 10 and an exit at 100 give
        // +90. A node counts as an intersection when it has 3 or more neighbours.
        return timeModel.transition(incoming.roadId,
                                    outgoing.roadId,
                                    normalizeTurn(bearing(at.location,
                                                          outgoing.to.location)
                                                  - bearing(previous.location,
                                                            at.location)),
                                    at.neighbors.size() >= 3,
                                    incoming.roundabout,
                                    outgoing.roundabout,
                                    incoming.connector || outgoing.connector);
    }

    /** Export the routable graph as edges, allowed turns and endpoint connection tolerances. */
    public Map<String, Object> exportGraph() {
        // The TreeMap orders nodes by key text, so ids 0 to n-1 repeat across calls on an
        // unchanged graph.
        TreeMap<String,
            Node> ordered = new TreeMap<>(nodes);
        IdentityHashMap<Node,
            Long> nodeIds = new IdentityHashMap<>();
        long nodeId = 0;
        for (Node n : ordered.values())
            nodeIds.put(n,
                        nodeId++);
        // Keep the fastest edge per road, node pair and direction.
        TreeMap<String,
            Edge[]> pairs = new TreeMap<>();
        // Records the node each kept edge leaves, because edges store only their target.
        IdentityHashMap<Edge,
            Node> sources = new IdentityHashMap<>();
        // Pair keys combine road id, connector flag and the lower and higher node ids, for example
        // "12:false:3:7". Direction 0 is low id to high id. Self-loops are skipped, and of two
        // edges on the same pair and direction the faster one is kept.
        for (Node n : ordered.values())
            for (Edge e : n.edges) {
                long a = nodeIds.get(n);
                long b = nodeIds.get(e.to);
                if (a == b) continue;
                String key = e.roadId + ":" + e.connector + ":" + Math.min(a, b) + ":" + Math.max(a, b);
                Edge[] pair = pairs.computeIfAbsent(key,
                                                     k -> new Edge[2]);
                int dir = a < b ? 0 : 1;
                if (pair[dir] == null || e.seconds < pair[dir].seconds) {
                    pair[dir] = e;
                    sources.put(e,
                                n);
                }
            }
        IdentityHashMap<Edge,
            Long> ids = new IdentityHashMap<>();
        ArrayList<Edge> selected = new ArrayList<>();
        long edgeId = 0;
        // Pairs in key order get the ids 2k and 2k+1 even when one direction is missing; for
        // example, the third pair uses 4 for low-to-high and 5 for high-to-low.
        for (Edge[] pair : pairs.values()) {
            for (int dir = 0;
                    dir < 2;
                    dir++)
                if (pair[dir] != null) {
                    ids.put(pair[dir],
                            edgeId + dir);
                    selected.add(pair[dir]);
                }
            edgeId += 2;
        }
        IdentityHashMap<Node,
            List<Edge>> outgoing = new IdentityHashMap<>();
        ArrayList<Map<String,
            Object>> edges = new ArrayList<>();
        // weight and seconds both hold the edge time. roadClass is upper-cased, or "OTHER" when
        // the road id has no metadata, which is the case for every connector edge.
        for (Edge e : selected) {
            Node from = sources.get(e);
            ZallenoRoad road = roadMetadata.get(e.roadId);
            LinkedHashMap<String,
                Object> value = new LinkedHashMap<>();
            value.put("id",
                      ids.get(e));
            value.put("from",
                      nodeIds.get(from));
            value.put("to",
                      nodeIds.get(e.to));
            value.put("weight",
                      e.seconds);
            value.put("seconds",
                      e.seconds);
            value.put("points",
                      List.of(List.of(from.location.getLatitude(),
                                      from.location.getLongitude()),
                              List.of(e.to.location.getLatitude(),
                                      e.to.location.getLongitude())));
            value.put("roadId",
                      e.roadId);
            value.put("roadName",
                      e.roadName == null ? ""
                                         : e.roadName);
            value.put("roadClass",
                      road == null ? "OTHER"
                                   : road.getRoadClass().toUpperCase(java.util.Locale.ROOT));
            value.put("isolated",
                      road != null && road.isIsolated());
            value.put("connector",
                      e.connector);
            value.put("roundabout",
                      e.roundabout);
            edges.add(value);
            outgoing.computeIfAbsent(from,
                                     k -> new ArrayList<>()).add(e);
        }
        ArrayList<Map<String,
            Object>> turns = new ArrayList<>();
        // Considers each kept incoming edge against each kept edge that leaves its end node. Edges
        // that lost the fastest-edge choice take no part.
        for (Edge in : selected) {
            Node previous = sources.get(in);
            Node at = in.to;
            for (Edge out : outgoing.getOrDefault(at,
                                                  Collections.emptyList())) {
                boolean uTurn = out.to == previous;
                // Export the same turn rules used by the search.
                if (uTurn && (in.connector || out.connector)) continue;
                NavigationRules rules = navigationRules.getOrDefault(in.roadId,
                                                                     NavigationRules.EMPTY);
                // The approach bearing comes from the incoming edge's own start node, as in the
                // search.
                double in0 = bearing(previous.location,
                                     at.location);
                double out0 = bearing(at.location,
                                      out.to.location);
                if (!rules.allows(at.location.getLatitude(),
                                  at.location.getLongitude(),
                                  in0,
                                  out0,
                                  uTurn)) continue;
                // Turn weight uses turnSeconds, so walking exports zero for every turn.
                double seconds = turnSeconds(previous,
                                             at,
                                             in,
                                             out);
                turns.add(Map.of("in",
                                 ids.get(in),
                                 "out",
                                 ids.get(out),
                                 "weight",
                                 seconds,
                                 "seconds",
                                 seconds));
                // Turn count grows with the product of in and out degrees, so export stops once it
                // passes one million.
                if (turns.size() > 1_000_000)
                    throw new IllegalStateException("Road graph has too many junction movements");
            }
        }
        // Maps each endpoint node id to its snapping tolerance: 0.15 m for nodes of precise roads
        // and 12 m otherwise. When several endpoints share a node, the smaller tolerance is kept.
        TreeMap<Long,
            Double> connectable = new TreeMap<>();
        Set<Node> protectedNodes = protectedJunctions();
        for (Endpoint endpoint : endpoints) {
            Long id = nodeIds.get(endpoint.node);
            if (id != null) {
                double tolerance = protectedNodes.contains(endpoint.node) ? 0.15
                                                                          : SNAP_METERS;
                connectable.merge(id,
                                  tolerance,
                                  Math::min);
            }
        }
        ArrayList<Map<String,
            Object>> connections = new ArrayList<>();
        for (Map.Entry<Long,
            Double> entry : connectable.entrySet())
            connections.add(Map.of("node",
                                   entry.getKey(),
                                   "tolerance",
                                   entry.getValue()));
        // Map.of and List.of give unmodifiable results.
        return Map.of("edges",
                      edges,
                      "turns",
                      turns,
                      "connections",
                      connections);
    }

    /**
     * An inner class, because its totals call turnSeconds and timeModel.score on the enclosing
     * router. Totals are fixed when the Path is built.
     */
    private final class Path {
        final List<Node> nodes;
        final List<Edge> edges;
        final double meters;
        final double cost;
        final double seconds;
        Path(List<Node> nodes,
             List<Edge> edges) {
            this.nodes = nodes;
            this.edges = edges;
            double m = 0,
                    s = 0;
            for (int i = 0;
                    i < edges.size();
                    i++) {
                Edge e = edges.get(i);
                m += e.meters;
                s += e.seconds;
                // Turn time is added at each node between two edges. For example, edges of 10 s
                // and 20 s with a 5 s turn give 35 s.
                if (i > 0) s += turnSeconds(nodes.get(i - 1),
                                            nodes.get(i),
                                            edges.get(i - 1),
                                            e);
            }
            meters = m;
            seconds = s;
            // cost is a single score from timeModel; candidate ordering uses seconds and meters
            // instead.
            cost = timeModel.score(s,
                                   m);
        }
    }

    /**
     * These edges are temporary, because rebuildSegmentEdges later replaces every road edge with
     * edges built from the segments.
     */
    private void addRoad(ZallenoRoad road) {
        List<ZallenoLatLng> points = road.getPoints();
        double along = 0;
        for (int i = 1;
                i < points.size();
                i++) {
            Node from = node(points.get(i - 1));
            Node to = node(points.get(i));
            double meters = distanceMeters(from.location,
                                           to.location);
            // Walking uses a fixed 1.3889 m/s, which is 5 km/h. Driving asks the model, passing
            // true for travel in the drawn direction.
            double seconds = walking ? meters / 1.388_888_888_888_888_9
                                     : timeModel.movingSeconds(meters,
                                                               road.getRoadClass(),
                                                               road.getSpeedKph(),
                                                               String.valueOf(road.getId()),
                                                               true);
            from.edges.add(new Edge(to,
                                    meters,
                                    seconds,
                                    road.getName(),
                                    false,
                                    isMinor(road),
                                    !walking && road.isRoundabout(),
                                    String.valueOf(road.getId())));
            // The reverse edge exists when walking or when the road is two-way, and its time is
            // asked with false for the reverse direction.
            if (walking || !road.isOneWay()) to.edges.add(new Edge(from,
                                                                   meters,
                                                                   walking ? seconds
                                                                           : timeModel.movingSeconds(meters,
                                                                                                     road.getRoadClass(),
                                                                                                     road.getSpeedKph(),
                                                                                                     String.valueOf(road.getId()),
                                                                                                     false),
                                                                   road.getName(),
                                                                   false,
                                                                   isMinor(road),
                                                                   !walking && road.isRoundabout(),
                                                                   String.valueOf(road.getId())));
            // along is the road length before this segment. For example, with points A, B and C,
            // where AB is 30 m, the BC segment gets 30.
            Segment segment = new Segment(road,
                                          from,
                                          to,
                                          along);
            along += meters;
            segments.add(segment);
            indexSegment(segment);
        }
        // A one-point road adds no segment but two endpoint entries for the same node. An empty
        // point list throws from get(0).
        endpoints.add(new Endpoint(road,
                                   node(points.get(0))));
        endpoints.add(new Endpoint(road,
                                   node(points.get(points.size() - 1))));
    }

    /**
     * Checks every segment of every restricted road without the grid, so the cost grows with the
     * number of restricted roads.
     */
    private boolean touchesRestricted(ZallenoLatLng point) { // ~0.2m: exact-shape hit, not broad corridor filtering
        for (ZallenoRoad road : restrictedRoads) {
            List<ZallenoLatLng> points = road.getPoints();
            for (int i = 1; i < points.size(); i++)
                if (project(point, points.get(i - 1), points.get(i)).distanceMeters <= 0.2) return true;
        }
        return false;
    }

    /** Roads whose connections must be exact rather than snapped within the usual distance. */
    private boolean preciseConnections(ZallenoRoad road) {
        // In walking mode one-way roads do not require exact connections, but the roads' own rules
        // still count here.
        return road.isIsolated() || road.getNavigationRules().hasRestrictions() || (!walking && road.isOneWay());
    }

    /** Derive precision intent from the parsed roads. */
    private Set<Node> protectedJunctions() {
        // Collects both nodes of every segment on a precise road, including nodes other roads
        // share with it.
        Set<Node> result = new HashSet<>();
        for (Segment segment : segments)
            if (preciseConnections(segment.road)) { result.add(segment.from); result.add(segment.to); }
        return result;
    }

    /** Join each road endpoint to the nearest segment of another road within snapping distance. */
    private void connectNearbyEndpoints() {
        // Protected nodes are computed once, before any snapping adds junctions.
        Set<Node> protectedNodes = protectedJunctions();
        for (Endpoint endpoint : endpoints) {
            if (Thread.currentThread().isInterrupted()) {
                throw new java.util.concurrent.CancellationException("Route calculation cancelled");
            }
            Projection best = null;
            Segment target = null;
            // Candidates come only from the grid cells around the endpoint.
            for (Segment segment : nearbySegments(endpoint.node.location)) {
                // A road end never snaps onto its own road.
                if (segment.road == endpoint.road) continue;
                Projection projection = project(endpoint.node.location,
                                                segment.from.location,
                                                segment.to.location);
                // 12m 是全局上限；受保护接点、需精确连接的道路或触及受限道路时收紧为 0.15m。
                if (projection.distanceMeters <= SNAP_METERS
                    && (best == null
                                || projection.distanceMeters < best.distanceMeters)
                    && projection.distanceMeters <= (protectedNodes.contains(endpoint.node)
                        || preciseConnections(segment.road)
                        || touchesRestricted(endpoint.node.location)
                        || touchesRestricted(projection.location)
                                 ? 0.15 : SNAP_METERS)
                    && (best == null
                        || projection.distanceMeters < best.distanceMeters)) {
                    // Ties keep the segment found first, because only a strictly smaller distance
                    // replaces best.
                    best = projection;
                    target = segment;
                }
            }
            // With no candidate, the endpoint stays connected only through nodes it already shares
            // by key.
            if (best == null) continue;
            // If the projected point rounds to the endpoint's own key, node() returns the endpoint
            // itself. In that case only the target segment is split and no connector is added.
            Node junction = node(best.location);
            target.junctions.add(junction);
            // These split edges are temporary, because the constructor's rebuild recreates them
            // from the junction set.
            connectSegment(target.from,
                           junction,
                           target);
            connectSegment(junction,
                           target.to,
                           target);
            // Connector edges go both ways even next to one-way roads, at a fixed 5.5556 m/s (20
            // km/h). For example, a 9 m gap costs 1.62 s. They carry the id "connector" and are
            // never roundabout edges.
            if (junction != endpoint.node) {
                double meters = distanceMeters(endpoint.node.location,
                                               junction.location);
                double seconds = meters / 5.555_555_555_555_555_5;
                endpoint.node.edges.add(new Edge(junction,
                                                 meters,
                                                 seconds,
                                                 "道路连接点",
                                                 true,
                                                 isMinor(endpoint.road)));
                junction.edges.add(new Edge(endpoint.node,
                                            meters,
                                            seconds,
                                            "道路连接点",
                                            true,
                                            isMinor(endpoint.road)));
            }
        }
    }

    private void rebuildSegmentEdges() {
        for (Node value : nodes.values()) {
            // Connector edges survive the rebuild because they are not derived from segments.
            value.edges.removeIf(edge -> !edge.connector);
            value.neighbors.clear();
            value.majorNeighbors.clear();
        }
        for (Segment segment : segments) {
            // Sorting by distance from the segment start orders the split points. For example, a
            // 100 m segment A to B with junctions at 70 m and 30 m becomes A to J30, J30 to J70,
            // and J70 to B. A junction on an end node yields a zero step, which connectSegment
            // skips.
            List<Node> ordered = new ArrayList<>(segment.junctions);
            ordered.add(segment.from);
            ordered.add(segment.to);
            ordered.sort(Comparator.comparingDouble(n -> distanceMeters(segment.from.location,
                                                                        n.location)));
            for (int i = 1;
                    i < ordered.size();
                    i++) connectSegment(ordered.get(i - 1),
                                        ordered.get(i),
                                        segment);
        }
        // Neighbour sets are symmetric and count every edge, including connectors. majorNeighbors
        // counts only edges of roads that are not minor.
        for (Node value : nodes.values())
            for (Edge edge : value.edges) {
                if (edge.to == value) continue; // Self-loop is not a decision branch.
                value.neighbors.add(edge.to);
                edge.to.neighbors.add(value);
                if (!edge.minor) {
                    value.majorNeighbors.add(edge.to);
                    edge.to.majorNeighbors.add(value);
                }
            }
    }

    // Register the segment in every grid cell covered by its bounding box.
    private void indexSegment(Segment segment) {
        // A segment inside one cell registers once, and a longer segment registers in every cell
        // of its bounding box.
        int minX = gridX(Math.min(segment.from.location.getLongitude(),
                                  segment.to.location.getLongitude()));
        int maxX = gridX(Math.max(segment.from.location.getLongitude(),
                                  segment.to.location.getLongitude()));
        int minY = gridY(Math.min(segment.from.location.getLatitude(),
                                  segment.to.location.getLatitude()));
        int maxY = gridY(Math.max(segment.from.location.getLatitude(),
                                  segment.to.location.getLatitude()));
        for (int x = minX;
                x <= maxX;
                x++) for (int y = minY;
                y <= maxY;
                y++) segmentIndex.computeIfAbsent(gridKey(x,
                                                          y),
                                                  unused -> new ArrayList<>()).add(segment);
    }

    private Set<Segment> nearbySegments(ZallenoLatLng point) {
        // A set, because a segment spanning several of the nine cells appears in each.
        Set<Segment> result = new HashSet<>();
        int centerX = gridX(point.getLongitude());
        int centerY = gridY(point.getLatitude());
        // Looks one cell around the point's cell in each direction, which is about 28 m
        // north-south.
        for (int x = centerX - 1;
                x <= centerX + 1;
                x++) for (int y = centerY - 1;
                y <= centerY + 1;
                y++) {
            List<Segment> cell = segmentIndex.get(gridKey(x,
                                                          y));
            if (cell != null) result.addAll(cell);
        }
        return result;
    }

    private static int gridX(double longitude) {
        // For example, longitude 116.0 gives (296 / 0.00025) = 1,184,000.
        return (int) Math.floor((longitude + 180) / GRID_DEGREES);
    }

    private static int gridY(double latitude) {
        return (int) Math.floor((latitude + 90) / GRID_DEGREES);
    }

    private static long gridKey(int x,
                                int y) {
        // x takes the high 32 bits and y the low 32 bits, masked so a sign bit of y cannot spill
        // into x.
        return ((long) x << 32) ^ (y & 0xffff_ffffL);
    }

    private void connectSegment(Node from,
                                Node to,
                                Segment segment) {
        if (from == to) return;
        ZallenoRoad road = segment.road;
        // start and end are positions along the whole road. For example, a piece starting 10 m
        // into a segment whose along is 30 gets start 40. The model may use them to vary the time
        // along the road.
        double start = segment.along + distanceMeters(segment.from.location,
                                                      from.location);
        double end = segment.along + distanceMeters(segment.from.location,
                                                    to.location);
        double meters = distanceMeters(from.location,
                                       to.location);
        double seconds = walking ? meters / 1.388_888_888_888_888_9
                                 : timeModel.movingSeconds(meters,
                                                           road.getRoadClass(),
                                                           road.getSpeedKph(),
                                                           String.valueOf(road.getId()),
                                                           true,
                                                           start,
                                                           end);
        from.edges.add(new Edge(to,
                                meters,
                                seconds,
                                road.getName(),
                                false,
                                isMinor(road),
                                !walking && road.isRoundabout(),
                                String.valueOf(road.getId())));
        // Reverse travel is allowed under the same rule as in addRoad, with false passed to the
        // model for the reverse direction.
        if (walking || !road.isOneWay()) to.edges.add(new Edge(from,
                                                               meters,
                                                               walking ? seconds
                                                                        : timeModel.movingSeconds(meters,
                                                                                                  road.getRoadClass(),
                                                                                                  road.getSpeedKph(),
                                                                                                  String.valueOf(road.getId()),
                                                                                                  false,
                                                                                                  start,
                                                                                                  end),
                                                               road.getName(),
                                                               false,
                                                               isMinor(road),
                                                               !walking && road.isRoundabout(),
                                                               String.valueOf(road.getId())));
    }

    private static Projection project(ZallenoLatLng point,
                                       ZallenoLatLng from,
                                       ZallenoLatLng to) {
        // A flat approximation around the segment's middle latitude, which is adequate for
        // snapping distances of up to a few hundred metres.
        double midLat = Math.toRadians((from.getLatitude() + to.getLatitude()) / 2);
        double lonScale = 111_320 * Math.cos(midLat);
        double latScale = 110_540;
        double bx = (to.getLongitude() - from.getLongitude()) * lonScale;
        double by = (to.getLatitude() - from.getLatitude()) * latScale;
        double px = (point.getLongitude() - from.getLongitude()) * lonScale;
        double py = (point.getLatitude() - from.getLatitude()) * latScale;
        double lengthSquared = bx * bx + by * by;
        // t is the point's position along the segment, clamped to between the ends; a zero-length
        // segment projects onto its start.
        double t = lengthSquared == 0 ? 0
                                      : Math.max(0,
                                                 Math.min(1,
                                                          (px * bx + py * by) / lengthSquared));
        ZallenoLatLng projected = new ZallenoLatLng(from.getLatitude() + (to.getLatitude() - from.getLatitude()) * t,
                                                from.getLongitude() + (to.getLongitude() - from.getLongitude()) * t);
        // For example, a segment from (0, 0) to (0, 0.001) and the point (0.0001, 0.0005) give t =
        // 0.5. The projected point is (0, 0.0005), about 11.1 m away by haversine.
        return new Projection(projected,
                              distanceMeters(point,
                                             projected));
    }

    /**
     * Reuses the node for any point whose six-decimal key already exists.
     */
    private Node node(ZallenoLatLng point) {
        return nodes.computeIfAbsent(key(point),
                                      unused -> new Node(point));
    }

    private Node projectEndpoint(ZallenoLatLng input,
                                 Float startHeading,
                                 Long startRoadId) {
        // 指定入口道路时吸附范围为 40 m，否则为 120 m。
        return projectEndpoint(input,
                               startHeading,
                               startRoadId,
                               startRoadId == null ? 120.0
                                                   : 40.0);
    }

    private Node projectEndpoint(ZallenoLatLng input,
                                 Float startHeading,
                                 Long startRoadId,
                                 double maxDistanceMeters) {
        Segment closest = null;
        Projection best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // Scans every segment linearly, so the 40, 100 or 120 m limits are not bounded by the
        // grid.
        for (Segment segment : segments) {
            // With a road id, only that road's segments compete.
            if (startRoadId != null
                    && segment.road.getId() != startRoadId)
                continue;
            Projection candidate = project(input,
                                           segment.from.location,
                                           segment.to.location);
            double score = candidate.distanceMeters;
            if (startHeading != null
                    && Float.isFinite(startHeading)) {
                double heading = RouteDeviation.bearing(segment.from.location,
                                                        segment.to.location);
                double difference = RouteDeviation.angle(heading,
                                                         startHeading);
                // One-way edges accept only their direction of travel. Bidirectional edges
                // can be traversed in reverse and therefore use the smaller heading error.
                if (!walking && segment.road.isOneWay() && difference > 110.0) continue;
                // For example, a difference of 170 degrees on a two-way road becomes 10.
                if (walking || !segment.road.isOneWay())
                    difference = Math.min(difference,
                                          180.0 - difference);
                // The heading penalty adds up to 30 m of distance at one metre per 3 degrees. For
                // example, a 60 degree error adds 20.
                score += Math.min(30,
                                  difference / 3);
            }
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
                closest = segment;
            }
        }
        // The limit applies to the plain distance of the segment that won on score, and null means
        // nothing qualified.
        if (best == null || best.distanceMeters > maxDistanceMeters) return null;
        Node result = node(best.location);
        // The node stays in the segment's junction set for later queries, and the caller must
        // rebuild edges before it is reachable.
        closest.junctions.add(result);
        return result;
    }

    private List<ZallenoRouteStep> buildSteps(List<Node> nodes,
                                            List<Edge> edges) {
        List<ZallenoRouteStep> steps = new ArrayList<>();
        // A start and destination that snap to one node give a single "already near the
        // destination" step.
        if (edges.isEmpty()) {
            steps.add(new ZallenoRouteStep("已经位于目的地附近",
                                         0,
                                         0));
            return steps;
        }
        // The departure step names the first road and carries only the first edge's length.
        steps.add(new ZallenoRouteStep("沿" + edges.get(0).roadName + "出发",
                                     edges.get(0).meters,
                                     0));
        List<ZallenoLatLng> turnGeometry = new ArrayList<>();
        for (Node node : nodes) turnGeometry.add(node.location);
        for (int i = 0;
                i < edges.size();
                i++) {
            // Count the exits passed on the roundabout; exits close to the previous one count once.
            if (edges.get(i).roundabout) {
                // exit becomes the index of the first edge that leaves the ring. A connector
                // counts as part of the ring when a roundabout edge follows it. If the route ends
                // on the ring, exit equals edges.size().
                int exit = i;
                while (exit < edges.size()
                        && (edges.get(exit).roundabout
                                || (edges.get(exit).connector
                                        && exit + 1 < edges.size()
                                        && edges.get(exit + 1).roundabout)))
                    exit++;
                int exits = 0;
                Node lastExit = null;
                for (int j = i + 1;
                        j <= exit;
                        j++) {
                    Node n = nodes.get(j);
                    // Only edges leaving a ring node count, so a one-way road that only feeds into
                    // the ring is not an exit. A connector that leads to a plain road also counts.
                    boolean available = n.edges.stream().anyMatch(e -> !e.roundabout
                        && !e.connector);
                    if (!available) available = n.edges.stream().filter(e -> e.connector)
                                                           .anyMatch(e -> e.to.edges.stream()
                                                                            .anyMatch(out -> !out.connector
                                                                                    && !out.roundabout));
                    if (available
                            && (lastExit == null || distanceMeters(lastExit.location,
                                                                   n.location)
                                                    > SNAP_METERS)) {
                        exits++;
                        lastExit = n;
                    }
                }
                // The exit count includes the exit taken and is at least 1. A route that ends
                // inside the ring gets only the entry instruction.
                String instruction = exit < edges.size() ? "驶入环岛，从第" + Math.max(1,
                                                                                       exits) + "个路口驶出"
                                                         : "驶入环岛";
                // A route that starts on a roundabout loses its departure step.
                if (i == 0) steps.clear();
                steps.add(new ZallenoRouteStep(instruction,
                                             0,
                                             i));
                if (exit < edges.size()) steps.add(new ZallenoRouteStep("驶出环岛，进入" + edges.get(exit).roadName,
                                                                      0,
                                                                      exit));
                // Set to exit minus 1 so the loop's increment lands on the exit edge. That edge's
                // predecessor is on the ring, so it gets no second instruction.
                i = exit - 1;
            } else if (i == 0 || edges.get(i - 1).roundabout) {
                // The first edge is covered by the departure step, and an edge after a roundabout
                // by the exit step.
                continue;
            } else {
                Edge previous = edges.get(i - 1);
                Edge current = edges.get(i);
                // Entering a connector never produces a step.
                if (current.connector) continue;
                Node beforeNode = nodes.get(i - 1);
                Node afterNode = nodes.get(i + 1);
                boolean decision = hasDecisionBranch(nodes.get(i),
                                                      beforeNode,
                                                      afterNode);
                // A node with only the previous and next neighbours is a shape vertex unless the
                // route reverses there.
                if (!decision && beforeNode != afterNode) continue;
                // Headings average over 12 m on each side, so short zigzags in the shape do not
                // read as turns.
                double before = NavigationHeading.incoming(turnGeometry,
                                                            i,
                                                            12.0);
                double after = NavigationHeading.outgoing(turnGeometry,
                                                           i,
                                                           12.0);
                // Positive values are right turns and negative values are left turns.
                double turn = normalizeTurn(after - before);
                // A gradual bend along the same road is announced as following the road.
                if (detailedGuidance && continuousBend(turnGeometry, i, previous, current, turn)) {
                    steps.add(new ZallenoRouteStep(turn < 0 ? "沿当前道路向左转弯" : "沿当前道路向右转弯",
                                                 current.meters,
                                                 i));
                    continue;
                }
                // Near-straight travel through a crossroads is never described as a fork.
                boolean straightCrossing = Math.abs(turn) < 15
                        && isCrossroads(nodes.get(i), beforeNode, afterNode);
                // Near-straight forks are described by the side the chosen branch keeps to.
                String choice = detailedGuidance && !straightCrossing
                        ? forkChoice(nodes.get(i),
                                beforeNode,
                                afterNode,
                                before,
                                turn,
                                12.0)
                        : null;
                // If no fork was found with the 12 m headings and the 60 m approach
                // differs from the local one, retry with the 60 m headings.
                if (detailedGuidance && !straightCrossing && choice == null && Math.abs(turn) <= 75.0) {
                    final double approachMeters = 60.0;
                    double approach = NavigationHeading.incoming(turnGeometry,
                                                                  i,
                                                                  approachMeters);
                    if (RouteDeviation.angle(approach, before) >= 25.0) {
                        double selected = normalizeTurn(NavigationHeading.outgoing(turnGeometry,
                                                                                     i,
                                                                                     approachMeters)
                                                         - approach);
                        choice = forkChoice(nodes.get(i),
                                beforeNode,
                                afterNode,
                                approach,
                                selected,
                                approachMeters);
                    }
                }
                // A fork choice replaces any turn or straight wording at this node.
                if (choice != null) {
                    steps.add(new ZallenoRouteStep(choice + "，进入" + current.roadName,
                                                 current.meters,
                                                 i));
                } else {
                    // A U-turn shaped stretch without side branches or roundabout edges
                    // becomes a single U-turn step.
                    int uEnd = UTurnGeometry.end(turnGeometry,
                                                 i);
                    // Any side branch inside the U shape means it is a junction movement rather
                    // than a plain U-turn.
                    for (int checked = i + 1;
                            checked <= uEnd;
                            checked++) {
                        if (hasDecisionBranch(nodes.get(checked),
                                              nodes.get(checked - 1),
                                              nodes.get(checked + 1))) {
                            uEnd = -1;
                            break;
                        }
                    }
                    // A U shape that touches a roundabout is left to the normal turn wording.
                    boolean ring = false;
                    if (uEnd >= i) for (int checked = i;
                                        checked <= uEnd;
                                        checked++) {
                        if (edges.get(checked).roundabout) ring = true;
                    }
                    if (uEnd < i || ring) {
                        boolean junction = hasLongBranch(nodes.get(i),
                                                         beforeNode,
                                                         afterNode);
                        boolean crossroads = isCrossroads(nodes.get(i),
                                                          beforeNode,
                                                          afterNode);
                        boolean fork = isForwardFork(nodes.get(i),
                                                     beforeNode,
                                                     afterNode);
                        // A node with no long side branch and a turn of at most 35 degrees gets no
                        // step.
                        if (junction || Math.abs(turn) > 35) {
                            // For example, +50 gives a right turn, -120 gives left-back, 176 gives
                            // a U-turn, and 20 gives straight.
                            String direction = Math.abs(turn) >= 175 ? "掉头"
                                                                     : turn > 115 ? "向右后方行驶"
                                                                                  : turn < -115 ? "向左后方行驶"
                                                                                                : turn > 35 ? "右转"
                                                                                                            : turn < -35 ? "左转"
                                                                                                                         : "直行";
                            String instruction = direction.equals("直行") && junction ? "直行通过路口"
                                                                                     : direction + "，进入" + current.roadName;
                            // Straight steps appear only at junctions and carry a notice when a
                            // side branch belongs to a major road.
                            if (!direction.equals("直行") || junction) steps.add(direction.equals("直行") ? new ZallenoRouteStep(crossroads ? "直行通过十字路口"
                                                                                                                                               : fork ? "直行通过岔路口"
                                                                                                                                                      : "沿当前道路继续直行",
                                                                                                                               current.meters,
                                                                                                                               i)
                                                                                                                         .withStraightNotice(importantStraight(nodes.get(i),
                                                                                                                                                               beforeNode,
                                                                                                                                                               afterNode))
                                                                                                     : new ZallenoRouteStep(instruction,
                                                                                                                          current.meters,
                                                                                                                          i));
                        }
                    } else {
                        // A single zero-distance U-turn step names the road after the U shape, and
                        // the loop then resumes after uEnd.
                        steps.add(new ZallenoRouteStep("掉头，进入" + edges.get(uEnd).roadName,
                                                     0,
                                                     i));
                        i = uEnd;
                    }
                }
            }
        }
        // The arrival step points at the last node.
        steps.add(new ZallenoRouteStep("到达目的地",
                                     0,
                                     nodes.size() - 1));
        return steps;
    }

    // Going straight is worth announcing when a side branch belongs to a major road.
    private boolean importantStraight(Node center,
                                      Node from,
                                      Node to) {
        // Looks at side edges leaving the junction, other than connectors and the route's own
        // previous and next nodes.
        for (Edge branch : center.edges) {
            if (branch.to == from || branch.to == to || branch.connector) continue;
            ZallenoRoad road = roadMetadata.get(branch.roadId);
            if (road != null && NavigationStraightPolicy.major(road.getRoadClass(), road.isRoundabout())) return true;
        }
        // Also check edges that arrive at the junction from side neighbours.
        for (Node neighbor : center.neighbors) {
            if (neighbor == from || neighbor == to) continue;
            for (Edge edge : neighbor.edges) {
                if (edge.to != center || edge.connector) continue;
                ZallenoRoad road = roadMetadata.get(edge.roadId);
                if (road != null && NavigationStraightPolicy.major(road.getRoadClass(), road.isRoundabout())) return true;
            }
        }
        return false;
    }

    // True when the node has a neighbour other than the previous and next node.
    private static boolean hasDecisionBranch(Node center,
                                             Node previous,
                                             Node next) {
        // Any side neighbour counts, however short, including a connector's far end.
        for (Node neighbour : center.neighbors)
            if (neighbour != previous && neighbour != next) return true;
        return false;
    }

    // Upper bound on nodes visited when measuring a branch.
    private static final int MAX_BRANCH_NODES = 512;

    // Return a fork instruction when significant other branches lie on only one side of
    // the chosen exit, each clearly but not too widely separated from it.
    private static String forkChoice(Node center,
                                     Node previous,
                                     Node next,
                                     double incoming,
                                     double selected,
                                     double sampleDistance) {
        // A chosen exit turning more than 75 degrees is a turn, not a fork.
        if (Math.abs(selected) > 75) return null;
        boolean left = false;
        boolean right = false;
        for (Edge selectedEdge : center.edges) {
            if (selectedEdge.to != previous
                    && selectedEdge.to != next
                    && !selectedEdge.connector
                    && !selectedEdge.roundabout
                    && significantBranch(center,
                                         selectedEdge.to,
                                         previous,
                                         next)) {
                // The branch's direction is sampled the same distance along it as the route's
                // headings, so the two compare like for like.
                double selectedBearing = branchHeading(center,
                                                       selectedEdge.to,
                                                       sampleDistance);
                // otherTurn is the branch's angle against the approach, and otherSelected is its
                // angle against the chosen exit.
                double otherTurn = normalizeTurn(selectedBearing
                                                         - incoming);
                double otherSelected = otherTurn - selected;
                // Branches are ignored when they turn too sharply from the approach, lie within 15
                // degrees of the chosen exit, or lie too far from it. The 60 m retry uses the
                // wider limits of 85 and 140.
                if (Math.abs(otherTurn) > (sampleDistance > 12.0 ? 85 : 75)
                        || Math.abs(otherSelected) < 15
                        || Math.abs(otherSelected) > (sampleDistance > 12.0 ? 140 : 110))
                    continue;
                // A branch to the right of the chosen exit means the route keeps left. For
                // example, a chosen exit of -10 and a branch at +20 give +30, so the route keeps
                // left.
                if (otherSelected > 0) right = true;
                else left = true;
            }
        }
        // Branches on both sides, or on none, give no fork wording.
        if (right && !left) return "岔路口向左前方行驶";
        if (left && !right) return "岔路口向右前方行驶";
        return null;
    }

    // Bearing from the junction to the point the given distance along a branch,
    // following degree-two nodes.
    private static double branchHeading(Node center,
                                        Node first,
                                        double sampleDistance) {
        // seen stops the walk if a loop of degree-two nodes returns to a visited node.
        Node previous = center;
        Node current = first;
        double remaining = sampleDistance;
        Set<Node> seen = new HashSet<>();
        seen.add(center);
        while (seen.add(current)) {
            double length = distanceMeters(previous.location,
                                           current.location);
            // Interpolates inside the edge where the sample distance runs out. For example, with
            // 12 m to go, a 5 m first edge and a 10 m second edge, the point lies 70% along the
            // second edge.
            if (length >= remaining && length > 0) {
                double t = remaining / length;
                return bearing(center.location,
                               new ZallenoLatLng(previous.location.getLatitude()
                                                       + (current.location.getLatitude() - previous.location.getLatitude()) * t,
                                               previous.location.getLongitude()
                                                       + (current.location.getLongitude() - previous.location.getLongitude()) * t));
            }
            remaining -= length;
            // The walk stops at a junction or dead end and uses the bearing to the last node
            // reached.
            if (current.neighbors.size() != 2) break;
            Node next = null;
            for (Node candidate : current.neighbors) {
                if (candidate != previous) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) break;
            previous = current;
            current = next;
        }
        return bearing(center.location,
                       current.location);
    }

    private static boolean continuousBend(List<ZallenoLatLng> geometry,
                                          int entry,
                                          Edge incoming,
                                          Edge outgoing,
                                          double turn) {
        // Only applies to a bend inside one road, with a turn between 12 and 140 degrees.
        if (incoming.connector || !incoming.roadId.equals(outgoing.roadId)
                || Math.abs(turn) < 12 || Math.abs(turn) > 140) return false;
        double local = normalizeTurn(bearing(geometry.get(entry),
                                             geometry.get(entry + 1))
                                     - bearing(geometry.get(entry - 1),
                                               geometry.get(entry)));
        double broad = normalizeTurn(NavigationHeading.outgoing(geometry,
                                                                 entry,
                                                                 30)
                                     - NavigationHeading.incoming(geometry,
                                                                   entry,
                                                                   30));
        // The bend must be small at the vertex but clearly larger over 30 m, and on the same side
        // as the turn. For example, a local bend of 20, a broad bend of 60 and a turn of 50
        // qualify.
        return Math.abs(local) < 40 && Math.abs(broad) >= 45
                && Math.abs(broad) > Math.abs(local) + 15
                && Math.signum(broad) == Math.signum(turn)
                && Math.abs(broad) < 165;
    }

    private static boolean isForwardFork(Node center,
                                         Node previous,
                                         Node next) {
        // Uses the bearing to the branch's adjacent node, not a sampled heading.
        double heading = bearing(previous.location,
                                 center.location);
        for (Node neighbour : center.neighbors) {
            if (neighbour == previous
                    || neighbour == next
                    || !significantBranch(center,
                                          neighbour,
                                          previous,
                                          next))
                continue;
            double turn = Math.abs(normalizeTurn(bearing(center.location,
                                                         neighbour.location)
                                                 - heading));
            // A long branch between 12 and 65 degrees off the approach, on either side, makes the
            // node a forward fork.
            if (turn >= 12 && turn <= 65) return true;
        }
        return false;
    }

    // True when significant branches leave both to the left and to the right.
    private static boolean isCrossroads(Node center,
                                        Node previous,
                                        Node next) {
        double heading = bearing(previous.location,
                                 center.location);
        boolean left = false;
        boolean right = false;
        for (Node neighbour : center.neighbors) {
            if (neighbour == previous
                    || neighbour == next
                    || !significantBranch(center,
                                          neighbour,
                                          previous,
                                           next))
                continue;
            double turn = normalizeTurn(bearing(center.location,
                                                neighbour.location)
                                        - heading);
            // For example, branches at +90 and -80 make a crossroads, while +90 and +150 do not.
            if (turn > 35 && turn < 145) right = true;
            if (turn < -35 && turn > -145) left = true;
        }
        return left && right;
    }

    // A real intersection exposes at least one branch besides the route itself.
    // Plain shape vertices have only the previous and next neighbours
    // and therefore remain continuous road geometry.
    private static boolean hasLongBranch(Node center,
                                         Node previous,
                                         Node next) {
        for (Node neighbour : center.neighbors)
            if (neighbour != previous
                    && neighbour != next
                    && significantBranch(center,
                                          neighbour,
                                          previous,
                                         next))
                return true;
        return false;
    }

    // Accumulate local travel distance along a branch and stop once it
    // reaches 40 m.
    private static boolean significantBranch(Node center,
                                             Node branch,
                                             Node previous,
                                             Node next) {
        // A best-first walk by distance from the junction that only continues through degree-two
        // nodes.
        Set<Node> visited = new HashSet<>();
        PriorityQueue<State> queue
                = new PriorityQueue<>(11,
                                      Comparator.comparingDouble(v -> v.priority));
        // The branch's first node starts at its straight-line distance from the junction.
        queue.add(new State(branch,
                            distanceMeters(center.location,
                                           branch.location)));
        while (!queue.isEmpty() && visited.size() < MAX_BRANCH_NODES) {
            State item = queue.poll();
            if (!visited.add(item.node)) continue;
            // Reaching 40 m on any path makes the branch significant. A branch node already 40 m
            // or more away succeeds at once.
            if (item.priority >= 40) return true;
            // Reaching another junction or a dead end within 40 m stops that path. For example, a
            // stub that ends at another junction after 25 m is not significant.
            if (item.node.neighbors.size() != 2) continue;
            // Follow only local topological degree-two shape vertices.
            // This terminates in loops and is a bounded local operation
            // rather than a full-map or recursive graph traversal.
            for (Node neighbour : item.node.neighbors)
                if (neighbour != center
                        && neighbour != previous
                        && neighbour != next
                        && !visited.contains(neighbour))
                    queue.add(new State(neighbour,
                                        item.priority + distanceMeters(item.node.location,
                                                                       neighbour.location)));
        }
        return false;
    }

    /**
     * Pairs a node with the distance walked to reach it, which is the queue priority.
     */
    private static final class State {
        final Node node;
        final double priority;
        State(Node node,
              double priority) {
            this.node = node;
            this.priority = priority;
        }
    }

    private static boolean isMinor(ZallenoRoad road) {
        // Classes are compared in lower case, so upper-case input matches too.
        String type = road.getRoadClass().toLowerCase(java.util.Locale.ROOT);
        if (Arrays.asList("service",
                          "living_street",
                          "footway",
                          "path",
                          "track",
                          "steps",
                          "cycleway",
                          "pedestrian",
                          "内部道路",
                          "步行道").contains(type)) return true;
        if (type.equals("residential") || type.equals("unclassified") || type.equals("普通道路")) return true;
        // Tertiary roads count as minor only when they are short.
        if (!type.equals("tertiary")) return false;
        double length = 0;
        for (int i = 1;
                i < road.getPoints().size();
                i++) length += distanceMeters(road.getPoints().get(i - 1),
                                              road.getPoints().get(i));
        // For example, a tertiary road of 90 m is minor and one of 150 m is not.
        return length < 120;
    }

    private static String key(ZallenoLatLng point) {
        // Locale.US keeps the decimal point fixed. For example, (1.5, 2.25) becomes
        // "1.500000,2.250000", and points that round to the same text merge into one node.
        return String.format(Locale.US,
                             "%.6f,%.6f",
                             point.getLatitude(),
                             point.getLongitude());
    }

    /** Great-circle distance in metres between two geographic coordinates. */
    public static double distanceMeters(ZallenoLatLng a,
                                        ZallenoLatLng b) {
        // The haversine formula on a sphere of 6,371 km.
        double earth = 6_371_000;
        double p1 = Math.toRadians(a.getLatitude());
        double p2 = Math.toRadians(b.getLatitude());
        double dp = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dl = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return earth * 2 * Math.atan2(Math.sqrt(h),
                                      Math.sqrt(1 - h));
    }

    private static double bearing(ZallenoLatLng a,
                                   ZallenoLatLng b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double lon = Math.toRadians(b.getLongitude() - a.getLongitude());
        // Initial bearing in degrees from -180 to 180, measured clockwise from north.
        return Math.toDegrees(Math.atan2(Math.sin(lon) * Math.cos(lat2),
                                         Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon)));
    }

    /**
     * For example, an exit at 350 and an approach at 10 give -340, which becomes -20, a slight
     * left.
     */
    private static double normalizeTurn(double value) {
        while (value > 180) value -= 360;
        while (value < -180) value += 360;
        return value;
    }

    /**
     * Nodes are compared by identity; one exists per coordinate key.
     */
    private static final class Node {
        final ZallenoLatLng location;
        final List<Edge> edges = new ArrayList<>();
        // Rebuilt together with the road edges.
        final Set<Node> neighbors = new HashSet<>();
        /**
         * Only neighbours reached through edges of roads that are not minor.
         */
        final Set<Node> majorNeighbors = new HashSet<>();
        Node(ZallenoLatLng location) {
            this.location = location;
        }
    }

    /**
     * A directed edge to a target node. Speed, turn rules and guidance wording read its flags.
     */
    private static final class Edge {
        final Node to;
        final double meters, seconds;
        final String roadId;
        final String roadName;
        final boolean connector; // Synthetic edge joining a road endpoint to a nearby segment.
        final boolean minor;
        final boolean roundabout;
        Edge(Node to,
             double meters,
             double seconds,
             String roadName) {
            this(to,
                 meters,
                 seconds,
                 roadName,
                 false,
                 false);
        }
        Edge(Node to,
             double meters,
             double seconds,
             String roadName,
             boolean connector,
             boolean minor) {
            this(to,
                 meters,
                 seconds,
                 roadName,
                 connector,
                 minor,
                 false);
        }
        Edge(Node to,
             double meters,
             double seconds,
             String roadName,
             boolean connector,
             boolean minor,
             boolean roundabout) {
            // Edges built without a road id, which includes every connector, get the id
            // "connector".
            this(to,
                 meters,
                 seconds,
                 roadName,
                 connector,
                 minor,
                 roundabout,
                 "connector");
        }
        Edge(Node to,
             double meters,
             double seconds,
             String roadName,
             boolean connector,
             boolean minor,
             boolean roundabout,
             String roadId) {
            this.roadId = roadId;
            this.roundabout = roundabout;
            this.to = to;
            this.meters = meters;
            this.seconds = seconds;
            this.roadName = roadName;
            this.connector = connector;
            this.minor = minor;
        }
    }

    private static final class Previous {
        final Node node;
        final Edge edge;
        Previous(Node node,
                 Edge edge) {
            this.node = node;
            this.edge = edge;
        }
    }

    /**
     * One straight piece of a road between two consecutive points. It is split into edges at its
     * junction nodes on every rebuild.
     */
    private static final class Segment {
        final ZallenoRoad road;
        final Node from;
        final Node to;
        /**
         * Distance along the road from its first point to this segment's start.
         */
        final double along;
        /**
         * Nodes snapped onto this segment by endpoint snapping and query snapping, which
         * accumulate across queries.
         */
        final Set<Node> junctions = new HashSet<>();
        Segment(ZallenoRoad road,
                Node from,
                Node to,
                double along) {
            this.road = road;
            this.from = from;
            this.to = to;
            this.along = along;
        }
    }

    /**
     * One end of a usable road, kept for snapping and for the connection list in exportGraph.
     */
    private static final class Endpoint {
        final ZallenoRoad road;
        final Node node;
        Endpoint(ZallenoRoad road,
                 Node node) {
            this.road = road;
            this.node = node;
        }
    }

    /**
     * The nearest point on a segment, with its distance to the queried point in metres.
     */
    private static final class Projection {
        final ZallenoLatLng location;
        final double distanceMeters;
        Projection(ZallenoLatLng location,
                   double distanceMeters) {
            this.location = location;
            this.distanceMeters = distanceMeters;
        }
    }
}
