/*
 * Builds prefetch windows around a viewport and measures box coverage, overlap and area. Boxes are
 * arrays of west, south, east, north, clamped to ±180 and ±85.
 */
package cn.zalleno.mapsdk.services.map;

final class ViewportWindows {
    private ViewportWindows() {}
    static double[] expanded(double w, double s, double e, double n) {
        // Each side grows by 35% of the span, so a width of 10 becomes 17 before clamping.
        double dx = (e - w) * 0.35, dy = (n - s) * 0.35;
        return new double[]{Math.max(-180, w - dx), Math.max(-85, s - dy), Math.min(180, e + dx), Math.min(85, n + dy)};
    }
    static double[] ahead(double[] view, double[] previous, long elapsed) {
        double[] result = expanded(view[0], view[1], view[2], view[3]);
        // Movement lead applies only when the previous view is from the last 450 ms.
        if (previous == null || elapsed <= 0 || elapsed > 450) return result;
        double width = view[2] - view[0], height = view[3] - view[1];
        double widthRatio = (previous[2] - previous[0]) / width;
        double heightRatio = (previous[3] - previous[1]) / height;
        // Size ratios outside 0.85 to 1.18 mean a zoom rather than a pan, so no lead is added.
        if (widthRatio < .85 || widthRatio > 1.18 || heightRatio < .85 || heightRatio > 1.18) return result;
        double dx = (view[0] + view[2] - previous[0] - previous[2]) * .5;
        double dy = (view[1] + view[3] - previous[1] - previous[3]) * .5;
        if (Math.abs(dx) > width || Math.abs(dy) > height) return result;
        // A pan of 0.1 width in 100 ms gives a lead of 4.2, extending the leading edge by 0.42
        // width, capped at half the width. Moves under 2.5% are ignored.
        double lead = 420.0 / Math.max(80, elapsed);
        if (dx < -.025 * width) result[0] = Math.max(-180, result[0] - Math.min(width * .5, -dx * lead));
        if (dx > .025 * width) result[2] = Math.min(180, result[2] + Math.min(width * .5, dx * lead));
        if (dy < -.025 * height) result[1] = Math.max(-85, result[1] - Math.min(height * .5, -dy * lead));
        if (dy > .025 * height) result[3] = Math.min(85, result[3] + Math.min(height * .5, dy * lead));
        return result;
    }
    static boolean covers(double[] a, double[] b) { return a != null && b[0] >= a[0] && b[1] >= a[1] && b[2] <= a[2] && b[3] <= a[3]; }
    static double area(double[] b) { return (b[2] - b[0]) * (b[3] - b[1]); }
    static double overlap(double[] a, double[] b) {
        return Math.max(0, Math.min(a[2], b[2]) - Math.max(a[0], b[0])) * Math.max(0, Math.min(a[3], b[3]) - Math.max(a[1], b[1]));
    }
    /**
     * Box a is useful for b when it overlaps at least half of b and is at most four times its
     * area.
     */
    static boolean useful(double[] a, double[] b) { return a != null && overlap(a, b) >= area(b) * .5 && area(a) <= area(b) * 4; }
}
