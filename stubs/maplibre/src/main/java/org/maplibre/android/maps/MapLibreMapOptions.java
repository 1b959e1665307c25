package org.maplibre.android.maps;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for MapLibre's map options (the real one reads styled attributes from MapLibre's R). */
public class MapLibreMapOptions {
    private boolean textureMode;
    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;

    public static MapLibreMapOptions createFromAttributes(Context context) {
        return new MapLibreMapOptions();
    }

    public static MapLibreMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        return new MapLibreMapOptions();
    }

    public MapLibreMapOptions textureMode(boolean value) { textureMode = value; return this; }
    public MapLibreMapOptions logoEnabled(boolean value) { logoEnabled = value; return this; }
    public MapLibreMapOptions attributionEnabled(boolean value) { attributionEnabled = value; return this; }
    public boolean getTextureMode() { return textureMode; }
    public boolean getLogoEnabled() { return logoEnabled; }
    public boolean getAttributionEnabled() { return attributionEnabled; }
}
