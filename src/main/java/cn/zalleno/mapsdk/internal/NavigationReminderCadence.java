/*
 * Decides when to repeat a reminder while the user keeps moving along the route. observe is fed
 * with progress, fix time, reliability and speed; continuous moving observations raise highWater
 * and record recent advances, while anything else resets the anchor and the scene. context changes
 * the scene only while the last observation was eligible. due combines the quiet interval, the
 * travel since the last reminder, recent progress and the retry delay. spoken restarts the quiet
 * period, deferred pushes the retry delay out, and copy duplicates the full state.
 */
package cn.zalleno.mapsdk.internal;

/**
 * Cadence for periodic "continue along the current road" reminders. A higher
 * road scene applies at once; a lower one must persist for 30 seconds and some
 * travel before it is adopted. Unusable or interrupted observations reset the
 * cadence to the balanced scene.
 */
public final class NavigationReminderCadence {
    public static final String TEXT = "沿当前道路继续行驶";

    private final long quietMillis;
    private final double minimumTravel;
    private final double minimumSpeed;
    private long quietSince = -1L;
    private long lastObservation = -1L;
    private long lastFix = -1L;
    private long lastAdvance = -1L;
    private long retryAfter;
    /**
     * anchor is the progress at the last reminder or reset, highWater the furthest progress seen,
     * and advanceCheckpoint the progress at which the last 2 m advance was recorded.
     */
    private double anchor, highWater, advanceCheckpoint;
    private boolean eligible;
    private NavigationRoadScene.Scene scene = NavigationRoadScene.Scene.BALANCED;
    private NavigationRoadScene.Scene pendingScene;
    private long pendingAt = -1L;
    private double pendingTravel;

    public NavigationRoadScene.Scene scene() { return scene; }

    public void context(NavigationRoadScene.Scene observed, long now) {
        if (!eligible || observed == null) {
            return;
        }
        // Scenes are ranked by enum order; a later or equal scene replaces the current one at
        // once.
        if (observed.ordinal() >= scene.ordinal()) {
            scene = observed;
            pendingScene = null;
            return;
        }
        if (observed != pendingScene) {
            pendingScene = observed;
            pendingAt = now;
            pendingTravel = highWater;
            return;
        }
        double requiredTravel = minimumSpeed < 1 ? 15d : 40d;
        // For example, a driving cadence whose pending scene was first seen at highWater 1000
        // adopts it only after 30 s and once highWater reaches 1040.
        if (now - pendingAt >= 30_000L && highWater - pendingTravel >= requiredTravel) {
            scene = observed;
            pendingScene = null;
        }
    }

    private long interval() {
        // The factories set minimumSpeed to 0.35 for walking and 1.2 for driving, so below 1
        // selects the walking timings. BALANCED uses the factory interval: 120 s for driving, 240
        // s for walking.
        if (scene == NavigationRoadScene.Scene.BALANCED) {
            return quietMillis;
        }
        if (minimumSpeed < 1) {
            return scene == NavigationRoadScene.Scene.DENSE ? 150_000L : 300_000L;
        }
        return scene == NavigationRoadScene.Scene.DENSE ? 75_000L : 180_000L;
    }

    private double travelRequired() {
        if (scene == NavigationRoadScene.Scene.BALANCED) {
            return minimumTravel;
        }
        if (minimumSpeed < 1) {
            return scene == NavigationRoadScene.Scene.DENSE ? 80d : 150d;
        }
        return scene == NavigationRoadScene.Scene.DENSE ? 90d : 200d;
    }

    public static NavigationReminderCadence driving() {
        return new NavigationReminderCadence(120_000L, 120d, 1.2d);
    }

    public static NavigationReminderCadence walking() {
        return new NavigationReminderCadence(240_000L, 100d, 0.35d);
    }

    private NavigationReminderCadence(long quietMillis, double minimumTravel, double minimumSpeed) {
        this.quietMillis = quietMillis;
        this.minimumTravel = minimumTravel;
        this.minimumSpeed = minimumSpeed;
    }

    public void observe(long now, double progress, long fixTime, boolean reliable, double speed) {
        boolean moving = reliable && Double.isFinite(progress) && Double.isFinite(speed)
                && speed >= minimumSpeed;
        // An interrupted or out-of-order observation stream restarts the cadence.
        boolean gap = lastObservation < 0L || now < lastObservation || now - lastObservation > 10_000L
                || lastFix < 0L || fixTime < lastFix || fixTime - lastFix > 10_000L;
        if (!moving || gap) {
            quietSince = now;
            double base = Double.isFinite(progress) ? progress : 0d;
            anchor = highWater = advanceCheckpoint = base;
            lastAdvance = -1L;
            scene = NavigationRoadScene.Scene.BALANCED;
            pendingScene = null;
        } else {
            highWater = Math.max(highWater, progress);
            // Progress that keeps rising refreshes lastAdvance once per 2 m gained; a stalled
            // route position lets it age out of due.
            if (highWater - advanceCheckpoint >= 2d) {
                advanceCheckpoint = highWater;
                lastAdvance = now;
            }
        }
        eligible = moving;
        lastObservation = now;
        lastFix = moving ? fixTime : -1L;
    }

    public boolean due(long now) {
        // For example, a driving cadence in the balanced scene is due only when all of these hold:
        // 120 s have passed since quietSince, 120 m since anchor, an observation within the last 8
        // s, a 2 m advance within the last 10 s, and now is not before retryAfter.
        return eligible && lastObservation >= 0L && now >= lastObservation
                && now - lastObservation <= 8_000L && lastAdvance >= 0L && now - lastAdvance <= 10_000L
                && quietSince >= 0L && now - quietSince >= interval()
                && highWater - anchor >= travelRequired() && now >= retryAfter;
    }

    public void spoken(long now) {
        quietSince = now;
        anchor = highWater;
    }

    public void deferred(long now) {
        // The delay only moves later: calling this again never shortens an existing delay.
        retryAfter = Math.max(retryAfter, now + 15_000L);
    }

    public NavigationReminderCadence copy() {
        // All mutable fields are copied, so the clone evolves independently of this instance.
        NavigationReminderCadence clone = new NavigationReminderCadence(quietMillis, minimumTravel, minimumSpeed);
        clone.quietSince = quietSince;
        clone.lastObservation = lastObservation;
        clone.lastFix = lastFix;
        clone.lastAdvance = lastAdvance;
        clone.retryAfter = retryAfter;
        clone.anchor = anchor;
        clone.scene = scene;
        clone.pendingScene = pendingScene;
        clone.pendingAt = pendingAt;
        clone.pendingTravel = pendingTravel;
        clone.highWater = highWater;
        clone.advanceCheckpoint = advanceCheckpoint;
        clone.eligible = eligible;
        return clone;
    }
}
