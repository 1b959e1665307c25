/*
 * Draws the glyphs used by delivery controls and turn guidance. setKind maps each kind to an asset
 * name for UiIconStyle.create and also rebuilds a stroked fallback path on a 24-unit grid. draw
 * uses the illustration when one exists; otherwise it scales the path to the bounds and mirrors
 * the left-hand maneuvers. beside attaches a new icon as the leading compound drawable of a
 * TextView.
 */
package cn.zalleno.mapsdk.delivery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cn.zalleno.mapsdk.maps.UiIconStyle;

import java.util.Locale;

final class DeliveryIcon extends Drawable {
    enum Kind { LOCATION, OVERVIEW, EXIT, CLOSE, REFRESH, PLUS, MINUS, PIN, CLOCK, ROUTE, WAIT, ARRIVED,
        STRAIGHT, LEFT, RIGHT, UTURN, REAR_LEFT, REAR_RIGHT, FORK_LEFT, FORK_RIGHT, BEND_LEFT, BEND_RIGHT }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Context context;
    /**
     * sizeDp is passed to UiIconStyle.create; size is the pixel side used for the initial bounds
     * and the intrinsic size, e.g. 24dp at density 2 gives 48px.
     */
    private final int sizeDp, size;
    private Kind kind;
    private Drawable illustration;
    DeliveryIcon(Context context, Kind initial, int color, int sizeDp) {
        this.context = context; this.sizeDp = sizeDp;
        size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        // The stroke width is in grid units because draw scales the canvas, so lines get thicker
        // as the bounds grow.
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        // kind is still null here, so the first setKind call never returns early.
        setKind(initial); setBounds(0, 0, size, size);
    }
    void setColor(int color) { paint.setColor(color); invalidateSelf(); }
    void setKind(Kind value) {
        // Setting the same kind again skips the asset lookup and the path rebuild.
        if (kind == value) return; kind = value;
        String asset;
        switch (value) {
            case LOCATION: asset = "locate"; break;
            case OVERVIEW: asset = "overview"; break;
            case EXIT: asset = "exit"; break;
            case CLOSE: asset = "close"; break;
            case REFRESH: asset = "refresh"; break;
            case PLUS: asset = "plus"; break;
            case MINUS: asset = "minus"; break;
            case PIN: asset = "pin"; break;
            // CLOCK and WAIT share one asset, but their fallback paths below differ.
            case CLOCK: case WAIT: asset = "clock"; break;
            case ROUTE: asset = "route"; break;
            case ARRIVED: asset = "check"; break;
            // Turn kinds map to a lower-cased "maneuver:" name, e.g. REAR_LEFT becomes
            // "maneuver:rear_left", so left and right variants ask for separate assets.
            default: asset = "maneuver:" + value.name().toLowerCase(Locale.ROOT);
        }
        // When this yields null, draw falls back to the path built below; the path is rebuilt in
        // either case.
        illustration = UiIconStyle.create(context, asset, sizeDp);
        // Clears the previous kind's contours before the new ones are added.
        path.rewind();
        switch (kind) {
            case LOCATION: case WAIT:
                path.addCircle(12, 12, 6, Path.Direction.CW);
                line(12, 2, 12, 5); line(12, 19, 12, 22); line(2, 12, 5, 12); line(19, 12, 22, 12);
                if (kind == Kind.LOCATION) path.addCircle(12, 12, 2, Path.Direction.CW);
                else { line(12, 8, 12, 12); line(12, 12, 15, 14); } break;
            case OVERVIEW:
                path.moveTo(8, 3); path.lineTo(3, 3); path.lineTo(3, 8);
                path.moveTo(16, 3); path.lineTo(21, 3); path.lineTo(21, 8);
                path.moveTo(3, 16); path.lineTo(3, 21); path.lineTo(8, 21);
                path.moveTo(16, 21); path.lineTo(21, 21); path.lineTo(21, 16);
                line(8, 15, 11, 9); line(11, 9, 16, 13); break;
            case EXIT: path.moveTo(10, 4); path.lineTo(4, 4); path.lineTo(4, 20); path.lineTo(10, 20);
                line(10, 12, 21, 12); path.moveTo(17, 8); path.lineTo(21, 12); path.lineTo(17, 16); break;
            case CLOSE: line(6, 6, 18, 18); line(6, 18, 18, 6); break;
            case REFRESH: path.moveTo(20, 10); path.cubicTo(18, 2, 7, 2, 4, 9);
                path.moveTo(16, 10); path.lineTo(20, 10); path.lineTo(20, 6);
                path.moveTo(4, 14); path.cubicTo(6, 22, 17, 22, 20, 15);
                path.moveTo(8, 14); path.lineTo(4, 14); path.lineTo(4, 18); break;
            // PLUS has no break, so it falls into MINUS and gets both bars, forming a cross.
            case PLUS: line(12, 5, 12, 19);
            case MINUS: line(5, 12, 19, 12); break;
            case PIN: path.moveTo(12, 22); path.cubicTo(9, 18, 4, 14, 4, 9);
                path.cubicTo(4, -1, 20, -1, 20, 9); path.cubicTo(20, 14, 15, 18, 12, 22);
                path.addCircle(12, 9, 2.5f, Path.Direction.CW); break;
            case CLOCK: path.addCircle(12, 12, 9, Path.Direction.CW); line(12, 6, 12, 12); line(12, 12, 16, 14); break;
            case ROUTE: path.addCircle(5, 18, 2, Path.Direction.CW); path.addCircle(19, 6, 2, Path.Direction.CW);
                path.moveTo(7, 18); path.lineTo(16, 18); path.cubicTo(22, 18, 22, 12, 16, 12);
                path.lineTo(8, 12); path.cubicTo(2, 12, 2, 6, 8, 6); path.lineTo(17, 6); break;
            case ARRIVED: line(6, 22, 6, 3); path.moveTo(6, 3); path.lineTo(20, 3); path.lineTo(17, 8);
                path.lineTo(20, 13); path.lineTo(6, 13); break;
            case STRAIGHT: line(12, 21, 12, 3); path.moveTo(5, 10); path.lineTo(12, 3); path.lineTo(19, 10); break;
            // LEFT and RIGHT share one right-turning shape; draw flips it for the left variants.
            case LEFT: case RIGHT: path.moveTo(7, 21); path.lineTo(7, 12); path.quadTo(7, 7, 12, 7);
                path.lineTo(21, 7); path.moveTo(16, 2); path.lineTo(21, 7); path.lineTo(16, 12); break;
            case UTURN: path.moveTo(18, 21); path.lineTo(18, 8); path.cubicTo(18, 0, 6, 0, 6, 8);
                path.lineTo(6, 16); path.moveTo(2, 12); path.lineTo(6, 16); path.lineTo(10, 12); break;
            case FORK_LEFT: case FORK_RIGHT: path.moveTo(7, 21); path.lineTo(7, 15); path.lineTo(20, 3);
                path.moveTo(12, 3); path.lineTo(20, 3); path.lineTo(20, 11); break;
            case BEND_LEFT: case BEND_RIGHT: path.moveTo(5, 21); path.cubicTo(5, 10, 10, 5, 20, 5);
                path.moveTo(15, 1); path.lineTo(20, 5); path.lineTo(16, 11); break;
            case REAR_LEFT: case REAR_RIGHT: path.moveTo(5, 21); path.lineTo(5, 9); path.cubicTo(5, 2, 14, 2, 16, 9);
                path.lineTo(20, 18); path.moveTo(13, 15); path.lineTo(20, 18); path.lineTo(22, 11); break;
        }
        invalidateSelf();
    }
    /**
     * Each call starts a new contour, so separate strokes are not joined to the previous point.
     */
    private void line(float x1, float y1, float x2, float y2) { path.moveTo(x1, y1); path.lineTo(x2, y2); }
    @Override public void draw(Canvas canvas) {
        if (illustration != null) {
            // The bounds are copied on every draw so the illustration follows later setBounds
            // calls.
            illustration.setBounds(getBounds());
            illustration.draw(canvas);
            return;
        }
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds, e.g. 48px bounds scale everything by 2.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        if (kind == Kind.LEFT || kind == Kind.REAR_LEFT || kind == Kind.FORK_LEFT || kind == Kind.BEND_LEFT) {
            // Translating by 24 and then flipping x maps x to 24 - x, so an arrow tip at x=21
            // lands at x=3.
            canvas.translate(24, 0); canvas.scale(-1, 1);
        }
        canvas.drawPath(path, paint);
        // Undoes the translate, scale and flip before the caller keeps drawing.
        canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) {
        if (illustration != null) illustration.setAlpha(alpha);
        paint.setAlpha(alpha); invalidateSelf();
    }
    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter); invalidateSelf();
    }
    /**
     * Stroked glyphs leave most pixels transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    static void beside(TextView view, Kind kind, int color, int sizeDp) {
        view.setCompoundDrawablesRelative(new DeliveryIcon(view.getContext(), kind, color, sizeDp), null, null, null);
        // A 5dp gap between icon and text; DeliveryActionButton includes this padding in its
        // content width.
        view.setCompoundDrawablePadding(Math.round(5 * view.getResources().getDisplayMetrics().density));
    }
}
