/*
 * Turns a route into spoken-guidance cues placed by distance along the route, then lays them on
 * the planned timeline as speaking windows. The constructor merges tightly packed junction steps,
 * sorts the steps into turns, straights, bends, corridor legs, arrival and walking hand-off, and
 * creates one or two cues for each. It then derives windows, in which turn cues claim time first.
 * At run time, callers turn progress into travel metres with travel or speechTravel and use that
 * value to ask for the next cues, distances and phrasings. The phrasing methods round spoken
 * distances to what will be left once the words are actually heard.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * All planning happens in the constructor, which also fills the two private lookup collections;
 * after that, the queries only read state, so they can be called again with any travel value.
 */
public final class NavigationSpeechPlan {
    public static final String VERSION = "guidance-20261025-context-v11";

    /**
     * When windows are compiled, ADVANCE, CRITICAL and HANDOFF count as turn cues and take
     * precedence; cues of any other kind are dropped if they collide with an existing window.
     */
    public enum Kind { ADVANCE, CRITICAL, STRAIGHT_ADVANCE, STRAIGHT, CRUISE, ARRIVAL, LEG, BEND, HANDOFF }

    /**
     * Distances are metres from the first route point. index is the step's geometry index for
     * turns and straights, -3 for bends, -2 for legs, the last point for arrival and the walking
     * index for hand-off.
     */
    public static final class Cue {
        /**
         * Equals the position in the planning list when the cue was created; after the final sort
         * by trigger it no longer matches the position in cues.
         */
        public final int id;
        public final int index;
        public final Kind kind;
        public final double trigger;
        public final double target;
        public final double expires;
        public final String action;
        public final String following;

        Cue(int id, int index, Kind kind, double trigger, double target, double expires, String action,
                String following) {
            this.id = id;
            this.index = index;
            this.kind = kind;
            this.trigger = trigger;
            this.target = target;
            this.expires = expires;
            this.action = action;
            this.following = following;
        }
    }

    /**
     * Times are planned seconds from the route start, as computed by plannedSeconds; cueIds holds
     * every cue merged into the window.
     */
    public static final class Window {
        public final double startSeconds;
        public final double endSeconds;
        public final List<Integer> cueIds;
        public final boolean turnReserved;

        Window(double start, double end, List<Integer> ids, boolean turn) {
            startSeconds = start;
            endSeconds = end;
            cueIds = Collections.unmodifiableList(ids);
            turnReserved = turn;
        }
    }

    public final NavigationRoadScene roadScene;
    public final ZallenoRoute route;
    private final List<ZallenoRouteStep> guidanceSteps;
    public final java.util.List<Cue> cues;
    public final java.util.List<Window> windows;
    /**
     * cumulative[i] is the path length from point 0 to point i, so it starts at 0 and never
     * decreases; pointAt and plannedSeconds rely on this ordering.
     */
    public final double[] cumulative;
    public final double length;
    /**
     * Positive infinity when the route has no walking part, so every "travel >= walkingStart" test
     * is false.
     */
    public final double walkingStart;

    /**
     * Maps a turn's geometry index to the target of the turn before it, or 0 for the first turn;
     * two turns on the same index keep the later value.
     */
    private final java.util.Map<Integer, Double> previousTargets = new java.util.HashMap<>();
    /**
     * Geometry indices of forks that lie less than 200 m after the previous decision point; these
     * forks neither open nor close a corridor leg.
     */
    private final java.util.Set<Integer> briefForks = new java.util.HashSet<>();

    /**
     * The first and last geometry points never count as junctions. Only left, right, straight and
     * the two fork wordings qualify.
     */
    private static boolean junctionAction(ZallenoRouteStep step, int points) {
        if (step.getGeometryIndex() <= 0 || step.getGeometryIndex() >= points - 1) {
            return false;
        }
        String action = NavigationCuePolicy.primaryInstruction(step.getInstruction());
        return action.equals("左转") || action.equals("右转") ||
                NavigationCuePolicy.isStraight(action) ||
                action.equals("岔路口向左前方行驶") || action.equals("岔路口向右前方行驶");
    }

    /**
     * Finds the position by binary search on the sorted cumulative array and interpolates latitude
     * and longitude linearly. For example, with cumulative {0,10,30}, distance 20 gives hit -3, so
     * after=2 and fraction=(20-10)/20=0.5, which is the midpoint of points 1 and 2. The 1e-9 floor
     * avoids division by zero on duplicate points, and callers pass distances already clamped to
     * the route.
     */
    private static ZallenoLatLng pointAt(java.util.List<ZallenoLatLng> points, double[] cumulative, double distance) {
        int hit = java.util.Arrays.binarySearch(cumulative, distance);
        if (hit >= 0) return points.get(hit);
        int after = Math.max(1, Math.min(points.size() - 1, -hit - 1));
        double fraction = (distance - cumulative[after - 1]) / Math.max(1e-9, cumulative[after] - cumulative[after - 1]);
        ZallenoLatLng before = points.get(after - 1), next = points.get(after);
        return new ZallenoLatLng(before.getLatitude() + (next.getLatitude() - before.getLatitude()) * fraction,
                before.getLongitude() + (next.getLongitude() - before.getLongitude()) * fraction);
    }

    /**
     * Junction steps packed within 2 m that contain a left/right pair under 0.5 m apart are merged into one
     * step whose action follows the overall bearing change.
     */
    public static List<ZallenoRouteStep> normalizedSteps(ZallenoRoute route) {
        List<ZallenoRouteStep> source = route.getSteps();
        List<ZallenoLatLng> points = route.getGeometry();
        // Routes with fewer than four steps or points are returned unchanged.
        if (source.size() < 4 || points.size() < 4) return source;
        double[] along = new double[points.size()];
        for (int i = 1; i < along.length; i++) along[i] = along[i - 1] + OfflineRouter.distanceMeters(points.get(i - 1), points.get(i));
        int previous = -1;
        for (ZallenoRouteStep step : source) {
            // Merging needs step indices that never decrease and stay inside the geometry;
            // otherwise the original list is returned untouched.
            if (step.getGeometryIndex() < previous || step.getGeometryIndex() < 0 || step.getGeometryIndex() >= points.size()) return source;
            previous = step.getGeometryIndex();
        }
        List<ZallenoRouteStep> result = new ArrayList<>();
        boolean changed = false;
        for (int i = 0; i < source.size(); ) {
            ZallenoRouteStep first = source.get(i);
            int end = i;
            boolean corner = false;
            if (junctionAction(first, points.size())) {
                // A group grows while the next step is also a junction action within 2 m of the
                // group's first step, measured from that first step and not from the previous one.
                while (end + 1 < source.size() && junctionAction(source.get(end + 1), points.size()) &&
                        along[source.get(end + 1).getGeometryIndex()] - along[first.getGeometryIndex()] <= 2) {
                    ZallenoRouteStep step = source.get(end), next = source.get(end + 1);
                    String action = NavigationCuePolicy.primaryInstruction(step.getInstruction());
                    String nextAction = NavigationCuePolicy.primaryInstruction(next.getInstruction());
                    // The group is merged only if some adjacent pair are both left/right turns
                    // within 0.5 m of each other.
                    if ((action.equals("左转") || action.equals("右转")) &&
                            (nextAction.equals("左转") || nextAction.equals("右转")) &&
                            along[next.getGeometryIndex()] - along[step.getGeometryIndex()] <= .5) {
                        corner = true;
                    }
                    end++;
                }
            }
            if (corner) {
                double start = along[first.getGeometryIndex()], finish = along[source.get(end).getGeometryIndex()];
                // Bearings are sampled 12 m before and after the group, clamped to the route ends
                // and to the neighbouring steps' positions.
                double enter = Math.max(0, start - 12), exit = Math.min(along[along.length - 1], finish + 12);
                if (i > 0) enter = Math.max(enter, along[source.get(i - 1).getGeometryIndex()]);
                if (end + 1 < source.size()) exit = Math.min(exit, along[source.get(end + 1).getGeometryIndex()]);
                // At least 4 m of approach and of exit are needed. Otherwise the first step is
                // kept alone and the loop restarts at the next step, so the rest of the group is
                // examined again as a new group.
                if (start - enter >= 4 && exit - finish >= 4) {
                    double before = RouteDeviation.bearing(pointAt(points, along, enter),
                            points.get(first.getGeometryIndex()));
                    double after = RouteDeviation.bearing(points.get(source.get(end).getGeometryIndex()),
                            pointAt(points, along, exit));
                    // Wraps the bearing change into [-180,180). For example, before 350 and after
                    // 10 give (10-350+540)%360-180=20, which counts as going straight through
                    // because it is under 30. Before 0 and after 90 give 90, which is a right
                    // turn.
                    double turn = ((after - before + 540) % 360) - 180;
                    String action = Math.abs(turn) < 30 ? "直行通过岔路口" :
                            Math.abs(turn) > 150 ? "掉头" : turn > 0 ? "右转" : "左转";
                    String following = source.get(end).getInstruction();
                    int comma = following.indexOf('，');
                    // For a turn or U-turn, keeps the ", enter ..." tail of the group's last
                    // instruction. The tail is split at the full-width comma.
                    if (!action.startsWith("直行") && comma >= 0 && following.substring(comma).startsWith("，进入")) {
                        action += following.substring(comma);
                    }
                    // The merged step covers the summed distance of every step in the group.
                    double distance = 0; for (int k = i; k <= end; k++) distance += source.get(k).getDistanceMeters();
                    ZallenoRouteStep merged = new ZallenoRouteStep(action, distance, first.getGeometryIndex());
                    // A merged straight takes over the first step's straight-announcement flag.
                    if (NavigationCuePolicy.isStraight(action) && first.hasStraightClassification())
                        merged = merged.withStraightNotice(first.shouldAnnounceStraight());
                    result.add(merged); changed = true; i = end + 1; continue;
                }
            }
            result.add(first); i++;
        }
        // Returns the original list object whenever nothing was merged.
        return changed ? Collections.unmodifiableList(result) : source;
    }

    /** OSM 路线的中间步骤：直行和沿路转弯改写为岔路口措辞。 */
    public static String onlineInstruction(String instruction, int stepIndex, int stepCount, boolean portalRoute) {
        // Only intermediate steps of portal routes are rewritten. Note that String.replace
        // rewrites every occurrence of the primary action inside the instruction.
        if (!portalRoute || stepIndex <= 0 || stepIndex >= stepCount - 1) return instruction;
        String action = NavigationCuePolicy.primaryInstruction(instruction);
        if (NavigationCuePolicy.isStraight(action))
            return instruction.replace(action, "直行通过岔路口");
        if (action.equals("沿当前道路向左转弯")) return instruction.replace(action, "岔路口向左前方行驶");
        if (action.equals("沿当前道路向右转弯")) return instruction.replace(action, "岔路口向右前方行驶");
        return instruction;
    }

    public NavigationSpeechPlan(ZallenoRoute route) { this(route, NavigationRoadScene.fromRoute(route, false)); }

    public NavigationSpeechPlan(ZallenoRoute route, NavigationRoadScene scene) {
        roadScene = Objects.requireNonNull(scene);
        this.route = route;
        // Every later stage reads the normalized steps and not route.getSteps().
        guidanceSteps = normalizedSteps(route);

        // Built from the raw geometry with the same distance function as normalizedSteps, so step
        // geometry indices map directly into it.
        cumulative = new double[route.getGeometry().size()];
        for (int i = 1; i < cumulative.length; i++) {
            cumulative[i] = cumulative[i - 1] + OfflineRouter.distanceMeters(route.getGeometry().get(i - 1), route.getGeometry().get(i));
        }
        length = cumulative.length == 0 ? 0 : cumulative[cumulative.length - 1];
        int walking = NavigationWalkingAccess.startIndex(route);
        walkingStart = walking < 0 ? Double.POSITIVE_INFINITY : cumulative[walking];

        List<ZallenoRouteStep> turns = new ArrayList<>();
        List<ZallenoRouteStep> straights = new ArrayList<>();
        // Steps outside the geometry and follow-the-road steps get no cue. A non-straight step
        // becomes a turn only if a concise asset exists for its full instruction or for its
        // primary action.
        for (ZallenoRouteStep step : guidanceSteps) {
            if (step.getGeometryIndex() < 0 || step.getGeometryIndex() >= cumulative.length) continue;
            String action = NavigationCuePolicy.primaryInstruction(step.getInstruction());
            if (action.startsWith("沿当前道路向")) continue;
            else if (NavigationCuePolicy.isStraight(action)) straights.add(step);
            else if (NavigationCuePolicy.conciseAsset(step.getInstruction()) != null ||
                    NavigationCuePolicy.conciseAsset(action) != null) {
                turns.add(step);
            }
        }
        // Both lists are ordered along the route, so the previous variable in the next loop always
        // refers to the nearest earlier turn.
        turns.sort(Comparator.comparingInt(ZallenoRouteStep::getGeometryIndex));
        straights.sort(Comparator.comparingInt(ZallenoRouteStep::getGeometryIndex));

        List<Cue> result = new ArrayList<>();
        double previous = 0;
        for (int i = 0; i < turns.size(); i++) {
            ZallenoRouteStep step = turns.get(i);
            double target = at(step);
            String action = spokenAction(step.getInstruction());

            String following = "";
            // Recorded before previous is updated, so previousTurn returns the earlier turn's
            // target and not this one's.
            previousTargets.put(step.getGeometryIndex(), previous);
            if (i + 1 < turns.size()) {
                ZallenoRouteStep nextStep = turns.get(i + 1);
                double spacing = at(nextStep) - target;
                String nextAction = spokenAction(nextStep.getInstruction());
                // A follow-on phrase is added when the next basic turn lies 1 to 80 m ahead. The
                // distance is rounded to tens with a floor of 10, so spacing 34 gives 30 and
                // spacing 4 gives 10.
                if (spacing >= 1 && spacing <= 80 && basicTurn(action) && basicTurn(nextAction)) {
                    following = "，随后" + Math.max(10, Math.round(spacing / 10) * 10) + "米" + nextAction;
                }
            }

            boolean secondSharpCorner = i > 0 && target - previous <= 80 &&
                    basicTurn(spokenAction(turns.get(i - 1).getInstruction())) && basicTurn(action);
            // 距上一个决策点不足 200 米的岔路口记为短叉路。
            boolean brief = (action.equals("岔路口向左前方行驶") || action.equals("岔路口向右前方行驶")) &&
                    distanceFromPreviousJunction(step) < 200;
            if (brief) briefForks.add(step.getGeometryIndex());
            // ADVANCE fires 150 m ahead but no sooner than 8 m past the previous turn; CRITICAL
            // fires 25 m ahead and lasts until 3 m past the turn. For example, with previous 100
            // and target 200, ADVANCE triggers at 108 and CRITICAL at 175, expiring at 203.
            add(result, step.getGeometryIndex(), Kind.ADVANCE, Math.max(previous + 8, target - 150),
                    target, target, action, following);
            add(result, step.getGeometryIndex(), Kind.CRITICAL, Math.max(previous, target - 25),
                    target, target + 3, action, following);
            previous = target;
        }

        // Keeps a second straight step on the same geometry index from producing duplicate cues.
        Set<Integer> straightPoints = new java.util.HashSet<>();
        for (ZallenoRouteStep step : straights) {
            double target = at(step);
            String sourceInstruction = step.getInstruction();
            // Straights within 3 m of either end of the route are skipped.
            if (target <= 3 || target >= length - 3) continue;
            boolean important = step.shouldAnnounceStraight() &&
                    (step.hasStraightClassification() || sourceInstruction.startsWith("直行通过"));
            if (!important || !straightPoints.add(step.getGeometryIndex())) continue;
            boolean overlapsTurn = false;
            // Any turn within 30 m takes over the straight, so no straight cue is made there.
            for (ZallenoRouteStep turn : turns) if (Math.abs(at(turn) - target) < 30) overlapsTurn = true;
            if (overlapsTurn) continue;
            // Straights that carry a classification get only the close STRAIGHT cue; unclassified
            // ones also get a 150 m advance cue.
            if (!step.hasStraightClassification())
                add(result, step.getGeometryIndex(), Kind.STRAIGHT_ADVANCE, Math.max(0, target - 150), target, target,
                        "直行", "");
            add(result, step.getGeometryIndex(), Kind.STRAIGHT, Math.max(0, target - 25), target, target + 3, "直行", "");
        }

        for (NavigationBends.Bend bend : NavigationBends.find(route, cumulative)) {
            // Bends that end inside the walking part are not announced. A run of more than one
            // bend selects the consecutive-bends wording.
            if (bend.end >= walkingStart) continue;
            add(result, -3, Kind.BEND, Math.max(0, bend.start - 200), bend.start, bend.start + 3,
                    bend.count > 1 ? "前方道路连续急转弯，请减速慢行" : "前方急转弯，请减速慢行", "");
        }

        // The TreeSet removes duplicate starts and keeps them in ascending order; 0 always opens
        // the first corridor.
        TreeSet<Double> starts = new TreeSet<>();
        starts.add(0.0);
        for (Cue cue : result) if (cue.kind == Kind.CRITICAL && !briefFork(cue)) starts.add(cue.target);
        // 每个非短叉路的关键转向点开始一段走廊，直到下一个关键转向点。
        for (Double from : starts) {
            double end = length;
            // The end is the nearest non-brief critical target more than 3 m past the start, or
            // the route end. LEG cues added earlier in this loop never qualify, because only
            // CRITICAL cues are boundaries.
            for (Cue cue : result) if (corridorBoundary(cue) && cue.target > from + 3)
                end = Math.min(end, cue.target);
            // Corridors of 80 m or less get no leg cue. A leg starts 15 m past its turn and
            // expires 3 m before the end: from 500 with the next turn at 900, it triggers at 515
            // and expires at 897.
            if (end - from > 80)
                add(result, -2, Kind.LEG, from == 0 ? 0 : from + 15, from, end - 3, "沿当前道路继续行驶", "");
        }
        // Routes of 40 m or less get no arrival cue.
        if (length > 40) add(result, cumulative.length - 1, Kind.ARRIVAL, Math.max(0, length - 150), length, length - 20, "即将到达目的地", "");
        if (walking >= 0 && NavigationWalkingAccess.needsReminder(route))
            add(result, walking, Kind.HANDOFF, walkingStart, walkingStart, length,
                    "目的地在您附近，离您还有一段距离，请步行到达", "");
        // List.sort is stable, so cues with equal triggers keep their creation order.
        result.sort(Comparator.comparingDouble(c -> c.trigger));
        this.cues = Collections.unmodifiableList(result);
        // Must run last, because compileWindows reads this.cues along with the cumulative array
        // and the brief-fork set.
        this.windows = compileWindows();
    }

    /**
     * Matches on geometry index, so the ADVANCE and CRITICAL cues of a brief fork both count.
     */
    public boolean briefFork(Cue cue) { return cue != null && briefForks.contains(cue.index); }

    private boolean corridorBoundary(Cue cue) { return cue.kind == Kind.CRITICAL && !briefFork(cue); }

    /**
     * The start is the furthest decision point before this step, or 0 if there is none. Decision
     * points are announced straights, using the same test as the straight stage, and non-straight
     * steps whose primary action has a concise asset; follow-the-road steps are excluded.
     */
    private double distanceFromPreviousJunction(ZallenoRouteStep step) {
        double start = 0;
        for (ZallenoRouteStep other : guidanceSteps) {
            int index = other.getGeometryIndex();
            if (index < 0 || index >= step.getGeometryIndex()) continue;
            String action = NavigationCuePolicy.primaryInstruction(other.getInstruction());
            boolean straightDecision = NavigationCuePolicy.isStraight(action) &&
                    other.shouldAnnounceStraight() &&
                    (other.hasStraightClassification() || action.startsWith("直行通过"));
            if (!action.startsWith("沿当前道路向") &&
                    (straightDecision || NavigationCuePolicy.conciseAsset(action) != null &&
                            !NavigationCuePolicy.isStraight(action))) {
                start = Math.max(start, cumulative[index]);
            }
        }
        return at(step) - start;
    }

    public boolean importantStraight(Cue cue) {
        return cue != null && (cue.kind == Kind.STRAIGHT || cue.kind == Kind.STRAIGHT_ADVANCE);
    }

    /**
     * Returns the planned seconds elapsed at a travel distance: the whole-route time minus the
     * time still left from that point. remainingSeconds receives the segment's start index, the
     * share of that segment still ahead and the metres left. For example, with cumulative {0,100}
     * and travel 40, the share ahead is 0.6 and 60 m are left. Past the end it returns the full
     * time; with fewer than two points it returns 0.
     */
    private double plannedSeconds(double travel) {
        if (cumulative.length < 2) return 0;
        double total = route.remainingSeconds(0, 1.0, length);
        for (int i = 1; i < cumulative.length; i++) {
            if (travel <= cumulative[i]) {
                double fraction = (cumulative[i] - Math.max(cumulative[i - 1], travel)) /
                        Math.max(0.001, cumulative[i] - cumulative[i - 1]);
                return Math.max(0, total - route.remainingSeconds(i - 1, fraction, length - travel));
            }
        }
        return total;
    }

    /**
     * Reserves speaking windows on the planned timeline. Turn cues go first and absorb every window they
     * overlap; other cues are dropped when they collide with an existing window.
     */
    private List<Window> compileWindows() {
        List<Window> reserved = new ArrayList<>();
        // The route's average planned speed, clamped to 1.2–55 m/s, with the duration floored at 1
        // s. For example, 12000 m over 1000 s gives 12.
        double speed = Math.max(1.2, Math.min(55, length / Math.max(1L, route.getDurationSeconds())));
        NavigationDriveState.Frame frame = new NavigationDriveState.Frame(speed, Double.NaN, 0.0, 5.0, 0L, true, true);
        List<Cue> ordered = new ArrayList<>(cues);
        // Turn kinds sort ahead of all others, then everything is ordered by trigger, so turns
        // reserve time before lower-priority cues compete for it.
        ordered.sort(Comparator.comparingInt((Cue c) -> c.kind != Kind.CRITICAL && c.kind != Kind.ADVANCE
                && c.kind != Kind.HANDOFF ? 1 : 0).thenComparingDouble(c -> c.trigger));
        for (Cue cue : ordered) {
            boolean turn = cue.kind == Kind.CRITICAL || cue.kind == Kind.ADVANCE || cue.kind == Kind.HANDOFF;
            double at = cue.trigger;
            // A turn (other than the hand-off) is placed at the distance where its speech must
            // start, target minus the speaking distance, but never earlier than the previous
            // turn's target.
            if (turn && cue.kind != Kind.HANDOFF) {
                at = Math.max(previousTurn(cue), cue.target - (cue.kind == Kind.CRITICAL
                        ? NavigationSpeechTiming.distance(frame, true, cue.action)
                        : advanceDistance(cue, cue.trigger, frame)));
            }
            double start = plannedSeconds(at);
            // A window lasts as long as the spoken text plus a 3.5 s gap.
            double end = start + NavigationVoiceAssets.seconds(dynamicText(cue, at, frame,
                    NavigationArrival.Side.UNKNOWN), frame.language) + 3.5;
            List<Integer> ids = new ArrayList<>();
            ids.add(cue.id);
            boolean conflict = false;
            for (Window window : reserved) {
                if (start < window.endSeconds && end > window.startSeconds) {
                    conflict = true;
                    break;
                }
            }
            if (conflict && !turn) continue;
            if (turn) {
                boolean merged;
                // Absorbing a window can widen the range so that it overlaps a window already
                // passed in the same scan, so scanning repeats until one full pass merges nothing.
                do {
                    merged = false;
                    Iterator<Window> it = reserved.iterator();
                    while (it.hasNext()) {
                        Window window = it.next();
                        if (start < window.endSeconds && end > window.startSeconds) {
                            start = Math.min(start, window.startSeconds);
                            end = Math.max(end, window.endSeconds);
                            ids.addAll(window.cueIds);
                            it.remove();
                            merged = true;
                        }
                    }
                } while (merged);
            }
            reserved.add(new Window(start, end, ids, turn));
        }
        // Merging changes the order, so windows are sorted again by start time.
        reserved.sort(Comparator.comparingDouble(w -> w.startSeconds));
        return Collections.unmodifiableList(reserved);
    }

    /**
     * Returns false when a bend is ahead within the distance needed to speak, plus the larger of
     * 80 m and 12 s of travel. For example, at 10 m/s with 2 s of speech, 1 s preparation and 0.5
     * s age, that is 70+120=190 m. Otherwise the time left before the next turn's advance point
     * must exceed the speech, preparation and 3.5 s.
     */
    public boolean fitsBeforeTurn(double travel, NavigationDriveState.Frame frame, String action) {
        double needed = frame.speed * (NavigationVoiceAssets.seconds(action, frame.language) +
                frame.preparation + frame.age + 3.5);
        for (Cue cue : cues) if (cue.kind == Kind.BEND && cue.target >= travel &&
                cue.target - travel < needed + Math.max(80, frame.speed * 12)) return false;
        Cue next = nextTurn(travel);
        if (next == null) return true;
        double reserved = advanceDistance(next, travel, frame);
        return (next.target - travel - reserved) / Math.max(1.2, frame.speed) - frame.age >
                NavigationVoiceAssets.seconds(action, frame.language) + frame.preparation + 3.5;
    }

    private double at(ZallenoRouteStep step) { return cumulative[step.getGeometryIndex()]; }
    /**
     * The id is the list size at insertion, so ids are unique and follow creation order.
     */
    private static void add(List<Cue> cues, int index, Kind kind, double trigger, double target, double expires, String action, String following) {
        cues.add(new Cue(cues.size(), index, kind, trigger, target, expires, action, following));
    }
    /**
     * Only these three actions get "then ..." follow-on phrases and the short-spacing pairing.
     */
    private static boolean basicTurn(String action) { return action.equals("左转") || action.equals("右转") || action.equals("掉头"); }
    /** Roundabout entries keep the full instruction; other steps use only their primary action. */
    private static String spokenAction(String instruction) {
        if (instruction.startsWith("驶入环岛")) return instruction;
        return NavigationCuePolicy.primaryInstruction(instruction);
    }

    /**
     * Clamped to [0, length], so a remaining distance larger than the route gives 0.
     */
    public double travel(ZallenoNavigationProgress p) { return Math.max(0, Math.min(length, length - p.getRemainingMeters())); }

    /** 行驶量加上当前机动点与进度之间的超前量，超前量限制在 0 到 55 米。 */
    public double speechTravel(ZallenoNavigationProgress progress) {
        double travel = travel(progress);
        int target = progress.getManeuverIndex();
        // The lead is positive when the maneuver lies closer than the travel estimate implies. For
        // example, with the maneuver at 500, travel 400 and 80 m to the maneuver, the lead is 20,
        // so 420 is returned. A negative lead is ignored.
        if (target >= 0 && target < cumulative.length) {
            travel += Math.max(0, Math.min(55,
                    cumulative[target] - travel - progress.getDistanceToManeuverMeters()));
        }
        return travel;
    }

    public double nextTurnDistance(double travel) {
        double result = length;
        // Turns up to 3 m behind still count, which gives 0 just after passing one; with no turn
        // ahead it returns the distance left on the route.
        for (Cue cue : cues) if (cue.kind == Kind.CRITICAL && cue.target >= travel - 3) result = Math.min(result, cue.target);
        return Math.max(0, result - travel);
    }

    /**
     * travel sets the spoken distance, while actual sets the corridor length, the follow-on test
     * and the junction count.
     */
    public String text(Cue cue, double travel, double actual) {
        if (cue.kind == Kind.HANDOFF) return cue.action;
        if (cue.kind == Kind.LEG) return corridorText(actual);
        if (cue.kind == Kind.CRUISE || cue.kind == Kind.STRAIGHT || cue.kind == Kind.ARRIVAL ||
                cue.kind == Kind.BEND) return cue.action;
        if (cue.action.startsWith("驶入环岛")) {
            return cue.kind == Kind.ADVANCE ? "前方路口，" + cue.action : "驶入环岛";
        }
        double remaining = Math.max(0, cue.target - travel);
        // 不足 25 米按 5 米取整，否则按 10 米取整。
        double step = remaining <= 25 ? 5 : 10;
        // The spoken distance is clamped to 10–150. For example, remaining 23 rounds in steps of 5
        // to 25, and remaining 137 rounds in steps of 10 to 140.
        int distance = (int) Math.max(10, Math.min(150,
                Math.round(remaining / step) * step));
        Cue nextTurn = followingTurn(cue);
        // The stored "then ..." phrase is spoken only on ADVANCE cues, and only when the next
        // critical turn is within 200 m of actual.
        boolean immediate = cue.kind == Kind.ADVANCE && nextTurn != null && nextTurn.target - actual <= 200;
        String following = immediate ? cue.following : "";
        int position = 0;
        boolean includesTarget = false;
        // Counts listed junctions more than 3 m ahead, up to and including the cue's index. If the
        // cue's own index is not listed, it counts as one more, and an ordinal is spoken only for
        // positions 2 to 10.
        for (int junction : route.getJunctionIndices()) {
            if (junction < 0 || junction >= cumulative.length) continue;
            if (cumulative[junction] > actual + 3 && junction <= cue.index) {
                position++;
                includesTarget |= junction == cue.index;
            }
        }
        if (!includesTarget) position++;
        String ordinal = position > 1 && position <= 10 ? "第" + position + "个路口，" : "";
        return "前方" + distance + "米，" + ordinal + cue.action + following;
    }

    /**
     * Checks whether a distance already put into words will still be accurate by the time it is
     * heard. The estimate is the remaining distance minus speed times (age + elapsed + seconds
     * until the number is spoken). For example, said 200, 260 m left, 10 m/s and 5 s latency give
     * 210, a difference of 10, so the text still holds.
     */
    public boolean distanceStillCurrent(Cue cue, String text, double travel,
                                        NavigationDriveState.Frame frame, double elapsed) {
        java.util.regex.Matcher laneMatcher = java.util.regex.Pattern
                .compile("^沿当前道路继续行驶(\\d+(?:\\.\\d)?)(公里|米)$")
                .matcher(text.split("，随后", 2)[0]);
        if (laneMatcher.matches()) {
            boolean kilometres = laneMatcher.group(2).equals("公里");
            double said = Double.parseDouble(laneMatcher.group(1)) * (kilometres ? 1000 : 1);
            double actual = Math.max(0, nextEventDistance(travel) - frame.speed * (Math.max(0, frame.age) +
                    Math.max(0, elapsed) + NavigationVoiceAssets.throughFirstDistance(text, frame.language)));
            // Kilometre phrasings tolerate 100 m of drift, metre phrasings 10 m.
            return Math.abs(said - actual) <= (kilometres ? 100 : 10);
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("前方(\\d+)米").matcher(text);
        // Text with no spoken distance never goes stale.
        if (!matcher.find()) return true;
        Cue reference = cue.kind == Kind.LEG ? nextTurn(travel) : cue;
        if (reference == null) return false;
        double latency = Math.max(0, frame.age) + Math.max(0, elapsed) +
                NavigationVoiceAssets.throughFirstDistance(text, frame.language);
        double actual = Math.max(0, reference.target - travel - frame.speed * latency);
        return Math.abs(Integer.parseInt(matcher.group(1)) - actual) <= 10;
    }

    /**
     * Looked up by geometry index; a cue that is not a turn returns 0.
     */
    public double previousTurn(Cue turn) { return previousTargets.getOrDefault(turn.index, 0.0); }

    /**
     * Picks the nearest CRITICAL cue strictly beyond the given target; returns null when none lies
     * ahead.
     */
    public Cue followingTurn(Cue turn) {
        Cue result = null;
        for (Cue candidate : cues) {
            if (candidate.kind == Kind.CRITICAL && candidate.target > turn.target &&
                    (result == null || candidate.target < result.target)) result = candidate;
        }
        return result;
    }

    public boolean decision(Cue cue) { return cue.kind == Kind.CRITICAL || cue.kind == Kind.STRAIGHT; }

    /**
     * The 0.1 m margin skips decisions at the same target, such as the reference turn's own
     * CRITICAL cue.
     */
    public Cue followingDecision(Cue reference) {
        Cue result = null;
        for (Cue candidate : cues) {
            if (decision(candidate) && candidate.target > reference.target + .1 &&
                    (result == null || candidate.target < result.target)) result = candidate;
        }
        return result;
    }

    public Cue previousDecision(Cue reference) {
        Cue result = null;
        for (Cue candidate : cues) {
            if (decision(candidate) && candidate.target < reference.target - .1 &&
                    (result == null || candidate.target > result.target)) result = candidate;
        }
        return result;
    }

    /**
     * The distance covered while saying "straight" with latency, preparation and a 2.5 s margin,
     * plus the accuracy capped at 12, then clamped to 20–200. For example, 10 m/s with 1 s, 0.5 s
     * and 1 s gives 50, and accuracy 8 brings it to 58.
     */
    public double straightConfirmationDistance(NavigationDriveState.Frame frame) {
        double confirmation = frame.speed * (NavigationVoiceAssets.seconds("直行", frame.language) +
                frame.age + frame.preparation + 2.5) + Math.min(12, frame.accuracy);
        return Math.max(20, Math.min(200, confirmation));
    }

    public boolean fitsBeforeDecision(double travel, NavigationDriveState.Frame frame, String text) {
        double usable = Math.max(20, frame.speed * (NavigationVoiceAssets.seconds(text, frame.language) +
                frame.age + frame.preparation + 3.5));
        // Bends and straights count as decisions here, unlike in fitsBeforeTurn.
        return nextDecisionDistance(travel) > usable + straightConfirmationDistance(frame);
    }

    public Cue nextTurn(double travel) {
        Cue result = null;
        for (Cue cue : cues) {
            if (cue.kind == Kind.CRITICAL && cue.target >= travel - 3 &&
                    (result == null || cue.target < result.target)) result = cue;
        }
        return result;
    }

    /**
     * When reused is true, raw distances are used with no lead-in. Within 200 m of a non-brief
     * turn, the leg announcement becomes a preview of that turn instead of a corridor length.
     */
    public String legText(double travel, NavigationDriveState.Frame frame, boolean reused) {
        if (travel >= walkingStart) {
            return NavigationWalkingAccess.needsReminder(route)
                    ? "目的地在您附近，离您还有一段距离，请步行到达" : "请沿规划路线步行。";
        }
        Cue next = nextTurn(travel);
        double displayed = reused ? travel : NavigationSpeechTiming.spokenTravel(travel, frame);
        String prefix = reused ? "" : "沿当前道路直行，";
        if (next != null && !briefFork(next) && next.target - travel <= 200) {
            return prefix + "前方" + (reused ? NavigationVoiceAssets.roundedDistance(next.target - travel)
                    : NavigationSpeechTiming.spokenDistance(next.target - travel, frame, prefix)) +
                    "米，" + junctionWords(next, travel) + next.action;
        }
        double previous = 0;
        // Finds the trigger of the leg currently active, or 0 if none, to tell how long ago the
        // corridor began.
        for (Cue cue : cues) if (cue.kind == Kind.LEG && cue.trigger <= travel && cue.expires >= travel) previous = Math.max(previous, cue.trigger);
        String leg = audibleCorridorText(travel, frame);
        // ", then <turn>" is added only within 150 m of the leg start, when the corridor ends at
        // that very turn (within 1 m) and the turn is not a roundabout.
        if (travel - previous <= 150 && next != null && !briefFork(next) &&
                Math.abs(nextEventDistance(travel) - (next.target - travel)) < 1 &&
                !next.action.contains("环岛")) leg += "，随后" + next.action;
        return leg;
    }

    /**
     * Same follow-on rule as legText but without the 150 m condition, and with no timing
     * adjustment.
     */
    public String legPreviewText(double travel) {
        String text = corridorText(travel);
        Cue next = nextTurn(travel);
        if (next != null && !briefFork(next) && Math.abs(nextEventDistance(travel) -
                (next.target - travel)) < 1 && !next.action.contains("环岛")) {
            text += "，随后" + next.action;
        }
        return text;
    }

    /**
     * Brief forks do not end a corridor, so the distance runs on to the next non-brief turn or the
     * route end.
     */
    public double nextEventDistance(double travel) {
        double result = length;
        for (Cue cue : cues) if (corridorBoundary(cue) && cue.target >= travel - 3) result = Math.min(result, cue.target);
        return Math.max(0, result - travel);
    }

    /**
     * Unlike nextEventDistance, straights and bends count, and so do brief forks.
     */
    public double nextDecisionDistance(double travel) {
        double result = length;
        for (Cue cue : cues) {
            if ((cue.kind == Kind.CRITICAL || cue.kind == Kind.STRAIGHT || cue.kind == Kind.BEND) &&
                    cue.target >= travel - 3) result = Math.min(result, cue.target);
        }
        return Math.max(0, result - travel);
    }

    public String corridorText(double travel) {
        if (travel >= walkingStart) return "请沿规划路线步行。";
        return corridorDistanceText(nextEventDistance(travel));
    }

    private static String corridorDistanceText(double remaining) {
        remaining = Math.max(0, remaining);
        // From 1000 m up, the value is floored to 0.1 km and a trailing ".0" is dropped; below
        // that it is floored to tens with a minimum of 10. For example, 1268 gives 1.2 km, 2040
        // gives 2 km, 47 gives 40 m and 5 gives 10 m. Locale.CHINA fixes the decimal separator as
        // a dot, which the parsers expect.
        String unit = remaining >= 1_000
                ? String.format(Locale.CHINA, "%.1f", Math.floor(remaining / 100) / 10)
                        .replaceAll("\\.0$", "") + "公里"
                : Math.max(10, (int) Math.floor(remaining / 10) * 10) + "米";
        return "沿当前道路继续行驶" + unit;
    }

    /** 迭代选取说出的距离，使其与播到该距离时的剩余距离最接近，最多 12 轮。 */
    private String audibleCorridorText(double travel,
                                       NavigationDriveState.Frame frame) {
        double actual = nextEventDistance(travel);
        // The distance still left when speech starts, after the fix age and preparation.
        double target = Math.max(0, actual - frame.speed * (Math.max(0, frame.age) + frame.preparation));
        double speaker = target, bestError = Double.POSITIVE_INFINITY;
        String best = corridorDistanceText(target);
        for (int i = 0; i < 12; i++) {
            double unit = speaker >= 1_000 ? 100 : 10;
            // Tries the current estimate and one unit on either side, and keeps whichever
            // wording's number is closest to the distance left once that number is reached.
            for (int candidateMove = -1; candidateMove <= 1; candidateMove++) {
                String text = corridorDistanceText(speaker + candidateMove * unit);
                java.util.regex.Matcher parsed = java.util.regex.Pattern
                        .compile("继续行驶(\\d+(?:\\.\\d)?)(公里|米)").matcher(text);
                // find always succeeds, because corridorDistanceText always produces this
                // phrasing.
                parsed.find();
                double said = Double.parseDouble(parsed.group(1)) *
                        (parsed.group(2).equals("公里") ? 1_000 : 1);
                double simulatedActual = Math.max(0, target -
                        frame.speed * NavigationVoiceAssets.throughFirstDistance(text, frame.language));
                double error = Math.abs(said - simulatedActual);
                if (error < bestError) {
                    bestError = error;
                    best = text;
                }
            }
            String text = corridorDistanceText(speaker);
            double delivered = Math.max(0, target -
                    frame.speed * NavigationVoiceAssets.throughFirstDistance(text, frame.language));
            // Stops once the estimate maps onto itself, that is, when the delivered distance for
            // its own wording equals it.
            if (Math.abs(delivered - speaker) < .001) break;
            speaker = delivered;
        }
        return best;
    }

    /**
     * Speed is clamped to 0–55, the accuracy buffer is half the accuracy clamped to 3–20, and a
     * fixed 3 s margin is added; the result is clamped to 15–200. For example, 10 m/s with 0.5 s
     * age, 1 s preparation and 1.5 s to the action gives 60, and accuracy 10 adds 5, giving 65.
     */
    public double criticalDistance(Cue cue, double travel, NavigationDriveState.Frame frame) {
        String tail = cue.action.startsWith("驶入环岛") ? "驶入环岛"
                : NavigationCuePolicy.criticalAction(cue.action);
        double throughFirst = NavigationVoiceAssets.throughFirstAction(tail, frame.language);
        double measuredAccuracyBuffer = Math.max(3, Math.min(20, frame.accuracy * 0.5));
        double speed = Math.max(0, Math.min(55, frame.speed));
        double distance = speed * (3 + Math.max(0, frame.age) + frame.preparation + throughFirst) +
                measuredAccuracyBuffer;
        return Math.max(15, Math.min(200, distance));
    }

    /**
     * Advance speech must end before the critical cue's distance. It adds the distance covered
     * while the advance text, 3.5 s and the preparation pass, plus the accuracy capped at 20. It
     * uses the visual distance if that is larger and never exceeds 200.
     */
    public double advanceDistance(Cue cue, double travel, NavigationDriveState.Frame frame) {
        double critical = criticalDistance(cue, travel, frame);
        double pairedTail = NavigationVoiceAssets.seconds(dynamicText(
                cue, travel, frame, NavigationArrival.Side.UNKNOWN), frame.language);
        double distance = frame.speed * (pairedTail + 3.5 + frame.preparation) +
                Math.min(20, frame.accuracy);
        double visual = NavigationSpeechTiming.distance(
                frame, false, timingAction(cue, travel));
        return Math.min(200, Math.max(visual, critical + distance));
    }

    /**
     * Same junction count as text, taken relative to travel.
     */
    private String junctionWords(Cue cue, double travel) {
        int position = 0;
        boolean includesTarget = false;
        for (int junction : route.getJunctionIndices()) {
            if (junction < 0 || junction >= cumulative.length) continue;
            if (cumulative[junction] > travel + 3 && junction <= cue.index) {
                position++;
                includesTarget |= junction == cue.index;
            }
        }
        if (!includesTarget) position++;
        return position > 1 && position <= 10 ? "第" + position + "个路口，" : "";
    }

    public String timingAction(Cue cue, double travel) {
        String content = cue.action.startsWith("驶入环岛") && cue.kind == Kind.CRITICAL
                ? "驶入环岛" : cue.action;
        // CRITICAL cues are timed on their short critical wording, matching what dynamicText
        // speaks for them.
        if (cue.kind == Kind.CRITICAL) content = NavigationCuePolicy.criticalAction(content);
        return junctionWords(cue, travel) + content;
    }

    public String dynamicText(Cue cue, double travel,
                              NavigationDriveState.Frame frame,
                              NavigationArrival.Side arrivalSide) {
        // Fixed-text kinds come first; ARRIVAL is phrased from the arrival side.
        if (cue.kind == Kind.HANDOFF) return cue.action;
        if (cue.kind == Kind.LEG) return legText(travel, frame, false);
        if (cue.kind == Kind.ARRIVAL) return NavigationArrival.preview(arrivalSide);
        if (cue.kind == Kind.CRUISE || cue.kind == Kind.STRAIGHT || cue.kind == Kind.BEND) return cue.action;
        String action = cue.action.startsWith("驶入环岛") && cue.kind == Kind.CRITICAL
                ? "驶入环岛" : cue.action;
        // CRITICAL cues return only the action words, with no distance or ordinal.
        if (cue.kind == Kind.CRITICAL) {
            String base = NavigationCuePolicy.criticalAction(action);
            Cue following = followingDecision(cue);
            // 驶出环岛后 30 米内紧接的非环岛关键动作并入同一句。
            if (action.startsWith("驶出环岛") && following != null &&
                    following.kind == Kind.CRITICAL && following.target - cue.target <= 30 &&
                    !following.action.contains("环岛")) {
                base += "，随后" + NavigationCuePolicy.criticalAction(following.action);
            }
            return base;
        }
        // From here on, only ADVANCE and STRAIGHT_ADVANCE cues remain.
        int meters = NavigationSpeechTiming.spokenDistance(
                cue.target - travel, frame, "");
        String text = "前方" + meters + "米，" + junctionWords(cue, travel) + action;
        if (cue.kind == Kind.CRITICAL && frame.speed > 5) {
            double available = (cue.target - travel) / frame.speed - frame.age;
            double expensivePreview = NavigationVoiceAssets.throughFirstAction(text, frame.language) +
                    frame.preparation + 3;
            if (available <= expensivePreview) return action;
        }
        Cue following = followingDecision(cue);
        // Pairing needs a next decision within 200 m of travel, with neither cue involving a
        // roundabout.
        if ((cue.kind == Kind.ADVANCE || cue.kind == Kind.STRAIGHT_ADVANCE) && following != null && following.target - travel <= 200 &&
                !action.contains("环岛") && !following.action.contains("环岛")) {
            double spacing = following.target - cue.target;
            double spokenSequence = NavigationVoiceAssets.seconds(text, frame.language) +
                    NavigationVoiceAssets.seconds(following.action, frame.language) + frame.preparation + 3;
            String paired = text + "，随后前方" + NavigationVoiceAssets.roundedDistance(spacing) +
                    "米，" + NavigationCuePolicy.criticalAction(following.action);
            // A STRAIGHT_ADVANCE pairs only if the time left exceeds the paired speech, the
            // preparation, the time to say "straight" and 1.5 s; other kinds, and speeds under
            // 1.2, skip this check.
            boolean pairedFitsHardBudget = cue.kind != Kind.STRAIGHT_ADVANCE || frame.speed < 1.2 ||
                    (cue.target - travel) / frame.speed - frame.age >
                            NavigationVoiceAssets.seconds(paired, frame.language) +
                                    frame.preparation +
                                    NavigationVoiceAssets.seconds("直行", frame.language) + 1.5;
            if (!pairedFitsHardBudget) return text;
            // Pairs when the two points are at most 120 m apart, or when the gap takes less time
            // to cover than both phrases take to say.
            if (spacing <= 120 || spacing / Math.max(1.2, frame.speed) <= spokenSequence) {
                // 来不及说出两点间距离时，随后一句只报动作。
                double leadTime = (following.target - travel) / frame.speed - frame.age;
                if (frame.speed >= 1.2 && leadTime <=
                        NavigationVoiceAssets.seconds(paired, frame.language) +
                                frame.preparation + 0.5) {
                    paired = text + "，随后" + NavigationCuePolicy.criticalAction(following.action);
                }
                text = paired;
            }
        }
        return text;
    }
}
