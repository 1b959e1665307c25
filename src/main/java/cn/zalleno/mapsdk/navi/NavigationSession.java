/*
 * Turns time-ordered location samples into navigation results. `update` rejects out-of-order or
 * future samples, then passes each fix through motion correction, drive state, road matching, a
 * stationary filter and the progress tracker. It then decides departure, arrival, off-route and
 * reroute. `current` reports the last stored progress with a freshly aged frame and never advances
 * state or requests a reroute.
 */
package cn.zalleno.mapsdk.navi;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.ManualRouteGuard;
import cn.zalleno.mapsdk.internal.NavigationArrival;
import cn.zalleno.mapsdk.internal.NavigationDeparture;
import cn.zalleno.mapsdk.internal.NavigationDriveState;
import cn.zalleno.mapsdk.internal.NavigationMotionFix;
import cn.zalleno.mapsdk.internal.NavigationSpeedText;
import cn.zalleno.mapsdk.internal.RerouteGate;
import cn.zalleno.mapsdk.internal.RoadNetworkMatcher;
import cn.zalleno.mapsdk.internal.RouteDeviation;
import cn.zalleno.mapsdk.internal.RouteProgressTracker;
import cn.zalleno.mapsdk.internal.StationaryPositionFilter;

import java.util.List;
import java.util.Objects;

/**
 * Navigation state machine. It validates a sequential fix stream, derives movement from
 * consecutive positions, keeps stops quiet and decides when a reroute should be requested.
 */
public final class NavigationSession {
  private final ZallenoRoute route;
  private final ZallenoLatLng destination;
  private final RouteProgressTracker tracker;

  /** Side of the destination relative to the current heading. */
  public enum DestinationSide { UNKNOWN, LEFT, RIGHT, FRONT, BEHIND }

  /** Immutable result of a single fix, tied to the monotonic receipt clock for aging. */
  public static final class Info {
    public final ZallenoNavigationProgress progress;
    public final DestinationSide destinationSide;
    public final RoadNetworkMatcher.Result roadMatch;
    public final boolean directionConfirmed;
    /**
     * recalculate is true only when the update that built this result asked for a reroute.
     */
    public final boolean locationReliable, recalculate;
    final NavigationDriveState.Frame frame;
    final NavigationArrival.Side side;

    Info(ZallenoNavigationProgress p, NavigationDriveState.Frame frame,
        NavigationArrival.Side side, boolean ready, boolean recalculate,
        RoadNetworkMatcher.Result match) {
      roadMatch = match;
      progress = p;
      this.frame = frame;
      this.side = side;
      destinationSide = DestinationSide.valueOf(side.name());
      directionConfirmed = ready;
      locationReliable = frame.reliable;
      this.recalculate = recalculate;
    }

    /**
     * Adds the delay to the frame age. The frame stays fresh only while the total is at most 5 s:
     * 3.2 s plus 2500 ms gives 5.7 s, which is stale. Stale or unreliable results get zero speed,
     * NaN heading, signal-warning text, off-route and arrival cleared, no reroute and no road
     * match. A negative delay counts as zero.
     */
    Info aged(long delayMillis) {
      double age = frame.age + Math.max(0L, delayMillis) / 1000d;
      boolean fresh = frame.fresh && age <= 5d;
      boolean reliable = frame.reliable && fresh;
      NavigationDriveState.Frame aged = new NavigationDriveState.Frame(
          reliable ? frame.speed : 0d, reliable ? frame.heading : Double.NaN, age, frame.accuracy,
          frame.fixTime, fresh, reliable).withPreparation(frame.preparation)
          .withSpeedKnown(frame.speedKnown);
      ZallenoNavigationProgress p = progress;
      if (!reliable) {
        p = new ZallenoNavigationProgress(p.getLocation(), p.getRemainingMeters(),
            p.getRemainingSeconds(), "定位信号不稳定，请留意道路",
            p.getDistanceToManeuverMeters(), false, p.isApproachingStart(), false, p.getManeuverIndex());
      }
      return new Info(p, aged, side, directionConfirmed, reliable && recalculate,
          reliable ? roadMatch : null);
    }

    Info current(long delayMillis) {
      Info value = aged(delayMillis);
      return new Info(value.progress, value.frame, value.side, value.directionConfirmed, false,
          value.roadMatch);
    }

    public long getLocationTime() { return frame.fixTime; }
    /** Displayable speed in km/h; negative when unavailable. */
    public int getDisplaySpeedKph() { return frame.displaySpeedKph(); }
    /**
     * Speed in metres per second, or NaN when no displayable speed is available.
     */
    public double getSpeedMetersPerSecond() {
      // Speed is in metres per second, reported only while a display speed exists.
      return frame.displaySpeedKph() < 0 ? Double.NaN : frame.speed;
    }

    /** Display text for the current speed. */
    public String getDisplaySpeedText() {
      return NavigationSpeedText.format(frame);
    }

    public double getLocationAccuracyMeters() { return frame.accuracy; }
    public double getDisplayHeadingDegrees() {
      return frame.reliable && frame.fresh ? frame.heading : Double.NaN;
    }
  }
  private final StationaryPositionFilter stationary = new StationaryPositionFilter();
  private RoadNetworkMatcher roadMatcher; private RoadNetworkMatcher.Result roadMatch;
  /** Replaces the road network used for map matching; an empty list disables matching. */
  public void setMatchingRoads(List<ZallenoRoad> roads) {
    // A fresh matcher has no result yet, so the stored match is cleared.
    roadMatcher = roads.isEmpty() ? null : new RoadNetworkMatcher(roads); roadMatch = null;
  }
  void setRoadMatcher(RoadNetworkMatcher matcher) {
    roadMatcher = matcher; roadMatch = null; if (matcher != null) matcher.reset();
  }
  public RoadNetworkMatcher.Result getRoadMatch() { return roadMatch; }
  private final NavigationDriveState drive = new NavigationDriveState();
  private final NavigationMotionFix motion = new NavigationMotionFix();
  private final NavigationDeparture departure = new NavigationDeparture();
  private final NavigationArrival arrival = new NavigationArrival();
  private final RerouteGate reroutes = new RerouteGate();
  private final ManualRouteGuard selectedRoute = new ManualRouteGuard();

  /** Marks the current route as manually selected, so rerouting is guarded. */
  public void protectSelectedRoute() { selectedRoute.select(); }
  private ZallenoNavigationProgress progress;
  /**
   * Starting at the minimum lets the first sample pass both ordering checks.
   */
  private long lastFix = Long.MIN_VALUE, lastMonotonic = Long.MIN_VALUE;

  public NavigationSession(ZallenoRoute route, ZallenoLatLng destination) {
    this.route = Objects.requireNonNull(route);
    this.destination = Objects.requireNonNull(destination);
    validate(route, destination);
    // The tracker is built only after validation succeeds.
    tracker = new RouteProgressTracker(route);
  }

  /** Rejects malformed routes before their bounds or indices are used. */
  public static void validate(ZallenoRoute route, ZallenoLatLng destination) {
    Objects.requireNonNull(route); Objects.requireNonNull(destination);
    if (route.getGeometry().isEmpty() || route.getSteps().isEmpty()) {
      throw new IllegalArgumentException("Navigation route requires geometry and maneuver instructions");
    }
    // Distance must be finite and non-negative, and geometry is capped at 500,000 points.
    if (Double.isNaN(route.getDistanceMeters()) || Double.isInfinite(route.getDistanceMeters())
        || route.getDistanceMeters() < 0 || route.getDurationSeconds() < 0
        || route.getGeometry().size() > 500_000) {
      throw new IllegalArgumentException("Invalid navigation route metrics");
    }
    for (ZallenoRouteStep step : route.getSteps()) {
      // A step index may be -1 or any valid geometry index.
      if (step == null || step.getInstruction() == null
          || step.getGeometryIndex() >= route.getGeometry().size() || step.getGeometryIndex() < -1) {
        throw new IllegalArgumentException("Invalid maneuver index or instruction");
      }
    }
  }

  public ZallenoRoute getRoute() { return route; }

  /** Restores previously travelled distance along the route. */
  public void restoreProgress(double travel) { tracker.restoreProgress(travel); }
  public ZallenoLatLng getDestination() { return destination; }

  /** @param monotonicMillis latency timebase; fix ordering uses the recorded time of the sample. */
  public Info update(ZallenoLocationSample input, long monotonicMillis, long wallMillis, boolean recalculating) {
    Objects.requireNonNull(input); Objects.requireNonNull(input.getLocation());
    // A sample is accepted only if its recorded time is strictly newer and the monotonic clock has
    // not gone back, though an equal monotonic time is allowed. A rejected sample returns null and
    // leaves all state unchanged.
    if (input.getRecordedAtMillis() <= lastFix || monotonicMillis < lastMonotonic) return null;
    // A recorded time more than 5 s past wall time is refused: wall 10,000 with recorded 15,001
    // gives null.
    if (input.getRecordedAtMillis() > wallMillis + 5_000L) return null;
    lastFix = input.getRecordedAtMillis(); lastMonotonic = monotonicMillis;
    ZallenoLocationSample fix = motion.apply(input);
    drive.accept(fix, monotonicMillis, wallMillis);
    NavigationDriveState.Frame frame = drive.frame(monotonicMillis);
    // An unreliable frame skips tracking, arrival and reroute, so stored progress is not advanced.
    if (!frame.reliable) { roadMatch = null; return current(monotonicMillis); }
    roadMatch = roadMatcher == null ? null : roadMatcher.update(fix);
    ZallenoLatLng stable = stationary.apply(fix);
    // The stationary filter's point is used when it differs by reference from the fix. Otherwise a
    // confident road match is used, else the raw fix. Heading is passed only at 1.2 m/s or more.
    ZallenoNavigationProgress raw = tracker.update(
        stable != fix.getLocation() ? stable
            : roadMatch != null && roadMatch.confident ? roadMatch.location : fix.getLocation(),
        frame.speed >= 1.2d ? frame.heading : Double.NaN,
        fix.getRecordedAtMillis(), fix.getAccuracyMeters());
    departure.update(route, raw, frame, destination);
    // Arrival is fed only near the end: within 500 m, or 600 m at 30 m/s.
    if (raw.getRemainingMeters() < Math.max(500d, frame.speed * 20d)) {
      arrival.update(fix.getLocation(), destination, frame);
    }
    boolean arrived = arrival.confirm(raw, frame, departure.ready());
    // The fix counts as being on a nearby other road when it is confidently matched within 4 m at
    // 12 m accuracy or better. The raw fix must also lie at least 6 m farther from the route than
    // from that road, and the matched point at least 8 m from the route.
    boolean alternateRoad = roadMatch != null && roadMatch.confident && roadMatch.distance <= 4
        && fix.getAccuracyMeters() <= 12f
        && RouteDeviation.distanceToRoute(route, fix.getLocation()) - roadMatch.distance >= 6
        && RouteDeviation.distanceToRoute(route, roadMatch.location) >= 8;
    // This counts consecutive fixes only, and any miss resets it.
    alternateRoadEvidence = alternateRoad ? alternateRoadEvidence + 1 : 0;
    if (alternateRoad) arrived = false;
    // A fix far from the route, beyond 35 m or twice the accuracy (40 m at 20 m accuracy), can be
    // off-route even before departure is ready.
    boolean clearDepartureDeviation = RouteDeviation.distanceToRoute(route, fix.getLocation())
        > Math.max(35d, frame.accuracy * 2d);
    // Three consecutive alternate-road fixes force off-route even when the route test does not.
    boolean off = ((departure.ready() && !raw.isApproachingStart()) || clearDepartureDeviation
        || alternateRoadEvidence >= 3)
        && (RouteDeviation.isOffRoute(route, fix) || alternateRoadEvidence >= 3);
    // Until departure is ready, and unless the start is near, the departure instruction replaces
    // the tracker's.
    String instruction = (!departure.ready() && !raw.isApproachingStart())
        ? departure.instruction() : raw.getInstruction();
    // When the tracker sees the end but arrival is unconfirmed, the prompt previews the
    // destination side instead.
    if (raw.hasArrived() && !arrived && departure.ready()) {
      instruction = NavigationArrival.preview(arrival.side());
    }
    progress = new ZallenoNavigationProgress(raw.getLocation(), raw.getRemainingMeters(),
        raw.getRemainingSeconds(), instruction, raw.getDistanceToManeuverMeters(),
        off, raw.isApproachingStart(), arrived, raw.getManeuverIndex());
    boolean allow = selectedRoute.allow(route, fix, off, monotonicMillis);
    // No reroute is requested after arrival, and the gate sees off-route only when the
    // selected-route guard allows it.
    boolean recalculate = !arrived && reroutes.update(off && allow, frame, monotonicMillis, recalculating);
    return new Info(progress, frame, arrival.side(), departure.ready(), recalculate, roadMatch);
  }

  /**
   * Shared across updates and reset by any fix without alternate-road evidence.
   */
  private int alternateRoadEvidence;

  /** Ages the latest frame without changing progress, direction or arrival state. */
  public Info current(long monotonicMillis) {
    NavigationDriveState.Frame frame = drive.frame(monotonicMillis);
    ZallenoNavigationProgress p = progress;
    // Before any reliable fix, a placeholder starts at the first geometry point with the full
    // route distance and duration.
    if (p == null) {
      p = new ZallenoNavigationProgress(route.getGeometry().get(0), route.getDistanceMeters(),
          route.getDurationSeconds(), "等待定位", route.getDistanceMeters(), false);
    }
    if (!frame.reliable) {
      p = new ZallenoNavigationProgress(p.getLocation(), p.getRemainingMeters(),
          p.getRemainingSeconds(), "定位信号不稳定，请留意道路", p.getDistanceToManeuverMeters(),
          false, p.isApproachingStart(), false, p.getManeuverIndex());
    }
    // Never requests a reroute, and drops the road match when the frame is unreliable.
    return new Info(p, frame, arrival.side(), departure.ready(), false,
        frame.reliable ? roadMatch : null);
  }
}
