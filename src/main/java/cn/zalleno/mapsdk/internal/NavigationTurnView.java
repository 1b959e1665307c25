/*
 * Draws a maneuver icon in place of the text of a TextView whose text is a single arrow glyph.
 * onDraw maps the glyph to a maneuver name and draws the matching UiIconStyle artwork centered
 * when one exists. Otherwise it strokes its own vector arrow in the current text color. Unknown
 * glyphs show the straight arrow.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cn.zalleno.mapsdk.maps.UiIconStyle;

public final class NavigationTurnView extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String artworkSymbol;
    private Drawable artwork;

    public NavigationTurnView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * super.onDraw is not called, so the glyph text itself is never painted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) * .64f;
        if (size <= 0) return;
        String symbol = getText().toString();
        // Artwork is looked up only when the text changes. A null result is cached as well, so the
        // vector fallback stays in use until the glyph changes.
        if (!symbol.equals(artworkSymbol)) {
            artworkSymbol = symbol;
            String slug = switch (symbol) {
                case "↶" -> "uturn";
                case "↰" -> "left";
                case "↱" -> "right";
                case "↖" -> "bend_left";
                case "↗" -> "bend_right";
                case "↘" -> "rear_right";
                case "↙" -> "rear_left";
                case "◎" -> "arrived";
                case "…" -> "wait";
                default -> "straight";
            };
            artwork = UiIconStyle.create(getContext(), "maneuver:" + slug, 40);
        }
        if (artwork != null) {
            // Artwork fills 85% of the smaller side, larger than the 64% used for the vector
            // arrow.
            int artworkSize = Math.round(Math.min(getWidth(), getHeight()) * .85f);
            int x = (getWidth() - artworkSize) / 2;
            int y = (getHeight() - artworkSize) / 2;
            artwork.setBounds(x, y, x + artworkSize, y + artworkSize);
            artwork.draw(canvas);
            return;
        }
        int saved = canvas.save();
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // Vector paths use a 24-unit box, so the 2.6 stroke scales with the view.
        canvas.scale(size / 24f, size / 24f);
        paint.setColor(getCurrentTextColor());
        String glyph = getText().toString();
        Path path = new Path();
        if ("◎".equals(glyph)) {
            canvas.drawCircle(12, 12, 8, paint);
            canvas.drawCircle(12, 12, 3, paint);
        } else if ("…".equals(glyph)) {
            canvas.drawCircle(12, 12, 8, paint);
            path.moveTo(12, 7); path.lineTo(12, 12); path.lineTo(16, 12);
            canvas.drawPath(path, paint);
        } else if ("↶".equals(glyph)) {
            path.moveTo(18, 21); path.lineTo(18, 8);
            path.cubicTo(18, 1, 6, 1, 6, 8); path.lineTo(6, 15);
            path.moveTo(2, 11); path.lineTo(6, 15); path.lineTo(10, 11);
            canvas.drawPath(path, paint);
        } else if ("↱".equals(glyph) || "↰".equals(glyph)) {
            // A left turn reuses the right-turn path, mirrored across the box's vertical center
            // line.
            if ("↰".equals(glyph)) {
                canvas.translate(24, 0);
                canvas.scale(-1, 1);
            }
            path.moveTo(7, 21); path.lineTo(7, 10);
            path.quadTo(7, 7, 10, 7); path.lineTo(21, 7);
            path.moveTo(16, 2); path.lineTo(21, 7); path.lineTo(16, 12);
            canvas.drawPath(path, paint);
        } else {
            // Diagonal glyphs rotate the straight up arrow about the center; any other glyph draws
            // it unrotated.
            if ("↖".equals(glyph)) canvas.rotate(-45, 12, 12);
            else if ("↗".equals(glyph)) canvas.rotate(45, 12, 12);
            else if ("↘".equals(glyph)) canvas.rotate(135, 12, 12);
            else if ("↙".equals(glyph)) canvas.rotate(-135, 12, 12);
            path.moveTo(12, 21); path.lineTo(12, 3);
            path.moveTo(5, 10); path.lineTo(12, 3); path.lineTo(19, 10);
            canvas.drawPath(path, paint);
        }
        canvas.restoreToCount(saved);
    }
}
