/*
 * Works on a copy of the walking geometry, with metres per vertex in at and steps sorted by
 * geometry index, and answers the speech layer's questions in metres along the route. Callers may
 * compute major junctions and a road scene from road data and hand them back through the setters,
 * after which junctions also hold back reminders. Spoken ids and junction positions acknowledged
 * by the caller are remembered so the same cue is not offered again.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Decides which walking cues and distance reminders to speak as the position moves along the route. */
public final class WalkingSpeechPlan {

    private final List<ZallenoLatLng> geometry;
    private final double[] at;
    private final List<ZallenoRouteStep> steps;
    private final Set<Integer> spoken = new HashSet<>();
    private NavigationRoadScene roadScene;
    private List<Double> majorJunctions = java.util.Collections.emptyList();
    /**
     * Keys are metres times ten, rounded, so 123.44 and 123.36 both become 1234 and count as one
     * junction.
     */
    private final Set<Long> spokenJunctions = new HashSet<>();

    public WalkingSpeechPlan(List<ZallenoLatLng> g, List<ZallenoRouteStep> sourceSteps) {
        geometry = new ArrayList<>(g);
        at = new double[g.size()];
        for (int i = 1; i < at.length; i++) {
            at[i] = at[i - 1] + OfflineRouter.distanceMeters(g.get(i - 1), g.get(i));
        }
        // The initial scene comes from the route alone; setRoadScene can replace it with one built
        // from roads.
        roadScene = NavigationRoadScene.fromRoute(new ZallenoRoute(g, sourceSteps,
                at.length == 0 ? 0 : at[at.length - 1], 0), true);
        steps = new ArrayList<>(sourceSteps);
        // The scans below rely on this order; next() stops at the first turn not yet behind the
        // position.
        steps.sort(Comparator.comparingInt(ZallenoRouteStep::getGeometryIndex));
    }

    /**
     * Voiced unless it is a straight cue that is not an explicit major one.
     */
    public static boolean speakStep(String raw) {
        return !NavigationCuePolicy.isStraight(raw)
                || NavigationStraightPolicy.explicitMajor(raw);
    }

    /**
     * Turns exclude straight cues, arrivals and instructions without a concise voice asset.
     */
    private boolean turn(ZallenoRouteStep s) {
        return !NavigationCuePolicy.isStraight(s.getInstruction())
                && NavigationCuePolicy
                .conciseAsset(NavigationCuePolicy.primaryInstruction(s.getInstruction())) != null
                && !s.getInstruction().contains("到达");
    }

    /**
     * Straight steps are passed to RouteJunctions.enrichWalking with their notice off. Afterwards,
     * each classified, announceable straight step contributes its distance, which the TreeSet
     * sorts and deduplicates. Distances are recomputed from the enriched geometry instead of
     * reusing at.
     */
    public List<Double> findMajorJunctions(java.util.List<ZallenoRoad> roads) {
        if (at.length < 2) return java.util.Collections.emptyList();
        List<ZallenoRouteStep> turnSteps = new ArrayList<>();
        for (ZallenoRouteStep step : steps) {
            turnSteps.add(NavigationCuePolicy.isStraight(step.getInstruction())
                    ? step.withStraightNotice(false) : step);
        }
        ZallenoRoute route = new ZallenoRoute(geometry, turnSteps, at[at.length - 1], 0);
        route = RouteJunctions.enrichWalking(route, roads);
        double[] cumulative = new double[route.getGeometry().size()];
        for (int i = 1; i < cumulative.length; i++) {
            cumulative[i] = cumulative[i - 1] + OfflineRouter.distanceMeters(
                    route.getGeometry().get(i - 1), route.getGeometry().get(i));
        }
        TreeSet<Double> positions = new TreeSet<>();
        for (ZallenoRouteStep step : route.getSteps()) {
            if (NavigationCuePolicy.isStraight(step.getInstruction())
                    && step.hasStraightClassification() && step.shouldAnnounceStraight()) {
                positions.add(cumulative[step.getGeometryIndex()]);
            }
        }
        return new ArrayList<>(positions);
    }

    public NavigationRoadScene findRoadScene(List<ZallenoRoad> roads) {
        return NavigationRoadScene.fromRoads(new ZallenoRoute(geometry, steps,
                at.length == 0 ? 0 : at[at.length - 1], 0), roads, true, true);
    }

    public void setRoadScene(NavigationRoadScene scene) {
        roadScene = java.util.Objects.requireNonNull(scene);
    }

    public NavigationRoadScene.Scene sceneAt(double along) {
        return roadScene.at(along);
    }

    public void setMajorJunctions(java.util.List<Double> junctions) {
        majorJunctions = new ArrayList<>(junctions);
    }

    public void acknowledgeJunction(double meters) {
        spokenJunctions.add(Math.round(meters * 10));
    }

    /**
     * Returns the first junction in list order that lies 0–25 m ahead and is not yet acknowledged.
     */
    public Double nextJunction(double along) {
        for (double value : majorJunctions) {
            if (value >= along && value - along <= 25
                    && !spokenJunctions.contains(Math.round(value * 10))) return value;
        }
        return null;
    }

    public boolean reminderCurrent(double along, double mps, double ageSeconds, String language) {
        if (at.length < 2 || !Double.isFinite(along) || !Double.isFinite(mps)
                || mps < 0.35d || !Double.isFinite(ageSeconds)
                || ageSeconds < 0 || ageSeconds > 8) return false;
        // Look-ahead is the distance covered, at speed capped to 3 m/s, over the fix age + 0.7 s +
        // the phrase + 30 s, with a floor of 60 m. Example: 1.2 m/s, 1 s age and a 2 s phrase give
        // about 40 m, so 60 m is used.
        double distance = Math.max(60.0, Math.min(3.0, mps)
                * (ageSeconds + .7
                + NavigationVoiceAssets.seconds("继续沿当前道路步行。", language) + 30));
        if (at[at.length - 1] - along <= distance) return false;
        for (ZallenoRouteStep step : steps) {
            int index = step.getGeometryIndex();
            // Steps at the first or last vertex are not counted.
            if (index > 0 && index < at.length - 1 && speakStep(step.getInstruction())
                    && at[index] >= along && at[index] - along <= distance) return false;
        }
        for (double junction : majorJunctions) {
            if (junction >= along && junction - along <= distance) return false;
        }
        return true;
    }

    public void acknowledge(int geometryIndex) { spoken.add(geometryIndex); }

    public double target(int geometryIndex) {
        // Out-of-range indices map to 0 m.
        return geometryIndex >= 0 && geometryIndex < at.length ? at[geometryIndex] : 0;
    }

    /**
     * Merges two close turns into one phrase only when both the first cue and the next turn step
     * are plain left or right. The gap between them must be 3–25 m and no more than is walked
     * during the phrase plus 8 s. The first turn must also still be farther than the distance
     * walked during the age, the phrase and 1.5 s.
     */
    public String turnInstruction(int target, String raw, double along, double mps, double ageSeconds,
                                  String language) {
        String first = WalkingVoice.instruction(raw);
        if (!first.equals("前方左转。") && !first.equals("前方右转。")) return first;
        if (!Double.isFinite(mps) || !Double.isFinite(ageSeconds)
                || ageSeconds < 0 || ageSeconds > 8) return first;
        for (ZallenoRouteStep step : steps) {
            int index = step.getGeometryIndex();
            if (index <= target || index >= at.length - 1 || !turn(step)) continue;
            String second = WalkingVoice.instruction(step.getInstruction());
            double gap = target(index) - target(target);
            if (second.equals("前方左转。") || second.equals("前方右转。")) {
                // Drops the first cue's trailing full stop before joining.
                String combined = first.substring(0, first.length() - 1) + "，随后" + second;
                double duration = NavigationVoiceAssets.seconds(combined, language);
                double speed = Math.max(0.7, Math.min(3, mps));
                if (gap >= 3 && gap <= Math.min(25, speed * (duration + 8))
                        && target(target) - along > speed * (ageSeconds + duration + 1.5)) return combined;
            }
            // Only the nearest turn step after target is examined.
            return first;
        }
        return first;
    }

    /**
     * A stretch between turns for a keep-walking reminder. id is the geometry index of the turn
     * that opened it (0 at the route start), and spokenMeters is the distance used in text.
     */
    public static final class Corridor {
        public final int id;
        public final double start;
        public final double end;
        public final double spokenMeters;
        public final String text;
        Corridor(int id, double start, double end, double spokenMeters, String text) {
            this.id = id;
            this.start = start;
            this.end = end;
            this.spokenMeters = spokenMeters;
            this.text = text;
        }
    }

    public Corridor next(double along, double mps, double ageSeconds, String language) {
        if (at.length < 2) return null;
        double start = 0, end = at[at.length - 1];
        int id = 0;
        for (ZallenoRouteStep s : steps) {
            int i = s.getGeometryIndex();
            if (i <= 0 || i >= at.length - 1 || !turn(s)) continue;
            // A position within 3 m after a turn still treats that turn as the end, so end - along
            // is negative and nothing is returned.
            if (at[i] + 3 < along) {
                start = at[i] + 3;
                id = i;
            } else {
                end = at[i];
                break;
            }
        }
        // No reminder if this corridor was acknowledged or under 80 m of it remain, nor below if a
        // voiced step or junction lies under 45 m ahead.
        if (spoken.contains(id) || along < start || end - along <= 80) return null;
        for (ZallenoRouteStep s : steps) {
            int target = s.getGeometryIndex();
            if (target > 0 && target < at.length - 1 && speakStep(s.getInstruction()) && at[target] >= along
                    && at[target] - along < 45) return null;
        }
        for (double junction : majorJunctions) {
            if (junction >= along && junction - along < 45) return null;
        }
        double remaining = end - along;
        double distance = remaining;
        String text = "";
        double spokenDistance = 0;
        mps = Math.max(0, Math.min(3, mps));
        // Refine the spoken distance so it still holds once the phrase has been said.
        for (int i = 0; i < 4; i++) {
            // Rounds down to 10 m steps, or 100 m steps from 1 km, never below 10. Example: 437 m
            // at 1.5 m/s with 1 s age and a lead of 2 says 430 m. The next pass gives 437 − 1.5 ×
            // 3.7 ≈ 431.5, so the phrase still says 430 m.
            double step = distance >= 1000 ? 100 : 10;
            spokenDistance = Math.max(10, Math.floor(distance / step) * step);
            // Kilometres keep one decimal without a trailing .0, so 1200 m reads 1.2 and 2000 m
            // reads 2.
            String value = spokenDistance >= 1000
                    ? String.format(java.util.Locale.ROOT, "%.1f", spokenDistance / 1000)
                    .replaceAll("\\.0$", "") + "公里"
                    : (long) spokenDistance + "米";
            text = "沿当前道路继续步行" + value;
            double lead = NavigationVoiceAssets
                    .throughFirstDistance(text, language);
            double prompt = Math.max(0, ageSeconds) + .7;
            distance = Math.max(0, remaining - mps * (prompt + lead));
        }
        return new Corridor(id, start, end, spokenDistance, text);
    }

    public boolean current(Corridor c, double along, double mps, double ageSeconds, String language) {
        // Before speaking, the corridor is rechecked: it is stale once passed or when the fix is
        // over 8 s old. It is also stale when the distance left after the lead no longer lies
        // within 10 m (100 m for kilometre text) of spokenMeters.
        if (c == null || along > c.end || ageSeconds > 8) return false;
        double speed = Math.max(0, Math.min(3, mps));
        double lead = NavigationVoiceAssets.throughFirstDistance(c.text, language);
        double current = Math.max(0, c.end - along - speed * (Math.max(0, ageSeconds) + lead));
        return Math.abs(current - c.spokenMeters)
                <= (c.text.endsWith("公里") ? 100 : 10);
    }
}
