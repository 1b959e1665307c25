/*
 * Chooses which road event along a route to announce and tracks voice playback of those
 * announcements. next() walks the events in list order and returns the first closure not yet 15 m
 * behind the position. Otherwise it returns the nearest construction event that is due and whose
 * id is not in the completed set. constructionDue gates construction by a speed-scaled lead
 * distance and by more than 25 m of room before the next maneuver. Playback holds at most one
 * pending announcement: begin() claims it, event() binds the first requested voice id and settles
 * it, and excluded() reports the ids to keep out.
 */
package cn.zalleno.mapsdk.internal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Selection of road events to announce along a route. */
public final class RoadEventPolicy {
    private RoadEventPolicy() {}
    public static final class Event {
        public final long id; public final boolean closure; public final double start; public final double end;
        public Event(long id, boolean closure, double start, double end) {
            this.id = id; this.closure = closure; this.start = start; this.end = end;
        }
    }
    /** Construction prompts need maneuver-free lead room; closures bypass this only through next(). */
    public static double leadMeters(double speedMps) {
        // Non-finite speed counts as zero. Lead room is 15 s of travel clamped to 80–350 m: 3 m/s
        // gives 80 m, 10 m/s gives 150 m, 30 m/s gives 350 m.
        double speed = Double.isFinite(speedMps) ? Math.max(0, speedMps) : 0;
        return Math.min(350, Math.max(80, speed * 15));
    }
    /**
     * Point form: due only when the event is between 0 m and the lead distance ahead and the next
     * maneuver is more than 25 m away.
     */
    public static boolean constructionDue(double distance, double speedMps, double maneuverMeters) {
        return Double.isFinite(distance) && distance >= 0
                && distance <= leadMeters(speedMps) && maneuverMeters > 25;
    }

    /**
     * Span form: an event already entered stays due because eventStart - along is negative, and
     * stops being due once along passes eventEnd; inverted or non-finite spans are rejected.
     */
    public static boolean constructionDue(double eventStart, double eventEnd, double along,
            double speedMps, double maneuverMeters) {
        if (!Double.isFinite(eventStart) || !Double.isFinite(eventEnd)
                || !Double.isFinite(along) || eventEnd < eventStart || along > eventEnd) return false;
        return eventStart - along <= leadMeters(speedMps) && maneuverMeters > 25;
    }

    public static Event next(List<Event> events, Set<Long> completed, double along,
            double speedMps, double maneuverMeters, boolean interactionSafe) {
        Event nextConstruction = null;
        // A qualifying closure returns at once, so an earlier list entry wins over a nearer later
        // closure. Among construction events the smallest gap wins, an entered event counts as gap
        // 0, and ties keep the earlier one.
        for (Event e : events) {
            // Any closure still ahead takes priority over construction.
            if (e.closure && closureAhead(e.end, along)) return e;
            if (!e.closure && interactionSafe && !completed.contains(e.id)
                    && constructionDue(e.start, e.end, along, speedMps, maneuverMeters)
                    && (nextConstruction == null || Math.max(0, e.start - along)
                    < Math.max(0, nextConstruction.start - along))) nextConstruction = e;
        }
        // Null when no closure is ahead and no construction qualifies, including for an empty
        // list.
        return nextConstruction;
    }

    /** A closure stays relevant until 15 m past its end. */
    public static boolean closureAhead(double end, double along) {
        // Example: end 100 and along 112 gives -12, still ahead; along 116 gives -16, dropped.
        return Double.isFinite(end) && Double.isFinite(along) && end - along >= -15;
    }

    public enum Action { NONE, RETRY_CLOSURE, INSPECT_EVENTS }

    public static Action action(boolean closed, boolean active, boolean nearDestination,
            boolean offRoute, long eventAge, long retryAge) {
        if (!active) return Action.NONE;
        // A closed state yields a retry only once retryAge reaches 20 s; events are inspected only
        // when not near the destination, not off route and eventAge is at most 60 s.
        if (closed) return retryAge >= 20_000 ? Action.RETRY_CLOSURE : Action.NONE;
        return nearDestination || offRoute || eventAge > 60_000
                ? Action.NONE : Action.INSPECT_EVENTS;
    }

    /** Voice deduplication and retry state with at most one pending announcement. */
    public static final class Playback {
        /**
         * Ids whose playback finished successfully; this class never removes them.
         */
        private final Set<Long> completed = new HashSet<>();
        /**
         * Id mapped to the time it may be tried again, set 5 s after a failed playback.
         */
        private final Map<Long, Long> retryAfter = new HashMap<>();
        /**
         * request is the first requested voice id for the pending announcement, -1 before any.
         */
        private Long pending; private double request = -1; private long began;

        public Set<Long> excluded(long now) {
            // A pending announcement older than 30 s is settled as failed, so a lost callback
            // cannot hold the single pending slot indefinitely.
            if (pending != null && now - began >= 30_000) finish(false, now);
            retryAfter.entrySet().removeIf(e -> e.getValue() <= now);
            Set<Long> result = new HashSet<>(completed);
            result.addAll(retryAfter.keySet());
            if (pending != null) result.add(pending);
            return result;
        }

        public boolean begin(long id, long now) {
            // excluded() runs first so timeouts and expired retries are applied before the id is
            // checked.
            if (excluded(now).contains(id) || pending != null) return false;
            pending = id; request = -1; began = now; return true;
        }

        public void declined(long id) {
            if (pending != null && pending == id) { pending = null; request = -1; }
        }

        public void event(String phase, double voiceId, long now) {
            if (pending == null || !Double.isFinite(voiceId) || voiceId < 0) return;
            if ("requested".equals(phase)) { if (request < 0) request = voiceId; return; }
            // Terminal phases for any other id are ignored, including those that arrive before any
            // requested phase, since request is then -1.
            if (voiceId != request) return;
            if ("finished".equals(phase)) finish(true, now);
            else if ("failed".equals(phase) || "interrupted".equals(phase)
                    || "skipped".equals(phase)) finish(false, now);
        }

        private void finish(boolean success, long now) {
            if (pending != null) {
                // A failure at now 10,000 keeps the id excluded until excluded() runs at 15,000 or
                // later.
                if (success) completed.add(pending); else retryAfter.put(pending, now + 5_000);
            }
            pending = null; request = -1;
        }
    }
}
