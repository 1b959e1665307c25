/*
 * Turns instruction text into an ordered list of voice clip names, and estimates how long those
 * clips take to speak. `assets` first normalises distance phrasing and tries walking clips. It
 * then splits compound "then" instructions recursively. Corridor distances are spelled digit by
 * digit with number clips. Known prefixes are stripped, and a distance-plus-action form is
 * matched. Last come the concise/compound lookups and a fixed phrase table. A null result means no
 * clip sequence exists. The duration methods then fall back to fixed estimates.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NavigationVoiceAssets {
    private NavigationVoiceAssets() {
    }

    /**
     * Granularity is 5 m up to 25 m, 10 m up to 500 m and 50 m beyond, then clamped to 10–1000.
     * Examples: 23 → 25, 237 → 240, 777 → 800, 3 → 10, 1400 → 1000.
     */
    public static int roundedDistance(double meters) {
        int step = meters <= 25 ? 5 : meters <= 500 ? 10 : 50;
        return Math.max(10, Math.min(1000, (int) Math.round(meters / step) * step));
    }

    public static String normalizeDistanceInstruction(String instruction) {
        if (instruction == null) return null;
        // Accepts an optional lead phrase, 1–4 digits, the metre unit and one of four actions.
        // Anything else is returned unchanged. A match rewrites to the canonical rounded form,
        // e.g. a 237 m left turn becomes the 240 m form.
        Matcher m = Pattern.compile("^(?:前方|距离路口|距路口|请在)?\\s*(\\d{1,4})\\s*米(?:后|处)?[，,\\s]*"
            + "(左转|右转|掉头|直行)[。！!]?\\s*$").matcher(instruction);
        if (!m.matches()) return instruction;
        int meters = Integer.parseInt(m.group(1));
        if (meters > 1000) return instruction;
        // Below 10 m the distance is dropped and only the action remains.
        return meters < 10 ? m.group(2) : "前方" + roundedDistance(meters) + "米，" + m.group(2);
    }

    public static List<String> assets(String rawInstruction) {
        if (rawInstruction == null) return null;
        String instruction = normalizeDistanceInstruction(rawInstruction);
        // Captured before the rewrite below, so the corridor branch can still pick the walking
        // clip.
        boolean walkingDistance = instruction.startsWith("沿当前道路继续步行");
        // Rewriting to the driving wording lets the corridor pattern match whole-number or
        // one-decimal walking distances.
        if (instruction.matches("^沿当前道路继续步行\\d+(?:\\.\\d)?(?:公里|米)$")) {
            instruction = instruction.replace("沿当前道路继续步行", "沿当前道路继续行驶");
        }
        String walking = WalkingVoice.asset(instruction);
        if (walking != null) return Collections.singletonList(walking);
        // Both halves must resolve, otherwise the whole instruction yields null. The offset 3 is
        // the length of the separator.
        int legNext = instruction.indexOf("，随后");
        if (legNext >= 0 && instruction.startsWith("沿当前道路继续行驶")) {
            List<String> first = assets(instruction.substring(0, legNext));
            List<String> next = assets(instruction.substring(legNext + 3));
            if (first != null && next != null) {
                List<String> result = new ArrayList<>(first);
                result.add("detail/then");
                result.addAll(next);
                return result;
            }
            return null;
        }
        // Example: 1.5 km gives the corridor clip, num_1, num_point, num_5 and the kilometres
        // clip. Only one decimal digit is accepted.
        Matcher corridor = Pattern.compile("^沿当前道路继续行驶(\\d+)(?:\\.(\\d))?(公里|米)$")
            .matcher(instruction);
        if (corridor.matches()) {
            List<String> result = new ArrayList<>();
            result.add(walkingDistance ? "walking/corridor" : "guidance/20_corridor");
            number(result, Long.parseLong(corridor.group(1)));
            if (corridor.group(2) != null) {
                result.add("num_point");
                number(result, Long.parseLong(corridor.group(2)));
            }
            result.add(corridor.group(3).equals("公里") ? "phrases/kilometers"
                : "guidance/20_meters");
            return result;
        }
        if (instruction.startsWith("按规划路线，")) {
            return assets(instruction.substring("按规划路线，".length()));
        }
        // Strips the prefix and puts the straight-ahead clip before whatever the remainder
        // resolves to.
        for (String prefix : new String[] {"沿当前道路直行，"}) {
            if (instruction.startsWith(prefix)) {
                List<String> rest = assets(instruction.substring(prefix.length()));
                if (rest == null) return null;
                List<String> result = new ArrayList<>();
                result.add("continue_straight");
                result.addAll(rest);
                return result;
            }
        }
        // Handles compounds with any other leading text after the prefixes above were removed.
        int compound = instruction.indexOf("，随后");
        if (compound >= 0) {
            List<String> first = assets(instruction.substring(0, compound));
            List<String> next = assets(instruction.substring(compound + 3));
            if (first != null && next != null) {
                List<String> result = new ArrayList<>(first);
                result.add("detail/then");
                result.addAll(next);
                return result;
            }
            return null;
        }

        Matcher distance = Pattern.compile("^前方(\\d+)米，(?:第(\\d+)个路口，)?(.+)$").matcher(instruction);
        if (distance.matches()) {
            int metres = Integer.parseInt(distance.group(1));
            // Only distances already at the rounded granularity have clips, e.g. 240 passes but
            // 237 gives null.
            if (metres != roundedDistance(metres)) return null;
            String action = NavigationCuePolicy.conciseAsset(distance.group(3));
            if (action == null) action = NavigationCuePolicy.compoundAsset(distance.group(3));
            if (action == null) return null;
            // After a distance lead-in the enter clip is swapped for its direction variant.
            if (action.startsWith("guidance/20_enter_")) {
                action = action.replace("guidance/20_enter_", "direction/enter_");
            }
            List<String> result = new ArrayList<>();
            result.add("detail/distance_" + metres);
            if (distance.group(2) != null) {
                int number = Integer.parseInt(distance.group(2));
                // Junction ordinals outside 2–10 have no clip, so the instruction is rejected.
                if (number < 2 || number > 10) return null;
                result.add("detail/junction_" + number);
            }
            result.add(action);
            return result;
        }
        // Lookups are tried before the fixed table below, so their mapping wins for any text both
        // would accept.
        String action = NavigationCuePolicy.conciseAsset(instruction);
        if (action == null) action = NavigationCuePolicy.compoundAsset(instruction);
        if (action != null) return Collections.singletonList(action);
        switch (instruction) {
            case "目的地在您附近，离您还有一段距离，请步行到达": action = "walking/access_arrive"; break;
            case "前方急转弯，请减速慢行": action = "guidance/20_bend"; break;
            case "前方道路连续急转弯，请减速慢行": action = "guidance/20_bends"; break;
            case "前方路口，沿当前道路直行": action = "guidance/20_junction_straight"; break;
            case "请在允许掉头的位置掉头": action = "direction/start_uturn"; break;
            case "正在确认行驶方向，请留意路线": action = "direction/confirm_heading"; break;
            case "前方施工占道，小心驾驶": action = "traffic/construction"; break;
            case "前方道路封闭，请勿驶入，正在重新规划": action = "traffic/closure"; break;
            case "定位信号不稳定，请留意道路": action = "direction/location_wait"; break;
            case "目的地在前方左侧": action = "direction/approach_left"; break;
            case "目的地在前方右侧": action = "direction/approach_right"; break;
            case "目的地在前方": action = "direction/approach_front"; break;
            case "即将到达目的地附近":
            case "即将到达目的地": action = "direction/approach_unknown"; break;
            case "目的地在您左侧，已到达附近，导航结束":
                action = "direction/arrival_left";
                break;
            case "目的地在您右侧，已到达附近，导航结束":
                action = "direction/arrival_right";
                break;
            case "目的地在您前方，已到达附近，导航结束":
                action = "direction/arrival_front";
                break;
            case "目的地在您左侧，请步行到达，导航结束":
                action = "direction/arrival_left_walk";
                break;
            case "目的地在您右侧，请步行到达，导航结束":
                action = "direction/arrival_right_walk";
                break;
            case "目的地在您前方，请步行到达，导航结束":
                action = "direction/arrival_front_walk";
                break;
            case "沿当前道路继续行驶": action = "guidance/20_corridor"; break;
            case "沿当前道路继续直行": action = "junction/reminder"; break;
            case "继续沿当前道路行驶": action = "driving/reminder"; break;
            case "沿当前道路直行": action = "continue_straight"; break;
            case "请沿导航线路行驶": action = "follow_route"; break;
            case "请先到导航起始位置": action = "join_start"; break;
            case "线路已修改": action = "reroute_once"; break;
            case "已到达目的地附近，导航结束": action = "arrival_end"; break;
            case "目的地就在附近，请步行到达，导航结束": action = "arrival_walk"; break;
            default: return null;
        }
        return Collections.singletonList(action);
    }

    /**
     * Chinese uses per-clip timings with a 4 s fallback; other languages fall back to 6 s when no
     * clips resolve.
     */
    public static double seconds(String instruction, String language) {
        if (NavigationVoiceLanguage.normalize(language).equals("zh")) {
            return seconds(instruction);
        }
        List<String> clips = assets(instruction);
        return clips == null ? 6 : NavigationVoiceLanguage.seconds(clips, language);
    }

    /**
     * Times only the text before the first "then" separator.
     */
    public static double throughFirstAction(String instruction, String language) {
        int compound = instruction.indexOf("，随后");
        return seconds(compound < 0 ? instruction : instruction.substring(0, compound), language);
    }

    /**
     * Sums clips up to and including the first one that states a distance. For example,
     * [distance_240, action] times just the first clip. The result is 0 when nothing resolves or
     * no distance clip appears.
     */
    public static double throughFirstDistance(String instruction, String language) {
        List<String> clips = assets(instruction);
        if (clips == null) return 0;
        List<String> prefix = new ArrayList<>();
        for (String clip : clips) {
            prefix.add(clip);
            if (clip.startsWith("detail/distance_") || clip.equals("guidance/20_meters")
                || clip.equals("phrases/kilometers")) {
                return NavigationVoiceLanguage.seconds(prefix, language);
            }
        }
        return 0;
    }

    /**
     * Sums fixed per-clip timings, with no language handling.
     */
    public static double seconds(String instruction) {
        List<String> assets = assets(instruction);
        if (assets == null) return 4.0;
        double seconds = 0;
        for (String asset : assets) seconds += NavigationAudioTimings.seconds(asset);
        return seconds;
    }

    static void number(List<String> out, long n) {
        number(out, n, true);
    }

    /**
     * Spells n in Chinese place-value clips. `leading` drops the "one" before ten only at the very
     * start: 12 → ten,2 but 112 → 1,hundred,1,ten,2. A zero clip fills skipped places: 105 →
     * 1,hundred,0,5 and 20500 → 2,wan,0,5,hundred.
     */
    private static void number(List<String> out, long n, boolean leading) {
        if (n < 10) {
            out.add("num_" + n);
            return;
        }
        if (n >= 10000) {
            number(out, n / 10000, leading);
            out.add("num_wan");
            if (n % 10000 > 0) {
                if (n % 10000 < 1000) out.add("num_0");
                number(out, n % 10000, false);
            }
            return;
        }
        int unit = n >= 1000 ? 1000 : n >= 100 ? 100 : 10;
        if (n / unit != 1 || unit != 10 || !leading) {
            number(out, n / unit, false);
        }
        out.add(unit == 1000 ? "num_thousand" : unit == 100 ? "num_hundred" : "num_ten");
        if (n % unit > 0) {
            if (n % unit < unit / 10) out.add("num_0");
            number(out, n % unit, false);
        }
    }

    /**
     * Chinese-timing counterpart of the two-argument version.
     */
    public static double throughFirstAction(String instruction) {
        int compound = instruction.indexOf("，随后");
        return seconds(compound < 0 ? instruction : instruction.substring(0, compound));
    }
}
