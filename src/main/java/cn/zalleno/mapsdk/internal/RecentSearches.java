/*
 * Builds a new list with the trimmed query in front of the previous entries, dropping entries that
 * match an earlier one ignoring case.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.List;

/** Keeps up to 20 distinct recent queries of at most 200 characters, newest first. */
public final class RecentSearches {
    private RecentSearches() { }
    public static List<String> remember(List<String> previous, String query) {
        String value = query == null ? "" : query.trim();
        List<String> result = new ArrayList<>();
        if (!value.isEmpty() && value.length() <= 200) result.add(value);
        for (String item : previous) {
            if (item == null || item.trim().isEmpty() || item.length() > 200) continue;
            // Example: previous [Cafe, "cafe ", Park] with query CAFE gives [CAFE, Park].
            if (result.stream().noneMatch(saved -> saved.equalsIgnoreCase(item.trim()))) {
                result.add(item.trim());
                // The limit is checked after each addition.
                if (result.size() >= 20) break;
            }
        }
        return result;
    }
}
