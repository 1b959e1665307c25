/*
 * Supplies three lookups for point-of-interest categories, each a switch on the same category key
 * string: a hex colour, a one-character label, and an SVG path-data outline. Keys are matched
 * exactly and case-sensitively. Any key outside the listed set gets the same result as "place" in
 * every lookup, so no lookup returns null. draw is the only method that paints: it reconfigures
 * the caller's Paint and centres the label from glyph in a size-by-size square. A per-thread map
 * of Path objects is also declared.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only holder. Each lookup depends on nothing but the key, and a null key makes the string
 * switch throw NullPointerException before any case is tested.
 */
public final class PoiIconVectors {

    /**
     * Private so the class cannot be instantiated, since all members are static.
     */
    private PoiIconVectors() {
    }

    /**
     * withInitial gives each thread its own HashMap, created lazily on that thread's first get(),
     * so no map is ever shared between threads.
     */
    private static final ThreadLocal<Map<String, Path>> CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * Returns a #rrggbb hex colour string. Colours are not unique per key: school and parking both
     * yield #2563eb, and toilet, airport, transit, gym and train all yield #0284c7.
     */
    public static String color(String key) {
        // Arrow-form switch expression: each case yields exactly one value with no fall-through,
        // and the default arm makes it exhaustive.
        return switch (key) {
            case "restaurant" -> "#f97316";
            case "hotel" -> "#0f766e";
            case "shopping" -> "#db2777";
            case "parking" -> "#2563eb";
            case "toilet" -> "#0284c7";
            case "bank" -> "#b7791f";
            case "pharmacy" -> "#16a34a";
            case "charging" -> "#16a34a";
            case "carwash" -> "#0891b2";
            case "library" -> "#7c3aed";
            case "government" -> "#7c3aed";
            case "police" -> "#1d4ed8";
            case "fire" -> "#dc2626";
            case "hospital" -> "#e53935";
            case "school" -> "#2563eb";
            case "airport" -> "#0284c7";
            case "worship" -> "#b45309";
            case "attraction" -> "#059669";
            case "fuel" -> "#475569";
            case "cafe" -> "#92400e";
            case "entertainment" -> "#c026d3";
            case "company" -> "#475569";
            case "transit" -> "#0284c7";
            case "gym" -> "#0284c7";
            case "sport" -> "#0891b2";
            case "park" -> "#15803d";
            case "residential" -> "#6366f1";
            case "shop" -> "#ea580c";
            case "village" -> "#4d7c0f";
            case "laundry" -> "#0891b2";
            case "repair" -> "#64748b";
            case "parcel" -> "#b45309";
            case "factory" -> "#64748b";
            case "bakery" -> "#d97706";
            case "dessert" -> "#db2777";
            case "hair" -> "#8b5cf6";
            case "beauty" -> "#ec4899";
            case "wellness" -> "#0d9488";
            case "train" -> "#0284c7";
            case "night_market" -> "#d97706";
            case "bar" -> "#9333ea";
            case "ktv" -> "#db2777";
            case "nightclub" -> "#7c3aed";
            case "cinema" -> "#7c3aed";
            case "temple" -> "#b45309";
            case "place" -> "#64748b";
            // Any key not listed above gets the same value as place, repair and factory, so a
            // misspelt key silently yields this colour instead of failing.
            default -> "#64748b";
        };
    }

    /**
     * Returns a one-character label: the Latin letter P for parking, and a single CJK character
     * for every other listed key, which draw renders at 57 percent of the icon size. Labels are
     * not unique: carwash and laundry return the same character.
     */
    public static String glyph(String key) {
        return switch (key) {
            case "restaurant" -> "餐";   // 餐
            case "hotel" -> "宿";        // 宿
            case "shopping" -> "购";     // 购
            case "parking" -> "P";
            case "toilet" -> "厕";       // 厕
            case "bank" -> "银";         // 银
            case "pharmacy" -> "药";     // 药
            case "charging" -> "电";     // 电
            case "carwash" -> "洗";      // 洗
            case "library" -> "书";      // 书
            case "government" -> "政";   // 政
            case "police" -> "警";       // 警
            case "fire" -> "消";         // 消
            case "hospital" -> "医";     // 医
            case "school" -> "学";       // 学
            case "airport" -> "航";      // 航
            case "worship" -> "宗";      // 宗
            case "attraction" -> "景";   // 景
            case "fuel" -> "油";         // 油
            case "cafe" -> "咖";         // 咖
            case "entertainment" -> "娱";// 娱
            case "company" -> "企";      // 企
            case "transit" -> "车";      // 车
            case "gym" -> "健";          // 健
            case "sport" -> "体";        // 体
            case "park" -> "园";         // 园
            case "residential" -> "住";  // 住
            case "shop" -> "店";         // 店
            case "village" -> "寨";      // 寨
            case "laundry" -> "洗";      // 洗
            case "repair" -> "修";       // 修
            case "parcel" -> "邮";       // 邮
            case "factory" -> "厂";      // 厂
            case "bakery" -> "焙";       // 焙
            case "dessert" -> "甜";      // 甜
            case "hair" -> "发";         // 发
            case "beauty" -> "美";       // 美
            case "wellness" -> "养";     // 养
            case "train" -> "铁";        // 铁
            case "night_market" -> "市"; // 市
            case "bar" -> "酒";          // 酒
            case "ktv" -> "歌";          // 歌
            case "nightclub" -> "舞";    // 舞
            case "cinema" -> "影";       // 影
            case "temple" -> "寺";       // 寺
            case "place" -> "点";        // 点
            // Unlisted keys get the same label as place, matching the fallback in color().
            default -> "点";
        };
    }

    /**
     * Paints the label for key centred in the square from (0,0) to (size,size) in the canvas's
     * current coordinates, so its position comes from any transform already applied to the canvas.
     * The Paint stays set to white fill, bold sans-serif, centre alignment and the new text size
     * after return, so a shared Paint keeps these settings for whatever uses it next.
     */
    public static void draw(Canvas canvas, Paint paint, String key, float size) {
        // 使用汉字图标 - 只在中心绘制
        paint.setStyle(Paint.Style.FILL);
        // White is fixed here and color(key) is not consulted, so this method draws only the
        // label, never a background.
        paint.setColor(Color.WHITE);
        // Typeface.create runs on every call, with the same fixed family and style each time.
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // Text size scales with the icon: size 40 gives 22.8 px and size 24 gives 13.68 px.
        paint.setTextSize(size * 0.57f);
        // With CENTER alignment, the x passed to drawText is the label's horizontal midpoint, so
        // size/2 centres it horizontally.
        paint.setTextAlign(Paint.Align.CENTER);
        // drawText takes a baseline y, not a midpoint, so the label is shifted by half of
        // ascent+descent, using metrics read after the text size is set (ascent is negative).
        // Example: size 40 with ascent -20 and descent 6 gives y = 20 - (-14)/2 = 27, so the text
        // spans 7 to 33 and its middle lands at 20.
        Paint.FontMetrics fm = paint.getFontMetrics();
        // 绘制汉字在中心
        canvas.drawText(glyph(key), size / 2.0f, size / 2.0f - (fm.ascent + fm.descent) / 2.0f, paint);
    }

    /**
     * Returns the outline for a key as an SVG path-data string, mixing absolute upper-case and
     * relative lower-case commands, with several subpaths each started by M or m.
     */
    private static String data(String key) {
        return switch (key) {
            case "restaurant" -> "M3 2v7c0 1.1.9 2 2 2h4a2 2 0 0 0 2-2V2 M7 2v20 M21 15V2a5 5 0 0 0-5 5v6c0 1.1.9 2 2 2h3Zm0 0v7";
            case "hotel" -> "M2 20v-8a2 2 0 0 1 2-2h16a2 2 0 0 1 2 2v8 M4 10V6a2 2 0 0 1 2-2h12a2 2 0 0 1 2 2v4 M12 4v6 M2 18h20";
            case "shopping" -> "M6 2 3 6v14a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2V6l-3-4Z M3 6h18 M16 10a4 4 0 0 1-8 0";
            // parking, carwash, transit and laundry build rounded rectangles from explicit q
            // (quadratic curve) corners, not arc commands.
            case "parking" -> "M5 3h14q2 0 2 2v14q0 2 -2 2h-14q-2 0 -2 -2v-14q0 -2 2 -2Z M9 17V7h4a3 3 0 0 1 0 6H9";
            case "toilet" -> "M10 4 8 6 M17 19v2 M2 12h20 M7 19v2 M9 5 7.621 3.621A2.121 2.121 0 0 0 4 5v12a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-5";
            // bank, government and temple return identical strings, so changing one outline leaves
            // the other two unchanged and each must be edited separately.
            case "bank" -> "M3 22L21 22 M6 18L6 11 M10 18L10 11 M14 18L14 11 M18 18L18 11 M12 L2 L20 L7 L4 L7Z";
            case "library" -> "M12 7v14 M3 18a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1h5a4 4 0 0 1 4 4 4 4 0 0 1 4-4h5a1 1 0 0 1 1 1v13a1 1 0 0 1-1 1h-6a3 3 0 0 0-3 3 3 3 0 0 0-3-3z";
            case "pharmacy" -> "m10.5 20.5 10-10a4.95 4.95 0 1 0-7-7l-10 10a4.95 4.95 0 1 0 7 7Z m8.5 8.5 7 7";
            case "charging" -> "M6.3 20.3a2.4 2.4 0 0 0 3.4 0L12 18l-6-6-2.3 2.3a2.4 2.4 0 0 0 0 3.4Z m2 22 3-3 M7.5 13.5 10 11 M10.5 16.5 13 14 m18 3-4 4h6l-4 4";
            case "carwash" -> "m21 8-2 2-1.5-3.7A2 2 0 0 0 15.646 5H8.4a2 2 0 0 0-1.903 1.257L5 10 3 8 M7 14h.01 M17 14h.01 M5 10h14q2 0 2 2v4q0 2 -2 2h-14q-2 0 -2 -2v-4q0 -2 2 -2Z M5 18v2 M19 18v2";
            case "hospital" -> "M12 6v4 M14 14h-4 M14 18h-4 M14 8h-4 M18 12h2a2 2 0 0 1 2 2v6a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2v-9a2 2 0 0 1 2-2h2 M18 22V4a2 2 0 0 0-2-2H8a2 2 0 0 0-2 2v18";
            case "school" -> "M21.42 10.922a1 1 0 0 0-.019-1.838L12.83 5.18a2 2 0 0 0-1.66 0L2.6 9.08a1 1 0 0 0 0 1.832l8.57 3.908a2 2 0 0 0 1.66 0z M22 10v6 M6 12.5V16a6 3 0 0 0 12 0v-3.5";
            case "government" -> "M3 22L21 22 M6 18L6 11 M10 18L10 11 M14 18L14 11 M18 18L18 11 M12 L2 L20 L7 L4 L7Z";
            case "police" -> "M20 13c0 5-3.5 7.5-7.66 8.95a1 1 0 0 1-.67-.01C7.5 20.5 4 18 4 13V6a1 1 0 0 1 1-1c2 0 4.5-1.2 6.24-2.72a1.17 1.17 0 0 1 1.52 0C14.51 3.81 17 5 19 5a1 1 0 0 1 1 1z m9 12 2 2 4-4";
            case "fire" -> "M8.5 14.5A2.5 2.5 0 0 0 11 12c0-1.38-.5-2-1-3-1.072-2.143-.224-4.054 2-6 .5 2.5 2 4.9 4 6.5 2 1.6 3 3.5 3 5.5a7 7 0 1 1-14 0c0-1.153.433-2.294 1-3a2.5 2.5 0 0 0 2.5 2.5z";
            case "airport" -> "M17.8 19.2 16 11l3.5-3.5C21 6 21.5 4 21 3c-1-.5-3 0-4.5 1.5L13 8 4.8 6.2c-.5-.1-.9.1-1.1.5l-.3.5c-.2.5-.1 1 .3 1.3L9 12l-2 3H4l-1 1 3 2 2 3 1-1v-3l3-2 3.5 5.3c.3.4.8.5 1.3.3l.5-.2c.4-.3.6-.7.5-1.2z";
            case "worship" -> "M10 9h4 M12 7v5 M14 22v-4a2 2 0 0 0-4 0v4 M18 22V5.618a1 1 0 0 0-.553-.894l-4.553-2.277a2 2 0 0 0-1.788 0L6.553 4.724A1 1 0 0 0 6 5.618V22 m18 7 3.447 1.724a1 1 0 0 1 .553.894V20a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V9.618a1 1 0 0 1 .553-.894L6 7";
            // A full circle is written as two arc commands, each sweeping half of it, because an
            // SVG arc whose start and end points coincide draws nothing.
            case "attraction" -> "M14.5 4h-5L7 7H4a2 2 0 0 0-2 2v9a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V9a2 2 0 0 0-2-2h-3l-2.5-3z M9 13a3 3 0 1 0 6 0a3 3 0 1 0 -6 0";
            case "fuel" -> "M3 22L15 22 M4 9L14 9 M14 22V4a2 2 0 0 0-2-2H6a2 2 0 0 0-2 2v18 M14 13h2a2 2 0 0 1 2 2v2a2 2 0 0 0 2 2a2 2 0 0 0 2-2V9.83a2 2 0 0 0-.59-1.42L18 5";
            case "cafe" -> "M10 2v2 M14 2v2 M16 8a1 1 0 0 1 1 1v8a4 4 0 0 1-4 4H7a4 4 0 0 1-4-4V9a1 1 0 0 1 1-1h14a4 4 0 1 1 0 8h-1 M6 2v2";
            case "entertainment" -> "M10 11h.01 M14 6h.01 M18 6h.01 M6.5 13.1h.01 M22 5c0 9-4 12-6 12s-6-3-6-12c0-2 2-3 6-3s6 1 6 3 M17.4 9.9c-.8.8-2 .8-2.8 0 M10.1 7.1C9 7.2 7.7 7.7 6 8.6c-3.5 2-4.7 3.9-3.7 5.6 4.5 7.8 9.5 8.4 11.2 7.4.9-.5 1.9-2.1 1.9-4.7 M9.1 16.5c.3-1.1 1.4-1.7 2.4-1.4";
            case "company" -> "M6 22V4a2 2 0 0 1 2-2h8a2 2 0 0 1 2 2v18Z M6 12H4a2 2 0 0 0-2 2v6a2 2 0 0 0 2 2h2 M18 9h2a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2h-2 M10 6h4 M10 10h4 M10 14h4 M10 18h4";
            case "transit" -> "M4 6 2 7 M10 6h4 m22 7-2-1 M6 3h12q2 0 2 2v12q0 2 -2 2h-12q-2 0 -2 -2v-12q0 -2 2 -2Z M4 11h16 M8 15h.01 M16 15h.01 M6 19v2 M18 21v-2";
            case "gym" -> "M14.4 14.4 9.6 9.6 M18.657 21.485a2 2 0 1 1-2.829-2.828l-1.767 1.768a2 2 0 1 1-2.829-2.829l6.364-6.364a2 2 0 1 1 2.829 2.829l-1.768 1.767a2 2 0 1 1 2.828 2.829z m21.5 21.5-1.4-1.4 M3.9 3.9 2.5 2.5 M6.404 12.768a2 2 0 1 1-2.829-2.829l1.768-1.767a2 2 0 1 1-2.828-2.829l2.828-2.828a2 2 0 1 1 2.829 2.828l1.767-1.768a2 2 0 1 1 2.829 2.829z";
            case "sport" -> "M11.1 7.1a16.55 16.55 0 0 1 10.9 4 M12 12a12.6 12.6 0 0 1-8.7 5 M16.8 13.6a16.55 16.55 0 0 1-9 7.5 M20.7 17a12.8 12.8 0 0 0-8.7-5 13.3 13.3 0 0 1 0-10 M6.3 3.8a16.55 16.55 0 0 0 1.9 11.5 M2 12a10 10 0 1 0 20 0a10 10 0 1 0 -20 0";
            case "park" -> "M10 10v.2A3 3 0 0 1 8.9 16H5a3 3 0 0 1-1-5.8V10a3 3 0 0 1 6 0Z M7 16v6 M13 19v3 M12 19h8.3a1 1 0 0 0 .7-1.7L18 14h.3a1 1 0 0 0 .7-1.7L16 9h.2a1 1 0 0 0 .8-1.7L13 3l-1.4 1.5";
            // residential and village share one identical outline string, as do shop and
            // night_market below.
            case "residential" -> "M15 21v-8a1 1 0 0 0-1-1h-4a1 1 0 0 0-1 1v8 M3 10a2 2 0 0 1 .709-1.528l7-5.999a2 2 0 0 1 2.582 0l7 5.999A2 2 0 0 1 21 10v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z";
            case "shop" -> "m2 7 4.41-4.41A2 2 0 0 1 7.83 2h8.34a2 2 0 0 1 1.42.59L22 7 M4 12v8a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-8 M15 22v-4a2 2 0 0 0-2-2h-2a2 2 0 0 0-2 2v4 M2 7h20 M22 7v3a2 2 0 0 1-2 2a2.7 2.7 0 0 1-1.59-.63.7.7 0 0 0-.82 0A2.7 2.7 0 0 1 16 12a2.7 2.7 0 0 1-1.59-.63.7.7 0 0 0-.82 0A2.7 2.7 0 0 1 12 12a2.7 2.7 0 0 1-1.59-.63.7.7 0 0 0-.82 0A2.7 2.7 0 0 1 8 12a2.7 2.7 0 0 1-1.59-.63.7.7 0 0 0-.82 0A2.7 2.7 0 0 1 4 12a2 2 0 0 1-2-2V7";
            case "village" -> "M15 21v-8a1 1 0 0 0-1-1h-4a1 1 0 0 0-1 1v8 M3 10a2 2 0 0 1 .709-1.528l7-5.999a2 2 0 0 1 2.582 0l7 5.999A2 2 0 0 1 21 10v9a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z";
            case "laundry" -> "M3 6h3 M17 6h.01 M5 2h14q2 0 2 2v16q0 2 -2 2h-14q-2 0 -2 -2v-16q0 -2 2 -2Z M7 13a5 5 0 1 0 10 0a5 5 0 1 0 -10 0 M12 18a2.5 2.5 0 0 0 0-5 2.5 2.5 0 0 1 0-5";
            case "repair" -> "M14.7 6.3a1 1 0 0 0 0 1.4l1.6 1.6a1 1 0 0 0 1.4 0l3.77-3.77a6 6 0 0 1-7.94 7.94l-6.91 6.91a2.12 2.12 0 0 1-3-3l6.91-6.91a6 6 0 0 1 7.94-7.94l-3.76 3.76z";
            case "parcel" -> "M11 21.73a2 2 0 0 0 2 0l7-4A2 2 0 0 0 21 16V8a2 2 0 0 0-1-1.73l-7-4a2 2 0 0 0-2 0l-7 4A2 2 0 0 0 3 8v8a2 2 0 0 0 1 1.73z M12 22V12 m3.3 7 7.703 4.734a2 2 0 0 0 1.994 0L20.7 7 m7.5 4.27 9 5.15";
            case "factory" -> "M2 20a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V8l-7 5V8l-7 5V4a2 2 0 0 0-2-2H4a2 2 0 0 0-2 2Z M17 18h1 M12 18h1 M7 18h1";
            // The replace call runs on every lookup of this key and rewrites the substring
            // 1.710-.5 to 1.71-.5 before returning, so callers receive text that differs from the
            // literal.
            case "bakery" -> "m4.6 13.11 5.79-3.21c1.89-1.05 4.79 1.78 3.71 3.71l-3.22 5.81C8.8 23.16.79 15.23 4.6 13.11Z m10.5 9.5-1-2.29C9.2 6.48 8.8 6 8 6H4.5C2.79 6 2 6.5 2 8.5a7.71 7.71 0 0 0 2 4.83 M8 6c0-1.55.24-4-2-4-2 0-2.5 2.17-2.5 4 m14.5 13.5 2.29 1c.73.3 1.21.7 1.21 1.5v3.5c0 1.710-.5 2.5-2.5 2.5a7.71 7.71 0 0 1-4.83-2 M18 16c1.55 0 4-.24 4 2 0 2-2.17 2.5-4 2.5".replace("1.710-.5", "1.71-.5");
            // This string and the wellness one chain subpaths without spaces (as in 6m-4
            // 4h8m-4-3v3M5.14), which SVG path grammar accepts because each command letter starts
            // a new segment.
            case "dessert" -> "M12 17c5 0 8-2.69 8-6H4c0 3.31 3 6 8 6m-4 4h8m-4-3v3M5.14 11a3.5 3.5 0 1 1 6.71 0 M12.14 11a3.5 3.5 0 1 1 6.71 0 M15.5 6.5a3.5 3.5 0 1 0-7 0";
            case "hair" -> "M3 6a3 3 0 1 0 6 0a3 3 0 1 0 -6 0 M8.12 8.12 12 12 M20 4 8.12 15.88 M3 18a3 3 0 1 0 6 0a3 3 0 1 0 -6 0 M14.8 14.8 20 20";
            case "beauty" -> "M9.937 15.5A2 2 0 0 0 8.5 14.063l-6.135-1.582a.5.5 0 0 1 0-.962L8.5 9.936A2 2 0 0 0 9.937 8.5l1.582-6.135a.5.5 0 0 1 .963 0L14.063 8.5A2 2 0 0 0 15.5 9.937l6.135 1.581a.5.5 0 0 1 0 .964L15.5 14.063a2 2 0 0 0-1.437 1.437l-1.582 6.135a.5.5 0 0 1-.963 0z M20 3v4 M22 5h-4 M4 17v2 M5 18H3";
            case "wellness" -> "M12 5a3 3 0 1 1 3 3m-3-3a3 3 0 1 0-3 3m3-3v1M9 8a3 3 0 1 0 3 3M9 8h1m5 0a3 3 0 1 1-3 3m3-3h-1m-2 3v-1 M10 8a2 2 0 1 0 4 0a2 2 0 1 0 -4 0 M12 10v12 M12 22c4.2 0 7-1.667 7-5-4.2 0-7 1.667-7 5Z M12 22c-4.2 0-7-1.667-7-5 4.2 0 7 1.667 7 5Z";
            case "train" -> "M8 3.1V7a4 4 0 0 0 8 0V3.1 m9 15-1-1 m15 15 1-1 M9 19c-2.8 0-5-2.2-5-5v-4a8 8 0 0 1 16 0v4c0 2.8-2.2 5-5 5Z m8 19-2 3 m16 19 2 3";
            case "night_market" -> "m2 7 4.41-4.41A2 2 0 0 1 7.83 2h8.34a2 2 0 0 1 1.42.59L22 7 M4 12v8a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2v-8 M15 22v-4a2 2 0 0 0-2-2h-2a2 2 0 0 0-2 2v4 M2 7h20 M22 7v3a2 2 0 0 1-2 2a2.7 2.7 0 0 1-1.59-.63.7.7 0 0 0-.82 0A2.7 2.7 0 0 1 16 12a2.7 2.7 0 0 1-1.59-.63.7.7 0 0 0-.82 0A2.7 2.7 0 0 1 12 12a2.7 2.7 0 0 1-1.59-.63.7.7 0 0 0-.82 0A2.7 2.7 0 0 1 8 12a2.7 2.7 0 0 1-1.59-.63.7.7 0 0 0-.82 0A2.7 2.7 0 0 1 4 12a2 2 0 0 1-2-2V7";
            case "bar" -> "M8 22h8 M7 10h10 M12 15v7 M12 15a5 5 0 0 0 5-5c0-2-.5-4-2-8H9c-1.5 4-2 6-2 8a5 5 0 0 0 5 5Z";
            case "ktv" -> "m11 7.601-5.994 8.19a1 1 0 0 0 .1 1.298l.817.818a1 1 0 0 0 1.314.087L15.09 12 M16.5 21.174C15.5 20.5 14.372 20 13 20c-2.058 0-3.928 2.356-6 2-2.072-.356-2.775-3.369-1.5-4.5 M11 7a5 5 0 1 0 10 0a5 5 0 1 0 -10 0";
            case "nightclub" -> "M12 3a6 6 0 0 0 9 9 9 9 0 1 1-9-9 M20 3v4 M22 5h-4";
            case "cinema" -> "M20.2 6 3 11l-.9-2.4c-.3-1.1.3-2.2 1.3-2.5l13.5-4c1.1-.3 2.2.3 2.5 1.3Z m6.2 5.3 3.1 3.9 m12.4 3.4 3.1 4 M3 11h18v8a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2Z";
            case "temple" -> "M3 22L21 22 M6 18L6 11 M10 18L10 11 M14 18L14 11 M18 18L18 11 M12 L2 L20 L7 L4 L7Z";
            case "place" -> "M20 10c0 4.993-5.539 10.193-7.399 11.799a1 1 0 0 1-1.202 0C9.539 20.193 4 14.993 4 10a8 8 0 0 1 16 0 M9 10a3 3 0 1 0 6 0a3 3 0 1 0 -6 0";
            // Unlisted keys get the place outline, consistent with the colour and label fallbacks.
            default -> "M20 10c0 4.993-5.539 10.193-7.399 11.799a1 1 0 0 1-1.202 0C9.539 20.193 4 14.993 4 10a8 8 0 0 1 16 0 M9 10a3 3 0 1 0 6 0a3 3 0 1 0 -6 0";
        };
    }
}
