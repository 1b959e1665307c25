/*
 * Records one drive survey at a time: start opens a database survey and resets the counters,
 * accept filters each location sample and stores the survivors as numbered points, and finish
 * closes the survey. A positive survey id means recording is active. The listener hears of the
 * start, each accepted or explicitly rejected sample, and the finished track.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoSurveyListener;
import cn.zalleno.mapsdk.api.ZallenoSurveyTrack;

/** Applies quality gates to location streams and persists accepted drive samples. */
public final class DriveSurveyManager {
    private static final double MIN_DISTANCE_METERS = 2.5;
    private static final float MAX_ACCURACY_METERS = 20f;
    private static final long MIN_INTERVAL_MILLIS = 800;
    private static final double MAX_IMPLIED_SPEED_MPS = 60; // 216 km/h drift ceiling.

    private final MapDatabase database;
    private long activeSurveyId;
    private int sampleCount;
    private double distanceMeters;
    private ZallenoLocationSample last;
    private ZallenoSurveyListener listener = new ZallenoSurveyListener() {};

    public DriveSurveyManager(MapDatabase database) {
        this.database = database;
    }

    public long start(String name, ZallenoSurveyListener value) {
        if (isRecording()) throw new IllegalStateException("已有行车采集任务正在运行");

        listener = value == null ? new ZallenoSurveyListener() {} : value;
        // A null or blank name falls back to a default name.
        activeSurveyId = database.startSurvey(name == null || name.trim().isEmpty() ? "行车采集" : name.trim(), System.currentTimeMillis());
        sampleCount = 0;
        distanceMeters = 0;
        last = null;
        listener.onSurveyStarted(activeSurveyId);
        return activeSurveyId;
    }

    public boolean accept(ZallenoLocationSample sample) {
        if (!isRecording() || sample == null) return false;
        if (sample.getAccuracyMeters() <= 0f || sample.getAccuracyMeters() > MAX_ACCURACY_METERS) {
            listener.onSampleRejected("定位精度不足：" + sample.getAccuracyMeters() + " 米");
            return false;
        }
        // The first sample after start has nothing to compare against, so only the accuracy gate
        // applies and no distance is added.
        if (last != null) {
            long interval = sample.getRecordedAtMillis() - last.getRecordedAtMillis();
            if (interval <= 0) return false;
            double moved = OfflineRouter.distanceMeters(last.getLocation(), sample.getLocation());
            // Too-close samples are dropped silently, as are ones with a non-increasing timestamp;
            // for example 50 m after 500 ms fails the 800 ms interval.
            if (interval < MIN_INTERVAL_MILLIS || moved < MIN_DISTANCE_METERS) return false;
            // Example: 100 m in 1 s implies 100 m/s, above 60, so it is reported as drift.
            if (moved / (interval / 1000.0) > MAX_IMPLIED_SPEED_MPS) {
                listener.onSampleRejected("疑似 GPS 漂移");
                return false;
            }
            distanceMeters += moved;
        }
        // Points are numbered from 0 because the count is incremented after the insert.
        database.insertSurveyPoint(activeSurveyId, sampleCount, sample);
        last = sample;
        sampleCount++;
        listener.onSampleAccepted(sampleCount, distanceMeters);
        return true;
    }

    public ZallenoSurveyTrack finish() {
        if (!isRecording()) {
            throw new IllegalStateException("当前没有行车采集任务");
        }
        ZallenoSurveyTrack result = database.finishSurvey(activeSurveyId, System.currentTimeMillis());
        activeSurveyId = 0;
        last = null;
        listener.onSurveyFinished(result);
        return result;
    }

    public boolean isRecording() {
        return activeSurveyId > 0;
    }
}
