/*
 * Reads localized category titles and group names from catalog rows, and maps icon keys to
 * one-character glyphs. The Context overloads only resolve the UI language and then call the
 * String versions.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CategoryMetadata {
    private CategoryMetadata() {
    }

    /**
     * Matches each row's value exactly and case-sensitively. Returns null when items is null or no
     * row matches.
     */
    public static JSONObject find(JSONArray items, String value) {
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && value.equals(item.optString("value"))) {
                    return item;
                }
            }
        }
        return null;
    }

    public static String label(Context context, JSONObject item, String fallback) {
        return label(SdkUiText.language(context), item, fallback);
    }

    public static String group(Context context, JSONObject item, String fallback) {
        return group(SdkUiText.language(context), item, fallback);
    }

    public static String label(String language, JSONObject item, String fallback) {
        return localized(language, item, "titles", "label", fallback);
    }
    public static String group(String language, JSONObject item, String fallback) {
        return localized(language, item, "groupTitles", "group", fallback);
    }
    /**
     * Prefers the trimmed per-language entry in field. If that entry is absent or blank, it uses
     * the plain field, or fallback when there is no row. The result passes through
     * SdkLanguage.text for the normalized language.
     */
    private static String localized(String requested, JSONObject item, String field, String plain, String fallback) {
        String language = SdkLanguage.normalize(requested);
        if (item == null) return SdkLanguage.text(language, fallback);
        JSONObject titles = item.optJSONObject(field);
        String title = titles == null ? "" : titles.optString(language, "").trim();
        return title.isEmpty() ? SdkLanguage.text(language, item.optString(plain, fallback)) : title;
    }

    /**
     * Several keys share one glyph, such as hospital and pharmacy. Any key not listed gets the
     * default filled circle.
     */
    public static String glyph(String key) {
        switch (key) {
            case "hospital": case "pharmacy": return "✚";
            case "restaurant": case "fire": return "♨";
            case "cafe": return "☕";
            case "bank": return "$";
            case "parking": return "P";
            case "hotel": case "residential": return "⌂";
            case "shopping": case "shop": case "night_market": return "▦";
            case "school": return "▣";
            case "police": return "★";
            case "entertainment": case "ktv": return "♫";
            case "transit": return "↗";
            case "company": case "government": return "▥";
            case "attraction": return "◎";
            case "park": case "wellness": return "♧";
            case "worship": return "◇";
            case "hair": return "✂";
            case "beauty": return "✿";
            case "nightclub": return "☾";
            case "sport": case "gym": return "◉";
            default: return "●";
        }
    }
}
