package org.maplibre.android.style.sources;

import android.graphics.Bitmap;

import org.maplibre.android.geometry.LatLngQuad;

/** Stand-in for MapLibre's image source: its corners and a copy of its image, as the renderer keeps. */
public class ImageSource extends Source {
    private final LatLngQuad coordinates;
    private final Bitmap image;

    public ImageSource(String id, LatLngQuad coordinates, Bitmap bitmap) {
        super(id);
        this.coordinates = coordinates;
        this.image = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
