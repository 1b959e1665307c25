/*
 * Decides whether a freshly fetched route picks up the earlier route where the user now is and
 * follows the same remaining road geometry. remainingStart finds the earlier segment holding the
 * candidate's first point, rebuilds the earlier remainder from that point, and compares corridor
 * keys; both public checks build on it. sameRemainingGuidance also needs matching step
 * instructions at matching positions and a duration close to the earlier route's pro-rated
 * duration.
 */
package cn.zalleno.mapsdk.navi.services;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.OfflineRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Checks whether a fresh server route continues the remaining part of an earlier route. */
public final class OnlineRouteComparison {
    public static boolean sameRemainingPath(ZallenoRoute original, ZallenoRoute candidate) {
        // Any failure inside remainingStart, such as an empty candidate geometry, yields -1 and so
        // false.
        return remainingStart(original, candidate) >= 0;
    }

    public static boolean sameRemainingGuidance(ZallenoRoute original, ZallenoRoute candidate) {
        int start = remainingStart(original, candidate);
        if (start < 0) return false;
        // Earlier steps count from the first earlier point after the join; steps at the join point
        // itself are dropped on both sides, so a turn exactly there does not count.
        List<String> live = events(original, start, candidate.getGeometry().get(0));
        // Index 1 skips the candidate's own start point.
        List<String> fresh = events(candidate, 1, candidate.getGeometry().get(0));
        // Scales the earlier duration by the share of distance left, capped at 1; e.g. 1000 s over
        // 10000 m with 4000 m left expects 400 s, and the tolerance is max(30, 40) = 40 s, so 430
        // s passes and 450 s fails.
        double expected = original.getDurationSeconds() * Math.min(1.0,
                candidate.getDistanceMeters() / Math.max(1.0, original.getDistanceMeters()));
        return live.equals(fresh) && Math.abs(expected - candidate.getDurationSeconds()) <=
                Math.max(30.0, expected * 0.10);
    }

    /**
     * Step events from {@code start} on, excluding the last point and steps at {@code origin},
     * keyed by rounded position and instruction.
     */
    private static List<String> events(ZallenoRoute route, int start, ZallenoLatLng origin) {
        List<String> result = new ArrayList<>();
        for (ZallenoRouteStep step : route.getSteps()) {
            int index = step.getGeometryIndex();
            if (index < start || index >= route.getGeometry().size() - 1) continue;
            ZallenoLatLng point = route.getGeometry().get(index);
            if (OfflineRouter.distanceMeters(point, origin) < 0.02) continue;
            // Coordinates rounded to seven decimals let both routes compare equal when their
            // points agree to that precision.
            result.add(Math.round(point.getLatitude() * 10000000.0) + ":" +
                    Math.round(point.getLongitude() * 10000000.0) + ":" + step.getInstruction());
        }
        return result;
    }

    private static int remainingStart(ZallenoRoute original, ZallenoRoute candidate) {
        try {
            ZallenoLatLng start = candidate.getGeometry().get(0);
            List<ZallenoLatLng> old = original.getGeometry();
            String wanted = RouteCorridor.geometryKey(candidate);
            for (int segment = 1; segment < old.size(); segment++) {
                ZallenoLatLng a = old.get(segment - 1), b = old.get(segment);
                double whole = OfflineRouter.distanceMeters(a, b);
                double fromA = OfflineRouter.distanceMeters(a, start);
                double toB = OfflineRouter.distanceMeters(start, b);
                // The start must lie on segment a-b: neither end is farther from it than the
                // segment length, and the two parts sum to that length within 0.001.
                if (fromA > whole + 0.01 || toB > whole + 0.01 ||
                        Math.abs(fromA + toB - whole) > 0.001) continue;
                List<ZallenoLatLng> suffix = new ArrayList<>();
                suffix.add(start);
                // Points within 0.001 of the last kept point are skipped, so a start that
                // coincides with b is not added twice.
                for (int j = segment; j < old.size(); j++)
                    if (OfflineRouter.distanceMeters(suffix.get(suffix.size() - 1), old.get(j)) > 0.001)
                        suffix.add(old.get(j));
                // Returns the index of b, the first earlier point after the join, which
                // sameRemainingGuidance uses as the step cutoff.
                if (suffix.size() > 1 && wanted.equals(RouteCorridor.geometryKey(
                        new ZallenoRoute(suffix, Collections.emptyList(), 0.0, 0L))))
                    return segment;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }
}
