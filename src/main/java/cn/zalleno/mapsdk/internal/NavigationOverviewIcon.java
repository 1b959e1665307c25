/*
 * Supplies the navigation overview button's icon. attach() uses the styled "overview" icon when
 * UiIconStyle provides one, and otherwise this fallback: a stroked outline of four corner brackets
 * around a zigzag line, drawn in a 24-unit box. The icon sits alone as the button's start
 * drawable, sized 22 dp.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import cn.zalleno.mapsdk.maps.UiIconStyle;

public final class NavigationOverviewIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Path coordinates live in a 24 by 24 space; draw() scales them to the bounds, so the stroke
     * width scales too.
     */
    private NavigationOverviewIcon(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        path.moveTo(8, 3); path.lineTo(3, 3); path.lineTo(3, 8);
        path.moveTo(16, 3); path.lineTo(21, 3); path.lineTo(21, 8);
        path.moveTo(3, 16); path.lineTo(3, 21); path.lineTo(8, 21);
        path.moveTo(16, 21); path.lineTo(21, 21); path.lineTo(21, 16);
        path.moveTo(8, 15); path.lineTo(11, 9); path.lineTo(16, 13);
    }

    public static void attach(Button button, int color) {
        float density = button.getResources().getDisplayMetrics().density;
        Drawable icon = UiIconStyle.create(button.getContext(), "overview", 22);
        // The color is used only by the fallback drawable.
        if (icon == null) icon = new NavigationOverviewIcon(color);
        // A 22 dp icon with 13 dp side padding: at density 2 that is 44 px and 26 px.
        int size = Math.round(22 * density);
        int padding = Math.round(13 * density);
        icon.setBounds(0, 0, size, size);
        button.setText("");
        button.setPadding(padding, 0, padding, 0);
        button.setCompoundDrawablePadding(0);
        button.setCompoundDrawablesRelative(icon, null, null, null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Save and restore keep the translate and scale from leaking into later drawing.
        int saved = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        canvas.drawPath(path, paint);
        canvas.restoreToCount(saved);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
