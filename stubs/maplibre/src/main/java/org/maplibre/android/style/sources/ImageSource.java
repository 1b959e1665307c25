package org.maplibre.android.style.sources;

import android.graphics.Bitmap;

import org.maplibre.android.geometry.LatLngQuad;

/** Stand-in for MapLibre's image source: its corners and a copy of its image. */
public class ImageSource extends Source {
    private LatLngQuad coordinates;
    private Bitmap image;

    public ImageSource(String id, LatLngQuad coordinates, Bitmap bitmap) {
        super(id);
        this.coordinates = coordinates;
        setImage(bitmap);
    }

    public final void setImage(Bitmap bitmap) { image = bitmap.copy(Bitmap.Config.ARGB_8888, false); }
    public final void setCoordinates(LatLngQuad value) { coordinates = value; }
    public LatLngQuad getCoordinates() { return coordinates; }
    public Bitmap getImage() { return image; }
}
