package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Trims the parts of a route line already covered by earlier lines, using a grid index of earlier segments. */
public final class RouteLineOrder {
  private static final double EPSILON = 1.0e-9;
  // Tolerance in degrees (about half a metre), compared in cosine-scaled coordinates.
  private static final double TOLERANCE = 4.491555874955085e-6;
  /**
   * A grid cell is 0.001 degrees on each axis, about 111 m of latitude.
   */
  private static final double CELL_SIZE = 0.001;
  // Very long segments are kept out of the grid instead of inserting an entry in every covered cell.
  // Earlier long segments are checked linearly.
  private static final int MAX_CELLS = 64;

  private final Map<Long, List<Segment>> grid = new HashMap<>();
  private final List<Segment> longSegments = new ArrayList<>();
  private final List<Segment> segments = new ArrayList<>();

  /** Returns only lines or line-parts that are visible after respecting the caller's priority order. */
  public List<List<ZallenoLatLng>> add(List<ZallenoLatLng> line) {
    List<List<ZallenoLatLng>> visible = new ArrayList<>();
    List<ZallenoLatLng> current = null;
    for (int index = 1; index < line.size(); index++) {
      Segment segment = new Segment(line.get(index - 1), line.get(index));
      // Repeated points give zero-length segments, which are skipped.
      if (segment.lengthSquared == 0) continue;
      double position = 0;
      for (double[] covered : coveredParts(segment)) {
        if (covered[1] <= position + EPSILON) continue; // Already passed.
        if (covered[0] > position + EPSILON) {
          current = append(visible, current, segment, position, covered[0]);
          index(segment.part(position, covered[0]));
        }
        current = null;
        // Covered intervals may overlap, so position keeps the farthest end reached.
        position = Math.max(position, covered[1]);
      }
      if (position < 1 - 1.0e-9) {
        current = append(visible, current, segment, position, 1);
        index(segment.part(position, 1));
      }
    }
    return visible;
  }

  private static List<ZallenoLatLng> append(List<List<ZallenoLatLng>> result,
      List<ZallenoLatLng> line, Segment segment, double start, double end) {
    if (line == null) {
      line = new ArrayList<>();
      line.add(segment.point(start));
      result.add(line);
    }
    line.add(segment.point(end));
    return line;
  }

  private List<double[]> coveredParts(Segment segment) {
    List<double[]> covered = new ArrayList<>();
    // A large segment is checked against every indexed segment; a small one against long segments
    // and the cells it spans.
    if (segment.large()) {
      for (Segment earlier : segments) segment.overlap(earlier, covered);
    } else {
      for (Segment earlier : longSegments) segment.overlap(earlier, covered);
      for (int x = segment.left; x <= segment.right; x++) {
        for (int y = segment.bottom; y <= segment.top; y++) {
          List<Segment> cell = grid.get(key(x, y));
          if (cell == null) continue;
          for (Segment earlier : cell) {
            // Examine a pair once, in its common lowest bucket.
            int ownerX = Math.max(segment.left, earlier.left);
            int ownerY = Math.max(segment.bottom, earlier.bottom);
            if (x == ownerX && y == ownerY) segment.overlap(earlier, covered);
          }
        }
      }
    }
    covered.sort(Comparator.comparingDouble(part -> part[0]));
    return covered;
  }

  private void index(Segment segment) {
    segments.add(segment);
    if (segment.large()) {
      longSegments.add(segment);
      return;
    }
    for (int x = segment.left; x <= segment.right; x++) {
      for (int y = segment.bottom; y <= segment.top; y++) {
        grid.computeIfAbsent(key(x, y), ignored -> new ArrayList<>()).add(segment);
      }
    }
  }

  private static long key(int x, int y) {
    // y is masked to its low 32 bits so a negative y does not overwrite x. For example, x = 1 and
    // y = -1 give 0x00000001FFFFFFFF.
    return ((long) x << 32) | ((long) y & 0xffffffffL);
  }

  private static final class Segment {
    final ZallenoLatLng a;
    final ZallenoLatLng b;
    final double scale;
    final double dx;
    final double dy;
    final double lengthSquared;
    final int left;
    final int right;
    final int bottom;
    final int top;

    // Longitude is scaled by cos(latitude) so the tolerance is nearly isotropic.
    Segment(ZallenoLatLng a, ZallenoLatLng b) {
      this.a = a;
      this.b = b;
      // The scale is floored at 0.01 so TOLERANCE / scale stays finite near the poles.
      scale = Math.max(0.01, Math.cos(Math.toRadians((a.getLatitude() + b.getLatitude()) / 2)));
      dx = (b.getLongitude() - a.getLongitude()) * scale;
      dy = b.getLatitude() - a.getLatitude();
      lengthSquared = dx * dx + dy * dy;
      // The bounds are padded by the tolerance, so segments within tolerance across a cell edge
      // still share a cell.
      left = cell(Math.min(a.getLongitude(), b.getLongitude()) - TOLERANCE / scale);
      right = cell(Math.max(a.getLongitude(), b.getLongitude()) + TOLERANCE / scale);
      bottom = cell(Math.min(a.getLatitude(), b.getLatitude()) - TOLERANCE);
      top = cell(Math.max(a.getLatitude(), b.getLatitude()) + TOLERANCE);
    }

    private static int cell(double coordinate) {
      return (int) Math.floor(coordinate / CELL_SIZE);
    }

    boolean large() {
      // Multiplied as long to avoid int overflow on huge spans.
      return (long) (right - left + 1) * (top - bottom + 1) > MAX_CELLS;
    }

    ZallenoLatLng point(double parameter) {
      // The exact endpoints are returned at 0 and 1, so untrimmed parts keep the original points.
      if (parameter == 0) return a;
      if (parameter == 1) return b;
      // Longitude uses the unscaled difference because dx is cosine-scaled.
      return new ZallenoLatLng(a.getLatitude() + dy * parameter,
          a.getLongitude() + (b.getLongitude() - a.getLongitude()) * parameter);
    }

    Segment part(double start, double end) {
      return start == 0 && end == 1 ? this : new Segment(point(start), point(end));
    }

    /**
     * Records the part of this segment, as parameters clamped to [0, 1], that lies under the
     * earlier segment. Both endpoints of the shorter segment must be within TOLERANCE of the
     * longer segment's line, since cross / length is the perpendicular distance. Squares are
     * compared to avoid sqrt.
     */
    void overlap(Segment earlier, List<double[]> covered) {
      double earlierX1 = (earlier.a.getLongitude() - a.getLongitude()) * scale;
      double earlierY1 = earlier.a.getLatitude() - a.getLatitude();
      double earlierX2 = (earlier.b.getLongitude() - a.getLongitude()) * scale;
      double earlierY2 = earlier.b.getLatitude() - a.getLatitude();
      double earlierDx = earlierX2 - earlierX1;
      double earlierDy = earlierY2 - earlierY1;
      double earlierLengthSquared = earlierDx * earlierDx + earlierDy * earlierDy;
      boolean longer = earlierLengthSquared > lengthSquared;
      double crossStart = longer ? earlierDy * earlierX1 - earlierDx * earlierY1
          : dx * earlierY1 - dy * earlierX1;
      double crossEnd = longer ? earlierDx * (dy - earlierY1) - earlierDy * (dx - earlierX1)
          : dx * earlierY2 - dy * earlierX2;
      double threshold = TOLERANCE * TOLERANCE * (longer ? earlierLengthSquared : lengthSquared);
      if (crossStart * crossStart > threshold || crossEnd * crossEnd > threshold) return;

      double cross = dx * earlierDy - dy * earlierDx;
      // Skip segments that are not nearly parallel.
      if (cross * cross > .01 * lengthSquared * earlierLengthSquared) return;

      double startParameter = (dx * earlierX1 + dy * earlierY1) / lengthSquared;
      double endParameter = (dx * earlierX2 + dy * earlierY2) / lengthSquared;
      double start = Math.max(0, Math.min(startParameter, endParameter));
      double end = Math.min(1, Math.max(startParameter, endParameter));
      if (end > start + EPSILON) covered.add(new double[] {start, end});
    }
  }
}
