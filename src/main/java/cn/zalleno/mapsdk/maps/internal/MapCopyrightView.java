/*
 * Small single-line credit label whose text depends on the SDK language and whose colours follow
 * day or night. Sizes are given in dp and converted with the display density.
 */
package cn.zalleno.mapsdk.maps.internal;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

/** Copyright label shown on the map. */
public final class MapCopyrightView extends TextView {
    public static final String TAG = "zalleno-map-copyright";

    /**
     * en-US and my-MM produce the same Latin credit, and every other normalised language gets the
     * escaped-character credit.
     */
    public static String credit(String language) {
        String normalized = SdkLanguage.normalize(language);
        return "\u00a9 " + ("en-US".equals(normalized) ? "Example Mobility"
                : "my-MM".equals(normalized) ? "Example Mobility" : "\u793A\u4F8B\u5730\u56FE");
    }

    public MapCopyrightView(Context context, String language) {
        super(context);
        // The constant tag lets the label be found with findViewWithTag.
        setTag(TAG);
        setLanguage(language);
        setTextSize(10);
        // Converts dp to pixels; at density 2, the 6 dp side padding becomes 12 px.
        float density = getResources().getDisplayMetrics().density;
        setPadding(Math.round(6 * density), Math.round(2 * density),
                Math.round(6 * density), Math.round(2 * density));
        setGravity(Gravity.CENTER);
        setMinHeight(Math.round(24 * density));
        setElevation(3 * density);
        setSingleLine(true);
        applyTheme(HostTheme.isNight(context));
    }

    public void setLanguage(String language) {
        setText(credit(language));
        // Keeps the accessibility description equal to the visible credit each time the language
        // changes.
        setContentDescription(getText());
    }

    public void applyTheme(boolean night) {
        setTextColor(night ? 0xffd0dceb : 0xff455a70);
        setBackgroundColor(night ? 0xdd182a3b : 0xddffffff);
    }
}
