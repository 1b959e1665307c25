/*
 * Derives colors for POI markers: a base color looked up in CategoryIconDesign by key, a label
 * color adjusted for legibility, and a pale halo tint. labelColor uses sRGB relative luminance and
 * the contrast-ratio formula against a fixed light or dark map background. When the base color
 * falls short, it blends the color toward white or black.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Color;

import cn.zalleno.mapstyle.CategoryIconDesign;

public final class PoiPalette {
    private PoiPalette() {
    }

    /**
     * A null key is looked up as "", and any "poi-" text is removed, so "poi-hotel" and "hotel"
     * give the same color. Color.parseColor throws IllegalArgumentException if the design string
     * is not a parseable color.
     */
    public static int color(String key) {
        return Color.parseColor(CategoryIconDesign.color(
                key == null ? "" : key.replace("poi-", "")));
    }

    static int labelColor(int color, boolean isDark, double minimumContrast) {
        double background = luminance(isDark ? 0xff172331 : 0xfff0f2f5);
        if (contrast(luminance(color), background) >= minimumContrast) {
            return color;
        }
        double low = 0;
        double high = 1;
        // Blending goes toward white on the dark background and toward black on the light one,
        // which increases contrast in each case.
        int anchor = isDark ? 0xffffffff : 0xff000000;
        // If no tested weight reaches the target, the original color is returned unchanged. The
        // loop's largest tested weight is 1 − 1/4096, never pure white or black.
        int result = color;
        // Binary search for the smallest blend towards the anchor that reaches the contrast
        for (int i = 0; i < 12; i++) {
            double weight = (low + high) / 2;
            int candidate = Color.rgb(
                    (int) Math.round(Color.red(color) * (1 - weight) + Color.red(anchor) * weight),
                    (int) Math.round(Color.green(color) * (1 - weight) + Color.green(anchor) * weight),
                    (int) Math.round(Color.blue(color) * (1 - weight) + Color.blue(anchor) * weight));
            if (contrast(luminance(candidate), background) >= minimumContrast) {
                high = weight;
                result = candidate;
            } else {
                low = weight;
            }
        }
        return result;
    }

    /**
     * Yields a ratio from 1 (equal luminance) to 21 (black against white); argument order does not
     * matter.
     */
    private static double contrast(double first, double second) {
        return (Math.max(first, second) + 0.05) / (Math.min(first, second) + 0.05);
    }

    private static double luminance(int color) {
        return 0.2126 * linear(Color.red(color)) + 0.7152 * linear(Color.green(color)) + 0.0722 * linear(Color.blue(color));
    }

    private static double linear(int value) {
        double normalized = value / 255.0;
        return normalized <= 0.04045 ? normalized / 12.92 : Math.pow((normalized + 0.055) / 1.055, 2.4);
    }

    /**
     * Compresses each channel into 236..255 with integer math, so every halo is a near-white tint.
     * For example, channel 0 gives 236, 128 gives 236 + 2432/255 = 245, and 255 gives 255.
     */
    public static int halo(int color) {
        return Color.rgb(
                236 + Color.red(color) * 19 / 255,
                236 + Color.green(color) * 19 / 255,
                236 + Color.blue(color) * 19 / 255);
    }
}
