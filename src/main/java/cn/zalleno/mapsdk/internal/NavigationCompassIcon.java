/*
 * Draws a compass badge on a 36-unit grid scaled to its bounds. The helpers use the icon from
 * UiIconStyle.create, or this drawing when that returns null. mapIcon renders the icon over a
 * white disc into a bitmap. attach makes it a button's left compound drawable, and bind adds a
 * click that passes the negation of the north-up state to the resume callback.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import cn.zalleno.mapsdk.maps.UiIconStyle;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class NavigationCompassIcon extends Drawable {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Stored apart from the paint because every setColor in draw resets the paint's alpha, so draw
   * applies this value through a layer.
   */
  private int alpha = 0xFF;

  public static Drawable mapIcon(Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    // At density 2 the bitmap is 96 px square and the icon bounds run from 12 to 84, giving a 72
    // px icon.
    int size = Math.round(48 * density);
    int inset = Math.round(6 * density);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    // Tagging the bitmap with the display density lets the BitmapDrawable keep this pixel size
    // without rescaling it.
    bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
    Canvas canvas = new Canvas(bitmap);
    Paint surface = new Paint(Paint.ANTI_ALIAS_FLAG);
    surface.setColor(0xFFFFFFFF);
    // The radius is one pixel short of half the size so the anti-aliased edge stays inside the
    // bitmap.
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 1f, surface);
    Drawable icon = UiIconStyle.create(context, "compass", 36);
    if (icon == null) icon = new NavigationCompassIcon();
    icon.setBounds(inset, inset, size - inset, size - inset);
    icon.draw(canvas);
    return new BitmapDrawable(context.getResources(), bitmap);
  }

  public static void attach(Button button) {
    int size = Math.round(36 * button.getResources().getDisplayMetrics().density);
    Drawable icon = UiIconStyle.create(button.getContext(), "compass", 36);
    if (icon == null) icon = new NavigationCompassIcon();
    // setCompoundDrawables uses the bounds exactly as set, so they must be set first; here the
    // icon is 36 dp square.
    icon.setBounds(0, 0, size, size);
    int inset = Math.round(6 * button.getResources().getDisplayMetrics().density);
    button.setText("");
    button.setPadding(inset, 0, inset, 0);
    button.setCompoundDrawablePadding(0);
    button.setCompoundDrawables(icon, null, null, null);
  }

  public static void bind(Button button, BooleanSupplier northUp, Consumer<Boolean> resume) {
    attach(button);
    // A click asks to resume with the opposite orientation: while north-up is on, resume receives
    // false.
    button.setOnClickListener(v -> resume.accept(!northUp.getAsBoolean()));
  }

  @Override public void draw(Canvas canvas) {
    // A layer carrying the alpha fades the overlapping fills and strokes as one image, so the
    // arrows do not show through the disc.
    if (alpha < 0xFF) {
      canvas.saveLayerAlpha(getBounds().left, getBounds().top, getBounds().right,
          getBounds().bottom, alpha);
    } else {
      canvas.save();
    }
    canvas.translate(getBounds().left, getBounds().top);
    // Maps the 36-unit design grid onto any bounds; with 72 px bounds, each unit draws as 2 px.
    canvas.scale(getBounds().width() / 36f, getBounds().height() / 36f);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFF8FAFC);
    canvas.drawCircle(18, 18, 16, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.2f);
    paint.setColor(0xFFDCE3EC);
    canvas.drawCircle(18, 18, 14.5f, paint);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setColor(0xFFA6B3C5);
    canvas.drawLine(5, 18, 7, 18, paint);
    canvas.drawLine(29, 18, 31, 18, paint);
    canvas.drawLine(18, 29, 18, 31, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFE77065);
    paint.setTextSize(7);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    paint.setTextAlign(Paint.Align.CENTER);
    canvas.drawText("N", 18, 10, paint);
    Path north = new Path();
    north.moveTo(18, 11.5f);
    north.lineTo(13.5f, 20);
    north.lineTo(18, 18.5f);
    north.lineTo(22.5f, 20);
    north.close();
    canvas.drawPath(north, paint);
    paint.setColor(0xFF607998);
    Path south = new Path();
    south.moveTo(18, 27);
    south.lineTo(13.5f, 20);
    south.lineTo(18, 21.5f);
    south.lineTo(22.5f, 20);
    south.close();
    canvas.drawPath(south, paint);
    paint.setColor(0xFFFFFFFF);
    canvas.drawCircle(18, 20, 1.6f, paint);
    canvas.restore();
  }

  @Override public void setAlpha(int alpha) {
    this.alpha = alpha;
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override public void setColorFilter(ColorFilter filter) {
    paint.setColorFilter(filter);
    invalidateSelf();
  }

  /**
   * Translucent because the corners outside the drawn circle stay transparent.
   */
  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
