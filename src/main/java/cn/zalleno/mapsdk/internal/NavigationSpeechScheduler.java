/*
 * Picks at most one spoken prompt per position update from a navigation plan's cue list, and
 * tracks which cues have been used up. On each update the caller calls next to get a Delivery. It
 * then calls started when playback begins, and finished or interrupted when it ends; finished is
 * where cues are marked completed, quiet-gap timing is recorded and, on failure, a retry delay is
 * set. The completed and previewed sets and the highWater travel mark are shared by every
 * selection path to hold back cues already spoken or already passed. History can be exported as
 * content keys, restored into a fresh plan, or carried into a replacement plan through amended.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs one audio queue: exact one-shots, spatial retry, anti-spam cooldowns,
 * and low-priority route reminders.
 */
public final class NavigationSpeechScheduler {

    /**
     * One prompt handed to the audio layer. cue is null for free-standing prompts (start position,
     * corridor, reminder), and reminder is true only for the low-priority keep-on-road prompt
     * built by the private constructor.
     */
    public static final class Delivery {
        public final NavigationSpeechPlan.Cue cue;
        public final String text;
        public final boolean reminder;
        Delivery(NavigationSpeechPlan.Cue cue, String text) {
            this(cue, text, false);
        }
        private Delivery(NavigationSpeechPlan.Cue cue, String text, boolean reminder) {
            this.cue = cue; this.text = text; this.reminder = reminder;
        }
    }

    /** Optional diagnostic sink kept out of the TTS queue itself. */
    public interface Observer { void skipped(NavigationSpeechPlan.Cue cue, String reason); }

    private final NavigationSpeechPlan plan;
    /**
     * Ids of cues spoken or treated as passed. Every selection loop checks this set first, and ids
     * are only ever added to it, never removed.
     */
    private final Set<Integer> completed = new HashSet<>();
    /**
     * Ids already handled for skip reporting, so each expired cue reaches the observer at most
     * once.
     */
    private final Set<Integer> reportedSkipped = new HashSet<>();
    private Observer observer;
    /**
     * Set by started and cleared by finished or interrupted. A cue equal to active.cue is not
     * reselected while it plays, and amended refuses to run while this is set.
     */
    private Delivery active;
    /**
     * Time of the last successful delivery. -1 means nothing has finished yet, which disables the
     * quiet-gap checks.
     */
    private long lastFinished = -1L;
    /**
     * Earliest time a non-urgent prompt may start after a failed delivery. It stays zero until a
     * failure, so at first it blocks nothing.
     */
    private long retryAfter;
    private double lastSpokenTravel;
    /**
     * Furthest travel seen from reliable frames, restored history or amendment. It only grows
     * through Math.max, and any cue whose expires lies below it counts as expired.
     */
    private double highWater;
    /**
     * Travel from the most recent next call. finished and the helper checks read it, so finished
     * attributes leg cleanup to the position at selection time.
     */
    private double latestTravel;
    private boolean approachSpoken;
    private NavigationReminderCadence reminders = NavigationReminderCadence.driving();
    /**
     * Holds cue indexes, not ids, for maneuvers already announced as the trailing part of a
     * chained prompt. ADVANCE and STRAIGHT_ADVANCE cues at such an index are not spoken again.
     */
    private final Set<Integer> previewed = new HashSet<>();
    private double playbackRemaining;
    /**
     * Fix time of the newest reliable frame, zero before the first one. A gap of more than 5000
     * between fixes triggers the catch-up sweep in next.
     */
    private long lastReliableFix;
    /**
     * Ready flag from the last frame-based next call. reminderCurrent refuses any reminder while
     * it is false.
     */
    private boolean departureReadyForReminder;

    /**
     * Seconds left in current playback, supplied by the caller. A negative input such as -0.4 is
     * clamped to 0.0, so the interruption windows never shrink below the prompt's own duration.
     */
    public void setPlaybackRemaining(double seconds) {
        this.playbackRemaining = Math.max(0.0, seconds);
    }

    public NavigationSpeechScheduler(NavigationSpeechPlan plan) {
        this.plan = plan;
    }

    public NavigationSpeechPlan getPlan() { return plan; }

    /**
     * Content key made of kind, action and target rounded to tenths. For example, target 123.46
     * gives Math.round(1234.6) = 1235, so nearly equal targets share a key and restore together.
     */
    private String key(NavigationSpeechPlan.Cue cue) {
        return cue.kind + "|" + cue.action + "|" + Math.round(cue.target * 10.0);
    }

    /** Persistable progress keyed by content instead of volatile list indexes. */
    public List<String> history() {
        // A cue adds a C entry when it is completed or already below highWater, and a P entry when
        // its index was previewed. Cues with the same content key produce duplicate entries.
        List<String> keys = new ArrayList<>();
        for (NavigationSpeechPlan.Cue cue : plan.cues) {
            if (completed.contains(cue.id) || cue.expires < highWater) {
                keys.add("C|" + key(cue));
            }
            if (previewed.contains(cue.index)) keys.add("P|" + key(cue));
        }
        return keys;
    }

    /** Restore cue and preview consumption with a fresh plan and travel. */
    public void restoreHistory(List<String> keys, double travel) {
        // Matching goes by content key, so a regenerated plan with different ids and indexes still
        // finds its entries. Cues that expire before travel are completed even if not saved,
        // existing completions are kept, and cruise spacing restarts from travel.
        Set<String> saved = new HashSet<>(keys);
        highWater = Math.max(highWater, travel);
        lastSpokenTravel = travel;
        for (NavigationSpeechPlan.Cue cue : plan.cues) {
            if (saved.contains("C|" + key(cue)) || cue.expires < travel) {
                completed.add(cue.id);
            }
            if (saved.contains("P|" + key(cue))) previewed.add(cue.index);
        }
    }

    /** Let the caller observe terminal skips without owning the scheduler policy. */
    public void setObserver(Observer observer) { this.observer = observer; }

    /**
     * The cue's id is added to reportedSkipped even when no observer is set, so an observer
     * attached later never hears about skips that were already detected.
     */
    private boolean expired(NavigationSpeechPlan.Cue cue) {
        boolean expired = highWater > cue.expires;
        if (expired && !completed.contains(cue.id)
                && reportedSkipped.add(cue.id) && observer != null) {
            observer.skipped(cue, "已越过有效播报位置");
        }
        return expired;
    }

    /** Transfer history to a materially amended route. */
    public NavigationSpeechScheduler amended(NavigationSpeechPlan replacement,
                                             double currentTravel, double tolerance) {
        // Precondition: no delivery may be active, because its cue belongs to the old plan and
        // finished would otherwise mark ids of the wrong plan.
        if (active != null) {
            throw new IllegalStateException("Finish active audio before replacing guidance");
        }
        // The new scheduler copies timing, travel marks, the approach flag and a copy of the
        // cadence. Its completed and previewed sets are rebuilt below by matching, and it starts
        // with no skip reports.
        NavigationSpeechScheduler next = new NavigationSpeechScheduler(replacement);
        next.lastFinished = lastFinished;
        next.retryAfter = retryAfter;
        next.lastSpokenTravel = lastSpokenTravel;
        next.latestTravel = currentTravel;
        next.highWater = Math.max(highWater, currentTravel);
        next.approachSpoken = approachSpoken;
        next.lastReliableFix = lastReliableFix;
        next.reminders = reminders.copy();
        next.departureReadyForReminder = departureReadyForReminder;
        // Old cues are bucketed by kind, action and floored target, so each replacement cue
        // searches only its own bucket and the two neighbours. For example, target 99.7 searches
        // buckets 98, 99 and 100, and so finds an old cue at 100.2, whose difference of 0.5 is
        // under 1.0.
        Map<String, List<NavigationSpeechPlan.Cue>> previous = new HashMap<>();
        for (NavigationSpeechPlan.Cue cue : plan.cues) {
            previous.computeIfAbsent(cue.kind + "|" + cue.action + "|"
                    + (long) Math.floor(cue.target), key -> new ArrayList<>()).add(cue);
        }
        for (NavigationSpeechPlan.Cue cue : replacement.cues) {
            NavigationSpeechPlan.Cue result = null;
            for (int delta = -1; delta <= 1; delta++) {
                for (NavigationSpeechPlan.Cue old : previous.getOrDefault(cue.kind + "|"
                        + cue.action + "|" + ((long) Math.floor(cue.target) + delta),
                        Collections.emptyList())) {
                    if (Math.abs(old.target - cue.target) < 1.0) { result = old; break; }
                }
            }
            // A matched cue inherits completion and preview state. An unmatched cue whose target
            // lies within tolerance of highWater is treated as spoken, so new cues behind the
            // vehicle stay silent.
            if (result != null) {
                if (completed.contains(result.id)) next.completed.add(cue.id);
                if (previewed.contains(result.index)) next.previewed.add(cue.index);
            } else if (cue.target <= next.highWater + tolerance) {
                next.completed.add(cue.id);
            }
            // Cues already expired are always completed. An unmatched LEG cue is also completed
            // once its trigger is behind highWater, so a new leg introduction is not replayed
            // mid-leg.
            if (cue.expires < next.highWater
                    || (result == null && cue.kind == NavigationSpeechPlan.Kind.LEG
                    && cue.trigger <= next.highWater)) next.completed.add(cue.id);
        }
        return next;
    }

    /** Advance the plan with a departure already confirmed. */
    public Delivery next(ZallenoNavigationProgress progress, long now, boolean speaking,
                         NavigationDriveState.Frame frame, NavigationArrival.Side arrivalSide) {
        // Overload for callers whose departure is already confirmed; it passes ready as true.
        return next(progress, now, speaking, frame, arrivalSide, true);
    }

    public Delivery next(ZallenoNavigationProgress progress, long now, boolean speaking,
                         NavigationDriveState.Frame frame, NavigationArrival.Side arrivalSide,
                         boolean ready) {
        // Without a frame there is no speed, age or reliability data, so selection falls back to
        // the simpler three-argument path.
        if (frame == null) return next(progress, now, speaking);
        // Stored before any early return so reminderCurrent always sees this frame's readiness.
        departureReadyForReminder = ready;
        long fixTime = frame.fixTime;
        // The cadence observes every frame, stale ones included. Its moving flag is true only when
        // the frame is fresh, reliable and has a known speed, departure is ready, and progress is
        // on route, not arrived and not approaching the start.
        reminders.observe(now, plan.travel(progress), fixTime,
                frame.fresh && frame.reliable && !progress.hasArrived() && !progress.isOffRoute()
                        && !progress.isApproachingStart() && ready && frame.speedKnown,
                frame.speed);
        reminders.context(plan.roadScene.at(plan.travel(progress)), now);
        // Stale frames, arrival and off-route produce no prompt, but only after the cadence has
        // been updated.
        if (!frame.fresh || progress.hasArrived()) return null;
        if (progress.isOffRoute()) return null;
        // Uses the same gates as the frame-less path: silent, not yet spoken once, and past the
        // retry time.
        if (progress.isApproachingStart()) {
            return (!speaking && !approachSpoken && now >= retryAfter)
                    ? new Delivery(null, "请先到导航起始位置") : null;
        }
        latestTravel = plan.travel(progress);
        if (frame.reliable) {
            // Runs on the first reliable fix, or when the gap between fixes exceeds 5000 (for
            // example 10000 then 16000). Every cue behind latestTravel except LEG, ARRIVAL and
            // HANDOFF is completed, so a position jump does not replay missed maneuvers.
            if (lastReliableFix == 0L || fixTime - lastReliableFix > 5000L) {
                for (NavigationSpeechPlan.Cue cue : plan.cues) {
                    if (cue.target < latestTravel && cue.kind != NavigationSpeechPlan.Kind.LEG
                            && cue.kind != NavigationSpeechPlan.Kind.ARRIVAL
                            && cue.kind != NavigationSpeechPlan.Kind.HANDOFF) {
                        completed.add(cue.id);
                    }
                }
            }
            // Math.max keeps the fix time from moving backward when fixes arrive out of order.
            lastReliableFix = Math.max(lastReliableFix, fixTime);
        }
        // Only reliable frames raise highWater, so an unreliable position jump cannot expire cues.
        if (frame.reliable) highWater = Math.max(highWater, latestTravel);
        // Before departure is confirmed, only the start LEG cue (target 0) may play, and only 900
        // after the last prompt. At speed 1.2 or more it uses detailed leg text; otherwise it uses
        // the generic follow-route text.
        if (!ready) {
            if (!frame.reliable || speaking || now < retryAfter
                    || (lastFinished >= 0L && now - lastFinished < 900L)) return null;
            for (NavigationSpeechPlan.Cue cue : plan.cues) {
                if (cue.kind == NavigationSpeechPlan.Kind.LEG && cue.target == 0.0
                        && !completed.contains(cue.id) && !expired(cue)) {
                    return new Delivery(cue, frame.speed >= 1.2
                            ? plan.legText(latestTravel, frame, true) : "请沿导航线路行驶");
                }
            }
            return null;
        }
        // After departure, unreliable frames produce no prompt at all.
        if (!frame.reliable) return null; NavigationSpeechPlan.Cue selectedCue = null;
        double nextTurn = plan.nextTurnDistance(latestTravel);
        for (NavigationSpeechPlan.Cue cue : plan.cues) {
            // expired runs only for cues not already skipped here, and it may report a skip as a
            // side effect.
            if (completed.contains(cue.id) || (active != null && active.cue == cue) || expired(cue)) continue;
            // Within 12 of walkingStart, only HANDOFF and ARRIVAL cues stay eligible.
            if (latestTravel >= plan.walkingStart - 12.0
                    && cue.kind != NavigationSpeechPlan.Kind.HANDOFF
                    && cue.kind != NavigationSpeechPlan.Kind.ARRIVAL) continue;
            double distance = cue.target - latestTravel;
            // Immediate maneuvers are considered only within 200 ahead, and only once the previous
            // decision point is cleared.
            boolean immediateManeuver = cue.kind == NavigationSpeechPlan.Kind.ADVANCE
                    || cue.kind == NavigationSpeechPlan.Kind.STRAIGHT_ADVANCE
                    || cue.kind == NavigationSpeechPlan.Kind.CRITICAL;
            // HANDOFF has no distance window; it waits only for travel to reach its trigger.
            if (cue.kind == NavigationSpeechPlan.Kind.HANDOFF) {
                if (latestTravel < cue.trigger) continue;
            } else if (immediateManeuver) {
                if (distance > 200.0 || !previousDecisionCleared(cue, frame)) continue;
                // near is the zone right before the maneuver. STRAIGHT_ADVANCE uses the straight
                // confirmation distance, the other kinds at least 30. A CRITICAL cue plays only
                // inside near, while the advance kinds play only outside it.
                double near = cue.kind == NavigationSpeechPlan.Kind.STRAIGHT_ADVANCE
                        ? plan.straightConfirmationDistance(frame)
                        : Math.max(30.0, plan.criticalDistance(cue, latestTravel, frame));
                // An advance plays only when its distance is above near and no more than
                // advanceDistance, and its index has not been previewed by an earlier chained
                // prompt.
                if (cue.kind == NavigationSpeechPlan.Kind.ADVANCE || cue.kind == NavigationSpeechPlan.Kind.STRAIGHT_ADVANCE) {
                    if (previewed.contains(cue.index) || distance <= near
                            || distance > plan.advanceDistance(cue, latestTravel, frame)) continue;
                    // A chained text must finish its first action, plus preparation and 1.5,
                    // before arrival, and the full text must end before the next decision. For
                    // example, distance 150, speed 10 and age 0.5 give 14.5 s, which passes if the
                    // first action takes 3 s and preparation 1 s.
                    if (cue.kind == NavigationSpeechPlan.Kind.ADVANCE && frame.speed >= 1.2) {
                        String text = plan.dynamicText(cue, latestTravel, frame, arrivalSide);
                        if (text.contains("，随后")) {
                            NavigationSpeechPlan.Cue subsequent = plan.followingDecision(cue);
                            if (distance / frame.speed - frame.age
                                    <= NavigationVoiceAssets.throughFirstAction(text, frame.language)
                                    + frame.preparation + 1.5
                                    || subsequent != null && (subsequent.target - latestTravel)
                                    / frame.speed - frame.age
                                    <= NavigationVoiceAssets.seconds(text, frame.language)
                                    + frame.preparation + 0.5) continue;
                        } else if ((distance - near) / frame.speed - frame.age
                                <= NavigationVoiceAssets.seconds(text, frame.language)
                                + frame.preparation + 0.1) continue;
                    }
                    // A straight advance must leave time for its own text, preparation, a spoken
                    // straight confirmation and 1.5 s before reaching the target.
                    if (cue.kind == NavigationSpeechPlan.Kind.STRAIGHT_ADVANCE && frame.speed >= 1.2) {
                        String text = plan.dynamicText(cue, latestTravel, frame, arrivalSide);
                        if ((distance / frame.speed - frame.age)
                                <= NavigationVoiceAssets.seconds(text, frame.language)
                                + frame.preparation + NavigationVoiceAssets.seconds("直行",
                                frame.language) + 1.5) continue;
                    }
                    // This holds an advance back while a close following turn is still far off.
                    // With speed 10, a 2 s action and 1 s preparation, prerequisite is 60, so a 50
                    // gap between turns skips the advance while the following turn is more than
                    // 200 away.
                    NavigationSpeechPlan.Cue subsequent = plan.followingTurn(cue);
                    if (subsequent != null && !plan.briefFork(subsequent)
                            && subsequent.target - cue.target <= 80.0) {
                        double available = subsequent.target - cue.target;
                        double prerequisite = frame.speed * (NavigationVoiceAssets.seconds(
                                subsequent.action, frame.language) + frame.preparation + 3.0);
                        if (available <= prerequisite && subsequent.target - latestTravel > 200.0) continue;
                    }
                } else if (distance > near) continue;
            } else if (cue.kind == NavigationSpeechPlan.Kind.BEND) {
                // A bend is announced within max(80, speed × (12 + age + preparation)). For
                // example, speed 15, age 1 and preparation 1 give 210.
                if (distance > Math.max(80.0, frame.speed * (12.0 + frame.age
                        + frame.preparation))) continue;
            } else if (cue.kind == NavigationSpeechPlan.Kind.LEG) {
                // A leg cue must reach its trigger. Unless it is the start leg with a turn within
                // 200, its text must also fit before both the next turn and the next decision.
                String legText = plan.legText(latestTravel, frame, false);
                if ((cue.target > 0.0 || nextTurn > 200.0) && !plan.fitsBeforeTurn(latestTravel, frame, legText)) continue;
                if (latestTravel < cue.trigger) continue;
                if (!plan.fitsBeforeDecision(latestTravel, frame, legText)
                        && (cue.target > 0.0 || nextTurn > 200.0)) continue;
            } else if (cue.kind == NavigationSpeechPlan.Kind.ARRIVAL) {
                // Arrival is announced within the straight timing distance, and only if its text
                // fits before the next decision.
                if (distance > NavigationSpeechTiming.distance(frame, false, "直行")
                        || !plan.fitsBeforeDecision(latestTravel, frame, plan.dynamicText(
                                cue, latestTravel, frame, arrivalSide))) continue;
            } else {
                // After any delivery, cruise prompts are spaced at least 35 of travel apart.
                if (cue.kind == NavigationSpeechPlan.Kind.CRUISE && lastFinished >= 0L
                        && latestTravel - lastSpokenTravel < 35.0) continue;
                double required = cue.trigger;
                // STRAIGHT fires at the confirmation distance before its target. It also needs the
                // previous decision cleared and room before any later critical turn.
                if (cue.kind == NavigationSpeechPlan.Kind.STRAIGHT) {
                    required = cue.target - plan.straightConfirmationDistance(frame);
                    if (!previousDecisionCleared(cue, frame) || !fitsStraightBeforeTurn(cue, frame)) {
                        continue;
                    }
                } else if (!plan.fitsBeforeTurn(latestTravel, frame, cue.action)) continue;
                // Other kinds need their action to fit before the next turn and travel to reach
                // the trigger.
                if (latestTravel < required) continue;
            }
            // Higher priority wins. On equal priority the nearer target wins, and an exact tie
            // keeps the earlier cue in the list.
            if (selectedCue == null || priority(cue) > priority(selectedCue)
                    || priority(cue) == priority(selectedCue)
                    && cue.target < selectedCue.target) selectedCue = cue;
        }
        if (selectedCue == null) {
            // With no cue chosen, a reminder plays only when nothing is speaking, the retry time
            // has passed and reminderCurrent agrees.
            return (speaking || now < retryAfter || !reminderCurrent(progress, now, frame))
                    ? null : new Delivery(null, "沿当前道路继续行驶", true);
        }
        String text = plan.dynamicText(selectedCue, latestTravel, frame, arrivalSide);
        double visibleDistance = selectedCue.target - latestTravel;
        // Speed is floored at 1.2 so a stopped vehicle still gives a finite time. For example, 24
        // ahead at speed 0 gives 20 s minus age.
        double secondsAway = visibleDistance / Math.max(1.2, frame.speed) - frame.age;
        boolean finalStop = selectedCue.kind == NavigationSpeechPlan.Kind.HANDOFF
                && selectedCue.action.equals("目的地在您附近，离您还有一段距离，请步行到达");
        // The walking handoff always counts as danger. CRITICAL, BEND and STRAIGHT count as danger
        // when arrival comes within the first-action time plus preparation plus 3 s.
        boolean danger = finalStop || ((selectedCue.kind == NavigationSpeechPlan.Kind.CRITICAL
                || selectedCue.kind == NavigationSpeechPlan.Kind.BEND
                || selectedCue.kind == NavigationSpeechPlan.Kind.STRAIGHT)
                && secondsAway <= NavigationVoiceAssets.throughFirstAction(text, frame.language)
                + frame.preparation + 3.0);
        // A straight confirmation arriving before low-priority playback, its own text, preparation
        // and 3 s have passed is also danger.
        if (selectedCue.kind == NavigationSpeechPlan.Kind.STRAIGHT && speaking
                && (active == null || priority(active.cue) < 2)
                && secondsAway <= playbackRemaining + NavigationVoiceAssets.seconds(text,
                frame.language) + frame.preparation + 3.0) danger = true;
        // The retry delay after a failed delivery holds back only non-danger prompts.
        if (now < retryAfter && !danger) return null;
        // Returning a delivery while speaking lets the caller cut in, so the checks below decide
        // when to hold back instead.
        if (speaking) {
            // A CRITICAL prompt does not cut a playing BEND while there is time for the bend to
            // finish and the critical's first action to follow.
            if (selectedCue.kind == NavigationSpeechPlan.Kind.CRITICAL && active != null
                    && active.cue != null && active.cue.kind == NavigationSpeechPlan.Kind.BEND
                    && secondsAway > playbackRemaining + NavigationVoiceAssets.throughFirstAction(
                    text, frame.language) + frame.preparation + 1.5) return null;
            // When the playing chained prompt already previewed the selected cue, it is held while
            // playback will end before that cue is reached.
            if (active != null && active.cue != null
                    && (active.cue.kind == NavigationSpeechPlan.Kind.CRITICAL
                    || active.cue.kind == NavigationSpeechPlan.Kind.ADVANCE)
                    && active.text.contains("，随后")) {
                NavigationSpeechPlan.Cue subsequent = plan.followingDecision(active.cue);
                if (subsequent != null && subsequent.index == selectedCue.index
                        && playbackRemaining < (subsequent.target - latestTravel)
                        / Math.max(1.2, frame.speed) - frame.age) return null;
            }
            // A cue at the same index as the playing chained prompt waits, unless it is an
            // immediate straight confirmation or the following decision is close.
            if (active != null && active.cue != null && active.cue.index == selectedCue.index
                    && active.text.contains("，随后")) {
                NavigationSpeechPlan.Cue subsequent = plan.followingDecision(active.cue);
                boolean immediateConfirmation = selectedCue.kind == NavigationSpeechPlan.Kind.STRAIGHT
                        && secondsAway <= playbackRemaining + NavigationVoiceAssets.seconds(
                        text, frame.language) + frame.preparation + 1.0;
                if (!immediateConfirmation && subsequent != null && subsequent.target - latestTravel
                        > frame.speed * (playbackRemaining + frame.age + frame.preparation))
                    return null;
            }
            // An ADVANCE may cut in over low-priority audio only within its timing distance,
            // extended by the ground covered during remaining playback, its own text, preparation
            // and 3.5 s.
            boolean advanceWithinKnownWindow = selectedCue.kind
                    == NavigationSpeechPlan.Kind.ADVANCE
                    && (active == null || priority(active.cue) < 2)
                    && visibleDistance <= NavigationSpeechTiming.distance(frame, true,
                    plan.timingAction(selectedCue, latestTravel)) + frame.speed * (
                    playbackRemaining + NavigationVoiceAssets.seconds(text, frame.language)
                    + frame.preparation + 3.5);
            if (!danger && !advanceWithinKnownWindow) return null;
            // A playing CRITICAL prompt is never interrupted until travel is 3 past its target.
            if (active != null && active.cue != null
                    && active.cue.kind == NavigationSpeechPlan.Kind.CRITICAL
                    && latestTravel <= active.cue.target + 3.0) return null;
        } else {
            // Quiet gaps since the last success are: start leg 900, CRITICAL 1000, STRAIGHT 2500
            // when important and 30000 otherwise, other priority 1 or higher 2500, and all else
            // 35000. Danger skips the gap.
            long minimumGap = selectedCue.kind == NavigationSpeechPlan.Kind.LEG
                    && selectedCue.target == 0.0 ? 900L
                    : selectedCue.kind == NavigationSpeechPlan.Kind.CRITICAL ? 1000L
                    : selectedCue.kind == NavigationSpeechPlan.Kind.STRAIGHT
                    ? (plan.importantStraight(selectedCue) ? 2500L : 30000L)
                    : priority(selectedCue) >= 1 ? 2500L : 35000L;
            if (lastFinished >= 0L && now - lastFinished < minimumGap && !danger) return null;
        }
        return new Delivery(selectedCue, text);
    }

    /** True only when a current normal reminder may play immediately. */
    public boolean reminderCurrent(ZallenoNavigationProgress progress, long now,
                                   NavigationDriveState.Frame frame) {
        // Reminders need departure ready, the cadence due, a fresh reliable frame with known speed
        // of at least 1.2, an age of at most 5, and progress on route.
        if (!departureReadyForReminder || !reminders.due(now) || !frame.fresh || !frame.reliable
                || !frame.speedKnown || frame.speed < 1.2 || frame.age > 5.0
                || progress.hasArrived() || progress.isOffRoute()
                || progress.isApproachingStart()) return false;
        double travel = plan.travel(progress);
        if (travel >= plan.walkingStart) return false;
        // The next event must lie beyond max(120, 20 s of travel); for example, speed 8 needs more
        // than 160. The reminder text must also fit before both the next turn and the next
        // decision.
        return plan.nextEventDistance(travel) > Math.max(120.0, frame.speed * (
                20.0)) && plan.fitsBeforeTurn(travel, frame, "沿当前道路继续行驶")
                && plan.fitsBeforeDecision(travel, frame, "沿当前道路继续行驶");
    }

    private boolean fitsStraightBeforeTurn(NavigationSpeechPlan.Cue straight,
                                           NavigationDriveState.Frame frame) {
        // required is the ground covered while the straight text plays, plus preparation, age and
        // one extra second.
        double required = frame.speed * (NavigationVoiceAssets.seconds(straight.action,
                frame.language) + frame.preparation + frame.age + 1.0);
        for (NavigationSpeechPlan.Cue cue : plan.cues) {
            if (cue.target < latestTravel || cue.kind != NavigationSpeechPlan.Kind.CRITICAL) {
                continue;
            }
            // Any CRITICAL cue at or before the straight target makes the confirmation ineligible.
            // Each later one must leave room for this text and its own action.
            if (cue.target <= straight.target) return false;
            double delivery = frame.speed * (NavigationVoiceAssets.seconds(
                    NavigationCuePolicy.criticalAction(cue.action), frame.language)
                    + frame.preparation);
            if (cue.target - latestTravel < required + delivery) return false;
        }
        return true;
    }

    private boolean previousDecisionCleared(NavigationSpeechPlan.Cue cue,
                                            NavigationDriveState.Frame frame) {
        // With no previous decision, the limit is 0, so the check passes at once.
        NavigationSpeechPlan.Cue previous = plan.previousDecision(cue);
        double limit = previous == null ? 0.0 : previous.target;
        if (latestTravel + 1.0 >= limit) return true;
        // This extrapolates by speed × age. For example, limit 100, travel 95, speed 10 and age 1
        // give 105, so the answer then depends on whether the previous decision was completed.
        if (latestTravel + frame.speed * Math.max(0.0, frame.age) < limit) return false;
        return previous != null && completed.contains(previous.id);
    }

    /**
     * Advance the plan from the latest projected progress.
     */
    public Delivery next(ZallenoNavigationProgress progress, long now, boolean speaking) {
        // Frame-less selection. It ignores LEG cues, tests expiry against current travel rather
        // than highWater, never raises highWater, and reads speechTravel for the triggers of
        // immediate cues.
        if (progress.hasArrived() || progress.isOffRoute()) return null;
        if (progress.isApproachingStart()) {
            return !speaking && !approachSpoken && now >= retryAfter
                    ? new Delivery(null, "请先到导航起始位置") : null;
        }
        latestTravel = plan.travel(progress);
        double speechTravel = plan.speechTravel(progress);
        NavigationSpeechPlan.Cue selectedCue = null;
        for (NavigationSpeechPlan.Cue cue : plan.cues) {
            if (cue.kind == NavigationSpeechPlan.Kind.LEG || completed.contains(cue.id)
                    || active != null && active.cue == cue) continue;
            if (latestTravel > cue.expires) continue;
            if (latestTravel >= plan.walkingStart - 12.0
                    && cue.kind != NavigationSpeechPlan.Kind.HANDOFF
                    && cue.kind != NavigationSpeechPlan.Kind.ARRIVAL) continue;
            boolean immediate = cue.kind == NavigationSpeechPlan.Kind.ADVANCE
                    || cue.kind == NavigationSpeechPlan.Kind.CRITICAL;
            if (immediate && cue.target - latestTravel > 200.0) continue;
            // Immediate cues trigger on speechTravel and others on latestTravel, with 0.01
            // tolerance for rounding.
            if ((immediate ? speechTravel : latestTravel) + 0.01 < cue.trigger) continue;
            // Skip advance cues whose target is already too close.
            if (cue.kind == NavigationSpeechPlan.Kind.ADVANCE
                    && speechTravel >= cue.target - 25.0) continue;
            // Non-immediate cues stay quiet within 180 of the next turn, except ARRIVAL and
            // HANDOFF.
            if (!immediate && plan.nextTurnDistance(latestTravel) <= 180.0
                    && cue.kind != NavigationSpeechPlan.Kind.ARRIVAL
                    && cue.kind != NavigationSpeechPlan.Kind.HANDOFF) continue;
            // The same preference applies: replace only for higher priority, or equal priority
            // with a strictly nearer target.
            if (selectedCue != null && priority(cue) <= priority(selectedCue)
                    && (priority(cue) != priority(selectedCue)
                    || cue.target >= selectedCue.target)) continue;
            selectedCue = cue;
        }
        if (selectedCue != null && selectedCue.kind == NavigationSpeechPlan.Kind.CRITICAL) {
            for (NavigationSpeechPlan.Cue cue : plan.cues) {
                // Any CRITICAL cue in the plan counts here when its target lies between
                // latestTravel + 3 and the selected target.
                if (cue.kind == NavigationSpeechPlan.Kind.CRITICAL
                        && cue.target < selectedCue.target
                        && cue.target > latestTravel + 3.0) {
                    // A nearer critical cue is still ahead, so hold this one back.
                    selectedCue = null;
                    break;
                }
            }
        }
        // Unlike the frame path, the retry delay here blocks every prompt, danger included.
        if (now < retryAfter) return null;
        // Danger means a critical cue within 12, or one whose target speechTravel has already
        // reached.
        boolean danger = selectedCue != null
                && selectedCue.kind == NavigationSpeechPlan.Kind.CRITICAL
                && (selectedCue.target - latestTravel <= 12.0
                || selectedCue.target - speechTravel <= 0.0);
        if (speaking) {
            if (!danger) return null;
            if (active != null && active.cue != null
                    && active.cue.kind == NavigationSpeechPlan.Kind.CRITICAL
                    && latestTravel <= active.cue.target + 3.0) return null;
        } else if (selectedCue != null) {
            // Quiet floor since the last finished prompt; critical cues wait the least.
            long minimumGap = selectedCue.kind == NavigationSpeechPlan.Kind.CRITICAL ? 1000L
                    : priority(selectedCue) >= 1 ? 2500L : 25000L;
            // -1 counts as unlimited quiet, so the first prompt is never gap-limited.
            long quietFor = lastFinished < 0L ? Long.MAX_VALUE : now - lastFinished;
            if (quietFor < minimumGap && !danger) return null;
        }
        if (selectedCue == null) {
            long quiet = lastFinished < 0L ? Long.MAX_VALUE : now - lastFinished;
            // A corridor prompt needs at least 600000 of quiet, 10000 of travel since the last
            // prompt, and more than 1000 to the next event.
            if (!speaking && lastFinished >= 0L && quiet >= 600000L
                    && latestTravel - lastSpokenTravel >= 10000.0
                    && plan.nextEventDistance(latestTravel) > 1000.0)
                return new Delivery(null, plan.corridorText(latestTravel));
            return null;
        }
        return new Delivery(selectedCue, plan.text(selectedCue, speechTravel, latestTravel));
    }

    private int priority(NavigationSpeechPlan.Cue cue) {
        // Free-standing prompts have no cue and rank lowest.
        if (cue == null) return 0;
        if (cue.kind == NavigationSpeechPlan.Kind.HANDOFF) {
            // The walking handoff ranks with CRITICAL and STRAIGHT at 3. Other handoffs rank at 2
            // with ADVANCE, STRAIGHT_ADVANCE and BEND, ARRIVAL and LEG rank at 1, and everything
            // else at 0.
            return cue.action.equals("目的地在您附近，离您还有一段距离，请步行到达")
                    ? 3 : 2;
        }
        switch (cue.kind) {
            case CRITICAL: case STRAIGHT: return 3;
            case ADVANCE: case STRAIGHT_ADVANCE: case BEND: return 2;
            case ARRIVAL: case LEG: return 1;
            default: return 0;
        }
    }

    /** Restarts the reminder rhythm with driving defaults. */
    public void resetReminderCadence() {
        // Replaces the cadence outright, dropping any spoken or deferred timing it held.
        reminders = NavigationReminderCadence.driving();
    }

    /**
     * Must be called before finished, which reads active to decide what to mark completed.
     */
    public void started(Delivery delivery) { active = delivery; }

    public void finished(long now, boolean delivered) {
        // Only a delivered prompt consumes its cue and updates the timing marks.
        if (delivered) {
            if (active != null && active.cue != null) {
                completed.add(active.cue.id);
                // Leg introductions before a spoken maneuver are no longer needed.
                if ((active.cue.kind == NavigationSpeechPlan.Kind.ADVANCE
                        || active.cue.kind == NavigationSpeechPlan.Kind.CRITICAL)
                        && !plan.briefFork(active.cue)) {
                    // This applies to leg cues already triggered and located before the spoken
                    // maneuver's target.
                    for (NavigationSpeechPlan.Cue cue : plan.cues) {
                        if (cue.kind == NavigationSpeechPlan.Kind.LEG
                                && cue.trigger <= latestTravel
                                && cue.target < active.cue.target) {
                            completed.add(cue.id);
                        }
                    }
                }
                if (active.cue.kind != NavigationSpeechPlan.Kind.LEG
                        && active.text.contains("，随后")) {
                    // The maneuver named after the chaining separator is recorded as previewed. A
                    // roundabout-style exit followed within 30 by another decision completes that
                    // decision outright.
                    NavigationSpeechPlan.Cue subsequent = plan.followingDecision(active.cue);
                    if (subsequent != null) {
                        previewed.add(subsequent.index);
                        if (active.cue.kind == NavigationSpeechPlan.Kind.CRITICAL
                                && active.cue.action.startsWith("驶出环岛")
                                && subsequent.target - active.cue.target <= 30.0) {
                            completed.add(subsequent.id);
                        }
                    }
                }
                // Once a CRITICAL or STRAIGHT prompt has played, the advance cues sharing its
                // index are completed so they cannot sound late.
                if (active.cue.kind == NavigationSpeechPlan.Kind.CRITICAL
                        || active.cue.kind == NavigationSpeechPlan.Kind.STRAIGHT) {
                    for (NavigationSpeechPlan.Cue cue : plan.cues) {
                        if (cue.index == active.cue.index
                                && (cue.kind == NavigationSpeechPlan.Kind.ADVANCE
                                || cue.kind == NavigationSpeechPlan.Kind.STRAIGHT_ADVANCE)) {
                            completed.add(cue.id);
                        }
                    }
                }
            }
            // The start-position prompt has no cue, so it is recognised by its text.
            if (active != null && active.text.equals("请先到导航起始位置")) approachSpoken = true;
            lastFinished = now;
            lastSpokenTravel = latestTravel;
            reminders.spoken(now);
        } else {
            // A failed delivery delays non-urgent prompts by 3000 and leaves lastFinished
            // unchanged, so quiet gaps still count from the last success.
            retryAfter = now + 3_000L;
            reminders.deferred(now);
        }
        active = null;
    }

    /**
     * Clears active without completing the cue or touching timing, so the same cue can be selected
     * again.
     */
    public void interrupted() { active = null; }
}
