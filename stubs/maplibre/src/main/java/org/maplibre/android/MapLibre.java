package org.maplibre.android;

import android.content.Context;

/**
 * Stand-in for MapLibre's entry point, whose real class starts the native engine and file source.
 * Keeps only the application context.
 */
public final class MapLibre {
    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) {
        this.context = context;
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre(context.getApplicationContext());
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }
}
