/*
 * Accepts location samples one at a time and keeps a sliding window of the last five that pass the
 * accuracy, freshness and spacing checks, then decides whether the fix has settled. Each accepted
 * sample recomputes an accuracy-weighted center through getPosition, and the spread, which is the
 * largest distance from that center to any kept sample. Once the fix is stable, accept refuses
 * every further sample until reset is called, so the window and position stay as they were when
 * stability was reached.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;

import java.util.ArrayList;
import java.util.List;

/**
 * 采集最近五个可靠采样，判断定位是否稳定。
 */
public final class StableFixCollector {
    private final List<ZallenoLocationSample> samples = new ArrayList<>();
    private long lastTime;
    private boolean stable;
    private double spread;

    public void reset() { samples.clear(); lastTime = 0; stable = false; spread = 0; }

    public boolean accept(ZallenoLocationSample s, long now) {
        if (stable || s == null || s.getLocation() == null || !Double.isFinite(s.getLocation().getLatitude())
                || !Double.isFinite(s.getLocation().getLongitude()) || Math.abs(s.getLocation().getLatitude()) > 90
                || Math.abs(s.getLocation().getLongitude()) > 180 || !Float.isFinite(s.getAccuracyMeters())
                || s.getAccuracyMeters() <= 0 || s.getAccuracyMeters() > 20) return false;
        // Samples whose timestamp is more than 10 s before or after the caller's clock are
        // rejected.
        if (Math.abs(now - s.getRecordedAtMillis()) > 10000) return false;
        // Kept samples must be at least 800 ms apart. While lastTime is 0, the first sample passes
        // if its timestamp is 800 or more.
        if (s.getRecordedAtMillis() - lastTime < 800) return false;
        // A gap over 10 s means the old window no longer describes the current spot, so the window
        // restarts from this sample.
        if (lastTime > 0 && s.getRecordedAtMillis() - lastTime > 10000) samples.clear();
        lastTime = s.getRecordedAtMillis(); samples.add(s); if (samples.size() > 5) samples.remove(0);
        ZallenoLatLng center = getPosition(); spread = 0;
        for (ZallenoLocationSample one : samples) {
            spread = Math.max(spread, OfflineRouter.distanceMeters(center, one.getLocation()));
        }
        stable = samples.size() == 5 && spread <= 8;
        return true;
    }

    public ZallenoLatLng getPosition() {
        if (samples.isEmpty()) return null;
        double lat = 0; double lon = 0; double total = 0;
        for (ZallenoLocationSample s : samples) {
            // The weight is the inverse of accuracy squared, floored at 1. For example, 2 m gives
            // 0.25, 4 m gives 0.0625, and 0.5 m gives 1, so readings under a metre never outweigh
            // each other.
            double w = 1 / Math.max(1, s.getAccuracyMeters() * s.getAccuracyMeters());
            lat += s.getLocation().getLatitude() * w; lon += s.getLocation().getLongitude() * w; total += w;
        }
        return new ZallenoLatLng(lat / total, lon / total);
    }

    public boolean isStable() { return stable; }
    public int getCount() { return samples.size(); }
    public double getSpread() { return spread; }
    public List<ZallenoLocationSample> getSamples() { return new ArrayList<>(samples); }
}
