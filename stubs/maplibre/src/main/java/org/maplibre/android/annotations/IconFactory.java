package org.maplibre.android.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Stand-in for MapLibre's icon factory, whose default marker is one of MapLibre's own drawables. */
public final class IconFactory {
    private static IconFactory instance;
    private final float density;
    private Icon defaultMarker;
    private int nextId;

    private IconFactory(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) instance = new IconFactory(context.getApplicationContext());
        return instance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon("com.mapbox.icons.icon_" + ++nextId, bitmap);
    }

    /** A plain red pin, 27 by 41 dp. */
    public Icon defaultMarker() {
        if (defaultMarker == null) {
            Bitmap pin = Bitmap.createBitmap(Math.round(27 * density), Math.round(41 * density), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(229, 57, 53));
            // Only a circle of the bitmap's width is drawn at its top, the rest transparent;
            // MapLibre's default marker is its pin drawable.
            new Canvas(pin).drawCircle(pin.getWidth() / 2f, pin.getWidth() / 2f, pin.getWidth() / 2f, paint);
            defaultMarker = fromBitmap(pin);
        }
        return defaultMarker;
    }
}
