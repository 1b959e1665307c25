/*
 * Loads a JSON asset of marker artwork once per process into a lazily created singleton and
 * answers lookups from it. key maps a category value or a raw icon name to an icon key. color and
 * bitmap read that icon's entry, an array whose first element is a color string and second is
 * Base64 image data. bitmap decodes that data and scales it to 28 dp.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapMarkerArt {
  private static final String ASSET = "map-marker-art.json";
  /**
   * Volatile so the unlocked first read in get sees a fully built instance.
   */
  private static volatile MapMarkerArt instance;
  private final JSONObject categories, aliases, icons;

  private MapMarkerArt(JSONObject root) {
    categories = root.optJSONObject("categories");
    aliases = root.optJSONObject("aliases");
    icons = root.optJSONObject("icons");
  }

  public static MapMarkerArt get(Context context) {
    // The fast path skips the lock; the locked section checks again so only one thread reads the
    // asset.
    MapMarkerArt value = instance;
    if (value != null) return value;
    synchronized (MapMarkerArt.class) {
      if (instance != null) return instance;
      try (InputStream input = context.getAssets().open(ASSET);
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        instance = new MapMarkerArt(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
      } catch (Exception e) {
        // Fall back to empty artwork when the asset cannot be read or parsed.
        Log.w("ZallenoMapMarkers", "Embedded map artwork unavailable", e);
        // With an empty root all three tables are null, so key returns "" and color and bitmap
        // return their fallbacks.
        instance = new MapMarkerArt(new JSONObject());
      }
      return instance;
    }
  }

  public String key(String categoryScheme, String value, String rawIcon, boolean building) {
    if (icons == null) return "";
    JSONObject schemeRules = categories.optJSONObject(categoryScheme);
    // The category scheme is tried first with the normalized value, so " Cafe " looks up "cafe".
    String key = schemeRules == null ? "" : schemeRules.optString(normalize(value));
    String icon = normalize(rawIcon);
    // Non-building lookups then try the alias table, using the icon name itself when it has no
    // alias.
    if (key.isEmpty() && !building) key = aliases.optString(icon, icon);
    // Returns a key only when it names an icon; any other result becomes "".
    return icons.has(key) ? key : "";
  }

  public int color(String key, int fallback) {
    JSONArray item = icons == null ? null : icons.optJSONArray(key);
    return item == null ? fallback : Color.parseColor(item.optString(0));
  }

  public Bitmap bitmap(String key, float density) {
    JSONArray item = icons == null ? null : icons.optJSONArray(key);
    if (item == null) return null;
    byte[] bytes = Base64.decode(item.optString(1), Base64.DEFAULT);
    // decodeByteArray returns null for bytes it cannot read, and bitmap then returns null.
    Bitmap icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (icon == null) return null;
    int size = Math.max(1, Math.round(28f * density));
    Bitmap sized = Bitmap.createScaledBitmap(icon, size, size, true);
    // createScaledBitmap can return the same bitmap when its size already matches, so the source
    // is recycled only when a new one was made.
    if (sized != icon) icon.recycle();
    sized.setDensity(Math.round(160f * density));
    return sized;
  }

  private static String normalize(String value) {
    // Locale.ROOT keeps the lowercasing the same whatever the device locale.
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }
}
