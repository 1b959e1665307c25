/*
 * Draws the current-position marker: a translucent accent halo, a white disc, and then an accent
 * dot while the heading is unknown or an accent arrow rotated to the heading. heading and theme
 * only store state and invalidate, and onDraw does all drawing from the view's size, so the marker
 * scales to any dimensions. The view starts invisible.
 */
package cn.zalleno.mapsdk.delivery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import cn.zalleno.mapsdk.internal.MapPalette;

/** Position dot, drawn as an arrow once a heading is known. */
final class DeliveryPositionIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    /**
     * NaN means no heading yet, which draws the dot instead of the arrow.
     */
    private float heading = Float.NaN;
    private int accent = MapPalette.navigationAccent(false);

    void theme(boolean night) {
        accent = MapPalette.navigationAccent(night);
        invalidate();
    }

    DeliveryPositionIndicator(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(INVISIBLE);
    }

    void heading(float value) {
        // Float.compare treats NaN as equal to NaN, so repeated unknown headings cause no redraw;
        // == would always report a change.
        if (Float.compare(heading, value) != 0) {
            heading = value;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the smaller side so every circle fits; all shapes are centred on (c, c).
        float size = Math.min(getWidth(), getHeight());
        float c = size / 2f;
        // Keeps the accent's RGB and replaces its alpha with 0x26 to make the translucent halo.
        paint.setColor((accent & 0x00ffffff) | 0x26000000);
        canvas.drawCircle(c, c, size * 0.49f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(c, c, size * 0.36f, paint);
        paint.setColor(accent);
        if (!Float.isFinite(heading)) {
            canvas.drawCircle(c, c, size * 0.25f, paint);
            return;
        }
        canvas.save();
        // Rotates clockwise by the heading in degrees about the centre; heading 0 leaves the tip
        // pointing up.
        canvas.rotate(heading, c, c);
        arrow.reset();
        // Tip near the top, two rear corners at 0.75 of the size, and a notch at 0.63 between
        // them.
        arrow.moveTo(c, size * 0.19f);
        arrow.lineTo(size * 0.73f, size * 0.75f);
        arrow.lineTo(c, size * 0.63f);
        arrow.lineTo(size * 0.27f, size * 0.75f);
        arrow.close();
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
