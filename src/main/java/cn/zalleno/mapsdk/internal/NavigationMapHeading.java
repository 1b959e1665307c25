/*
 * Picks a map heading from a route polyline. local returns the bearing of the nearby segment that
 * scores best on distance plus turn from the previous heading. resolve picks among that route
 * bearing, the observed heading and the previous heading, based on speed and match state.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.List;

public final class NavigationMapHeading {
  private NavigationMapHeading() {}

  public static double local(List<ZallenoLatLng> points, ZallenoLatLng position, double previous) {
    double nearest = Double.POSITIVE_INFINITY;
    double result = Double.NaN;
    double bestScore = Double.POSITIVE_INFINITY;
    double[] distances = new double[Math.max(0, points.size() - 1)];
    double[] bearings = new double[distances.length];
    for (int i = 1; i < points.size(); i++) {
      ZallenoLatLng a = points.get(i - 1);
      ZallenoLatLng b = points.get(i);
      double length = OfflineRouter.distanceMeters(a, b);
      // Segments under 0.2 m keep an infinite distance, so they are never chosen.
      if (length < .2D) {
        distances[i - 1] = Double.POSITIVE_INFINITY;
        continue;
      }
      // Longitude differences are scaled by the latitude cosine so the projection onto the segment
      // works on a locally flat grid.
      double scale = Math.cos(Math.toRadians(a.getLatitude()));
      double x = (b.getLongitude() - a.getLongitude()) * scale;
      double y = b.getLatitude() - a.getLatitude();
      double t = Math.max(0, Math.min(1,
          ((position.getLongitude() - a.getLongitude()) * scale * x +
              (position.getLatitude() - a.getLatitude()) * y) / (x * x + y * y)));
      distances[i - 1] = OfflineRouter.distanceMeters(position, new ZallenoLatLng(
          a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
          a.getLongitude() + t * (b.getLongitude() - a.getLongitude())));
      bearings[i - 1] = RouteDeviation.bearing(a, b);
      nearest = Math.min(nearest, distances[i - 1]);
    }
    for (int i = 0; i < distances.length; i++) {
      // Keeps segments within 1 m of the nearest; the negated test also rejects NaN distances.
      if (!Double.isFinite(distances[i]) || !(distances[i] <= nearest + 1)) continue;
      // The RouteDeviation.angle value is divided by 180 and added to the metre distance, so a
      // value of 90 costs as much as half a metre.
      double score = distances[i] + (Double.isFinite(previous)
          ? RouteDeviation.angle(previous, bearings[i]) / 180D : 0);
      if (score < bestScore) {
        bestScore = score;
        result = bearings[i];
      }
    }
    // NaN when no segment qualifies, for example when there are fewer than two points.
    return result;
  }

  public static double resolve(List<ZallenoLatLng> route, ZallenoLatLng point, double observed,
                               double speed, double previous, boolean matched) {
    boolean moving = Double.isFinite(speed) && speed >= 1.2D;
    boolean valid = Double.isFinite(observed) && observed >= 0 && observed < 360;
    // Below speed 1.2, or with NaN speed, a known previous heading is kept; for example, speed 0.5
    // with previous 90 returns 90.
    if (!moving && Double.isFinite(previous)) return previous;
    double local = local(route, point, previous);
    if (matched && Double.isFinite(local)) return local;
    if (moving && valid) return observed;
    if (Double.isFinite(previous)) return previous;
    return Double.isFinite(local) ? local : 0;
  }
}
