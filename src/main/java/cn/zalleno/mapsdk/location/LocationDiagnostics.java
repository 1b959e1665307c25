/*
 * Keeps an in-memory record of location events for troubleshooting: a rolling log of up to 2400
 * lines and, per stage, the latest detail and when it arrived, for at most 32 stages. All
 * collections are guarded by the events lock, and disabling clears them.
 */
package cn.zalleno.mapsdk.location;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;

/** Opt-in diagnostics buffer. It is disabled and empty unless enabled. */
public final class LocationDiagnostics {
    private static volatile boolean enabled;
    private static final ArrayDeque<String> events = new ArrayDeque<>();
    private static final LinkedHashMap<String, String> latest = new LinkedHashMap<>();
    private static final LinkedHashMap<String, Long> times = new LinkedHashMap<>();

    private LocationDiagnostics() {}

    public static void setEnabled(boolean value) {
        enabled = value;
        if (!value) synchronized (events) {
            events.clear();
            latest.clear();
            times.clear();
        }
    }

    public static boolean isEnabled() { return enabled; }

    public static void record(String stage, String detail) {
        if (!enabled) return;
        final long now = SystemClock.elapsedRealtime();
        // Line breaks are flattened so each event stays one line in the exported text, and details
        // are cut to 1600 characters.
        String safe = detail == null ? "" : detail
                .replace('\n', ' ').replace('\r', ' ');
        if (safe.length() > 1_600) safe = safe.substring(0, 1_600);
        synchronized (events) {
            // Checked again under the lock, so a record racing with setEnabled(false) cannot
            // refill the buffers just cleared.
            if (!enabled) return;
            if (events.size() >= 2_400) events.removeFirst();
            events.addLast(System.currentTimeMillis() + " elapsed=" + now
                    + " thread=" + Thread.currentThread().getName()
                    + " " + stage + " " + safe);
            // A new stage beyond 32 evicts the stage inserted first. LinkedHashMap keeps insertion
            // order, and updating an existing stage does not move it.
            if (!latest.containsKey(stage) && latest.size() >= 32) {
                String first = latest.keySet().iterator().next();
                latest.remove(first);
                times.remove(first);
            }
            latest.put(stage, safe);
            times.put(stage, now);
        }
    }

    public static String summary() {
        StringBuilder output = new StringBuilder();
        long now = SystemClock.elapsedRealtime();
        synchronized (events) {
            for (String key : latest.keySet()) {
                // Age is shown in whole seconds, truncated, so 2999 ms gives 2.
                output.append(key).append(" · ")
                        .append((now - times.get(key)) / 1_000)
                        .append(" 秒前\n")
                        .append(latest.get(key)).append("\n\n");
            }
        }
        return output.length() == 0 ? "等待定位记录" : output.toString();
    }

    public static String exportText() {
        final String[] copy;
        synchronized (events) {
            copy = events.toArray(new String[0]);
        }
        return String.join("\n", copy);
    }
}
