/*
 * Matches each location fix to the nearest segment of a route polyline and turns that match into a
 * progress snapshot: remaining distance, time estimate, the instruction for the upcoming step and
 * the distance to it, plus off-route and arrival flags. The constructor precomputes metres along
 * the route at every vertex, and each update uses that table to turn a projection into a position
 * along the route. Each update scores every segment by its perpendicular distance plus optional
 * penalties. These penalties cover disagreeing with a restored position, disagreeing with the
 * heading, and an implausible jump since the last accepted fix. The lowest score wins. State
 * carried between calls (the last accepted fix, whether the user has joined the route) makes the
 * order of updates matter.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.List;

public final class RouteProgressTracker {

    private final ZallenoRoute route;
    private final List<ZallenoRouteStep> steps;
    /**
     * Metres along the geometry at each vertex. For example, vertices 100 m and then 50 m apart
     * give {0, 100, 150}. An empty geometry gives an empty array.
     */
    private final double[] cumulative;
    /**
     * Position hint from restoreProgress. NaN means no hint. It is cleared once a timestamped fix
     * lands within 30 m of the route.
     */
    private double recoveryAlong = Double.NaN;
    /**
     * Along-route distance, timestamp and raw location of the last accepted fix, used for the jump
     * penalty. previousTime 0 means no fix has been accepted yet.
     */
    private double previousAlong;
    private long previousTime;
    private ZallenoLatLng previousRaw;
    /**
     * False until the first update decides whether the user starts on the route. It is true from
     * the start when constructed for an ongoing navigation.
     */
    private boolean initialized;
    private boolean joinedRoute;

    /**
     * NaN, infinite and negative values are ignored, leaving any earlier hint in place.
     */
    public void restoreProgress(double along) {
        if (Double.isFinite(along) && along >= 0) recoveryAlong = along;
    }

    public RouteProgressTracker(ZallenoRoute route) {
        this(route, false);
    }

    public RouteProgressTracker(ZallenoRoute route, boolean alreadyNavigating) {
        this.route = route;
        this.steps = NavigationSpeechPlan.normalizedSteps(route);
        this.cumulative = new double[route.getGeometry().size()];
        for (int i = 1; i < cumulative.length; i++) {
            cumulative[i] = cumulative[i - 1]
                    + OfflineRouter.distanceMeters(route.getGeometry().get(i - 1),
                    route.getGeometry().get(i));
        }
        initialized = alreadyNavigating;
        joinedRoute = alreadyNavigating;
    }

    public ZallenoNavigationProgress update(ZallenoLatLng location) {
        return update(location, Double.NaN);
    }

    public ZallenoNavigationProgress update(ZallenoLatLng location, double courseDegrees) {
        // Timestamp 0 disables the jump penalty and never records a previous fix, so through this
        // overload recoveryAlong is never cleared.
        return update(location, courseDegrees, 0, 0.0);
    }

    public ZallenoNavigationProgress update(ZallenoLatLng location, double courseDegrees,
            long timestampMillis, double accuracyMeters) {
        List<ZallenoLatLng> g = route.getGeometry();
        if (g.isEmpty()) {
            return new ZallenoNavigationProgress(location, 0, 0, "没有可用路线", 0, false);
        }
        double toStart = OfflineRouter.distanceMeters(location, g.get(0));
        // A one-point route is only a destination: being within 25 m of it counts as arrived,
        // otherwise the user is sent to the start.
        if (g.size() == 1) {
            return new ZallenoNavigationProgress(location, toStart, 0,
                    toStart <= 25 ? "已到达目的地附近，导航结束"
                            : "请先到导航起始位置", toStart,
                    toStart > 25 && joinedRoute, toStart > 25 && !joinedRoute, toStart <= 25, 0);
        }

        Match best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (int i = 0; i < g.size() - 1; i++) {
            Match m = project(location, g.get(i), g.get(i + 1), i);
            double score = m.distanceToRoute;
            // Restore penalty is 0.002 per metre away from the hint, capped at 12, so 1 km off
            // adds 2. A match more than 30 m behind the hint adds a further 12.
            if (Double.isFinite(recoveryAlong)) {
                double along = cumulative[i]
                        + OfflineRouter.distanceMeters(g.get(i), m.projected);
                score += Math.min(12, Math.abs(along - recoveryAlong) * 0.002)
                        + (along < recoveryAlong - 30 ? 12 : 0);
            }
            // Heading penalty is the angle between segment bearing and course divided by 6, capped
            // at 20: 30° adds 5, and 120° or more adds 20.
            if (Double.isFinite(courseDegrees)) {
                score += Math.min(20, RouteDeviation.angle(RouteDeviation.bearing(g.get(i),
                        g.get(i + 1)), courseDegrees) / 6.0);
            }
            // Jump penalty applies only when the previous accepted fix is under 8 s older. The
            // allowance is twice the accuracy clamped to 25–60 m, plus 1.8 times the straight-line
            // movement. Each metre beyond it adds 0.8, capped at 150. Example: accuracy 10 m and
            // 20 m moved allow 25 + 36 = 61 m, so a candidate 161 m away along the route adds 80.
            if (timestampMillis > previousTime && previousTime > 0 && timestampMillis - previousTime < 8000
                    && previousRaw != null) {
                double along = cumulative[i] + OfflineRouter.distanceMeters(g.get(i), m.projected);
                double advance = Math.abs(along - previousAlong);
                double raw = OfflineRouter.distanceMeters(previousRaw, location);
                double allow = Math.max(25.0, Math.min(60.0, accuracyMeters * 2.0))
                        + raw * 1.8;
                score += Math.min(150.0, Math.max(0.0, advance - allow) * 0.8);
            }
            // Strict less-than keeps the earliest segment on ties.
            if (score < bestScore) {
                bestScore = score;
                best = m;
            }
        }
        // Only fixes within 30 m of the route become the reference for the next jump check.
        if (timestampMillis > 0 && best.distanceToRoute <= 30) {
            previousTime = timestampMillis;
            previousRaw = location;
            previousAlong = cumulative[best.segmentIndex]
                    + OfflineRouter.distanceMeters(g.get(best.segmentIndex), best.projected);
            recoveryAlong = Double.NaN;
        }
        // The first update decides joining: the user has joined if the best match is within 25 m.
        if (!initialized) {
            initialized = true;
            joinedRoute = best.distanceToRoute <= 25;
        }
        // Later, coming within 25 m of the start or 15 m of any segment joins, and a joined
        // tracker never un-joins.
        if (!joinedRoute && (toStart <= 25 || best.distanceToRoute <= 15)) {
            joinedRoute = true;
        }
        // Before joining, toStart / 2 seconds is added, i.e. 2 m/s to reach the start, and -2
        // takes the place of the target vertex index.
        if (!joinedRoute) {
            return new ZallenoNavigationProgress(location,
                    toStart + route.getDistanceMeters(),
                    route.getDurationSeconds() + Math.round(toStart / 2.0),
                    "请先到导航起始位置", toStart, false, true, false, -2);
        }
        // The rest of the matched segment plus every later segment.
        double remaining = OfflineRouter.distanceMeters(best.projected, g.get(best.segmentIndex + 1));
        for (int i = best.segmentIndex + 2; i < g.size(); i++) {
            remaining += OfflineRouter.distanceMeters(g.get(i - 1), g.get(i));
        }
        if (steps.isEmpty()) {
            return new ZallenoNavigationProgress(location, remaining, 0,
                    "沿当前道路继续行驶", remaining, best.distanceToRoute > 22);
        }
        // Scanning steps in geometry-index order, currentStep ends as the last step at or before
        // the matched segment and nextStep as the first one after it. They default to the first
        // and the last step.
        ZallenoRouteStep currentStep = steps.get(0);
        ZallenoRouteStep nextStep = steps.get(steps.size() - 1);
        for (ZallenoRouteStep step : steps) {
            if (step.getGeometryIndex() <= best.segmentIndex) currentStep = step;
            if (step.getGeometryIndex() > best.segmentIndex) {
                nextStep = step;
                break;
            }
        }
        // A negative step index stands for the route end; other indices are clamped to the last
        // vertex.
        int target = nextStep.getGeometryIndex() < 0 ? g.size() - 1
                : Math.min(nextStep.getGeometryIndex(), g.size() - 1);
        // Same sum as remaining, but stopping at target; the reported value is capped by
        // remaining.
        double to = OfflineRouter.distanceMeters(best.projected, g.get(best.segmentIndex + 1));
        for (int i = best.segmentIndex + 2; i <= target; i++) {
            to += OfflineRouter.distanceMeters(g.get(i - 1), g.get(i));
        }
        double secondsPerMeter = route.getDistanceMeters() <= 0 ? 0
                : route.getDurationSeconds() / route.getDistanceMeters();
        // Arrival needs all four conditions: not past the end, under 20 m remaining, within 25 m
        // of the route, and within 30 m of the last vertex.
        boolean arrived = !RouteDisplayMatcher.beyondEnd(g, location) && remaining <= 20
                && best.distanceToRoute <= 25
                && OfflineRouter.distanceMeters(location, g.get(g.size() - 1)) <= 30;
        String currentInstruction = nextStep.getInstruction();
        // An arrival cue that would be shown more than 30 m early is replaced. It becomes the
        // current step's text when that step sits at index 0 or below, otherwise a generic
        // continue cue.
        if (currentInstruction.contains("到达") && remaining > 30) {
            currentInstruction = currentStep.getGeometryIndex() <= 0 ? currentStep.getInstruction()
                    : "沿当前道路继续直行，前往目的地";
        }
        if (arrived) currentInstruction = "已到达目的地附近，导航结束";
        // Time uses the matched segment and the fraction of it still ahead; the 0.001 m floor
        // avoids dividing by a zero-length segment. Off-route means more than 22 m away or past
        // the end.
        return new ZallenoNavigationProgress(location, remaining,
                route.remainingSeconds(best.segmentIndex,
                        OfflineRouter.distanceMeters(best.projected, g.get(best.segmentIndex + 1))
                                / Math.max(0.001, OfflineRouter.distanceMeters(g.get(best.segmentIndex),
                                g.get(best.segmentIndex + 1))),
                        remaining),
                currentInstruction, Math.min(to, remaining), best.distanceToRoute > 22
                        || RouteDisplayMatcher.beyondEnd(g, location), false, arrived, target);
    }

    /**
     * Projects p onto a–b in a flat frame scaled to metres at the segment's mid-latitude. Clamping
     * t to [0, 1] keeps the point on the segment, and a zero-length segment projects to a.
     */
    private static Match project(ZallenoLatLng p, ZallenoLatLng a, ZallenoLatLng b, int index) {
        double lat = Math.toRadians((a.getLatitude() + b.getLatitude()) / 2.0);
        double kx = 111_320.0 * Math.cos(lat);
        double ky = 110_540.0;
        double abx = (b.getLongitude() - a.getLongitude()) * kx;
        double aby = (b.getLatitude() - a.getLatitude()) * ky;
        double apx = (p.getLongitude() - a.getLongitude()) * kx;
        double apy = (p.getLatitude() - a.getLatitude()) * ky;
        double den = abx * abx + aby * aby;
        double t = den == 0 ? 0 : Math.max(0, Math.min(1, (apx * abx + apy * aby) / den));
        ZallenoLatLng q = new ZallenoLatLng(
                a.getLatitude() + (b.getLatitude() - a.getLatitude()) * t,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t);
        return new Match(index, q, OfflineRouter.distanceMeters(p, q));
    }

    private static final class Match {
        final int segmentIndex;
        final ZallenoLatLng projected;
        final double distanceToRoute;

        Match(int segmentIndex, ZallenoLatLng projected, double distanceToRoute) {
            this.segmentIndex = segmentIndex;
            this.projected = projected;
            this.distanceToRoute = distanceToRoute;
        }
    }
}
