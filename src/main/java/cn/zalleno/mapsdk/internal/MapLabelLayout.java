/*
 * Decides, for each candidate marker, whether it shows a name and on which side, an icon, a dot or
 * nothing, and records the deciding rule as the Mark's reason. plan sorts the candidates, reserves
 * obstacles in one placement grid and walks the sorted list in passes. The passes keep names that
 * were already visible, place new names under a count budget and a per-sector crowding limit,
 * retry held-back names, and then either add long-name icons and names just outside the viewport
 * or thin out colliding dots. All passes share the grid, the budgets and the set of claimed
 * groups, so the sort order decides which candidate wins a contested spot.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Decides which map markers show an icon, a dot or a name, and on which side the name goes. */
final class MapLabelLayout {
  /**
   * Fixed input for one marker; the shorter constructors default hasName to named, iconOnly to
   * false and longName to false.
   */
  static final class Candidate {
    final String key;
    final String group;
    final float x;
    final float y;
    final float width;
    final float height;
    final float icon;
    final int priority;
    final boolean building;
    final boolean eligible;
    final boolean named;
    final boolean hasName;
    final boolean iconOnly;
    final boolean longName;

    Candidate(
        String key,
        String group,
        float x,
        float y,
        float width,
        float height,
        float icon,
        int priority,
        boolean building,
        boolean eligible,
        boolean named) {
      this(key, group, x, y, width, height, icon, priority, building, eligible, named, named);
    }

    Candidate(
        String key,
        String group,
        float x,
        float y,
        float width,
        float height,
        float icon,
        int priority,
        boolean building,
        boolean eligible,
        boolean named,
        boolean hasName) {
      this(
          key,
          group,
          x,
          y,
          width,
          height,
          icon,
          priority,
          building,
          eligible,
          named,
          hasName,
          false);
    }

    Candidate(
        String key,
        String group,
        float x,
        float y,
        float width,
        float height,
        float icon,
        int priority,
        boolean building,
        boolean eligible,
        boolean named,
        boolean hasName,
        boolean iconOnly) {
      this(
          key,
          group,
          x,
          y,
          width,
          height,
          icon,
          priority,
          building,
          eligible,
          named,
          hasName,
          iconOnly,
          false);
    }

    private Candidate(
        String key,
        String group,
        float x,
        float y,
        float width,
        float height,
        float icon,
        int priority,
        boolean building,
        boolean eligible,
        boolean named,
        boolean hasName,
        boolean iconOnly,
        boolean longName) {
      this.key = key;
      this.group = group;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.icon = icon;
      this.priority = priority;
      this.building = building;
      this.eligible = eligible;
      this.named = named;
      this.hasName = hasName;
      this.iconOnly = iconOnly;
      this.longName = longName;
    }

    /**
     * Copies every field but the name box size and longName; plan reads size and longName from
     * whatever Candidate measure returns.
     */
    Candidate withNameSize(float width, float height, boolean longName) {
      return new Candidate(
          key,
          group,
          x,
          y,
          width,
          height,
          icon,
          priority,
          building,
          eligible,
          named,
          hasName,
          iconOnly,
          longName);
    }

    /**
     * Square of side icon centred on the anchor, e.g. icon 24 at (100, 50) gives (88, 38, 112,
     * 62).
     */
    CompactLabelPlacement.Box iconBox() {
      float half = icon / 2f;
      return new CompactLabelPlacement.Box(x - half, y - half, x + half, y + half);
    }

    float nameOffset() {
      return MapLabelLayout.nameOffset(icon);
    }

    /**
     * Area candidates sort after all others, draw on their own areaRemaining budget and show an
     * icon only when their name is placed.
     */
    boolean area() {
      return key.startsWith("area:");
    }
  }

  /**
   * side is -1 when no name is placed.
   */
  static final class Mark {
    final int side;
    final boolean icon;
    final boolean dot;
    final String reason;

    Mark(int side, boolean icon, boolean dot, String reason) {
      this.side = side;
      this.icon = icon;
      this.dot = dot;
      this.reason = reason;
    }
  }

  /**
   * Example: a 1080 by 1920 view gives 259 before clamping, so base is 40; scale 100 gives factor
   * 0.7 and 28 names, while scale 25 gives 1.3, clamped to 1.2, and 48. Any scale of 1 or less
   * counts as 1.
   */
  static int nameBudget(float width, float height, double scale) {
    int base = Math.max(8, Math.min(40, Math.round(width * height / 8000f)));
    double scaleFactor =
        Math.max(
            0.45,
            Math.min(1.2, 0.7 + 0.3 * Math.log(100.0 / Math.max(1.0, scale)) / Math.log(2.0)));
    return Math.max(1, (int) Math.round(base * scaleFactor));
  }

  /**
   * Previously visible markers stay eligible until zoom falls log2(1.10), about 0.14, below the
   * threshold, so a marker at threshold 15 appears at 15 but hides only below about 14.86, which
   * stops flicker at the boundary.
   */
  static boolean eligible(double zoom, double threshold, boolean previouslyVisible) {
    return zoom >= threshold - (previouslyVisible ? Math.log(1.10) / Math.log(2.0) : 0.0);
  }

  /**
   * Each side grows by 45% of that span, clamped to 48..192, e.g. a width of 1080 gives 192 and a
   * width of 80 gives 48.
   */
  static CompactLabelPlacement.Box markerViewport(CompactLabelPlacement.Box view) {
    float dx = Math.min(192f, Math.max(48f, (view.right - view.left) * 0.45f));
    float dy = Math.min(192f, Math.max(48f, (view.bottom - view.top) * 0.45f));
    return new CompactLabelPlacement.Box(
        view.left - dx, view.top - dy, view.right + dx, view.bottom + dy);
  }

  static Map<String, Mark> plan(
      List<Candidate> input,
      CompactLabelPlacement.Box viewport,
      List<CompactLabelPlacement.Box> obstacles,
      Map<String, Integer> previous,
      String selected,
      double scale) {
    return plan(input, viewport, obstacles, previous, selected, scale, c -> c);
  }

  static Map<String, Mark> plan(
      List<Candidate> input,
      CompactLabelPlacement.Box viewport,
      List<CompactLabelPlacement.Box> obstacles,
      Map<String, Integer> previous,
      String selected,
      double scale,
      Function<Candidate, Candidate> measure) {
    return plan(input, viewport, obstacles, previous, selected, scale, false, measure);
  }

  static Map<String, Mark> plan(
      List<Candidate> input,
      CompactLabelPlacement.Box viewport,
      List<CompactLabelPlacement.Box> obstacles,
      Map<String, Integer> previous,
      String selected,
      double scale,
      boolean pairNames,
      Function<Candidate, Candidate> measure) {
    return plan(input, viewport, obstacles, previous, selected, scale, pairNames, false, measure);
  }

  static Map<String, Mark> plan(
      List<Candidate> input,
      CompactLabelPlacement.Box viewport,
      List<CompactLabelPlacement.Box> obstacles,
      Map<String, Integer> previous,
      String selected,
      double scale,
      boolean pairNames,
      boolean retainVisible,
      Function<Candidate, Candidate> measure) {
    // Obstacles are reserved before any candidate so that the later reservation checks in plan see
    // them as taken.
    CompactLabelPlacement grid =
        new CompactLabelPlacement(
            viewport.left, viewport.top, viewport.right, viewport.bottom, 1f);
    for (CompactLabelPlacement.Box box : obstacles) grid.reserve(box);
    ArrayList<Candidate> ordered = new ArrayList<>(input);
    // Order: selected first, non-area before area, higher priority, previously shown,
    // non-building, then key to make ties deterministic.
    ordered.sort(
        Comparator.comparingInt((Candidate c) -> c.key.equals(selected) ? 0 : 1)
            .thenComparing(Candidate::area)
            .thenComparingInt(c -> -c.priority)
            .thenComparingInt(c -> previous.containsKey(c.key) ? 0 : 1)
            .thenComparingInt(c -> c.building ? 1 : 0)
            .thenComparing(c -> c.key));

    Map<String, Mark> result = new LinkedHashMap<>();
    Set<String> groups = new HashSet<>();
    int remaining =
        nameBudget(viewport.right - viewport.left, viewport.bottom - viewport.top, scale);
    // Paired mode allows 25% more names, capped at 56, e.g. 40 becomes 50.
    if (pairNames) remaining = Math.min(56, Math.round(remaining * 1.25f));
    // Example with remaining 28: areas get min(6, 7) = 6 and buffered names get 7.
    int areaRemaining = Math.max(2, Math.min(6, remaining / 4));
    int bufferedRemaining = Math.min(12, Math.max(4, remaining / 4));
    // Count of placed names per 128-pixel sector, keyed by sector().
    Map<Long, Integer> named = new HashMap<>();
    List<Candidate> held = new ArrayList<>();
    List<Candidate> bufferedNames = new ArrayList<>();
    CompactLabelPlacement.Box preload = markerViewport(viewport);

    // Keep names that were already visible on their previous side before placing the rest.
    if (pairNames && retainVisible && (selected.isEmpty() || previous.containsKey(selected))) {
      // Runs only with no selection or a selection that had a side before, so a newly selected
      // marker is not beaten by retained names; the grid bounds are widened to preload here and
      // reset to the viewport afterwards.
      grid.expandViewport(preload);
      for (Candidate c : ordered) {
        Integer side = previous.get(c.key);
        if (side == null
            || c.area()
            || !c.eligible
            || !c.named
            || !contains(viewport, c)
            || (!c.group.isEmpty() && groups.contains(c.group))
            || (remaining <= 0 && !c.key.equals(selected))) {
          continue;
        }
        // Measure the name, then reserve that box on the previous side.
        Candidate size = measure.apply(c);
        // A measured width of zero or less means there is no name to draw.
        if (size.width <= 0f) {
          continue;
        }
        // Only the previous side is tried; on failure the candidate is handled again in the main
        // pass, where placeName may pick any side.
        if (grid.retainSide(
            c.x, c.y, size.width, size.height, c.nameOffset(), side, c.iconBox())) {
          result.put(c.key, new Mark(side, true, false, "name"));
          if (!c.group.isEmpty()) {
            groups.add(c.group);
          }
          named.merge(sector(c), 1, Integer::sum);
          remaining--;
        }
      }
      grid.expandViewport(viewport);
    }

    for (Candidate c : ordered) {
      // Skips candidates already kept by the retain pass.
      if (result.containsKey(c.key)) continue;
      if (!c.eligible) {
        result.put(c.key, new Mark(-1, false, false, "below_icon_scale"));
        continue;
      }
      // In paired mode an icon shows only next to a name, so a candidate that cannot be named is
      // hidden unless it is iconOnly.
      if (pairNames && !c.named && !c.iconOnly) {
        result.put(
            c.key,
            new Mark(-1, false, false, c.hasName ? "below_name_scale" : "missing_name"));
        continue;
      }
      // Inside preload but outside the viewport, a non-paired non-area marker keeps its icon; in
      // paired mode named ones are buffered for the last pass.
      if (!contains(viewport, c)) {
        boolean prefetch = contains(preload, c);
        if (prefetch && pairNames && c.named) bufferedNames.add(c);
        result.put(
            c.key,
            new Mark(
                -1,
                prefetch && !pairNames && !c.area(),
                false,
                prefetch ? "prefetched_anchor" : "outside_viewport"));
        continue;
      }
      // Only one candidate per non-empty group may show, and the first one in sort order to claim
      // it wins.
      if (!c.group.isEmpty() && groups.contains(c.group)) {
        result.put(c.key, new Mark(-1, false, false, "same_entity"));
        continue;
      }
      // Areas never reserve an icon here, and in paired mode only iconOnly candidates do; the icon
      // is reserved before the name is placed.
      boolean showIcon =
          !c.area()
              && (!pairNames || c.iconOnly)
              && grid.reserveIfFits(c.iconBox());

      int side = -1;
      // The selected candidate is named even with the budget at zero.
      if (c.named && ((c.area() ? areaRemaining : remaining) > 0 || c.key.equals(selected))) {
        long bucket = sector(c);
        // A third name in a sector is held back unless it is an area, has priority 75 or more, or
        // is selected.
        boolean crowded =
            !c.area()
                && named.getOrDefault(bucket, 0) >= 2
                && c.priority < 75
                && !c.key.equals(selected);
        if (crowded) {
          held.add(c);
        } else {
          side = placeName(grid, c, previous, pairNames, measure);
          if (side >= 0) {
            if (c.area()) areaRemaining--;
            else remaining--;
            named.merge(bucket, 1, Integer::sum);
          }
        }
      }

      // Paired non-iconOnly candidates and areas show an icon exactly when their name was placed.
      if ((pairNames && !c.iconOnly) || c.area()) showIcon = side >= 0;
      result.put(
          c.key,
          new Mark(
              side,
              showIcon,
              !c.area() && !pairNames && !showIcon,
              side >= 0 ? "name" : showIcon ? "icon" : pairNames || c.area() ? "hidden_label" : "dot"));
      // In paired mode a hidden candidate does not claim its group, so a later member can still
      // show.
      if (!c.group.isEmpty() && (!pairNames || showIcon)) groups.add(c.group);
    }

    // Names held back in crowded sectors get whatever budget is left.
    for (Candidate c : held) {
      // Held names are tried in sort order until the shared budget runs out; areas are never held.
      if (remaining <= 0) break;
      if (pairNames && !c.group.isEmpty() && groups.contains(c.group)) continue;
      int side = placeName(grid, c, previous, pairNames, measure);
      if (side < 0) continue;
      Mark old = result.get(c.key);
      // Outside paired mode the earlier icon and dot flags are kept beside the new name.
      result.put(c.key, new Mark(side, pairNames || c.area() || old.icon, !pairNames && old.dot, "name"));
      if (pairNames && !c.group.isEmpty()) groups.add(c.group);
      remaining--;
    }

    if (pairNames) {
      // Hidden candidates with long names get an icon instead, within a small budget.
      int longIconBudget = Math.min(10, Math.max(4, bufferedRemaining));
      for (Candidate c : ordered) {
        if (longIconBudget == 0) break;
        CompactLabelPlacement.Box iconBox = c.iconBox();
        // Only hidden, non-area, named candidates whose group is free, whose icon fits and whose
        // measured name is long get an icon.
        if (!result.get(c.key).reason.equals("hidden_label")
            || c.area()
            || !c.named
            || (!c.group.isEmpty() && groups.contains(c.group))
            || !grid.fits(iconBox)
            || !measure.apply(c).longName) {
          continue;
        }
        grid.reserve(iconBox);
        result.put(c.key, new Mark(-1, true, false, "long_name_icon"));
        if (!c.group.isEmpty()) groups.add(c.group);
        longIconBudget--;
      }
      // Then place names for candidates just outside the viewport.
      grid.expandViewport(preload);
      // Runs with the grid widened to preload, so these names can sit outside the viewport.
      for (Candidate c : bufferedNames) {
        if (bufferedRemaining == 0) break;
        if (!c.group.isEmpty() && groups.contains(c.group)) continue;
        int side = placeName(grid, c, previous, true, measure);
        if (side < 0) continue;
        result.put(c.key, new Mark(side, true, false, "prefetched_name"));
        if (!c.group.isEmpty()) groups.add(c.group);
        bufferedRemaining--;
      }
      return result;
    }

    // Reserve the anchor points of shown markers, then drop dots that collide with them.
    CompactLabelPlacement anchors =
        new CompactLabelPlacement(preload.left, preload.top, preload.right, preload.bottom, 1f);
    for (Candidate c : ordered) {
      Mark m = result.get(c.key);
      if (m.icon || m.side >= 0) {
        anchors.reserve(
            new CompactLabelPlacement.Box(
                c.x - 2.5f, c.y - 2.5f, c.x + 2.5f, c.y + 2.5f));
      }
    }
    for (Candidate c : ordered) {
      Mark m = result.get(c.key);
      // Dots are then reserved one at a time in sort order, so a dot overlapping a shown anchor or
      // an earlier dot gets reason "density".
      if (!m.dot || m.side >= 0) continue;
      CompactLabelPlacement.Box dot =
          new CompactLabelPlacement.Box(
              c.x - 2.5f, c.y - 2.5f, c.x + 2.5f, c.y + 2.5f);
      if (!anchors.reserveIfFits(dot)) {
        result.put(c.key, new Mark(-1, false, false, "density"));
      }
    }

    // Off-screen icons and dots that collide with each other in the margin are dropped.
    CompactLabelPlacement margin =
        new CompactLabelPlacement(
            preload.left - 64f, preload.top - 64f, preload.right + 64f, preload.bottom + 64f, 1f);
    for (Candidate c : ordered) {
      Mark m = result.get(c.key);
      boolean outside = c.x < viewport.left || c.x > viewport.right
          || c.y < viewport.top || c.y > viewport.bottom;
      if ((m.icon || m.dot)
          && outside
          && !margin.reserveIfFits(c.iconBox())) {
        result.put(c.key, new Mark(-1, false, false, "density_margin"));
      }
    }
    return result;
  }

  /**
   * Returns the chosen side, or -1 when no name is placed; the previous side, or -1, is passed as
   * a preference.
   */
  private static int placeName(
      CompactLabelPlacement grid,
      Candidate candidate,
      Map<String, Integer> previous,
      boolean optionalIcon,
      Function<Candidate, Candidate> measure) {
    // Skip measuring the text when no side can fit the estimated box.
    if (!grid.canPlaceAround(
        candidate.x,
        candidate.y,
        Math.max(1f, candidate.width),
        Math.max(1f, candidate.height),
        candidate.nameOffset())) {
      // The estimate uses at least 1 by 1, so a zero-size candidate is still checked.
      return -1;
    }
    Candidate measured = measure.apply(candidate);
    if (measured.width <= 0) return -1;
    return grid.placeAround(
        candidate.x,
        candidate.y,
        measured.width,
        measured.height,
        candidate.nameOffset(),
        previous.getOrDefault(candidate.key, -1),
        optionalIcon && !candidate.area() ? candidate.iconBox() : null);
  }

  /**
   * Edges are inclusive, so a marker exactly on the border counts as inside.
   */
  private static boolean contains(CompactLabelPlacement.Box view, Candidate candidate) {
    return candidate.x >= view.left
        && candidate.x <= view.right
        && candidate.y >= view.top
        && candidate.y <= view.bottom;
  }

  /**
   * Packs floor(x/128) into the high 32 bits and floor(y/128) into the low 32 bits, masked so a
   * negative y does not sign-extend; e.g. x 300, y -10 gives cell (2, -1), which is
   * 0x00000002FFFFFFFF.
   */
  private static long sector(Candidate candidate) {
    return ((long) (int) Math.floor(candidate.x / 128f) << 32)
        ^ ((int) Math.floor(candidate.y / 128f) & 0xFFFFFFFFL);
  }

  /**
   * Icon 24 gives 15, and icon 10 gives 8, which is raised to 12.
   */
  static float nameOffset(float icon) {
    return Math.max(12f, icon / 2f + 3f);
  }
}
