package cn.zalleno.mapsdk.maps;

import android.graphics.Bitmap;

/**
 * Supplies place icons. Return a new software bitmap of at most 512x512 that the SDK may recycle,
 * or null for the built-in icon. Called on the main thread and on the map's prepare thread.
 */
public interface PlaceIconProvider {
    Bitmap createIcon(String category, String glyph, int tint, float scale, boolean night);
}
