package cn.zalleno.mapsdk.internal;

/** Decides when repeated off-route samples justify a reroute request. */
public final class RerouteGate {
    private long firstDeviation = -1;
    /**
     * Starting 10 s in the past lets a request at time 0 or later clear every cooldown used here,
     * the longest being 6.5 s.
     */
    private long lastRequest = -10_000;
    private long lastSample = -1;
    private long lastFixTime = -1;
    private int samples;
    private boolean announced;
    private long healthySince = -1;

    public void reset() {
        firstDeviation = -1; lastRequest = -10_000;
        lastSample = -1; lastFixTime = -1; samples = 0;
        announced = false; healthySince = -1;
    }

    public boolean update(boolean matcherSaysOff, NavigationDriveState.Frame drive,
            long now, boolean rebuilding) {
        if (drive == null || !drive.fresh || !drive.reliable || drive.age > 2.5) {
            // Without a fresh, reliable frame any collected evidence is dropped.
            firstDeviation = -1; samples = 0; healthySince = -1;
            return false;
        }
        // A repeated or older fix is ignored, so one fix never counts twice as off-route evidence.
        if (drive.fixTime <= lastFixTime) return false;
        lastFixTime = drive.fixTime;
        // Faster motion confirms a deviation sooner.
        long window;
        int required;
        if (drive.speed >= 12) {
            window = 800; required = 2;
        } else if (drive.speed >= 3) {
            window = 1800; required = 2;
        } else {
            // Slow or unknown speed needs a longer span and more samples.
            window = 3500; required = 3;
        }
        if (drive.accuracy > 15) {
            // Poor accuracy needs at least three samples and a longer span.
            window += 1800; required = Math.max(3, required);
        }
        // The cooldown is measured from the last request or from applied().
        long cooldown = drive.speed >= 12 ? 4_000 : 6_500;
        return update(matcherSaysOff, (float) drive.accuracy, now, rebuilding,
                window, required, cooldown);
    }

    /** Returns true once per off-route episode. */
    public boolean takeAnnouncement() {
        if (announced) return false;
        announced = true;
        return true;
    }

    /** Records a reroute applied elsewhere and restarts the cooldown. */
    public void applied(long now) { lastRequest = now; firstDeviation = -1; samples = 0; }

    public boolean update(boolean offRoute, float accuracy, long now, boolean rebuilding) {
        // The defaults are a 1 s window, two samples and a 3 s cooldown.
        return update(offRoute, accuracy, now, rebuilding, 1_000, 2, 3_000);
    }

    private boolean update(boolean offRoute, float accuracy, long now, boolean rebuilding,
            long window, int requiredSamples, long cooldown) {
        // Timestamps must strictly increase; a repeated or earlier time returns false and changes
        // no state.
        if (now <= lastSample) return false;
        // A sustained GPS outage is not continuous off-route evidence.
        if (lastSample >= 0 && now - lastSample > 4_000) { firstDeviation = -1; samples = 0; }
        lastSample = now;
        if (!Float.isFinite(accuracy) || accuracy > 60f || accuracy <= 0f) {
            firstDeviation = -1; samples = 0; healthySince = -1; return false;
        }
        if (!offRoute) {
            firstDeviation = -1; samples = 0;
            if (!rebuilding) {
                if (healthySince < 0) healthySince = now;
                // The announcement rearms only after 5 s of on-route samples with no rebuild. For
                // example, healthy from 10_000 rearms at 15_000.
                if (now - healthySince >= 5_000) announced = false;
            }
            return false;
        }
        healthySince = -1;
        if (firstDeviation < 0) firstDeviation = now;
        samples++;
        // Both the sample count and the time span must confirm the deviation.
        if (!rebuilding && samples >= requiredSamples
                && now - firstDeviation >= window && now - lastRequest >= cooldown) {
            // Evidence is cleared on a request, so the next one needs a fresh window and sample
            // count.
            lastRequest = now; firstDeviation = -1; samples = 0; return true;
        }
        return false;
    }
}
