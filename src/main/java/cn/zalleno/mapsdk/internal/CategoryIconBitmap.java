/*
 * Renders a square bitmap of a disc in the given color with a white outline ring and the given
 * text centered on it in white bold type. Every size scales with the display density passed in.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class CategoryIconBitmap {
  private CategoryIconBitmap() {}

  public static Bitmap create(String text, int color, float density) {
    // The edge is 28 dp in pixels and never less than 1; density 2.75 gives 77 px.
    int size = Math.max(1, Math.round(28f * density));
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    bitmap.setDensity(Math.round(160f * density));
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float center = size / 2f;
    paint.setColor(color);
    canvas.drawCircle(center, center, size * .42f, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2f * density);
    paint.setColor(Color.WHITE);
    canvas.drawCircle(center, center, size * .42f, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    paint.setTextAlign(Paint.Align.CENTER);
    // Counts code points, so one character outside the BMP still gets the larger size.
    paint.setTextSize(size * (text.codePointCount(0, text.length()) > 1 ? .43f : .57f));
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // Moves the baseline so the glyphs' vertical middle sits on the center; with ascent -20 and
    // descent 5 the baseline is center + 7.5.
    canvas.drawText(text, center, center - (metrics.ascent + metrics.descent) / 2f, paint);
    return bitmap;
  }
}
