package org.maplibre.android.maps;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for MapLibre's map options (the real one reads styled attributes from MapLibre's R).
 * The stand-in draws nothing, so the drawing options have nothing to change.
 */
public class MapLibreMapOptions {
    public static MapLibreMapOptions createFromAttributes(Context context) {
        return new MapLibreMapOptions();
    }

    public static MapLibreMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        return new MapLibreMapOptions();
    }

    public MapLibreMapOptions textureMode(boolean value) { return this; }
    public MapLibreMapOptions logoEnabled(boolean value) { return this; }
    public MapLibreMapOptions attributionEnabled(boolean value) { return this; }
}
