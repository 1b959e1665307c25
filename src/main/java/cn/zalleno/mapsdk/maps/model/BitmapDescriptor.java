package cn.zalleno.mapsdk.maps.model;

import android.graphics.Bitmap;

/**
 * Immutable ARGB bitmap used for marker icons.
 *
 * <p>{@link #getBitmap()} returns a copy. Instances duplicate input pixels to stay valid after
 * caller recycling.</p>
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("Usable bitmap required");
        }
        // Copies so the caller may recycle its own bitmap afterwards without invalidating this
        // descriptor.
        this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Returns an ARGB_8888 copy of the bitmap. */
    public Bitmap getBitmap() {
        // Each call allocates a new copy that the caller owns and may recycle.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
