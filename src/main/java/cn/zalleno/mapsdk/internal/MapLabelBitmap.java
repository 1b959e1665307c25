/*
 * Renders map labels to bitmaps. The text is laid out with StaticLayout and drawn twice on a
 * padded canvas, first as a stroked halo and then as a fill; an icon can be joined to its left.
 * The legacy path wraps text into at most two lines within 132 dp. viewportLabel keeps one line
 * within a width that depends on the mode: it first tries a smaller size and only then ellipsizes.
 * ViewportLabel keeps its layout, so the size it reports matches the bitmap it draws. Colors come
 * from PoiPalette.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

public final class MapLabelBitmap {
  /**
   * Each style sets the text size and halo stroke width, both in dp, the font family, and the
   * contrast passed to PoiPalette.labelColor.
   */
  public enum Style {
    DEFAULT(10.5f, "sans-serif", 2.6f, 4.5d),
    PLACE(12f, "sans-serif-medium", 3.2f, 6d),
    BUILDING(11f, "sans-serif", 3.0f, 5.5d);

    final float size, halo;
    final String font;
    final double contrast;
    Style(float size, String font, float halo, double contrast) {
      this.size = size; this.font = font; this.halo = halo; this.contrast = contrast;
    }
  }

  private MapLabelBitmap() {}

  /**
   * LEGACY uses the two-line layout; STREET and CLOSE use one line capped at 148 and 172 dp.
   */
  public enum ViewportMode { LEGACY, STREET, CLOSE }
  private static final float LEGACY_NAME_WIDTH_DP = 132f;
  private static final float STREET_NAME_WIDTH_DP = 148f;
  private static final float CLOSE_NAME_WIDTH_DP = 172f;

  // Shaped once so size queries and drawing use the same layout.
  public static final class ViewportLabel {
    private final StaticLayout layout;
    private final Style style;
    private final float density;
    private final String variant;
    /**
     * True when the text did not fit at normal size, whether it was then shrunk or ellipsized.
     */
    public final boolean longName;

    private ViewportLabel(StaticLayout layout, Style style, float density, String variant,
        boolean longName) {
      this.layout = layout; this.style = style; this.density = density;
      this.variant = variant; this.longName = longName;
    }
    public String variant() { return variant; }
    /**
     * Width and height add the same padding on each side that paintLabel adds.
     */
    public int width() { return layout.getWidth() + padding(density) * 2; }
    public int height() { return layout.getHeight() + padding(density) * 2; }
    public Bitmap draw(boolean dark, int foreground) {
      return paintLabel(layout, density, dark, foreground, style);
    }
    public Bitmap drawWithIcon(boolean dark, int foreground, Bitmap icon) {
      // The bitmap from draw is recycled inside combine once it has been copied.
      return combine(draw(dark, foreground), density, icon, style);
    }
  }

  public static ViewportLabel viewportLabel(String name, float density, Style style,
      ViewportMode mode) {
    if (mode == ViewportMode.LEGACY) {
      return new ViewportLabel(layout(name, density, style), style, density, "legacy", false);
    }
    // Line breaks become spaces because the layout allows only one line.
    String text = name == null ? "" : name.trim().replace('\n', ' ').replace('\r', ' ');
    boolean close = mode == ViewportMode.CLOSE;
    // STREET at density 2 gives a limit of 296 px.
    int limit = (int) Math.ceil((close ? CLOSE_NAME_WIDTH_DP : STREET_NAME_WIDTH_DP) * density);
    TextPaint normal = labelPaint(style, style.size * density);
    float width = Layout.getDesiredWidth(text, normal);
    // Text that fits gets a layout exactly as wide as its measured width, rounded up.
    if (width <= limit) {
      return new ViewportLabel(shapedLine(text, normal, fitWidth(width)), style, density,
          "normal", false);
    }

    // Prefer a slightly smaller full label over an early ellipsis.
    TextPaint compact = labelPaint(style, Math.max(10f, style.size - 1f) * density);
    width = Layout.getDesiredWidth(text, compact);
    if (width <= limit) {
      return new ViewportLabel(shapedLine(text, compact, fitWidth(width)), style, density,
          "compact", true);
    }
    String variant = close ? "ellipsis-close" : "ellipsis-street";
    // If the compact text still overflows, it is laid out at the full limit and ellipsized at the
    // end.
    return new ViewportLabel(shapedLine(text, compact, limit), style, density, variant, true);
  }

  private static int fitWidth(float desired) {
    // Rounds up so measured text is not clipped, and keeps at least 1 px for empty text.
    return Math.max(1, (int) Math.ceil(desired));
  }

  private static int padding(float density) {
    // Adds 3 dp on each side, rounded up; density 2.75 gives 9 px.
    return (int) Math.ceil(3f * density);
  }

  private static StaticLayout shapedLine(String text, TextPaint paint, int width) {
    StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
        .setMaxLines(1)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setIncludePad(true);
    // The fallback line-spacing setting exists only from Android P on, so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      builder.setUseLineSpacingFromFallbacks(true);
    }
    return builder.build();
  }

  public static Bitmap withIcon(String name, float density, boolean dark, Bitmap icon) {
    // Uses the palette's "place" color when no color is given.
    return withIcon(name, density, dark, icon, PoiPalette.color("place"));
  }

  public static Bitmap withIcon(String name, float density, boolean dark, Bitmap icon, int color) {
    return withIcon(name, density, dark, icon, color, Style.DEFAULT);
  }

  public static Bitmap withIcon(String name, float density, boolean dark, Bitmap icon, int color,
      Style style) {
    Bitmap label = colored(name, density, dark, color, style);
    return combine(label, density, icon, style);
  }

  private static Bitmap combine(Bitmap label, float density, Bitmap icon, Style style) {
    // DEFAULT labels get a 24 dp icon and other styles a 20 dp one.
    int iconSize = Math.round((style == Style.DEFAULT ? 24 : 20) * density);
    int gap = Math.round(3f * density);
    // The icon goes on the left, then the gap, then the label. The height is the taller of the
    // two, and the shorter one is centered vertically.
    Bitmap combined = Bitmap.createBitmap(iconSize + gap + label.getWidth(),
        Math.max(iconSize, label.getHeight()), Bitmap.Config.ARGB_8888);
    combined.setDensity((int) (160f * density));
    Canvas canvas = new Canvas(combined);
    canvas.drawBitmap(icon, null, new Rect(0, (combined.getHeight() - iconSize) / 2,
        iconSize, (combined.getHeight() + iconSize) / 2),
        new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    canvas.drawBitmap(label, iconSize + gap, (combined.getHeight() - label.getHeight()) / 2f, null);
    // The label bitmap is recycled once copied, so a bitmap passed as the label cannot be used
    // again; the icon is left to the caller.
    label.recycle();
    return combined;
  }

  public static Bitmap create(String name, float density, boolean dark) {
    return colored(name, density, dark, 0xFF62718A);
  }

  public static Bitmap colored(String name, float density, boolean dark, int color) {
    return colored(name, density, dark, color, Style.DEFAULT);
  }

  // Measures the same StaticLayout that colored() draws.
  public static int[] measure(String name, float density, Style style) {
    StaticLayout layout = layout(name, density, style);
    int pad = padding(density);
    // Returns the width and height in pixels, padding included.
    return new int[]{layout.getWidth() + pad * 2, layout.getHeight() + pad * 2};
  }

  private static TextPaint labelPaint(Style style, float textSize) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    paint.setTypeface(Typeface.create(style.font, Typeface.NORMAL));
    paint.setTextSize(textSize);
    return paint;
  }

  private static StaticLayout layout(String name, float density, Style style) {
    float textSize = style.size * density;
    TextPaint paint = labelPaint(style, textSize);
    String text = name == null ? "" : name.trim();
    // The width is the text's own width, up to 132 dp (264 px at density 2); longer text wraps to
    // a second line and then ellipsizes.
    float preferred = Math.min(LEGACY_NAME_WIDTH_DP * density, Layout.getDesiredWidth(text, paint));
    int width = fitWidth(preferred);
    return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
        .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(true).build();
  }

  public static Bitmap colored(String name, float density, boolean dark, int color, Style style) {
    return paintLabel(layout(name, density, style), density, dark, color, style);
  }

  private static Bitmap paintLabel(StaticLayout layout, float density, boolean dark,
      int color, Style style) {
    // Changes the layout's own paint in place. Both passes set style and color before drawing, so
    // drawing the same ViewportLabel again gives the same result.
    TextPaint paint = layout.getPaint();
    int pad = padding(density);
    Bitmap bitmap = Bitmap.createBitmap(layout.getWidth() + pad * 2,
        layout.getHeight() + pad * 2, Bitmap.Config.ARGB_8888);
    bitmap.setDensity((int) (160f * density));
    Canvas canvas = new Canvas(bitmap);
    canvas.translate(pad, pad);
    // The halo stroke widens each glyph by half the stroke width on every side, and the fill pass
    // then covers its middle.
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeWidth(style.halo * density);
    // Dark maps get a dark halo. On light maps DEFAULT uses a halo derived from the label color,
    // and the other styles a near-white one.
    paint.setColor(dark ? 0xFF172331 : style == Style.DEFAULT ? PoiPalette.halo(color) : 0xFFFAFBFC);
    layout.draw(canvas);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(PoiPalette.labelColor(color, dark, style.contrast));
    layout.draw(canvas);
    return bitmap;
  }
}
