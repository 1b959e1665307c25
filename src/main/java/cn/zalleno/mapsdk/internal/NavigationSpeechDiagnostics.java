/*
 * Gathers numeric diagnostics for one spoken cue into an ordered, read-only map: request, timing,
 * fix, position, cue kind and distances to the cue target. put() drops non-finite values, so such
 * keys are absent. A cruise cue records only its kind. A leg cue is swapped for the plan's next
 * turn only when the text contains the literal; otherwise it also records only its kind.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NavigationSpeechDiagnostics {
    private NavigationSpeechDiagnostics() {}

    public static Map<String, Double> snapshot(NavigationSpeechPlan plan, NavigationSpeechPlan.Cue cue,
            ZallenoNavigationProgress progress, NavigationDriveState.Frame frame, String text, double elapsed,
            double waitMillis, double silenceSeconds, long requestId) {
        Map<String, Double> values = new LinkedHashMap<>();
        put(values, "requestId", requestId);
        put(values, "waitMillis", Math.max(0, waitMillis));
        if (silenceSeconds >= 0) put(values, "sincePreviousStartSeconds", silenceSeconds);
        if (frame != null) {
            put(values, "fixAgeSeconds", frame.age + Math.max(0, elapsed));
            put(values, "speed", frame.speed);
            put(values, "accuracy", frame.accuracy);
            // 1 only for a reliable frame whose age plus elapsed time is at most 5 s.
            put(values, "reliable", frame.reliable && frame.age + Math.max(0, elapsed) <= 5 ? 1 : 0);
        }
        if (progress != null) {
            put(values, "latitude", progress.getLocation().getLatitude());
            put(values, "longitude", progress.getLocation().getLongitude());
        }
        if (cue != null) put(values, "cueKind", cue.kind.ordinal());
        // The cue is nulled after cueKind is written, so its kind survives while target distances
        // are skipped.
        if (cue != null && cue.kind == NavigationSpeechPlan.Kind.CRUISE) cue = null;
        if (cue != null && cue.kind == NavigationSpeechPlan.Kind.LEG) {
            cue = plan != null && progress != null && text != null && text.contains("前方")
                    ? plan.nextTurn(plan.travel(progress)) : null;
        }
        if (plan != null && cue != null) {
            put(values, "targetMeters", cue.target);
            if (progress != null) {
                double travel = plan.travel(progress);
                double distance = cue.target - travel;
                put(values, "travelMeters", travel);
                put(values, "distanceToCueMeters", distance);
                if (frame != null) {
                    // Removes the ground covered since the fix: 120 m at 10 m/s with age 1 s and
                    // elapsed 0.5 s gives 105 m and 10.5 seconds.
                    double estimated = distance
                            - frame.speed * (frame.age + Math.max(0, elapsed));
                    put(values, "estimatedDistanceToCueMeters", estimated);
                    if (frame.speed >= 1.2) put(values, "secondsToCue", estimated / frame.speed);
                }
            }
        }
        // Reads the first number matched by the pattern; null text matches nothing.
        Matcher matcher = Pattern.compile("前方(\\d+)米").matcher(text == null ? "" : text);
        if (matcher.find()) put(values, "spokenDistanceMeters", Double.parseDouble(matcher.group(1)));
        return Collections.unmodifiableMap(values);
    }

    private static void put(Map<String, Double> map, String key, double value) {
        if (Double.isFinite(value)) map.put(key, value);
    }
}
