/*
 * Turns a stream of location fixes into per-frame driving evidence. accept drops stale or future
 * fixes and picks a continuity reference, either the last fix or the last reliable one. It judges
 * reliability against that reference, smooths speed, and counts consistent bearings before
 * committing a heading. frame(elapsed) reads the stored state, advances the fix age with the
 * elapsed clock, and hides speed and heading when the fix is no longer fresh. All of this state is
 * shared between the two calls, so accept must be called with fixes in recorded order for frame to
 * reflect them.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;

/**
 * Driving evidence for route guidance derived from received location fixes.
 *
 * <p>Each fix's age is measured when it is received and then advanced with the
 * monotonic clock. Speed, position quality and heading are tracked separately;
 * a heading is only committed after two consistent bearings.</p>
 */
public final class NavigationDriveState {
    /**
     * One limit serves several checks: the gap between fixes, wall-clock skew, the window for the
     * continuity reference, and candidate expiry.
     */
    public static final double MAX_FIX_AGE_SECONDS = 5.0d;

    /**
     * Immutable snapshot; the with methods return modified copies and leave the original
     * unchanged.
     */
    public static final class Frame {
        public final double speed;
        public final double heading;
        public final double age;
        public final double accuracy;
        /**
         * Defaults to 0.35 s; withPreparation clamps it to the range 0.2 to 3 s.
         */
        public final double preparation;
        /** Normalized voice language. */
        public final String language;
        /**
         * Recorded time of the source fix, or 0 for the placeholder frame.
         */
        public final long fixTime;
        public final boolean fresh;
        /** True when the fix is fresh and passed the position quality checks. */
        public final boolean reliable;
        /**
         * The public constructor derives this from the speed being finite and non-negative;
         * frame() then overrides it with the flag kept by accept.
         */
        public final boolean speedKnown;

        public Frame(double speed, double heading, double age, double accuracy, long fixTime,
                     boolean fresh, boolean reliable) {
            this(speed, heading, age, accuracy, fixTime, fresh, reliable, 0.35d);
        }

        private Frame(double speed, double heading, double age, double accuracy, long fixTime,
                      boolean fresh, boolean reliable, double preparation) {
            this(speed, heading, age, accuracy, fixTime, fresh, reliable, preparation,
                    speed >= 0d && Double.isFinite(speed));
        }

        private Frame(double speed, double heading, double age, double accuracy, long fixTime,
                      boolean fresh, boolean reliable, double preparation, boolean speedKnown) {
            this(speed, heading, age, accuracy, fixTime, fresh, reliable, preparation, speedKnown,
                    "zh");
        }

        private Frame(double speed, double heading, double age, double accuracy, long fixTime,
                      boolean fresh, boolean reliable, double preparation, boolean speedKnown,
                      String language) {
            this.language = NavigationVoiceLanguage.normalize(language);
            this.speed = speed;
            this.heading = heading;
            this.age = age;
            this.accuracy = accuracy;
            this.fixTime = fixTime;
            this.fresh = fresh;
            this.reliable = reliable;
            this.preparation = preparation;
            this.speedKnown = speedKnown;
        }

        public Frame withPreparation(double seconds) {
            return new Frame(speed, heading, age, accuracy, fixTime, fresh, reliable,
                    Math.max(0.2d, Math.min(3.0d, seconds)), speedKnown, language);
        }

        /** Copy of this frame with the given speed-known flag. */
        public Frame withSpeedKnown(boolean known) {
            return new Frame(speed, heading, age, accuracy, fixTime, fresh, reliable,
                    preparation, known, language);
        }

        public Frame withLanguage(String requested) {
            return new Frame(speed, heading, age, accuracy, fixTime, fresh, reliable, preparation,
                    speedKnown, requested);
        }

        /** 0 is a known stop. Every speed that is not shown is -1. */
        public int displaySpeedKph() {
            // For example, 13.9 m/s rounds to 50 km/h. Speeds above 55 m/s, unknown speeds and
            // stale or unreliable fixes give -1.
            return fresh && reliable && speedKnown && Double.isFinite(speed)
                    && speed >= 0d && speed <= 55d ? (int) Math.round(speed * 3.6d) : -1;
        }
    }

    /**
     * Most recent accepted fix of any quality; it drives the ordering, gap and age checks.
     */
    private ZallenoLocationSample last;
    private ZallenoLocationSample lastReliable;
    /**
     * Elapsed-clock time at which last was accepted, the base for frame() aging.
     */
    private long received;
    private long headingAt;
    private long candidateAt;
    /**
     * Smoothed speed in m/s, forced to 0 whenever the current fix gives no usable speed.
     */
    private double speed;
    private double heading = Double.NaN;
    private double candidate = Double.NaN;
    /**
     * Number of successive qualifying bearings, each within 35 degrees of the one before.
     */
    private int consistent;
    private boolean positionReliable;
    private boolean speedKnown;
    private double ageAtReceipt;

    public void accept(ZallenoLocationSample fix, long elapsedRealtimeMillis,
                       long wallTimeMillis) {
        // Fixes that are not newer than the last accepted one return before any state changes.
        if (fix == null || last != null && fix.getRecordedAtMillis() <= last.getRecordedAtMillis()) return;
        if (fix.getRecordedAtMillis() > wallTimeMillis + 5_000L) return;
        double accuracy = fix.getAccuracyMeters();
        // Prefer the last reliable fix as the continuity reference when it is
        // recent and its distance to this fix is plausible.
        ZallenoLocationSample cadence = last;
        if (lastReliable != null && fix.getRecordedAtMillis() - lastReliable.getRecordedAtMillis()
                <= MAX_FIX_AGE_SECONDS * 1_000d
                && (cadence == null || cadence.getAccuracyMeters() > 40f
                || OfflineRouter.distanceMeters(lastReliable.getLocation(), fix.getLocation())
                <= Math.max(30d, accuracy * 3d)
                + Math.max(0f, fix.hasSpeed() ? fix.getSpeedMetersPerSecond() : 0f)
                * (fix.getRecordedAtMillis() - lastReliable.getRecordedAtMillis()) / 500d)) {
            cadence = lastReliable;
        }
        // The gap is measured from last, whatever its quality, not from the reliable reference.
        if (last != null && fix.getRecordedAtMillis() - last.getRecordedAtMillis()
                > MAX_FIX_AGE_SECONDS * 1_000d) {
            // After a long gap the heading must be proven again from new fixes.
            heading = Double.NaN;
            candidate = Double.NaN;
            consistent = 0;
        }
        // A fix with accuracy up to 40 m still counts when its reference had accuracy in (0, 40] m
        // and is at most 5 s older.
        boolean relaxedFollowUp = accuracy <= 40d && cadence != null
                && cadence.getAccuracyMeters() > 0f
                && cadence.getAccuracyMeters() <= 40f
                && fix.getRecordedAtMillis() - cadence.getRecordedAtMillis()
                <= MAX_FIX_AGE_SECONDS * 1_000d;
        boolean reliable = Double.isFinite(accuracy) && accuracy > 0d
                && (accuracy <= 25d || relaxedFollowUp)
                && Math.abs(wallTimeMillis - fix.getRecordedAtMillis()) <= MAX_FIX_AGE_SECONDS * 1_000d;
        double rawSpeed = fix.hasSpeed() ? fix.getSpeedMetersPerSecond() : Double.NaN;
        if (reliable && cadence != null) {
            double cadenceSeconds = (fix.getRecordedAtMillis() - cadence.getRecordedAtMillis()) / 1_000d;
            double plausibleLimit = Double.isFinite(rawSpeed)
                    ? Math.max(0d, rawSpeed) * cadenceSeconds : 0d;
            // Jump check: with 10 m accuracy, 5 m/s and 1 s since the reference, a displacement
            // over 30 + 10 = 40 m marks the fix unreliable.
            if (cadenceSeconds > 0d && cadenceSeconds <= MAX_FIX_AGE_SECONDS
                    && OfflineRouter.distanceMeters(cadence.getLocation(), fix.getLocation())
                    > Math.max(30d, accuracy * 3d) + plausibleLimit * 2d) reliable = false;
        }
        // A speed accuracy that is not finite, including NaN, is accepted; only a reported value
        // above 5 m/s rejects the speed.
        boolean moving = reliable && Double.isFinite(rawSpeed) && rawSpeed <= 55d
                && (!Float.isFinite(fix.getSpeedAccuracyMetersPerSecond())
                || fix.getSpeedAccuracyMetersPerSecond() <= 5f);
        if (!moving) rawSpeed = Double.NaN;
        boolean movingReliable = reliable;
        positionReliable = movingReliable;
        speedKnown = Double.isFinite(rawSpeed);
        // The continuity reference only advances on fixes that passed every check.
        if (movingReliable) lastReliable = fix;
        if (Double.isFinite(rawSpeed)) {
            // Follow speed increases and near-stops immediately; smooth slowing down.
            boolean highMotion = last == null || rawSpeed > speed || rawSpeed < 0.5d;
            // For example, with a previous speed of 10, a raw speed of 8 gives 0.6 × 8 + 0.4 × 10
            // = 9.2. A raw speed of 12 or 0.3 is taken as is.
            speed = highMotion ? rawSpeed : 0.60d * rawSpeed + 0.40d * speed;
        } else {
            speed = 0d;
        }

        boolean moved = reliable && rawSpeed >= 1.2d && fix.hasBearing()
                && (!Float.isFinite(fix.getBearingAccuracyDegrees()) || fix.getBearingAccuracyDegrees() <= 35f);
        if (moved) {
            double observed = fix.getBearingDegrees();
            // For example, bearings of 90 then 100 degrees make consistent 2, so 100 becomes the
            // heading. A third bearing of 150 restarts the count at 1.
            consistent = Double.isFinite(candidate)
                    && RouteDeviation.angle(candidate, observed) < 35d ? consistent + 1 : 1;
            candidate = observed;
            candidateAt = elapsedRealtimeMillis;
            if (consistent >= 2) {
                heading = observed;
                headingAt = elapsedRealtimeMillis;
            } else if (Double.isFinite(heading)
                    && RouteDeviation.angle(heading, observed) > 65d) {
                // A committed heading contradicted by one fix is dropped, but the
                // new bearing still requires two consistent fixes.
                heading = Double.NaN;
            }
        } else if (!reliable || Double.isFinite(rawSpeed) && rawSpeed < 0.5d
                || elapsedRealtimeMillis - candidateAt > MAX_FIX_AGE_SECONDS * 1_000d) {
            candidate = Double.NaN;
            consistent = 0;
        }

        // last advances even for unreliable fixes, so later ordering and gap checks use it.
        last = fix;
        received = elapsedRealtimeMillis;
        // A fix stamped ahead of the wall clock starts at age 0 rather than a negative age.
        ageAtReceipt = Math.max(0d, (wallTimeMillis - fix.getRecordedAtMillis()) / 1_000d);
    }

    public Frame frame(long elapsedRealtimeMillis) {
        // Placeholder before any fix: not fresh, not reliable, with a 1000 s age and 999 m
        // accuracy.
        if (last == null) return new Frame(0d, Double.NaN, 1_000d, 999d, 0L, false, false);
        double age = ageAtReceipt
                + Math.max(0L, elapsedRealtimeMillis - received) / 1_000d;
        double accuracy = last.getAccuracyMeters();
        // Freshness allows accuracy up to 60 m, wider than the 25 or 40 m that accept uses for
        // reliability.
        boolean fresh = age <= MAX_FIX_AGE_SECONDS && Double.isFinite(accuracy)
                && accuracy > 0d && accuracy <= 60d;
        boolean reliable = fresh && positionReliable;
        // A committed heading is dropped 30 s after it was last confirmed, even while fixes stay
        // reliable.
        double currentHeading = reliable && elapsedRealtimeMillis - headingAt <= 30_000L
                ? heading : Double.NaN;
        return new Frame(reliable ? speed : 0d, currentHeading, age, accuracy,
                last.getRecordedAtMillis(), fresh, reliable).withSpeedKnown(speedKnown);
    }

    /** Heading for local routing, or null when none is known. */
    public Float routingHeading(long elapsedRealtimeMillis) {
        // Uses the same freshness and 30 s expiry as frame(), so it is null whenever the frame
        // heading is NaN.
        double current = frame(elapsedRealtimeMillis).heading;
        return Double.isFinite(current) ? (float) current : null;
    }
}
