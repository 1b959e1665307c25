/*
 * Draws a rounded track with a fitted label and a draggable handle. Touch events move offset, and
 * onDraw paints the handle at that offset. On release the handle snaps back, and if it passed 88%
 * of its travel the view plays haptic feedback and runs the callback once. An accessibility click
 * runs the callback directly.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/** Slide-to-unlock strip that runs the callback once the handle is dragged across. */
public final class RecordingSlideUnlock extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Runnable unlocked;
    /**
     * offset is the handle's displacement in pixels, and start is the x where the touch went down.
     */
    private float offset, start; private boolean dragging;
    public RecordingSlideUnlock(Context context, Runnable unlocked) {
        super(context); this.unlocked = unlocked;
        setContentDescription(SdkUiText.text(context, "向右滑动，解锁操作"));
        setFocusable(true);
    }
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    /**
     * Handle travel in pixels, at least 1 on tiny views. For example, width 300, height 56 and
     * density 2 give 300 − 56 − 16 = 228.
     */
    private float travel() { return Math.max(1, getWidth() - getHeight() - dp(8)); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float height = getHeight();
        paint.setColor(0xFFEDF2F7); canvas.drawRoundRect(dp(2), dp(2), getWidth() - dp(2),
                height - dp(2), height / 2, height / 2, paint);
        paint.setColor(0xFF61738A); paint.setTextSize(dp(13)); paint.setTextAlign(Paint.Align.CENTER);
        String label = SdkUiText.text(getContext(), "向右滑动，解锁操作");
        float available = getWidth() - height - dp(20);
        // Shrinks the label one pixel at a time until it fits beside the handle or reaches 9 dp.
        // The size is reset to 13 dp on each draw.
        while (paint.measureText(label) > available && paint.getTextSize() > dp(9))
            paint.setTextSize(paint.getTextSize() - 1);
        // Centred in the space right of the handle and vertically on its line box.
        canvas.drawText(label, (getWidth() + height) / 2 - dp(4), (height - paint.ascent()
                - paint.descent()) / 2, paint);
        paint.setColor(0xFF1268E5);
        float left = dp(4) + offset;
        // The handle is a rounded square (height − 8 dp) wide, starting 4 dp in and shifted by
        // offset.
        canvas.drawRoundRect(left, dp(4), left + height - dp(8), height - dp(4), height / 2, height / 2, paint);
        paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
        paint.setStrokeCap(Paint.Cap.ROUND); float x = left + height / 2 - dp(4), y = height / 2;
        Path arrow = new Path();
        arrow.moveTo(x - dp(4), y - dp(6)); arrow.lineTo(x + dp(2), y); arrow.lineTo(x - dp(4), y + dp(6));
        // Restores FILL so the next draw's track and handle are filled.
        canvas.drawPath(arrow, paint); paint.setStyle(Paint.Style.FILL);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle can start an unlock drag.
                dragging = event.getX() <= getHeight() + dp(8); start = event.getX();
                // Stops scrolling parents from taking over the drag. Returning true claims the
                // gesture even when the touch misses the handle.
                if (dragging) getParent().requestDisallowInterceptTouchEvent(true); return true;
            case MotionEvent.ACTION_MOVE:
                // The handle follows the finger relative to the down point, clamped to [0,
                // travel].
                if (dragging) { offset = Math.max(0, Math.min(travel(), event.getX() - start)); invalidate(); }
                return true;
            case MotionEvent.ACTION_UP:
                // Completion needs 88% of the travel, for example 200.64 px of 228. The handle
                // snaps back either way.
                boolean complete = dragging && offset >= travel() * .88f; dragging = false;
                offset = 0; invalidate();
                if (complete) { performHapticFeedback(HapticFeedbackConstants.CONFIRM); unlocked.run(); }
                return true;
            case MotionEvent.ACTION_CANCEL: dragging = false; offset = 0; invalidate(); return true;
        }
        return true;
    }
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo node) {
        super.onInitializeAccessibilityNodeInfo(node);
        node.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.ACTION_CLICK, getContentDescription()));
    }
    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        // An accessibility click unlocks without any drag.
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            unlocked.run(); return true;
        }
        return super.performAccessibilityAction(action, args);
    }
}
