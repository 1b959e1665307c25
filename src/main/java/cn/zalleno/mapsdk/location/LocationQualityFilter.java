/*
 * Decides, one fix at a time, whether a location update is passed on, and stores why in reason.
 * Checks run in order: error, age, accuracy ceiling, preference for a recent precise GPS fix, time
 * ordering, provider downgrade, then a jump test. State holds the last accepted fix plus trackers
 * for jump recovery and for precise GPS fixes that arrive behind non-GPS ones.
 */
package cn.zalleno.mapsdk.location;

/** Stateful quality gate that rejects stale, inaccurate, out-of-order and jumping fixes. */
public final class LocationQualityFilter {
    private ZallenoLocation last;
    private ZallenoLocation candidate;
    private ZallenoLocation recentGps;
    private ZallenoLocation returningGps;
    private int recoveryCount;
    private int returningGpsCount;
    private String reason = "initial";

    public String getReason() { return reason; }

    public void reset() {
        last = candidate = recentGps = returningGps = null;
        recoveryCount = returningGpsCount = 0;
        reason = "initial";
    }

    public boolean accept(ZallenoLocation value, long wallMillis) {
        return accept(value, wallMillis, 10_000, 2_000f);
    }

    /** Judges a fix against the given maximum age and accuracy ceiling. */
    public boolean accept(ZallenoLocation value, long wallMillis, long maximumAge,
                          float maximumAccuracyMeters) {
        if (value == null || value.getErrorCode() != 0) {
            reason = "error"; return false;
        }
        final long age = wallMillis - value.getTime();
        // Fixes dated up to 2 s ahead of wallMillis pass, and later ones are treated as stale just
        // like old ones.
        if (age > maximumAge || age < -2_000) {
            reason = "stale"; return false;
        }
        final float maximumAccuracy = Float.isFinite(maximumAccuracyMeters)
                ? maximumAccuracyMeters
                : 2_000f;
        if (value.getAccuracy() <= 0f || value.getAccuracy() > maximumAccuracy) {
            reason = "accuracy"; return false;
        }
        final boolean preciseGps = "gps".equals(value.getProvider())
                && value.getAccuracy() <= 30f;
        // A non-GPS fix yields to a precise GPS fix from the last 3 s unless it is at least 25%
        // more accurate. For example, GPS at 8 m rejects network fixes of 6 m or worse.
        if (!"gps".equals(value.getProvider()) && recentGps != null
                && wallMillis - recentGps.getTime() >= -2_000
                && wallMillis - recentGps.getTime() <= 3_000
                && value.getAccuracy() >= recentGps.getAccuracy() * 0.75) {
            reason = "gps_preferred"; return false;
        }
        if (last != null) {
            final long dt = value.getTime() - last.getTime();
            if (dt <= 0) {
                // A precise GPS fix dated behind a non-GPS fix is still rejected, but it may
                // become recentGps so that later network fixes yield to it.
                if (preciseGps && !"gps".equals(last.getProvider()) && dt >= -1_500
                        && wallMillis - value.getTime() <= 3_000
                        && (recentGps == null || value.getTime() > recentGps.getTime())) {
                    final boolean nearby = distance(last, value)
                            <= Math.max(35d, 2d * (last.getAccuracy() + value.getAccuracy()));
                    if (returningGps == null
                            || value.getTime() > returningGps.getTime()) {
                        final long gap = returningGps == null ? 0
                                : value.getTime() - returningGps.getTime();
                        // Counts consecutive such fixes under 3 s apart that stay reachable from
                        // each other. Three in a row are trusted even when far from the last fix.
                        returningGpsCount = gap > 0 && gap < 3_000
                                && distance(returningGps, value)
                                < Math.max(30d, 2d * value.getAccuracy())
                                + 60d * gap / 1_000d
                                ? returningGpsCount + 1 : 1;
                        returningGps = value;
                    }
                    if (nearby || returningGpsCount >= 3) {
                        recentGps = value;
                        if (!nearby) {
                            candidate = value;
                            // Primes jump recovery as if three fixes had agreed, so the next
                            // jumping fix near this one is accepted as reacquired.
                            recoveryCount = 3;
                        }
                    }
                }
                reason = "out_of_order"; return false;
            }
            // Within 3 s of a fix of 30 m or better, a fix worse than max(50 m, 2.5× that
            // accuracy) is rejected.
            if (wallMillis - last.getTime() < 3_000 && last.getAccuracy() <= 30f
                    && value.getAccuracy() > Math.max(50d, 2.5d * last.getAccuracy())) {
                reason = "poorer_provider"; return false;
            }
            final double seconds = dt / 1_000d;
            final double reportedSpeed = Math.max(last.hasSpeed() ? last.getSpeed() : 0f,
                    value.hasSpeed() ? value.getSpeed() : 0f);
            // The allowance is accuracy slack (at least 35 m) plus seconds times speed. Speed is
            // the larger reported speed, capped at 60 m/s, times 1.8, with a floor of 15. For
            // example, 10 m accuracies, 5 m/s and 2 s give 40 + 15·2 = 70 m.
            double allowance = Math.max(35d, 2d * (last.getAccuracy()
                    + value.getAccuracy())) + Math.max(15d, Math.min(60d, reportedSpeed) * 1.8d) * seconds;
            // Gaps of 15 s or more skip the jump test.
            if (seconds < 15 && distance(last, value) > allowance) {
                // A jump is accepted only once three consecutive jumping fixes under 3 s apart
                // agree, so a lone outlier is dropped.
                if (candidate != null && value.getTime() > candidate.getTime()
                        && value.getTime() - candidate.getTime() < 3_000
                        && distance(candidate, value)
                        < Math.max(30d, 2d * value.getAccuracy())
                        + 60d * (value.getTime() - candidate.getTime()) / 1_000d) {
                    recoveryCount++;
                } else {
                    recoveryCount = 1;
                }
                candidate = value;
                if (recoveryCount < 3) {
                    reason = "jump"; return false;
                }
                reason = "reacquired";
            } else {
                reason = "accepted";
            }
        } else {
            reason = "initial";
        }
        last = value;
        if (preciseGps) {
            recentGps = value;
            returningGps = null;
            returningGpsCount = 0;
        }
        candidate = null;
        recoveryCount = 0;
        return true;
    }

    private static double distance(ZallenoLocation first, ZallenoLocation second) {
        double latitude = Math.toRadians(second.getLatitude() - first.getLatitude());
        double longitude = Math.toRadians(second.getLongitude() - first.getLongitude());
        double value = Math.pow(Math.sin(latitude / 2d), 2d)
                + Math.cos(Math.toRadians(first.getLatitude()))
                * Math.cos(Math.toRadians(second.getLatitude()))
                * Math.pow(Math.sin(longitude / 2d), 2d);
        return 12_742_000d * Math.asin(Math.sqrt(Math.min(1d, value)));
    }
}
