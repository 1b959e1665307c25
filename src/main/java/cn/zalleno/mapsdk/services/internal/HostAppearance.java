/*
 * Decides whether a Context's theme is dark by trying three theme attributes in turn, answering
 * from the first that resolves.
 */
package cn.zalleno.mapsdk.services.internal;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Detects whether the host UI is displaying a dark theme.
 */
public final class HostAppearance {
    private HostAppearance() {}

    /** @return true when the host's effective theme is dark. */
    public static boolean isNight(Context context) {
        TypedValue value = new TypedValue();
        // An isLightTheme attribute declared in the host's own package; an identifier of 0 means
        // there is none.
        int compatibilityDarkAttr = context.getResources().getIdentifier(
            "isLightTheme", "attr", context.getPackageName());
        if (compatibilityDarkAttr != 0
                && context.getTheme().resolveAttribute(compatibilityDarkAttr, value, true)) {
            return value.data == 0;
        }
        if (context.getTheme().resolveAttribute(android.R.attr.isLightTheme, value, true)) {
            return value.data == 0;
        }
        // Fallback for a color-typed background, rated by weighted luminance on the 0–255 scale:
        // 0x303030 gives 48, below 160, so dark; white gives 255, light.
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            int background = value.data;
            double luminance = Color.red(background) * 0.2126
                    + Color.green(background) * 0.7152
                    + Color.blue(background) * 0.0722;
            return luminance < 160;
        }
        // With no usable attribute the theme is treated as light.
        return false;
    }
}
