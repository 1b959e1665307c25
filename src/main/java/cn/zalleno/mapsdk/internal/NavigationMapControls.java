/*
 * Builds a vertical column of three round 48 dp image buttons for zoom in, zoom out and locate.
 * Each has a localized description from SdkLanguage and a tag for lookup, and setNight restyles
 * all three for day or night.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.zalleno.mapsdk.R;
import cn.zalleno.mapsdk.i18n.SdkLanguage;

public final class NavigationMapControls extends LinearLayout {
  public final ImageButton zoomIn;
  public final ImageButton zoomOut;
  public final ImageButton locate;

  public NavigationMapControls(Context context, String language) {
    super(context);
    setOrientation(VERTICAL);
    setTag("zx-navigation-tools");
    zoomIn = button(R.drawable.ic_map_zoom_in,
        SdkLanguage.text(language, "\u653e\u5927\u5730\u56fe"), "zx-navigation-zoom-in");
    zoomOut = button(R.drawable.ic_map_zoom_out,
        SdkLanguage.text(language, "\u7f29\u5c0f\u5730\u56fe"), "zx-navigation-zoom-out");
    locate = button(R.drawable.ic_map_locate,
        SdkLanguage.text(language, "\u5f53\u524d\u4f4d\u7f6e"), "zx-navigation-locate");
    // Must come after the three field assignments, since setNight iterates over those fields; the
    // controls start in day colours.
    setNight(false);
  }

  private ImageButton button(int icon, String label, String tag) {
    ImageButton view = new ImageButton(getContext());
    UiIcons.set(view, icon);
    view.setContentDescription(label);
    view.setTag(tag);
    view.setPadding(dp(12), dp(12), dp(12), dp(12));
    view.setElevation(dp(3));
    LayoutParams params = new LayoutParams(dp(48), dp(48));
    // Only buttons after the first get an 8 dp gap, so the column order follows creation order.
    if (getChildCount() > 0) params.topMargin = dp(8);
    addView(view, params);
    return view;
  }

  public void setNight(boolean night) {
    for (ImageButton view : new ImageButton[] {zoomIn, zoomOut, locate}) {
      // Each call builds new backgrounds instead of recolouring the old ones; with a null mask,
      // the ripple is clipped to the oval surface.
      GradientDrawable surface = new GradientDrawable();
      surface.setColor(night ? 0xFA182A3B : 0xFAFFFFFF);
      surface.setShape(GradientDrawable.OVAL);
      view.setBackground(new RippleDrawable(
          ColorStateList.valueOf(0x331268E5), surface, null));
      UiIcons.tint(view, night ? 0xFF91C3FF : 0xFF1268E5);
    }
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
