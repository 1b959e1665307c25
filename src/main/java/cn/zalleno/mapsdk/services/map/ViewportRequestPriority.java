package cn.zalleno.mapsdk.services.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Pure queue policies for deterministic callback delivery and fair bounded I/O. */
final class ViewportRequestPriority {
    /** Stable two-level priority: visible gaps first, then the rest, without sorting. */
    static <T> List<T> visibleGapsFirst(List<T> jobs, Predicate<T> missingVisible) {
        // The lists are allocated only when the first gap appears. "others" starts with the
        // non-gap jobs before it.
        List<T> gaps = null, others = null;
        for (int i = 0; i < jobs.size(); i++) {
            T job = jobs.get(i);
            if (missingVisible.test(job)) {
                // Example: [a, B, c, D] with gaps B and D gives [B, D, a, c]. The order within
                // each group is kept.
                if (gaps == null) { gaps = new ArrayList<>(); others = new ArrayList<>(jobs.subList(0, i)); }
                gaps.add(job);
            } else if (others != null) others.add(job);
        }
        // Without gaps the same list instance is returned, not a copy.
        if (gaps == null) return jobs;
        gaps.addAll(others);
        return gaps;
    }

    /**
     * Returns the pending keys to displace so that missing requests fit within capacity,
     * priority 2 before priority 1, in map order.
     */
    static List<String> displacements(Map<String, Integer> pending, int missing, int capacity) {
        // Needed is the incoming requests, capped at capacity, minus the free slots. Example:
        // capacity 4, 3 pending, 3 missing gives 3 − 1 = 2 to displace.
        int needed = Math.min(missing, capacity) - (capacity - pending.size());
        if (needed <= 0) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        // Only priorities 2 and 1 are ever displaced, so the result can be shorter than needed.
        for (int priority = 2; priority > 0; priority--)
            for (Map.Entry<String, Integer> e : pending.entrySet())
                if (e.getValue() == priority) {
                    result.add(e.getKey());
                    if (result.size() == needed) return result;
                }
        return result;
    }

    private ViewportRequestPriority() {}
}
