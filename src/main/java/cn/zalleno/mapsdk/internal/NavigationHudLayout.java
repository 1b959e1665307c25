/*
 * Positions the HUD views given to bind by rewriting their FrameLayout params inside onMeasure,
 * then lets FrameLayout measure them. Bind does not add the views as children, and place skips any
 * null view. The layout switches between portrait and landscape, and the top card's measured
 * height sets where the speed view and controls go.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class NavigationHudLayout extends FrameLayout {
  private View top;
  private View bottom;
  private View speed;
  private View controls;
  private View progress;
  private View retry;
  private View credit;

  public NavigationHudLayout(Context context) {
    super(context);
  }

  public void bind(View top, View bottom, View speed, View controls, View progress, View retry, View credit) {
    this.top = top;
    this.bottom = bottom;
    this.speed = speed;
    this.controls = controls;
    this.progress = progress;
    this.retry = retry;
    this.credit = credit;
    requestLayout();
  }

  @Override protected void onMeasure(int ws, int hs) {
    int w = MeasureSpec.getSize(ws) - getPaddingLeft() - getPaddingRight();
    int h = MeasureSpec.getSize(hs) - getPaddingTop() - getPaddingBottom();
    boolean landscape = w > h;
    // In landscape the card takes 52% of the width, kept within 320 to 380 dp and the inset width;
    // at density 2 and w 2000, 1040 px is capped at 760.
    int width = landscape
        ? Math.min(w - dp(28), Math.min(dp(380), Math.max(dp(320), Math.round(w * .52f))))
        : w - dp(28);
    int cardHeight = dp(96);
    if (top != null) {
      top.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(Math.max(dp(96), h - dp(120)), MeasureSpec.AT_MOST));
      cardHeight = Math.max(cardHeight, top.getMeasuredHeight());
    }
    place(top, width, cardHeight, Gravity.TOP | Gravity.LEFT, 14, 14, 0, 0);
    place(bottom, width, dp(88), Gravity.BOTTOM | Gravity.LEFT, 14, 0, 0, 18);
    // place takes dp, so the card's pixel height is converted back before adding 30 dp, which
    // places the speed view below the card in portrait.
    place(speed, dp(84), dp(84), Gravity.TOP | (landscape ? Gravity.RIGHT : Gravity.LEFT), 18,
        landscape ? 14 : Math.round(cardHeight / getResources().getDisplayMetrics().density) + 30, 18, 0);
    boolean compact = landscape || h < dp(580);
    // Non-compact controls are centred vertically, but never less than 130 dp below the top of the
    // card's height.
    int controlsTop = Math.max((h - dp(160)) / 2, cardHeight + dp(130));
    place(controls, dp(48), dp(160),
        compact ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : Gravity.TOP | Gravity.LEFT, 14,
        compact ? 0 : Math.round(controlsTop / getResources().getDisplayMetrics().density),
        compact ? 76 : 0, 0);
    place(progress, dp(7), Math.max(dp(24), Math.min(dp(360), h - dp(260))),
        Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 18, 0);
    place(credit, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT,
        8, 0, 0, 112);
    // In landscape the retry view starts right of the card, past the card's 14 dp margin on each
    // side.
    place(retry, landscape ? Math.min(dp(220), w - width - dp(56)) : width, dp(48),
        Gravity.BOTTOM | Gravity.LEFT,
        landscape ? Math.round((width + dp(28)) / getResources().getDisplayMetrics().density) : 14,
        0, 0, landscape ? 18 : 148);
    // Runs after the params change so FrameLayout measures the children at their new sizes.
    super.onMeasure(ws, hs);
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void place(View view, int width, int height, int gravity, int left, int top, int right, int bottom) {
    if (view == null) return;
    LayoutParams p = (LayoutParams) view.getLayoutParams();
    // Leaves matching params alone, because setLayoutParams requests another layout, and that
    // would repeat on every measure pass.
    if (p != null && p.width == width && p.height == height && p.gravity == gravity &&
        p.leftMargin == dp(left) && p.topMargin == dp(top) && p.rightMargin == dp(right) &&
        p.bottomMargin == dp(bottom)) return;
    p = new LayoutParams(width, height, gravity);
    p.setMargins(dp(left), dp(top), dp(right), dp(bottom));
    view.setLayoutParams(p);
  }
}
