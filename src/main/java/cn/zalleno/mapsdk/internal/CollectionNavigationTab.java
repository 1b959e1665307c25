/*
 * A clickable tab view that stacks a tinted icon over a single-line caption. The tab itself
 * carries the content description, and both children are hidden from accessibility so the caption
 * is announced once. `update` sets the selected state, recolors the caption and icon, and rebuilds
 * the rounded highlight background. The constructor ends with `update(false)`, so a new tab starts
 * unselected.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

final class CollectionNavigationTab extends LinearLayout {
  private final ImageView icon;
  private final TextView label;

  CollectionNavigationTab(Context context, String text, String iconName) {
    super(context);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    setClickable(true);
    setFocusable(true);
    setContentDescription(text);
    icon = new ImageView(context);
    icon.setScaleType(ImageView.ScaleType.CENTER);
    icon.setImageDrawable(CollectionUi.icon(context, iconName, 0xFF748398, 22));
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(icon, new LayoutParams(dp(22), dp(22)));
    label = CollectionUi.text(context, text, 11, 0xFF748398, false);
    label.setGravity(Gravity.CENTER);
    label.setSingleLine(true);
    label.setHorizontallyScrolling(false);
    label.setEllipsize(TextUtils.TruncateAt.END);
    label.setPadding(dp(2), 0, dp(2), 0);
    label.setIncludeFontPadding(false);
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // The caption shrinks from 11sp down to 9sp in 1sp steps before the end ellipsis is used.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label, 9, 11, 1,
        TypedValue.COMPLEX_UNIT_SP);
    LayoutParams position = new LayoutParams(LayoutParams.MATCH_PARENT, dp(20));
    position.topMargin = dp(2);
    addView(label, position);
    update(false);
  }

  private int dp(int value) {
    return CollectionUi.dp(getContext(), value);
  }

  /**
   * Call this for every tab whenever the selection changes. Only the tab passed true gets the
   * accent color and filled highlight.
   */
  void update(boolean selected) {
    setSelected(selected);
    int color = selected ? 0xFF246FE5 : 0xFF748398;
    label.setTextColor(color);
    // Tints through the drawable set in the constructor, so the icon and caption always share a
    // color.
    icon.getDrawable().setTint(color);
    android.graphics.drawable.Drawable shape =
        CollectionUi.surface(getContext(), selected ? 0xFFEAF2FF : 0, 12, 0);
    android.graphics.drawable.Drawable inset =
        new android.graphics.drawable.InsetDrawable(shape, dp(12), dp(4), dp(12), dp(4));
    setBackground(new android.graphics.drawable.RippleDrawable(
        android.content.res.ColorStateList.valueOf(0x18246FE5), inset, null));
    // `setBackground` can apply the inset drawable's padding to the view. Zeroing it keeps the
    // icon and caption where the layout puts them.
    setPadding(0, 0, 0, 0);
  }
}
