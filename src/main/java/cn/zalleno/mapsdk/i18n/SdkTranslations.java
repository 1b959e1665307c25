package cn.zalleno.mapsdk.i18n;

import java.util.HashMap;
import java.util.Map;

/**
 * English and Burmese for the SDK's Chinese text. Each value holds the Burmese text at index 0 and
 * the English text at index 1; a template keeps the %s placeholders of its key, in order.
 */
final class SdkTranslations {
    private SdkTranslations() {}

    static final Map<String, String[]> VALUES = new HashMap<>();

    private static void put(String chinese, String burmese, String english) {
        VALUES.put(chinese, new String[] {burmese, english});
    }

    static {
        put("正在启动导航", "လမ်းညွှန်မှု စတင်နေသည်", "Starting navigation");
    }
}
