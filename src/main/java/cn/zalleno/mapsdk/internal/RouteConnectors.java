/*
 * Builds straight connector segments that join a route's first geometry point to the origin and
 * its last point to the destination. links returns them as Link records flagged by which end they
 * serve, and lines turns each one into a two-point list for drawing.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Straight connector lines between the route geometry and the origin or destination. */
public final class RouteConnectors {
  /**
   * Gaps of 3 m or less get no connector.
   */
  private static final double MAX_RENDERED_GAP_METERS = 3.0;

  public static final class Link {
    public final ZallenoLatLng from;
    public final ZallenoLatLng to;
    public final boolean atStart;
    private Link(ZallenoLatLng from, ZallenoLatLng to, boolean atStart) {
      this.from = from;
      this.to = to;
      this.atStart = atStart;
    }
  }

  public static List<List<ZallenoLatLng>> lines(
      ZallenoRoute route, ZallenoLatLng origin, ZallenoLatLng destination, boolean includeOriginLink) {
    List<List<ZallenoLatLng>> result = new ArrayList<>();
    for (Link link : links(route, origin, destination, includeOriginLink)) {
      result.add(Arrays.asList(link.from, link.to));
    }
    return result;
  }

  public static List<Link> links(
      ZallenoRoute route, ZallenoLatLng origin, ZallenoLatLng destination, boolean includeOriginLink) {
    List<Link> result = new ArrayList<>();
    // A null route or empty geometry yields no links, which also keeps the get calls below in
    // range.
    if (route == null || route.getGeometry().isEmpty()) return result;
    List<ZallenoLatLng> geometry = route.getGeometry();
    if (includeOriginLink) add(result, origin, geometry.get(0), true);
    // The destination gap is always considered, and the origin gap only when includeOriginLink is
    // set. A start link, if present, comes first.
    add(result, geometry.get(geometry.size() - 1), destination, false);
    return result;
  }

  private static void add(
      List<Link> result, ZallenoLatLng from, ZallenoLatLng to, boolean atStart) {
    // A null endpoint skips the link. The distance comes from OfflineRouter.distanceMeters.
    if (from != null && to != null && OfflineRouter.distanceMeters(from, to) > MAX_RENDERED_GAP_METERS) {
      result.add(new Link(from, to, atStart));
    }
  }
}
