/*
 * Finds curves along route geometry that no maneuver announces. find collects the distances of
 * junctions and turn steps, then samples the route every 10 m. At each sample it measures the
 * heading change across chords of 30 to 160 m that stay clear of those distances. Hits are joined
 * into runs, and nearby runs with no junction between them are merged into one Bend. cumulative
 * gives distance from the start for each geometry point and must be non-decreasing, because binary
 * searches and point interpolation rely on it.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Detects road curvature that is not announced as a maneuver. Sharp heading
 * changes away from junctions are found over several chord lengths, and
 * neighbouring bends are grouped into one curve.
 */
final class NavigationBends {
    /**
     * start and end are metres along the route; count is how many detected runs were merged into
     * this curve.
     */
    static final class Bend {
        final double start, end; final int count;
        Bend(double start, double end, int count) {
            this.start = start; this.end = end; this.count = count;
        }
    }

    static List<Bend> find(ZallenoRoute route, double[] cumulative) {
        List<Bend> result = new ArrayList<Bend>();
        // With fewer than four geometry points no bends are reported.
        if (cumulative.length < 4) return result;
        List<ZallenoLatLng> pts = route.getGeometry();
        // Sorted distances of junctions and announced maneuvers; chords overlapping any of them
        // are not treated as curves.
        TreeSet<Double> branches = new TreeSet<Double>();
        for (int idx : route.getJunctionIndices()) {
            if (idx >= 0 && idx < cumulative.length) branches.add(cumulative[idx]);
        }
        for (ZallenoRouteStep step : route.getSteps()) {
            int i = step.getGeometryIndex();
            // A non-null conciseAsset means the instruction is a recognised maneuver, which is why
            // it also marks a branch here.
            String ins = NavigationCuePolicy.primaryInstruction(step.getInstruction());
            // Announced maneuvers other than straights and bends count as junctions too.
            if (i >= 0 && i < cumulative.length && !ins.startsWith("沿当前道路向")
                    && !NavigationCuePolicy.isStraight(ins)
                    && NavigationCuePolicy.conciseAsset(ins) != null)
                branches.add(cumulative[i]);
        }
        double lastEnd = -1000; double lastSign = 0;
        // Samples keep 30 m clear of both route ends.
        for (double s = 30; s < cumulative[cumulative.length - 1] - 30; s += 10) {
            double heading = 0, horizon = 0;
            // Shorter chords are tried first, and the first qualifying one sets heading and
            // horizon for this sample.
            for (double h : new double[]{30, 60, 100, 160}) {
                // ceiling gives the first branch at or after s-h-35, so the horizon is skipped
                // when a branch lies within [s-h-35, s+h+35]. Example: s=200, h=30 excludes
                // branches from 135 to 265 m.
                if (s < h || s + h >= cumulative[cumulative.length - 1]
                        || branches.ceiling(s - h - 35) != null
                        && branches.ceiling(s - h - 35) <= s + h + 35) continue;
                ZallenoLatLng a = point(pts, cumulative, s - h),
                        b = point(pts, cumulative, s), c = point(pts, cumulative, s + h);
                // Normalises the bearing change to [-180, 180). Example: bearings 350 then 10 give
                // (10-350+540)%360-180 = 20, a 20° right turn.
                double turn = (RouteDeviation.bearing(b, c)
                        - RouteDeviation.bearing(a, b) + 540) % 360 - 180;
                // The insertion difference counts vertices roughly between s-h-5 and s+h+5; fewer
                // than three means the chord spans too few points to count as a curve.
                if (Math.abs(turn) >= 50 && insertion(cumulative, s + h + 5)
                        - insertion(cumulative, s - h - 5) >= 3) {
                    heading = turn; horizon = h; break;
                }
            }
            if (horizon == 0) continue;
            // A sample within 70 m of the previous hit, turning the same way, extends the last
            // bend instead of starting a new one.
            if (s - lastEnd < 70 && Math.signum(heading) == lastSign && !result.isEmpty()) {
                Bend last = result.remove(result.size() - 1);
                result.add(new Bend(last.start, Math.max(last.end, s + horizon), 1));
            } else result.add(new Bend(Math.max(0, s - horizon), s + horizon, 1));
            lastEnd = s; lastSign = Math.signum(heading);
        }
        List<Bend> merged = new ArrayList<Bend>();
        for (Bend b : result) {
            if (!merged.isEmpty()) {
                Bend last = merged.get(merged.size() - 1);
                Double branch = branches.ceiling(last.end);
                // Second pass: bends up to 180 m apart merge regardless of turn direction, unless
                // a branch lies after the earlier end and at or before the later start.
                if (b.start - last.end <= 180 && (branch == null || branch > b.start)) {
                    merged.set(merged.size() - 1,
                            new Bend(last.start, Math.max(last.end, b.end), last.count + 1));
                    continue;
                }
            }
            merged.add(b);
        }
        return merged;
    }

    /**
     * Index of value if present, otherwise its insertion point.
     */
    private static int insertion(double[] values, double value) {
        int i = Arrays.binarySearch(values, value);
        return i < 0 ? -i - 1 : i;
    }

    private static ZallenoLatLng point(List<ZallenoLatLng> pts, double[] cum, double d) {
        int i = Arrays.binarySearch(cum, d);
        if (i >= 0) return pts.get(i);
        // The index is clamped to [1, length-1] so a segment always exists; distances outside the
        // route then extrapolate the end segment.
        i = Math.max(1, Math.min(cum.length - 1, -i - 1));
        // The 0.001 floor avoids dividing by zero on zero-length segments; the position is
        // interpolated linearly in latitude and longitude.
        double p = (d - cum[i - 1]) / Math.max(.001, cum[i] - cum[i - 1]);
        ZallenoLatLng a = pts.get(i - 1), b = pts.get(i);
        return new ZallenoLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * p,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * p);
    }
}
