/*
 * Records a road trace in a foreground service. Location fixes arrive about once a second and are
 * filtered; the current segment is saved as JSON to an atomic journal file, which onCreate reads
 * back to offer resuming an unfinished recording. In-process clients bind through LocalBinder and
 * call begin or resumeRecording. Either call sends a START intent, and onStartCommand then goes
 * foreground and starts location, wake-lock renewal and the signal watch. Each fix passes through
 * accept, which can open a new segment with a fresh id after a gap. persist hands copies of the
 * state to a single-thread executor, which writes the journal, saves local recordings, queues
 * uploads and reports back through the main Handler.
 */
package cn.zalleno.mapsdk.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.location.ZallenoLocationClient;
import cn.zalleno.mapsdk.location.ZallenoLocationClientOption;
import cn.zalleno.mapsdk.location.ZallenoLocationObservations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps smartphone road recording and GNSS acquisition alive with the screen off. */
public final class RoadRecordingService extends Service {
    /**
     * START marks every intent that begins or resumes recording, and onStartCommand ignores any
     * other action. CHANNEL is the notification channel created in onCreate on API 26 and later.
     */
    private static final String START = "record-road", STOP = "finish-road", CHANNEL = "road-recording";
    /**
     * Used as both the foreground notification id and the PendingIntent request code, so notify in
     * changed replaces the foreground notification in place.
     */
    private static final int ID = 4818;

    /**
     * Called from changed after every state or message update, and once right away when registered
     * through observe.
     */
    public interface Observer { void changed(RoadRecordingService recording); }
    public final class LocalBinder extends Binder {
        public RoadRecordingService service() { return RoadRecordingService.this; }
    }

    /**
     * A HashSet ignores duplicate registrations, and changed iterates over a copy, so an observer
     * may detach inside its callback.
     */
    private final Set<Observer> observers = new HashSet<>();
    /**
     * Holds only the fixes that pass the path filter in accept, while samples holds every fix that
     * passes the basic checks. Both are cleared by begin and by each segment roll.
     */
    private final List<ZallenoLatLng> points = new ArrayList<>();
    private final List<ZallenoLocationSample> samples = new ArrayList<>();
    /**
     * A single worker runs snapshot writes in submission order, so a later journal write always
     * lands after an earlier one.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Keyed by requestId and touched only on the io thread. An entry is removed only after its
     * save succeeds, so a snapshot whose save threw is retried on the next persist. A newer
     * snapshot with the same id replaces the older one.
     */
    private final LinkedHashMap<String, JSONObject> pendingSnapshots = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ZallenoLocationClient location;
    private PowerManager.WakeLock wake;
    private String displayLanguage = "zh-CN";

    public void setDisplayLanguage(String language) {
        displayLanguage = SdkLanguage.normalize(language);
        if (canResume()) message = t("发现未完成录制，可继续录制");
        else if (active) message = progressMessage();
    }

    private String t(String value) { return SdkLanguage.text(displayLanguage, value); }
    /**
     * base is the current segment's snapshot as a JSON string, and null means there is nothing to
     * record or resume. id is the current segment's requestId, while groupId keeps the first
     * segment's id across all segments.
     */
    private String base, id, message = "", saveError = "", groupId, groupName;
    private boolean active, closed;
    private boolean waitingForSignal;
    /**
     * lastGoodTime uses fix timestamps and drives gap detection in accept. lastGoodElapsed uses
     * elapsedRealtime and drives signalWatch.
     */
    private long lastSave, lastGoodTime, lastGoodElapsed;
    private int segmentNumber;
    private ZallenoLocationSample accepted;
    /**
     * forceSegment makes the next good fix open a new segment even when the gap is under 30 s. It
     * is set after a restore, a resume or a sticky restart.
     */
    private boolean foregroundStarted, resumable, forceSegment;
    private AtomicFile journal;

    /**
     * Becomes true after restoreRecording reads a journal, or after a start attempt fails while
     * resumable is still set.
     */
    public boolean canResume() { return resumable && !active && base != null; }

    /**
     * Reacquires with a 120 s timeout every 60 s, so the lock always has at least 60 s left and
     * expires by itself once the loop stops. Because the lock is not reference counted, repeated
     * acquires do not stack.
     */
    private final Runnable renew = new Runnable() {
        @Override public void run() {
            if (!active) return;
            wake.acquire(120_000);
            main.postDelayed(this, 60_000);
        }
    };
    /**
     * Checks once a second. After 30 s with no good fix it sets waitingForSignal once, then
     * persists and notifies; accept clears the flag when good fixes return.
     */
    private final Runnable signalWatch = new Runnable() {
        @Override public void run() {
            if (!active) return;
            if (SystemClock.elapsedRealtime() - lastGoodElapsed > 30_000 && !waitingForSignal) {
                waitingForSignal = true; message = t("GPS信号中断 · 第") + segmentNumber + t("段已保留，等待定位自动续录"); persist(); changed();
            }
            main.postDelayed(this, 1_000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        displayLanguage = SdkUiText.language(this);
        // The journal must exist before restoreRecording reads it on the next line.
        journal = new AtomicFile(new File(getFilesDir(), "active-road-recording.json"));
        restoreRecording();
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":road-recording");
        wake.setReferenceCounted(false);
        location = new ZallenoLocationClient(this);
        location.setObservationPurpose(ZallenoLocationObservations.Purpose.COLLECTION);
        // Fixes are requested every 1000 ms with the cache disabled, and accept still rejects any
        // fix whose time is more than 10 s from the wall clock.
        location.setLocationOption(new ZallenoLocationClientOption().setInterval(1000).setLocationCacheEnable(false));
        // Results are ignored while inactive, and error codes other than 0 and 1 are dropped. A
        // fix with no speed or bearing gets 0 for them.
        location.setLocationListener(result -> {
            if (!active) return;
            // Error code 1: location permission revoked; 0: successful fix
            if (result.getErrorCode() == 1) {
                // active stays true, so recording continues by itself once permission is restored
                // and fixes arrive again.
                message = t("定位权限已关闭，录制已保留；恢复权限后继续"); waitingForSignal = true; persist(); changed(); return;
            }
            if (result.getErrorCode() == 0) accept(new ZallenoLocationSample(new ZallenoLatLng(result.getLatitude(), result.getLongitude()),
                    result.getAccuracy(), result.hasSpeed() ? result.getSpeed() : 0f, result.hasBearing() ? result.getBearing() : 0f,
                    result.getTime(), result.getSpeedAccuracy(), result.getBearingAccuracy(), result.isMock()));
        });
        if (Build.VERSION.SDK_INT >= 26)
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, t("线路录制"), NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) { return new LocalBinder(); }
    /**
     * The immediate callback hands a new observer the current state without waiting for the next
     * change.
     */
    public void observe(Observer observer) { observers.add(observer); observer.changed(this); }
    public void detach(Observer observer) { observers.remove(observer); }
    public boolean isRecording() { return active; }
    public String recordingId() { return id; }
    public String metadata() { return base; }
    public String status() { return message + (saveError.isEmpty() ? "" : " · " + saveError); }
    /**
     * Read-only views over the live lists, so their contents change as accept runs and when a
     * segment rolls over.
     */
    public List<ZallenoLatLng> points() { return Collections.unmodifiableList(points); }
    public List<ZallenoLocationSample> samples() { return Collections.unmodifiableList(samples); }

    /**
     * Refused while recording is active or an unfinished recording exists. requestId must be 36
     * characters of hex digits and hyphens. A blank name becomes a localized label plus the
     * current month, day, hour and minute. The snapshot object is changed in place.
     */
    public void begin(JSONObject snapshot) {
        if (active || canResume()) throw new IllegalStateException(t("已有线路正在录制"));
        id = snapshot.optString("requestId");
        if (!id.matches("[a-fA-F0-9-]{36}")) throw new IllegalArgumentException(t("线路编号无效"));
        groupId = id;
        groupName = snapshot.optString("name").trim();
        if (groupName.isEmpty()) groupName = t("录制线路 ")
                + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
        // lastGoodElapsed is set to now so signalWatch allows a full 30 s before the first fix.
        segmentNumber = 1; waitingForSignal = false; forceSegment = false; lastGoodTime = 0; lastGoodElapsed = SystemClock.elapsedRealtime();
        try { snapshot.put("name", groupName).put("recordingGroupId", groupId)
                .put("recordingSegment", segmentNumber).put("recordingGapSeconds", 0); }
        catch (org.json.JSONException error) { throw new IllegalArgumentException(error); }
        base = snapshot.toString();
        points.clear(); samples.clear(); accepted = null; lastSave = 0; saveError = "";
        Intent intent = new Intent(this, getClass()).setAction(START).putExtra("recordingId", id);
        // The journal is written before the service starts, so a process death still leaves
        // something to restore. If starting fails, only active is reverted; resumable stays true,
        // so canResume then reports true.
        active = true; resumable = true; foregroundStarted = false; persist();
        try { if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent); else startService(intent); }
        catch (RuntimeException error) { active = false; throw error; }
    }

    /**
     * A null intent means the system restarted the service after a sticky kill. It resumes only if
     * restoreRecording found a journal, and in that case it behaves like resumeRecording.
     */
    @Override public int onStartCommand(Intent raw, int flags, int startId) {
        Intent intent = raw;
        if (intent == null) {
            if (!canResume()) return START_NOT_STICKY;
            active = true;
            forceSegment = true;
            lastGoodElapsed = SystemClock.elapsedRealtime();
            intent = new Intent(this, getClass()).setAction(START).putExtra("recordingId", id);
        }
        if (!START.equals(intent.getAction())) return START_NOT_STICKY;
        try {
            // startForeground is called before the state checks so that the foreground requirement
            // following startForegroundService is met even when the service stops at once.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(ID, notification());
            if (base == null || !active) { stopForeground(true); stopSelf(startId); return START_NOT_STICKY; }
            // foregroundStarted stops repeated START intents from posting the loops and starting
            // location twice. The extra must match the current id.
            if (!foregroundStarted && Objects.equals(id, intent.getStringExtra("recordingId"))) {
                message = t("线路录制中 · 锁屏后继续采集"); foregroundStarted = true; main.post(renew); main.post(signalWatch);
                location.startLocation(); persist(); changed();
            }
        } catch (RuntimeException error) {
            // On failure the journal and resumable are kept, so the recording can still be resumed
            // later.
            message = t("无法启动后台录制：") + error.getMessage(); persist(); active = false; resumable = true; location.stopLocation();
            if (wake.isHeld()) wake.release(); stopForeground(true); changed(); stopSelf();
        }
        return active ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * A missing file leaves every field at its default. On any other failure resumable stays
     * false, so canResume reports false.
     */
    private void restoreRecording() {
        try {
            JSONObject saved = new JSONObject(new String(journal.readFully(), StandardCharsets.UTF_8));
            id = saved.getString("requestId");
            base = saved.toString();
            groupId = saved.optString("recordingGroupId", id);
            groupName = saved.optString("name");
            segmentNumber = saved.optInt("recordingSegment", 1);
            org.json.JSONArray path = saved.optJSONArray("points"),
                    raw = saved.optJSONArray("samples");
            if (path != null) for (int index = 0; index < path.length(); index++) {
                JSONObject item = path.getJSONObject(index);
                points.add(new ZallenoLatLng(item.getDouble("latitude"), item.getDouble("longitude")));
            }
            if (raw != null) for (int index = 0; index < raw.length(); index++) {
                JSONObject item = raw.getJSONObject(index);
                // Speed and bearing accuracies are not stored in the journal and come back as NaN.
                // A missing or null mock value becomes null.
                samples.add(new ZallenoLocationSample(new ZallenoLatLng(item.getDouble("latitude"),
                        item.getDouble("longitude")), (float) item.getDouble("accuracyMeters"),
                        (float) item.optDouble("speedMetersPerSecond", 0), (float) item.optDouble("bearingDegrees", 0),
                        item.getLong("recordedAtMillis"), Float.NaN, Float.NaN,
                        item.has("mock") && !item.isNull("mock") ? item.getBoolean("mock") : null));
            }
            // The last restored sample becomes the anchor for distance and gap checks. The next
            // good fix then opens a new segment because forceSegment is set.
            if (!samples.isEmpty()) {
                accepted = samples.get(samples.size() - 1);
                lastGoodTime = accepted.getRecordedAtMillis();
            }
            resumable = true;
            forceSegment = true;
            message = t("发现未完成录制，可继续录制");
        } catch (FileNotFoundException missing) {
            // A clean state has no active recording journal.
        } catch (Exception error) {
            Log.w("RoadRecording", "Cannot restore recording journal", error);
            message = t("已有轨迹已保留，请从已录线路查看");
        }
    }

    public void resumeRecording() {
        if (!canResume()) return;
        active = true;
        forceSegment = true;
        foregroundStarted = false;
        lastGoodElapsed = SystemClock.elapsedRealtime();
        Intent intent = new Intent(this, getClass()).setAction(START).putExtra("recordingId", id);
        try {
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
            else startService(intent);
        } catch (RuntimeException error) {
            active = false;
            throw error;
        }
    }

    /**
     * Silently drops the fix unless recording is active, accuracy is finite and in (0, 100] m, the
     * fix time is within 10 s of the wall clock, and the time is strictly later than the last
     * stored sample. For example, a fix with 35 m accuracy is kept in samples but never becomes a
     * path point.
     */
    public void accept(ZallenoLocationSample sample) {
        if (!active || sample == null || sample.getLocation() == null
                || !Float.isFinite(sample.getAccuracyMeters()) || sample.getAccuracyMeters() <= 0
                || sample.getAccuracyMeters() > 100
                || Math.abs(System.currentTimeMillis() - sample.getRecordedAtMillis()) > 10_000) return;
        if (!samples.isEmpty() && sample.getRecordedAtMillis()
                <= samples.get(samples.size() - 1).getRecordedAtMillis()) return;
        // Rolls over to a new segment on a good fix (accuracy at most 20 m) after an earlier good
        // fix, when forced or when more than 30 s have passed. For example, a last good fix at
        // 100000 ms and a new one at 145000 ms give gap = 45 s.
        if (sample.getAccuracyMeters() <= 20 && lastGoodTime > 0
                && (forceSegment || sample.getRecordedAtMillis() - lastGoodTime > 30_000)) {
            long gap = Math.max(0, (sample.getRecordedAtMillis() - lastGoodTime) / 1000);
            forceSegment = false;
            // The old segment must be captured with uploadReady set while base and the lists still
            // hold it. Because active is still true, the journal is overwritten rather than
            // deleted.
            persist(true);
            try {
                JSONObject next = new JSONObject(base);
                id = UUID.randomUUID().toString();
                segmentNumber++;
                // The new segment keeps the base settings but gets a fresh id, a numbered name,
                // empty point lists and no pendingSubmission. The triggering fix is seeded as its
                // first entry in fixes and picked.
                next.put("requestId", id).put("name", groupName + t(" · 第") + segmentNumber + t("段"))
                        .put("recordingSegment", segmentNumber).put("recordingGapSeconds", gap)
                        .put("points", new org.json.JSONArray()).put("samples", new org.json.JSONArray())
                        .remove("pendingSubmission");
                JSONObject firstFix = new JSONObject().put("latitude", sample.getLocation().getLatitude())
                        .put("longitude", sample.getLocation().getLongitude())
                        .put("accuracyMeters", sample.getAccuracyMeters())
                        .put("speedMetersPerSecond", Float.isFinite(sample.getSpeedMetersPerSecond()) ? sample.getSpeedMetersPerSecond() : 0)
                        .put("bearingDegrees", Float.isFinite(sample.getBearingDegrees()) ? sample.getBearingDegrees() : 0)
                        .put("recordedAtMillis", sample.getRecordedAtMillis());
                next.put("fixes", new org.json.JSONArray().put(firstFix)).put("manuallyAdjusted", false)
                        .put("picked", new JSONObject().put("latitude", sample.getLocation().getLatitude())
                                .put("longitude", sample.getLocation().getLongitude()));
                base = next.toString();
                points.clear();
                samples.clear();
                // Clearing accepted lets the triggering sample become the new segment's first
                // point below.
                accepted = null;
                lastSave = 0;
            } catch (JSONException ignored) {
                finishRecording(t("无法续录，已有轨迹已保留"));
                return;
            }
        }
        samples.add(sample);
        // Adds a point only if at least 800 ms and 1 m separate it from the last accepted fix and
        // the implied speed is at most 60 m/s. For example, 30 m in 1000 ms gives 30 m/s and is
        // accepted, while 80 m in 1 s gives 80 m/s and is rejected. A move under 1 m adds no point
        // but still counts as a live signal.
        if (sample.getAccuracyMeters() <= 20) {
            double distance = accepted == null ? 0 : OfflineRouter.distanceMeters(accepted.getLocation(), sample.getLocation());
            long elapsed = accepted == null ? 0 : sample.getRecordedAtMillis() - accepted.getRecordedAtMillis();
            if (accepted == null || (elapsed >= 800 && distance >= 1 && distance / (elapsed / 1000.0) <= 60)) {
                points.add(sample.getLocation());
                accepted = sample;
                lastGoodTime = sample.getRecordedAtMillis();
                lastGoodElapsed = SystemClock.elapsedRealtime();
                waitingForSignal = false;
            } else if (distance < 1) {
                lastGoodTime = sample.getRecordedAtMillis();
                lastGoodElapsed = SystemClock.elapsedRealtime();
                waitingForSignal = false;
            }
        }
        message = progressMessage();
        // Snapshots are throttled to at most one every 5 s of elapsed time.
        if (SystemClock.elapsedRealtime() - lastSave >= 5_000) persist();
        changed();
    }

    private void persist() { persist(false); }

    private String progressMessage() {
        return waitingForSignal ? t("GPS信号中断 · 等待可靠定位自动续录")
                : String.format(Locale.ROOT, t("第 %d 段 · %d 个定位点 · 后台持续录制"), segmentNumber, points.size());
    }

    /**
     * All inputs are copied on the calling thread, and the io task reads only those copies. The
     * snapshot is final, which deletes the journal, only when it is for submission and recording
     * is no longer active.
     */
    private void persist(boolean pendingSubmission) {
        if (base == null) return;
        lastSave = SystemClock.elapsedRealtime();
        long revision = System.currentTimeMillis();
        String snapshot = base;
        boolean finalSnapshot = pendingSubmission && !active;
        List<ZallenoLatLng> pointCopy = new ArrayList<>(points);
        List<ZallenoLocationSample> sampleCopy = new ArrayList<>(samples);
        io.execute(() -> {
            try {
                JSONObject json = new JSONObject(snapshot);
                org.json.JSONArray current = new org.json.JSONArray(), rawCurrent = new org.json.JSONArray();
                for (ZallenoLatLng item : pointCopy) current.put(new JSONObject()
                        .put("latitude", item.getLatitude()).put("longitude", item.getLongitude()));
                for (ZallenoLocationSample item : sampleCopy) rawCurrent.put(new JSONObject()
                        .put("latitude", item.getLocation().getLatitude()).put("longitude", item.getLocation().getLongitude())
                        .put("accuracyMeters", item.getAccuracyMeters())
                        .put("speedMetersPerSecond", Float.isFinite(item.getSpeedMetersPerSecond()) ? item.getSpeedMetersPerSecond() : 0)
                        .put("bearingDegrees", Float.isFinite(item.getBearingDegrees()) ? item.getBearingDegrees() : 0)
                        .put("recordedAtMillis", item.getRecordedAtMillis())
                        .put("mock", item.getMock() == null ? JSONObject.NULL : item.getMock()));
                if (json.optString("name").trim().isEmpty()) json.put("name", t("录制线路 ")
                        + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(revision)));
                // uploadReady mirrors pendingSubmission, and review and localRevision are set on
                // every write. travelMode "walking" selects a different provenance label.
                json.put("points", current).put("samples", rawCurrent).put("review", true)
                        .put("localRevision", revision)
                        .put("uploadReady", pendingSubmission)
                        .put("provenance", NavigationTrackRecorder.provenance(this,
                                "walking".equals(json.optString("travelMode")) ? "survey-walking" : "survey", sampleCopy));
                // AtomicFile replaces the journal only when finishWrite runs, and failWrite
                // discards a partial write, so a crash keeps the previous copy.
                FileOutputStream output = null;
                try {
                    output = journal.startWrite();
                    output.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    journal.finishWrite(output);
                } catch (Exception error) {
                    if (output != null) journal.failWrite(output);
                    throw error;
                }
                pendingSnapshots.put(json.getString("requestId"), json);
                Iterator<JSONObject> pending = pendingSnapshots.values().iterator();
                while (pending.hasNext()) {
                    JSONObject item = pending.next();
                    new LocalRoadRecordings(this).save(item);
                    // Queued for upload only when the snapshot is ready for upload, has at least
                    // two points and carries an uploadServer.
                    if (item.optBoolean("uploadReady") && item.optJSONArray("points").length() >= 2 && item.has("uploadServer"))
                        RoadUploadQueue.enqueue(this, item.getString("uploadServer"), item);
                    pending.remove();
                }
                // Deleted only after every pending snapshot has been saved, so an unfinished save
                // leaves the journal on disk.
                if (finalSnapshot) journal.delete();
                main.post(() -> {
                    if (closed) return;
                    // Observers are notified when an earlier save error clears, or when the final
                    // snapshot of the current base has been stored.
                    boolean changedMessage = !saveError.isEmpty() || pendingSubmission && !active && snapshot.equals(base);
                    saveError = "";
                    if (changedMessage) changed();
                });
            } catch (Exception error) {
                main.post(() -> { if (!closed) { saveError = t("保存失败，请留在页面重试"); changed(); } });
            }
        });
    }

    /**
     * Setting active to false before persist(true) makes the snapshot final, so the journal is
     * deleted after saving. When already stopped, it only updates the message and stops the
     * service. More than one segment adds the segment count to the message.
     */
    public void finishRecording(String reason) {
        if (active || resumable) {
            active = false; resumable = false; location.stopLocation();
            main.removeCallbacks(renew); main.removeCallbacks(signalWatch);
            if (wake.isHeld()) wake.release(); persist(true);
        }
        message = reason + (segmentNumber > 1
                ? t(" · 共") + segmentNumber + t("段，缺口未连接，可在已录线路查看")
                : "");
        changed(); stopForeground(true); stopSelf();
    }

    private void changed() {
        // The notification is refreshed only while active, so finishing does not repost it after
        // stopForeground.
        if (active) getSystemService(NotificationManager.class)
                .notify(ID, notification());
        for (Observer observer : new ArrayList<>(observers)) observer.changed(this);
    }

    private Notification notification() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(17301575)
                .setContentTitle(t("线路录制中"))
                .setContentText(status())
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Tapping opens the app's launch activity with single-top, through an immutable
        // PendingIntent.
        if (launch != null) builder.setContentIntent(PendingIntent.getActivity(this, ID,
                launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    /**
     * An active recording is persisted as a non-final snapshot, so the journal stays and
     * restoreRecording can offer resuming later. closed makes pending main-thread callbacks from
     * io do nothing, and shutdown still lets writes already queued finish.
     */
    @Override public void onDestroy() {
        if (active) {
            persist();
            active = false;
        }
        if (wake.isHeld()) wake.release();
        closed = true; observers.clear(); main.removeCallbacksAndMessages(null); location.onDestroy();
        io.shutdown(); super.onDestroy();
    }
}
