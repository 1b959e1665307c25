/*
 * Maps free-form language tags onto the three supported locales and localizes SDK-authored Chinese
 * navigation text. text looks up whole strings in SdkTranslations.VALUES. instruction splits
 * composite instructions with patterns, translates each fixed template through format, and
 * recurses into the embedded parts. bannerInstruction first shortens an instruction to a brief
 * cue, then passes it to instruction. Unknown or overlong tags fall back to Chinese, and a string
 * with no translation entry comes back unchanged.
 */
package cn.zalleno.mapsdk.i18n;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared SDK language utilities. */
public final class SdkLanguage {
    public static final String CHINESE = "zh-CN";
    public static final String ENGLISH = "en-US";
    public static final String BURMESE = "my-MM";

    /**
     * Group 1 is the lead phrase and group 2 the metre count. After that comes either group 3,
     * following a full-width semicolon, or group 4, inside full-width parentheses.
     */
    private static final Pattern WALKING_DISTANCE =
            Pattern.compile(
                    "^(本路线包含步行接驳，共约|步行接驳约|(?:先步行至驾车起点|后续路程请步行前往目的地|驾车结束，请步行前往目的地)，步行约)(\\d+(?:\\.\\d+)?)米(?:；(.+)|（(.+)）)?$");
    private static final Pattern WALKING_ROUNDABOUT =
            Pattern.compile("^进入环岛，从第(\\d+)个路口离开$");

    private SdkLanguage() {}

    public static String normalize(String value) {
        // The length check runs before trimming. For example, "EN_us" becomes "en-us", whose
        // primary subtag "en" gives ENGLISH. Any other primary subtag, including an empty one,
        // gives CHINESE.
        if (value == null || value.length() > 64) return CHINESE;
        String primary = value.trim().replace('_', '-').toLowerCase(Locale.ROOT).split("-", 2)[0];
        if (primary.equals("en")) return ENGLISH;
        if (primary.equals("my")) return BURMESE;
        return CHINESE;
    }

    public static List<String> supported() {
        // The list is built fresh on each call and can't be modified; its order is Chinese,
        // Burmese, English.
        return Collections.unmodifiableList(Arrays.asList(CHINESE, BURMESE, ENGLISH));
    }

    public static String effectiveVoiceLanguage(String requested) {
        return normalize(requested);
    }

    public static String text(String language, String source) {
        if (source == null) return "";
        String locale = normalize(language);
        if (CHINESE.equals(locale)) return source;
        String[] entry = SdkTranslations.VALUES.get(source);
        // Index 0 of a translation entry holds Burmese and index 1 holds English.
        return entry == null ? source : entry[BURMESE.equals(locale) ? 0 : 1];
    }

    /** Converts SDK-authored Chinese navigation labels without assuming localized text is Chinese. */
    public static String instruction(String language, String source) {
        if (source == null) return "";
        String direct = text(language, source);
        // If the whole-string lookup already changed the text, or the target is Chinese, no
        // decomposition is needed. Otherwise the patterns below are tried in order, and the first
        // match wins.
        if (!direct.equals(source) || CHINESE.equals(normalize(language))) return direct;
        if (source.startsWith("本路线包含步行接驳")) {
            int end = source.indexOf('。');
            // The text is split at the first full stop only when text follows it, and each half is
            // localized on its own.
            if (end >= 0 && end < source.length() - 1) {
                return format(
                        language,
                        "%s。%s",
                        instruction(language, source.substring(0, end)),
                        instruction(language, source.substring(end + 1)));
            }
        }
        Matcher walking = WALKING_DISTANCE.matcher(source);
        if (walking.matches()) {
            // The lead phrase becomes part of the template key, so each phrase needs its own "%s米"
            // entry. The captured count is passed as a string, so "12.5" keeps its decimal.
            String distance = format(language, walking.group(1) + "%s米", walking.group(2));
            if (walking.group(3) != null) {
                return format(language, "%s；%s", distance, instruction(language, walking.group(3)));
            }
            if (walking.group(4) != null) {
                return format(language, "%s（%s）", distance, instruction(language, walking.group(4)));
            }
            return distance;
        }
        String transition = "步行结束，开始驾车；";
        if (source.startsWith(transition)) {
            return format(language, "步行结束，开始驾车；%s", instruction(language, source.substring(transition.length())));
        }
        if (source.startsWith("步行：")) {
            // substring(3) drops the three-character prefix, and the rest is localized
            // recursively.
            return format(language, "步行：%s", instruction(language, source.substring(3)));
        }
        walking = WALKING_ROUNDABOUT.matcher(source);
        if (walking.matches()) {
            return format(language, "进入环岛，从第%s个路口离开", walking.group(1));
        }
        // The unit becomes part of the key, so metre and kilometre templates are translated
        // separately.
        Matcher cruise = Pattern.compile("^沿当前道路继续行驶(\\d+(?:\\.\\d+)?)(米|公里)$").matcher(source);
        if (cruise.matches()) {
            return format(language, "沿当前道路继续行驶%s" + cruise.group(2), cruise.group(1));
        }
        if (source.startsWith("前方路口，")) {
            return format(language, "前方路口，%s", instruction(language, source.substring(5)));
        }
        // Because the first group is greedy, a source with several "随后" segments splits at the
        // last one that is followed by digits and 米.
        Matcher chained = Pattern.compile("^(.+)，随后(\\d+)米(.+)$").matcher(source);
        if (chained.matches()) {
            return format(
                    language,
                    "%s，随后%s米%s",
                    instruction(language, chained.group(1)),
                    chained.group(2),
                    instruction(language, chained.group(3)));
        }
        chained = Pattern.compile("^(.+) · 剩余 (\\d+) 米$").matcher(source);
        if (chained.matches()) {
            return format(language, "%s · 剩余 %s 米", instruction(language, chained.group(1)), chained.group(2));
        }
        Matcher m = Pattern.compile("^前方(\\d+)米，(.+)$").matcher(source);
        if (m.matches()) return format(language, "前方%s米，%s", m.group(1), instruction(language, m.group(2)));
        m = Pattern.compile("^第(\\d+)个路口，(.+)$").matcher(source);
        if (m.matches()) return format(language, "第%s个路口，%s", m.group(1), instruction(language, m.group(2)));
        m = Pattern.compile("^驶入环岛，从第(\\d+)个路口驶出$").matcher(source);
        if (m.matches()) return format(language, "驶入环岛，从第%s个路口驶出", m.group(1));
        // Only the unnamed-road placeholder is translated; real road names pass through untouched.
        if (source.startsWith("沿") && source.endsWith("出发")) {
            return format(language, "沿%s出发", roadName(language, source.substring(1, source.length() - 2)));
        }
        int at = source.indexOf("，进入");
        // at > 0 requires text before the marker. at + 3 skips the three-character marker.
        if (at > 0) {
            return format(
                    language,
                    "%s，进入%s",
                    instruction(language, source.substring(0, at)),
                    roadName(language, source.substring(at + 3)));
        }
        // At this point direct still equals source, so untranslatable text is returned as is.
        return direct;
    }


    private static final Pattern BANNER_DISTANCE =
            Pattern.compile("^前方(\\d+)米，(.+)$");

    private static final Pattern BANNER_REMAINING =
            Pattern.compile(" · 剩余 \\d+ 米$");

    /** Reduces a navigation instruction to a short banner label and localizes it. */
    public static String bannerInstruction(String language, String source, double distanceShownMeters) {
        if (source == null) return "";
        // Only one trailing remaining-distance suffix is removed, after trimming.
        String cue = BANNER_REMAINING.matcher(source.trim()).replaceFirst("");
        if (cue.startsWith("本路线包含步行接驳")) {
            int end = cue.indexOf('。');
            cue = (end < 0 || end + 1 >= cue.length()) ? "步行路段，请勿驶入" : cue.substring(end + 1).trim();
        }
        Matcher distance = BANNER_DISTANCE.matcher(cue);
        // The distance prefix is dropped only when it equals the rounded shown distance. For
        // example, 149.6 rounds to 150 and matches "前方150米，…", while 149.4 rounds to 149 and keeps
        // the prefix. NaN or infinity never drops it.
        if (distance.matches()
                && Double.isFinite(distanceShownMeters)
                && Long.toString(Math.round(distanceShownMeters)).equals(distance.group(1))) {
            cue = distance.group(2);
        }
        if (cue.startsWith("步行：")) cue = cue.substring(3);
        if (cue.startsWith("后续路程请步行前往目的地")
                || cue.startsWith("驾车结束，请步行前往目的地")
                || cue.equals("目的地在您附近，离您还有一段距离，请步行到达")
                || cue.equals("目的地就在附近，请步行到达，导航结束")) {
            cue = "目的地在附近，请步行到达";
        } else if (cue.startsWith("先步行至驾车起点")) {
            String marker = "；步行：";
            int start = cue.indexOf(marker);
            // The walking step after the marker is kept when present. An empty step, a plain
            // straight-ahead step or an unrecorded-road step is replaced by the generic cue.
            String walkingCue = start < 0 ? "" : cue.substring(start + marker.length()).trim();
            cue = walkingCue.isEmpty()
                    || walkingCue.equals("直行")
                    || walkingCue.startsWith("此段道路未收录")
                    ? "步行至驾车起点"
                    : walkingCue;
        } else if (cue.equals("步行结束，开始驾车")
                || cue.equals("步行结束，开始驾车；沿道路出发")) {
            cue = "开始驾车";
        } else if ((cue.startsWith("步行接驳约")
                        && cue.contains("此段道路未收录"))
                || cue.startsWith("此段道路未收录")) {
            cue = "道路未收录，请走可通行入口";
        } else if (cue.equals("前方封路，请勿驶入，正在寻找可通行路线")) {
            cue = "前方封路，请勿驶入";
        } else if (cue.equals("位置暂未更新，请留意实际道路")) {
            cue = "定位信号不稳定，请留意道路";
        } else if (Double.isFinite(distanceShownMeters)
                && cue.equals("沿当前道路继续行驶" + Math.round(distanceShownMeters) + "米")) {
            cue = "沿当前道路继续行驶";
        }
        // Every reduced cue still goes through instruction, so banner labels are localized too.
        return instruction(language, cue);
    }

    private static String roadName(String language, String name) {
        return "未命名道路".equals(name) ? text(language, name) : name;
    }

    public static String format(String language, String source, Object... values) {
        // Locale.ROOT keeps number formatting the same for every language. A translated template
        // must hold as many placeholders as values: extra values are ignored, but missing values
        // make String.format throw.
        return String.format(Locale.ROOT, text(language, source), values);
    }
}
