/*
 * Maps category keys to a one-character badge glyph and a hex fill color, and renders a 64×64 SVG
 * circle badge from a glyph and a color. glyph and color each fall back to a default for null or
 * unknown keys, and generateGlyph uses the category glyph when it can or else derives one from a
 * label. svg runs both validators before formatting, so caller text reaches the markup only as
 * letters, digits and a hex color.
 */
package cn.zalleno.mapstyle;

import java.util.Locale;

/** Category icon glyphs and colors, and a small SVG badge built from a validated glyph and color. */
public final class CategoryIconDesign {
  private CategoryIconDesign() {}

  /**
   * Null becomes "" before the switch, because switching on a null String throws. Null and unknown
   * keys then take the default, which is the same glyph as "place"; laundry and carwash also share
   * a glyph.
   */
  public static String glyph(String key) {
    return switch (key == null ? "" : key) {
      case "restaurant" -> "\u9910";
      case "hotel" -> "\u5bbf";
      case "shopping" -> "\u8d2d";
      case "cafe" -> "\u5496";
      case "bar" -> "\u9152";
      case "wellness" -> "\u517b";
      case "bakery" -> "\u7119";
      case "dessert" -> "\u751c";
      case "night_market" -> "\u5e02";
      case "parking" -> "P";
      case "bank" -> "\u94f6";
      case "pharmacy" -> "\u836f";
      case "toilet" -> "\u5395";
      case "fuel" -> "\u6cb9";
      case "charging" -> "\u7535";
      case "transit" -> "\u8f66";
      case "airport" -> "\u822a";
      case "train" -> "\u94c1";
      case "hospital" -> "\u533b";
      case "police" -> "\u8b66";
      case "fire" -> "\u6d88";
      case "government" -> "\u653f";
      case "worship" -> "\u5b97";
      case "temple" -> "\u5bfa";
      case "school" -> "\u5b66";
      case "library" -> "\u4e66";
      case "beauty" -> "\u7f8e";
      case "hair" -> "\u53d1";
      case "laundry" -> "\u6d17";
      case "carwash" -> "\u6d17";
      case "repair" -> "\u4fee";
      case "parcel" -> "\u90ae";
      case "sport" -> "\u4f53";
      case "gym" -> "\u5065";
      case "entertainment" -> "\u5a31";
      case "cinema" -> "\u5f71";
      case "ktv" -> "\u6b4c";
      case "nightclub" -> "\u821e";
      case "attraction" -> "\u666f";
      case "park" -> "\u56ed";
      case "residential" -> "\u4f4f";
      case "company" -> "\u4f01";
      case "factory" -> "\u5382";
      case "village" -> "\u5be8";
      case "shop" -> "\u5e97";
      case "place" -> "\u70b9";
      default -> "\u70b9";
    };
  }

  /**
   * Keys are grouped so that each group shares one color; null, unmatched keys and "place" all get
   * the default.
   */
  public static String color(String key) {
    return switch (key == null ? "" : key) {
      case "restaurant", "bakery", "dessert", "cafe", "night_market" -> "#ff8c1a";
      case "hotel" -> "#7950f2";
      case "shopping", "shop" -> "#b646e8";
      case "bank" -> "#12a1a9";
      case "toilet" -> "#6c8bbc";
      case "fuel", "charging" -> "#f47725";
      case "transit", "airport", "train", "parking" -> "#2586ea";
      case "hospital", "pharmacy" -> "#f24778";
      case "police" -> "#2979e8";
      case "fire" -> "#f26444";
      case "government" -> "#7664ce";
      case "school", "library" -> "#079bc2";
      case "beauty", "hair", "bar", "ktv", "nightclub", "entertainment", "cinema" -> "#eb4cb0";
      case "laundry", "repair", "carwash" -> "#398ec6";
      case "parcel" -> "#00a57a";
      case "wellness", "gym" -> "#14ab8f";
      case "sport" -> "#159fc9";
      case "park", "attraction" -> "#25b64a";
      case "factory","village","residential","company" -> "#6482ce";
      case "worship", "temple" -> "#a57544";
      default -> "#5c84c3";
    };
  }

  public static String validateGlyph(String value) {
    var glyph = value == null ? "" : value.trim();
    // Code points are counted rather than chars, so a supplementary character counts once. Blank
    // input passes as "" because zero code points trip neither check.
    var length = glyph.codePointCount(0, glyph.length());
    if (length > 2 || glyph.codePoints().anyMatch(point -> !Character.isLetterOrDigit(point)))
      throw new IllegalArgumentException("图标文字须为 1–2 个文字或数字");
    return glyph;
  }

  public static String validateColor(String value) {
    var color = value == null ? "" : value.trim();
    // Empty input is returned as ""; anything else must be '#' plus six hex digits, and " #FF8C1A
    // " becomes "#ff8c1a".
    if (!color.isEmpty() && !color.matches("#[0-9a-fA-F]{6}"))
      throw new IllegalArgumentException("请选择六位颜色值");
    return color.toLowerCase(Locale.ROOT);
  }

  public static String generateGlyph(String label, String key) {
    // "place" is skipped because it maps to the same glyph as the default, which lets the label
    // supply one instead.
    if (key != null && !key.isBlank() && !key.equals("place")) return glyph(key);
    var value = label == null ? "" : label.trim();
    // An empty label yields code point 0, which is neither letter nor digit, so it takes the fixed
    // fallback; a label of " berlin" gives "B".
    var first = value.isEmpty() ? 0 : value.codePointAt(0);
    return Character.isLetterOrDigit(first) ? new String(Character.toChars(Character.toUpperCase(first))) : "点";
  }

  public static String svg(String glyph, String color) {
    glyph = validateGlyph(glyph);
    color = validateColor(color);
    // Both validators accept empty values, so emptiness is rejected here.
    if (glyph.isEmpty() || color.isEmpty())
      throw new IllegalArgumentException("图标文字和颜色不能为空");
    var size = glyph.codePointCount(0, glyph.length()) == 1 ? 34 : 25;

    return """
        <svg xmlns="http://www.w3.org/2000/svg" width="64" height="64" viewBox="0 0 64 64"><circle cx="32" cy="32" r="28" fill="%s" stroke="white" stroke-width="4"/><text x="32" y="32" dy=".35em" text-anchor="middle" font-family="sans-serif" font-weight="bold" font-size="%d" fill="white">%s</text></svg>"""
        .formatted(color, size, glyph);
  }
}
