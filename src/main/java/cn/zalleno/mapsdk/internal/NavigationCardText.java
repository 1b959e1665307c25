/*
 * Sets up a navigation card's headline and instruction views so that each wraps to at most two
 * lines, ends in an ellipsis and uses the same line-breaking rules.
 */
package cn.zalleno.mapsdk.internal;

import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.widget.TextView;

public final class NavigationCardText {
  private NavigationCardText() {
  }

  public static void configure(TextView headline, TextView instruction) {
    headline.setIncludeFontPadding(true);
    headline.setSingleLine(false);
    headline.setMaxLines(2);
    headline.setTextSize(22);
    headline.setEllipsize(TextUtils.TruncateAt.END);
    instruction.setIncludeFontPadding(true);
    instruction.setTextSize(15);
    instruction.setMaxLines(2);
    instruction.setEllipsize(TextUtils.TruncateAt.END);
    // Hyphenation is off for both views, so a long word moves whole to the next line instead of
    // being split.
    for (TextView view : new TextView[] {headline, instruction}) {
      view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
      view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        view.setFallbackLineSpacing(true);
      }
      // Auto-sizing is turned off so the fixed text sizes above stay in force and overflow is
      // handled by the two-line ellipsis.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
      }
    }
  }
}
