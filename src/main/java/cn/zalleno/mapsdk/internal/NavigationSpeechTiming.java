/*
 * Works out how far ahead of a maneuver a distance cue must start, and which announceable distance
 * to say. Both use speed, fix age, playback preparation and the spoken length of voice assets.
 * Asset timings are computed once per language and prefix and kept in a shared concurrent map. The
 * announceable distances run 10 to 25 in steps of 5, then 30, then steps of 10 up to 500 and steps
 * of 50 up to 1000.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cached distance-compensation helpers for spoken cues. */
public final class NavigationSpeechTiming {
    public static final double MAX_ADVANCE_METERS = 200;
    public static final double PREPARE_SECONDS = 0.35;

    private static final Map<String, double[]> distanceTimings = new ConcurrentHashMap<>();
    private static double[] timings(String language, String prefix) {
        return distanceTimings.computeIfAbsent(language + "|" + prefix, key -> {
            // Indexed directly by metres; slots that are not announceable stay 0.
            double[] seconds = new double[1_001];
            for (int metres = 10; metres <= 1_000;
                 metres = metres < 25 ? metres + 5 : metres == 25 ? 30
                         : metres < 500 ? metres + 10 : metres + 50)
                seconds[metres] = NavigationVoiceAssets.throughFirstDistance(prefix + "前方" + metres + "米，左转", language);
            return seconds;
        });
    }
    public static double distance(NavigationDriveState.Frame frame, boolean near, String action) {
        double speed = Math.min(55, Math.max(0, frame.speed));
        double preparation = near ? 3 : 10;
        if (!near && (action.contains("环岛") || action.contains("掉头") || action.contains("后方"))) preparation += 3;
        double margin = Math.max(3, Math.min(20, frame.accuracy * 0.5));
        double value = near ? 25 : 80;
        // Three fixed-point passes. Each picks a spoken distance from the current value, times the
        // phrase up to the action, and recomputes speed times total delay plus the accuracy
        // margin.
        for (int i = 0; i < 3; i++) {
            int metres = NavigationVoiceAssets.roundedDistance(Math.max(10, value - speed * (frame.age + frame.preparation)));
            double spoken = NavigationVoiceAssets.throughFirstAction("前方" + metres + "米，" + action, frame.language);
            value = speed * (preparation + Math.max(0, frame.age) + frame.preparation + spoken) + margin;
        }
        // Clamped to 15–200 m for near cues and 50–200 m otherwise; at speed 0 only the margin
        // remains, so the floor applies.
        return Math.max(near ? 15 : 50, Math.min(MAX_ADVANCE_METERS, value));
    }
    /** Travel projected forward by the fix age and the playback preparation time. */
    public static double spokenTravel(double actual, NavigationDriveState.Frame frame) {
        return actual + frame.speed * (Math.max(0, frame.age) + frame.preparation);
    }
    /**
     * Picks the announceable distance closest to what remains once the spoken
     * distance has been heard, after fix age, preparation and asset duration.
     */
    public static int spokenDistance(double distance, NavigationDriveState.Frame frame, String prefix) {
        double start = distance - frame.speed * (Math.max(0, frame.age) + frame.preparation);
        double[] durations = timings(frame.language, prefix);
        int best = 10; double error = Double.POSITIVE_INFINITY;
        for (int metres = 10; metres <= 1_000;
             metres = metres < 25 ? metres + 5 : metres == 25 ? 30
                     : metres < 500 ? metres + 10 : metres + 50) {
            double seconds = durations[metres];
            // Starting at 150 m at 10 m/s, a candidate of 140 whose phrase takes 1 s matches
            // exactly. Ties keep the smaller candidate.
            double delta = Math.abs(metres - Math.max(0, start - frame.speed * seconds));
            if (delta < error) { error = delta; best = metres; }
        }
        return best;
    }
}
