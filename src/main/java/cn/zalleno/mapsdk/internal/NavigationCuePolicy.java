/*
 * Turns navigation progress into spoken cue strings and decides on each call whether a new
 * announcement is due, returning null otherwise. Per-route state records, for each maneuver
 * geometry index, the highest stage announced: 0 for a distant reminder, 1 within 150 m, 2 within
 * 25 m. A cue is produced only when the stage rises. Straight steps are handled by looking ahead
 * to the next real maneuver or grouping nearby straights. Other steps become distance-prefixed
 * cues, with an optional junction ordinal and a chained follow-on turn. Static helpers normalise
 * instruction text and map finished cues to asset ids through detailedAssets, compoundAsset and
 * conciseAsset.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NavigationCuePolicy {
    /**
     * Maneuver geometry index to highest stage already spoken.
     */
    private final Map<Integer, Integer> stages = new HashMap<Integer, Integer>();
    /**
     * Set once the approach-to-start cue has been given.
     */
    private boolean approachSpoken;
    private ZallenoRoute route;
    /**
     * Cumulative metres per geometry point, built lazily by gap and cleared on reset.
     */
    private double[] cumulative;

    public String next(ZallenoNavigationProgress progress, ZallenoRoute route) {
        return next(progress, route, true);
    }

    /** Straight reminders can be suppressed for a single call; the flag is
     * restored afterwards. */
    public String next(ZallenoNavigationProgress progress, ZallenoRoute route,
                       boolean spatialReminders) {
        // Identity comparison: passing a different route object clears all announcement state.
        if (this.route != route) { reset(); this.route = route; }
        remindersAllowed = spatialReminders;
        // finally restores the flag even if cue generation throws.
        try {
            return nextAllowed(progress);
        } finally {
            remindersAllowed = true;
        }
    }


    /**
     * Only gates straight-road reminders; turn cues ignore it.
     */
    private boolean remindersAllowed = true;
    private double lastReminderTravel;

    /**
     * Returns the first step in list order after the maneuver whose instruction is not exactly the
     * plain continue-straight text.
     */
    private ZallenoRouteStep following(int maneuverIndex) {
        if (route == null) return null;
        for (ZallenoRouteStep step : route.getSteps()) {
            if (step.getGeometryIndex() > maneuverIndex && !step.getInstruction()
                    .equals("沿当前道路继续直行")) return step;
        }
        return null;
    }

    /**
     * Metres between two geometry indices; to is clamped to the last point, and the route must be
     * set before the cache is first built.
     */
    private double gap(int from, int to) {
        if (cumulative == null) {
            cumulative = new double[route.getGeometry().size()];
            for (int i = 1; i < cumulative.length; i++)
                cumulative[i] = cumulative[i - 1] + OfflineRouter.distanceMeters(
                        route.getGeometry().get(i - 1), route.getGeometry().get(i));
        }
        return cumulative[Math.min(to, cumulative.length - 1)] - cumulative[from];
    }

    /**
     * Chains a closely following turn onto a turn cue. Example: left turn now and a right turn 43
     * m later give base + "，随后40米右转". The later maneuver's stage is raised so it is not announced
     * again at that stage. Gaps over 80 m or under 1 m are left unchained.
     */
    private String compound(String base, ZallenoNavigationProgress progress, int stage) {
        if (route == null || stage == 0 || !isTurn(progress.getInstruction())) return base;
        ZallenoRouteStep next = following(progress.getManeuverIndex());
        if (next == null || !isTurn(next.getInstruction())) return base;
        double d = gap(progress.getManeuverIndex(), next.getGeometryIndex());
        if (d > 80 || d < 1) return base;
        stages.put(next.getGeometryIndex(), Math.max(stages.getOrDefault(
                next.getGeometryIndex(), -1), stage));
        return base + "，随后" + Math.max(10, Math.round(d / 10) * 10) + "米"
                + shortAction(next.getInstruction());
    }

    public static boolean isStraight(String instruction) {
        String ins = primaryInstruction(instruction);
        return ins.startsWith("直行通过") || ins.equals("直行") || ins.equals("继续直行")
                || ins.equals("沿当前道路直行") || ins.equals("沿当前道路继续直行");
    }

    private static boolean isTurn(String instruction) {
        String ins = primaryInstruction(instruction);
        return ins.equals("左转") || ins.equals("右转") || ins.equals("掉头");
    }

    /** The first clause is the route action. */
    public static String primaryInstruction(String instruction) {
        if (instruction == null) return "";
        // Keeps the text before the first Chinese or ASCII comma.
        return instruction.split("[，,]", 2)[0].trim();
    }

    /**
     * Fork instructions become keep-lane wording; used only for stage-2 cues.
     */
    public static String criticalAction(String instruction) {
        if (instruction.contains("向左前方行驶")) return "走左侧道路";
        if (instruction.contains("向右前方行驶")) return "走右侧道路";
        return instruction;
    }

    /** Clears announced stages and cached distances. */
    public void reset() { stages.clear(); cumulative = null; approachSpoken = false; lastReminderTravel = 0; }

    /** Returns the next road action cue, or null until a new announcement
     * range is reached. */
    public String next(ZallenoNavigationProgress progress) {
        return nextAllowed(progress);
    }
    private String nextAllowed(ZallenoNavigationProgress progress) {
        // No cues after arrival or while off route.
        if (progress.hasArrived() || progress.isOffRoute()) return null;
        if (progress.isApproachingStart()) {
            // The approach cue is spoken once per route or reset.
            if (approachSpoken) return null;
            approachSpoken = true;
            return "请先到导航起始位置";
        }
        double distance = progress.getDistanceToManeuverMeters();
        String action = progress.getInstruction();
        // Straight steps are not announced directly; the first non-straight step ahead decides.
        if (route != null && isStraight(action)) {
            // Look past straight steps to the next real maneuver.
            for (ZallenoRouteStep step : route.getSteps()) {
                if (step.getGeometryIndex() <= progress.getManeuverIndex()
                        || isStraight(step.getInstruction()))
                    continue;
                // Distance to that step is the distance to the current maneuver plus the geometry
                // gap between them.
                double target = distance + gap(progress.getManeuverIndex(),
                        step.getGeometryIndex());
                String targetIns = primaryInstruction(step.getInstruction());
                // Within 150 m the cue is generated from a synthetic progress for the target step,
                // so its stages are keyed by that step's index.
                if (target <= 150 && !targetIns.startsWith("到达")) {
                    // Announce the upcoming maneuver as if it were the current one.
                    return next(new ZallenoNavigationProgress(progress.getLocation(),
                            progress.getRemainingMeters(), progress.getRemainingSeconds(),
                            step.getInstruction(), target, false, false, false,
                            step.getGeometryIndex()));
                }
                // Between 150 and 180 m stay silent; further away fall through to the straight
                // reminder. Only the first non-straight step is examined.
                if (target <= 180) return null;
                break;
            }
            // A straight reminder is spoken at most once per maneuver.
            if (stages.containsKey(progress.getManeuverIndex())) return null;
            List<Integer> grouped = new ArrayList<Integer>();
            grouped.add(progress.getManeuverIndex());
            // Later straight steps within 100 m are grouped and announced together.
            for (ZallenoRouteStep s : route.getSteps()) {
                if (s.getGeometryIndex() <= progress.getManeuverIndex()) continue;
                if (!isStraight(s.getInstruction()) || gap(progress.getManeuverIndex(),
                        s.getGeometryIndex()) > 100) break;
                grouped.add(s.getGeometryIndex());
            }
            // Example: a lone straight step is announced within 20 m, a group within 100 m.
            if (distance > (grouped.size() > 1 ? 100 : 20)) return null;
            if (!remindersAllowed) return null;
            // All grouped indices are marked stage 2, silencing them.
            for (int index : grouped) stages.put(index, 2);
            return grouped.size() > 1 ? "沿当前道路直行" : "直行";
        }
        String ins = primaryInstruction(action);
        // Departure and along-the-road steps other than bends are passive and only ever get the
        // stage-0 reminder.
        boolean passive = ins.equals("出发") || ins.startsWith("沿") && ins.endsWith("出发")
                || ins.startsWith("沿当前道路") && !ins.contains("转弯");
        // Example: 300 m gives stage 0, 120 m stage 1, 20 m stage 2.
        int stage = passive ? 0 : distance <= 25 ? 2
                : distance <= 150 ? 1 : 0;
        int previous = stages.getOrDefault(progress.getManeuverIndex(), -1);
        // Stages only escalate, so each stage is spoken at most once per maneuver.
        if (stage <= previous) return null;
        stages.put(progress.getManeuverIndex(), stage);
        // Rounds to 100 m from 1000 m up, else to 10 m. Example: 1234 gives 1200, 87 gives 90, and
        // 3 gives the floor of 10.
        if (stage == 0) return "沿当前道路继续行驶" + Math.max(10,
                    Math.round(distance / (distance >= 1000 ? 100 : 10))
                            * (distance >= 1000 ? 100 : 10)) + "米";
        // Roundabout cues skip the distance prefix and keep the full instruction at stage 1.
        if (ins.startsWith("驶入环岛") || ins.startsWith("驶出环岛"))
            return stage == 2 ? shortAction(action) : "前方路口，" + action;
        String base = compound(stage == 2 ? criticalAction(shortAction(action)) : shortAction(action),
                progress, stage);
        // Stage 2 rounds to 5 m within 10–25, stage 1 rounds to 10 m within 10–150. Example: 22
        // gives 20, and 147 gives 150.
        int displayed = (int) (stage == 2
                ? Math.max(10, Math.min(25, Math.round(distance / 5) * 5))
                : Math.max(10, Math.min(150, Math.round(distance / 10) * 10)));
        int junction = junctionNumber(progress);
        // Junction ordinals appear only from 2 to 10.
        return "前方" + displayed + "米，" + (junction > 1 && junction <= 10 ? "第" + junction
                + "个路口，" : "") + base;
    }

    /**
     * Counts junctions at or before the maneuver index that are still more than 3 m ahead. One is
     * added unless the maneuver itself is among them, so the ordinal points at the maneuver's
     * junction. Example: after 500 m, with junctions ahead at 520 m and at the maneuver at 600 m,
     * the result is 2.
     */
    private int junctionNumber(ZallenoNavigationProgress progress) {
        if (route == null) return 1;
        double total = gap(0, route.getGeometry().size() - 1);
        double passed = total - progress.getRemainingMeters();
        int count = 0; boolean current = false;
        for (int junction : route.getJunctionIndices()) {
            if (junction <= progress.getManeuverIndex() && gap(0, junction) > passed + 3) {
                count++;
                if (junction == progress.getManeuverIndex()) current = true;
            }
        }
        return Math.max(1, count + (current ? 0 : 1));
    }

    /** Parse only generated full-form cues; the result always includes distance. */
    public static java.util.List<String> detailedAssets(String instruction) {
        // Accepts only the "前方N米，[第K个路口，]action" shape that nextAllowed produces.
        Matcher m = Pattern.compile("^前方(\\d+)米，(?:第(\\d+)个路口，)?(.+)$")
                .matcher(instruction == null ? "" : instruction);
        if (!m.matches()) return null;
        int distance = Integer.parseInt(m.group(1));
        // Distances must be 10–150 in steps of 10, or 15 or 25, which are the values the stage
        // rounding can yield.
        if (distance < 10 || distance > 150 || distance % 10 != 0 && distance != 15
                && distance != 25) return null;
        // Chained-turn actions are tried before single actions; an unrecognised action rejects the
        // whole cue.
        String action = m.group(3); String action_id = compoundAsset(action);
        if (action_id == null) action_id = conciseAsset(action);
        if (action_id == null) return null;
        java.util.List<String> result = new java.util.ArrayList<String>();
        result.add("detail/distance_" + distance);
        if (m.group(2) != null) {
            int junction = Integer.parseInt(m.group(2));
            if (junction < 2 || junction > 10) return null;
            result.add("detail/junction_" + junction);
        }
        result.add(action_id); return result;
    }

    /**
     * Order matters: roundabout and rear-diagonal phrases are matched before the plain turn words
     * they may contain.
     */
    private static String shortAction(String instruction) {
        instruction = primaryInstruction(instruction);
        if (instruction.contains("驶入环岛")) return "驶入环岛";
        if (instruction.contains("驶出环岛")) return "驶出环岛";
        if (instruction.startsWith("向右后方行驶")) return "向右后方行驶";
        if (instruction.startsWith("向左后方行驶")) return "向左后方行驶";
        // Bends keep their full text; other turns are reduced to the core action.
        if (instruction.startsWith("沿当前道路") && instruction.contains("转弯"))
            return instruction;
        if (instruction.contains("掉头")) return "掉头";
        if (instruction.contains("左转")) return "左转";
        if (instruction.contains("右转")) return "右转";
        if (instruction.contains("直行")) return "直行";
        return instruction;
    }

    public static String compoundAsset(String instruction) {
        if (instruction == null) return null;
        // The optional intersection prefix selects the 150-variant id, its absence the 20-variant.
        // Example: "左转，随后40米右转" maps to "junction/20_left_40_right".
        Matcher m = Pattern.compile("^(前方路口，)?(左转|右转|掉头|直行)，随后(\\d+)米(左转|右转|掉头|直行)$")
                .matcher(instruction);
        if (!m.matches()) return null;
        int meters = Integer.parseInt(m.group(3));
        if (meters < 10 || meters > 80 || meters % 10 != 0) return null;
        return "junction/" + (m.group(1) == null ? 20 : 150) + "_"
                + turnKey(m.group(2)) + "_" + meters + "_"
                + turnKey(m.group(4));
    }
    /**
     * Only ever called with the four regex alternatives; anything not left, right or straight maps
     * to uturn.
     */
    private static String turnKey(String action) { return action.equals("左转") ? "left"
                : action.equals("右转") ? "right" : action.equals("直行") ? "straight" : "uturn"; }
    public static String conciseAsset(String instruction) {
        if (instruction == null) return null;
        boolean advance = instruction.startsWith("前方路口，");
        // Strips the five-character intersection prefix.
        String action = advance ? instruction.substring(5) : instruction;
        String suffix; Matcher m;
        if (action.startsWith("驶入环岛")) { suffix = "enter";
            m = Pattern.compile("第(\\d+)个").matcher(action);
            // A roundabout exit ordinal up to 12 is appended to the id.
            if (m.find() && Integer.parseInt(m.group(1)) <= 12) suffix += "_" + m.group(1);
        } else if (action.equals("驶出环岛")) suffix = "exit";
        else if (action.equals("左转")) suffix = "left";
        else if (action.equals("右转")) suffix = "right";
        else if (action.equals("直行")) suffix = "straight";
        else if (action.equals("掉头")) suffix = "uturn";
        else if (action.equals("向右后方行驶")) suffix = "rear_right";
        else if (action.equals("向左后方行驶")) suffix = "rear_left";
        else if (action.equals("岔路口向左前方行驶") || action.equals("向左前方行驶")) suffix = "fork_left";
        else if (action.equals("岔路口向右前方行驶") || action.equals("向右前方行驶")) suffix = "fork_right";
        else if (action.equals("走左侧道路")) suffix = "keep_left";
        else if (action.equals("走右侧道路")) suffix = "keep_right";
        else if (action.equals("沿当前道路向左转弯")) suffix = "bend_left";
        else if (action.equals("沿当前道路向右转弯")) suffix = "bend_right";
        else return null;
        // Example: "前方路口，右转" gives "guidance/150_right".
        return "guidance/" + (advance ? 150 : 20) + "_" + suffix;
    }
}
