package cn.zalleno.mapsdk.maps.model;

/**
 * Defensive color ramp used to paint heatmap density intensities.
 *
 * <p>Colors use 0-255 ARGB channels. Stops are 0-1, the arrays have the same length with at
 * least two entries, and the stops increase strictly.</p>
 */
public final class Gradient {
    private final int[] colors;
    private final float[] starts;

    public Gradient(int[] colors, float[] startPoints) {
        // A null array, fewer than two colors, or unequal lengths are rejected before any stop is
        // checked.
        if (colors == null || startPoints == null || colors.length < 2 || colors.length != startPoints.length) {
            throw new IllegalArgumentException("Matching gradient arrays required");
        }
        for (int index = 0; index < startPoints.length; index++) {
            if (!Float.isFinite(startPoints[index]) || startPoints[index] < 0 || startPoints[index] > 1
                    || (index > 0 && startPoints[index] <= startPoints[index - 1])) {
                throw new IllegalArgumentException("Gradient stops must increase within 0–1");
            }
        }
        // Copies so later changes to the caller's arrays cannot undo the validated ordering.
        this.colors = colors.clone();
        starts = startPoints.clone();
    }

    /** Defensive copy of the exact ARGB sequence passed to the constructor. */
    public int[] getColors() {
        return colors.clone();
    }

    /** Defensive copy of the normalized stop sequence. */
    public float[] getStartPoints() {
        return starts.clone();
    }

    /** Interpolates each channel at an intensity and multiplies alpha by opacity. */
    public int color(double intensity, double opacity) {
        double value = Math.max(0, Math.min(1, intensity));
        int lower = colors[0], upper = colors[0];
        // The guard avoids dividing by zero when the first stop is 0; in that case no clamped
        // value falls below it.
        double ratio = starts[0] > 0 ? value / starts[0] : 1;
        // Below the first stop, fade in from a transparent version of the first color.
        if (value < starts[0]) lower = colors[0] & 0x00FF_FFFF;
        else {
            // Finds the first stop at or above the value; a value equal to a stop gets ratio 1,
            // the upper color.
            int after = 1;
            while (after < starts.length && value > starts[after]) after++;
            if (after == starts.length) {
                lower = upper = colors[colors.length - 1];
                ratio = 1;
            } else {
                lower = colors[after - 1];
                upper = colors[after];
                // Example: stops {0, 0.5, 1} and value 0.75 give after = 2 and ratio 0.5.
                ratio = (value - starts[after - 1]) / (starts[after] - starts[after - 1]);
            }
        }
        int out = 0;
        for (int shift : new int[]{0, 8, 16, 24}) {
            // The unsigned shift and 0xFF mask keep the alpha byte from sign-extending.
            double channel = ((lower >>> shift) & 0xFF) * (1 - ratio)
                    + ((upper >>> shift) & 0xFF) * ratio;
            // Only alpha is scaled by opacity; the color channels keep their interpolated values.
            if (shift == 24) channel *= opacity;
            out |= ((int) Math.round(channel) & 0xFF) << shift;
        }
        return out;
    }
}
