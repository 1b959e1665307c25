/*
 * Tracks one preparation target by key, plus a generation counter that changes whenever the target
 * is switched or cleared. A caller calls begin, keeps generation(), and reports the outcome with
 * that value to success or failure, so results from an abandoned target are ignored. A target
 * stays done after success, and stuck after a non-retryable failure, until select or clear.
 */
package cn.zalleno.mapsdk.internal;

/**
 * Coordinates one corridor preparation target so retries cannot outlive its route.
 */
public final class NavigationPreparationSchedule {
    private String key = "";
    private int generation;
    private int failures;
    private boolean running;
    private boolean complete;
    private boolean blocked;

    /**
     * Reselecting the current key returns false and keeps its progress; any other key starts a
     * fresh generation with no failures.
     */
    public boolean select(String nextKey) {
        if (key.equals(nextKey)) {
            return false;
        }
        key = nextKey;
        generation++;
        failures = 0;
        running = false;
        complete = false;
        blocked = false;
        return true;
    }

    public void clear() {
        key = "";
        generation++;
        failures = 0;
        running = false;
        complete = false;
        blocked = false;
    }

    public int generation() {
        return generation;
    }

    public boolean matches(int value) {
        return value == generation && !key.isEmpty();
    }

    public boolean begin() {
        if (key.isEmpty() || running || complete || blocked) {
            return false;
        }
        running = true;
        return true;
    }

    public void success(int value) {
        if (matches(value)) {
            running = false;
            complete = true;
            failures = 0;
        }
    }

    /** Returns a retry delay in milliseconds, or -1 when the current target must not retry. */
    public long failure(int value, boolean retryable) {
        if (!matches(value) || complete) {
            return -1L;
        }
        running = false;
        blocked = !retryable;
        if (blocked) {
            return -1L;
        }
        failures++;
        return retryDelay(failures);
    }

    /** Bounded exponential retry delay in milliseconds. */
    public static long retryDelay(int attempt) {
        // Attempt 1 gives 10 s, attempt 2 gives 20 s and attempt 5 gives 160 s; from attempt 6 on
        // the shift stays at 5, giving 320 s, which is capped to 300 s.
        return Math.min(300_000L, 10_000L << Math.max(0, Math.min(5, attempt - 1)));
    }
}
