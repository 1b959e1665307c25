package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Voice clips per language. Chinese clips are the canonical names timed by NavigationAudioTimings;
 * English and Burmese clips live under locale/en/ and locale/my/ in NavigationLanguageData, which
 * has no Chinese numeral clips (ten, wan) and no whole-distance or whole-duration phrases, so those
 * are spelled again from digits, hundred, thousand and point.
 */
final class NavigationVoiceLanguage {
    private NavigationVoiceLanguage() {}

    /** "zh", "en" or "my" for a short code or a language tag. */
    static String normalize(String language) {
        String tag = SdkLanguage.normalize(language);
        return tag.equals(SdkLanguage.ENGLISH) ? "en" : tag.equals(SdkLanguage.BURMESE) ? "my" : "zh";
    }

    /** Playing time of the clips in the language; clips without a timing add nothing outside Chinese. */
    static double seconds(List<String> clips, String language) {
        double total = 0;
        if (normalize(language).equals("zh")) {
            for (String clip : clips) total += NavigationAudioTimings.seconds(clip);
            return total;
        }
        for (String key : keys(clips, normalize(language))) {
            total += NavigationLanguageData.SECONDS.getOrDefault(key, 0.0);
        }
        return total;
    }

    /** The words the clips say in English or Burmese, for a text-to-speech engine. */
    static String transcript(List<String> clips, String language) {
        List<String> words = new ArrayList<>();
        for (String key : keys(clips, normalize(language))) {
            String text = NavigationLanguageData.TEXT.get(key);
            if (text != null) words.add(text);
        }
        return String.join(" ", words);
    }

    /** Asset names to decode; throws IllegalArgumentException when a recording is missing. */
    static List<String> localize(List<String> clips, String language) {
        String code = normalize(language);
        if (code.equals("zh")) return new ArrayList<>(clips);
        List<String> keys = keys(clips, code);
        for (String key : keys) {
            if (!NavigationLanguageData.TEXT.containsKey(key)) {
                throw new IllegalArgumentException("Missing " + code + " voice recording: " + key);
            }
        }
        return keys;
    }

    private static List<String> keys(List<String> clips, String code) {
        List<String> spelled = new ArrayList<>();
        List<String> numeral = new ArrayList<>();
        for (String clip : clips) {
            if (numeralClip(clip)) {
                numeral.add(clip);
                continue;
            }
            if (!numeral.isEmpty()) {
                number(spelled, chineseValue(numeral));
                numeral.clear();
            }
            if (clip.startsWith("phrases/km_")) {
                long tenths = Long.parseLong(clip.substring("phrases/km_".length()));
                spelled.add("phrases/total");
                number(spelled, tenths / 10);
                spelled.add("num_point");
                number(spelled, tenths % 10);
                spelled.add("phrases/kilometers");
            } else if (clip.startsWith("phrases/duration_") && !clip.equals("phrases/duration_intro")) {
                long minutes = Long.parseLong(clip.substring("phrases/duration_".length()));
                spelled.add("phrases/duration_intro");
                if (minutes >= 60) {
                    number(spelled, minutes / 60);
                    spelled.add("start_hours");
                }
                if (minutes % 60 > 0) {
                    number(spelled, minutes % 60);
                    spelled.add("start_minutes");
                }
            } else {
                spelled.add(clip);
            }
        }
        if (!numeral.isEmpty()) number(spelled, chineseValue(numeral));
        List<String> keys = new ArrayList<>();
        for (String clip : spelled) keys.add("locale/" + code + "/" + clip);
        return keys;
    }

    private static boolean numeralClip(String clip) {
        return clip.startsWith("num_") && !clip.equals("num_point");
    }

    /** Reads a run of Chinese numeral clips such as num_1 num_wan num_2 num_thousand. */
    private static long chineseValue(List<String> numeral) {
        long total = 0;
        long section = 0;
        long digit = -1;
        for (String clip : numeral) {
            String name = clip.substring(4);
            long unit = name.equals("ten") ? 10 : name.equals("hundred") ? 100
                    : name.equals("thousand") ? 1000 : name.equals("wan") ? 10000 : 0;
            if (unit == 0) {
                digit = Long.parseLong(name);
            } else if (unit == 10000) {
                total += (section + Math.max(0, digit)) * 10000;
                section = 0;
                digit = -1;
            } else {
                // 十五 has no digit before ten.
                section += (digit < 0 ? 1 : digit) * unit;
                digit = -1;
            }
        }
        return total + section + Math.max(0, digit);
    }

    /** Spells 0–99 as one clip and larger numbers with hundred and thousand. */
    private static void number(List<String> out, long n) {
        if (n >= 1000) {
            number(out, n / 1000);
            out.add("num_thousand");
            if (n % 1000 > 0) number(out, n % 1000);
        } else if (n >= 100) {
            out.add("num_" + n / 100);
            out.add("num_hundred");
            if (n % 100 > 0) out.add("num_" + n % 100);
        } else {
            out.add("num_" + n);
        }
    }
}
