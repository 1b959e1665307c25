/*
 * Wraps MapLibre's map view so the MapLibre singleton is initialised before the view is built. The
 * logo and attribution are turned off both in the construction options and again once the map is
 * ready.
 */
package cn.zalleno.mapsdk.maps.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import org.maplibre.android.MapLibre;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;

/** MapLibre map view with the logo and attribution disabled. */
public final class MapSurface extends MapView {
    /**
     * Runs inside the super-constructor argument because nothing may execute before super(...),
     * and MapLibre must be initialised first.
     */
    private static Context initialize(Context context) {
        MapLibre.getInstance(context);
        return context;
    }

    public MapSurface(Context context) {
        // Programmatic construction defaults to texture mode.
        this(context, true);
    }

    public MapSurface(Context context, boolean textureMode) {
        super(initialize(context), MapLibreMapOptions.createFromAttributes(context)
                .textureMode(textureMode).logoEnabled(false).attributionEnabled(false));
    }

    public MapSurface(Context context, AttributeSet attrs) {
        // Inflated surfaces always use texture mode.
        super(initialize(context), MapLibreMapOptions.createFromAttributes(context, attrs)
                .textureMode(true).logoEnabled(false).attributionEnabled(false));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the logo and attribution hidden once the map is ready.
        getMapAsync(map -> {
            map.getUiSettings().setLogoEnabled(false);
            map.getUiSettings().setAttributionEnabled(false);
        });
    }
}
