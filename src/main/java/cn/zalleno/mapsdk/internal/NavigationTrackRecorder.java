/*
 * Records a navigation session as an append-only journal of JSON lines, turns each finished
 * journal into an atomically written pending upload, and posts pending uploads to a server over
 * HTTPS. The public recording methods read wall-clock and monotonic time on the caller's thread
 * and hand the work to the IO executor, so the mutable journal fields are only touched from that
 * one thread. start opens a part through begin, which writes a header line and the first route
 * plan; accept appends location samples and rolls over to a new part of the same journey when size
 * or time limits are reached; finishNow appends a finish line and seal rewrites the journal as a
 * .pending file. retryUploads schedules a persisted JobScheduler job and, while a network is
 * active, drains pending files on the UPLOAD executor. The constructor seals journals left behind
 * by earlier runs, and enqueuePrepared lets callers queue a body that is already complete.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.PreparedNavigation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one open journal part at a time in the journal field; while journal is null, the
 * event writers return early and record nothing.
 */
public final class NavigationTrackRecorder implements NavigationVoice.SpeechObserver {
    /**
     * Single-thread executor that serializes every journal read and write, so the instance fields
     * below need no locking as long as they are only used inside its tasks.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Separate single-thread executor for network drains, so a slow upload never delays journal
     * writes queued on IO.
     */
    static final ExecutorService UPLOAD = Executors.newSingleThreadExecutor();
    /**
     * A fixed job id means each schedule call replaces the earlier pending job rather than adding
     * another one.
     */
    private static final int JOB_ID = 5920846;
    /**
     * Absolute paths of journals being written right now; the constructor's recovery pass skips
     * them so it does not seal a journal that another recorder on the shared IO thread still has
     * open.
     */
    private static final Set<String> ACTIVE = new HashSet<>();
    private static final int MAX_JOURNAL_SAMPLES = 10000;
    private static final int MAX_JOURNAL_PLANS = 50;
    private static final int MAX_JOURNAL_POINTS = 45000;
    private static final int MAX_JOURNAL_SPEECH_EVENTS = 10000;
    private static final int MAX_JOURNAL_PLANNED_CUES = 2000;
    /**
     * 300000 ms is five minutes; shouldSplit starts a new part once a part is this old and already
     * holds at least two samples.
     */
    private static final int MAX_SPLIT_TIME_MILLIS = 300000;
    private final Context context;
    private final String server;
    private final File directory;
    /**
     * Current .record file; null when no part is open.
     */
    private File journal;
    /**
     * First line of the current journal; accept and writeSpeech read its startedAt, and a split
     * reuses its name.
     */
    private JSONObject header;
    /**
     * Shared by every part of one journey, while partIndex counts up by one at each split.
     */
    private String journeyId;
    private int partIndex;
    /**
     * elapsedRealtime at begin; elapsed values are measured from it, so wall-clock changes do not
     * distort them.
     */
    private long startedMonotonic;
    /**
     * recordedAt of the last stored sample; it keeps stored sample times strictly increasing and
     * is reset to 0 for each part.
     */
    private long lastTime;
    /**
     * Route whose plan was last written, compared by object identity in plan and accept.
     */
    private ZallenoRoute lastRoute;
    private int samples;
    private int plans;
    private int planPoints;
    private int speechCount;
    /**
     * Time of the newest plan line; writePlan keeps it strictly increasing, and every speech event
     * carries it to tie the event to a plan.
     */
    private long planTime;

    /**
     * A null result turns off recording in begin and queuing in enqueuePrepared.
     */
    static String uploadOrigin(String server) {
        return CollectionClient.collectionOrigin(server);
    }

    /**
     * Reuses the stored id only if it is 36 hex digits or dashes; otherwise it stores a new random
     * UUID with a blocking commit and throws if that fails, so an id is never returned unsaved.
     */
    public static String installationId(Context context) throws java.io.IOException {
        android.content.SharedPreferences preferences = context.getSharedPreferences(
                "navigation-upload", Context.MODE_PRIVATE);
        String value = preferences.getString("installationId", null);
        if (value == null || !value.matches("[0-9a-fA-F-]{36}")) {
            value = java.util.UUID.randomUUID().toString();
            if (!preferences.edit().putString("installationId", value).commit()) {
                throw new java.io.IOException("无法保存轨迹来源编号");
            }
        }
        return value;
    }

    /**
     * The mock flag has three states: TRUE if any sample reports mock, FALSE only when the list is
     * non-empty and every sample has a known flag, and JSON null otherwise. For flags [false,
     * null] the result is null, and for [false, true] it is TRUE.
     */
    static JSONObject provenance(Context context, String source, java.util.List<ZallenoLocationSample> fixes)
            throws Exception {
        String installationId = installationId(context);
        // Starts false for an empty list, so no samples gives a null mock flag.
        boolean allVerified = !fixes.isEmpty();
        boolean mock = false;
        for (ZallenoLocationSample fix : fixes) {
            allVerified &= fix.getMock() != null;
            mock |= Boolean.TRUE.equals(fix.getMock());
        }
        return new JSONObject()
                .put("source", source).put("installationId", installationId)
                .put("mock", mock ? Boolean.TRUE : allVerified ? Boolean.FALSE : JSONObject.NULL);
    }

    /**
     * Keeps the application context, so the recorder does not hold on to the caller's context.
     * Recovery is queued on IO before any later start task, so old journals are sealed first.
     */
    public NavigationTrackRecorder(Context context, String server) {
        this.context = context.getApplicationContext();
        this.server = uploadOrigin(server);
        this.directory = new File(this.context.getFilesDir(), "navigation-tracks");
        IO.execute(() -> {
            directory.mkdirs();
            // A .record file that is not in ACTIVE comes from an earlier run and is sealed with
            // the reason "interrupted"; a file that cannot be sealed stays on disk for the next
            // attempt.
            File[] unfinished = directory.listFiles((parent, name) -> name.endsWith(".record"));
            if (unfinished != null) {
                for (File file : unfinished) {
                    if (!ACTIVE.contains(file.getAbsolutePath())) {
                        try {
                            seal(file, "interrupted");
                        } catch (Exception error) {
                            android.util.Log.w("NavigationTrack", "保留未完成轨迹", error);
                        }
                    }
                }
            }
            // Also picks up pending files left by earlier runs.
            retryUploads(this.context);
        });
    }

    public void start(String title, ZallenoRoute route) {
        // Both clocks are read before queuing, so they show when start was called and not how long
        // the task waited in the queue.
        long now = System.currentTimeMillis(), monotonic = android.os.SystemClock.elapsedRealtime();
        IO.execute(() -> {
            // Ignored while a part is open; each accepted start gets a new journey id and part
            // index 0.
            if (journal != null) {
                return;
            }
            try {
                journeyId = UUID.randomUUID().toString();
                partIndex = 0;
                begin(title, route, now, monotonic);
            } catch (Exception error) {
                android.util.Log.w("NavigationTrack", "无法建立轨迹记录", error);
            }
        });
    }

    private void begin(String title, ZallenoRoute route, long now, long monotonic)
            throws Exception {
        // If this guard returns, journal stays null and all later events are dropped until the
        // next start.
        if (server == null || route == null || route.getGeometry().size() < 2) {
            return;
        }
        directory.mkdirs();
        String id = UUID.randomUUID().toString();
        startedMonotonic = monotonic;
        // The title is cut to 120 characters, and a null title gets a default name.
        header = new JSONObject()
                .put("id", id).put("name", title == null ? "导航行程"
                        : title.substring(0, Math.min(120, title.length())))
                .put("startedAt", now).put("server", server)
                .put("journeyId", journeyId).put("partIndex", partIndex);
        android.content.SharedPreferences preferences = context.getSharedPreferences(
                "navigation-upload", Context.MODE_PRIVATE);
        String installationId = preferences.getString("installationId", null);
        // A missing id is created and saved with a blocking commit; if saving fails, the part is
        // dropped before any file exists.
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            if (!preferences.edit().putString("installationId", installationId).commit()) {
                throw new java.io.IOException("无法保存轨迹来源编号");
            }
        }
        // The mock flag is left null here; seal works it out from the stored samples.
        header.put("provenance", new JSONObject()
                .put("source", "android-navigation")
                .put("installationId", installationId)
                .put("mock", JSONObject.NULL));
        // The journal file is named after the header id, so the pending file that seal writes
        // later has the same id.
        journal = new File(directory, id + ".record");
        // Per-part counters and timing are reset, so limits and time ordering start over for each
        // part.
        samples = 0;
        plans = 0;
        planPoints = 0;
        lastTime = 0;
        lastRoute = null;
        speechCount = 0;
        planTime = 0;
        // Registered before the first write, so a recovery pass that runs later on IO will not
        // seal this file.
        ACTIVE.add(journal.getAbsolutePath());
        // The header must be the first line, because seal treats the first line it can parse as
        // the header.
        append(header);
        // lastRoute was just cleared, so this always writes the first plan.
        plan(route, now);
    }

    /**
     * Opens the file in append mode for each event and fsyncs before returning, so every completed
     * line survives a power loss at the cost of one open and sync per event.
     */
    private void append(JSONObject event) throws Exception {
        try (FileOutputStream output = new FileOutputStream(journal, true)) {
            output.write((event.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }

    /**
     * Compares by identity: a route that is equal but is a different object writes a new plan.
     */
    private void plan(ZallenoRoute route, long now) throws Exception {
        if (route == lastRoute) {
            return;
        }
        writePlan(new NavigationSpeechPlan(route), now);
        lastRoute = route;
    }

    /** Records an amended plan without overwriting earlier plans. */
    public void amendedPlan(NavigationSpeechPlan plan) {
        long timestamp = System.currentTimeMillis();
        IO.execute(() -> {
            try {
                // Instead of starting a new part, the amendment is silently dropped once the part
                // holds MAX_JOURNAL_PLANS plans or its points would go over MAX_JOURNAL_POINTS.
                if (journal == null || plans >= MAX_JOURNAL_PLANS
                        || planPoints + plan.route.getGeometry().size() > MAX_JOURNAL_POINTS) {
                    return;
                }
                writePlan(plan, timestamp, true);
            } catch (Exception error) {
                android.util.Log.w("NavigationTrack", "增补播报计划记录失败", error);
            }
        });
    }

    private void writePlan(NavigationSpeechPlan guidance, long now) throws Exception {
        writePlan(guidance, now, false);
    }

    private void writePlan(NavigationSpeechPlan guidance, long now, boolean amendment)
            throws Exception {
        long previousPlanTime = planTime;
        ZallenoRoute route = guidance.route;
        // Forces plan times to strictly increase even if the clock stalls or steps back: with a
        // previous planTime of 1000 and now 1000, the new time is 1001.
        planTime = Math.max(planTime + 1, now);
        JSONArray points = new JSONArray();
        for (ZallenoLatLng point : route.getGeometry()) {
            points.put(new JSONObject().put("latitude", point.getLatitude())
                    .put("longitude", point.getLongitude()));
        }
        JSONArray cues = new JSONArray();
        for (NavigationSpeechPlan.Cue cue : guidance.cues) {
            cues.put(new JSONObject().put("id", cue.id).put("kind", cue.kind.name())
                    .put("index", cue.index).put("action", cue.action)
                    .put("following", cue.following).put("trigger", cue.trigger)
                    .put("target", cue.target).put("expires", cue.expires));
        }
        // amendedFrom holds the previous plan's time for amendments, which links the new plan to
        // the one it replaces, and JSON null for ordinary plans.
        append(new JSONObject().put("plan", new JSONObject()
                .put("time", planTime).put("points", points)
                .put("modelVersion", "time-v1.3")
                .put("predictedSeconds", route.getDurationSeconds())
                .put("distanceMeters", route.getDistanceMeters())
                .put("guidanceVersion", "guidance-20261025-context-v11")
                .put("amendedFrom", amendment ? previousPlanTime : JSONObject.NULL)
                .put("routeSnapshot", PreparedNavigation.encode(route))
                .put("cues", cues)));
        // The counters move only after the append succeeds, so a failed write does not use up the
        // plan or point limits.
        plans++;
        planPoints += points.length();
        // Each cue is also logged as a "planned" speech event at the plan's time; writeSpeech
        // stops these once the part has 2000 speech events of any type.
        for (NavigationSpeechPlan.Cue cue : guidance.cues) {
            writeSpeech(planTime, "planned", cue.action, cue.id,
                    "路线编排 · " + cue.kind + " · 路程位置 "
                            + Math.round(cue.target) + " 米", null, null);
        }
    }

    public void speech(String type, String text, int cueId, String reason,
            NavigationDriveState.Frame fix, Double remaining) {
        // The timestamp is taken on the caller's thread; the write itself runs later on IO.
        long timestamp = System.currentTimeMillis();
        IO.execute(() -> {
            try {
                writeSpeech(timestamp, type, text, cueId, reason, fix, remaining);
            } catch (Exception error) {
                android.util.Log.w("NavigationTrack", "播报记录写入失败", error);
            }
        });
    }

    /**
     * && binds tighter than ||, so there are three triggers: 10000 samples; at least five minutes
     * with at least two samples; or a new plan that would make 51 plans or more than 45000 points.
     * For example, 1 sample after 400000 ms does not split, but 44000 stored points plus a new
     * 2000-point route does.
     */
    static boolean shouldSplit(int samples, int plans, int planPoints, int nextPlanPoints, boolean newPlan,
            long elapsedMillis) {
        return samples >= MAX_JOURNAL_SAMPLES
                || elapsedMillis >= MAX_SPLIT_TIME_MILLIS && samples >= 2
                || newPlan && (plans >= MAX_JOURNAL_PLANS
                || planPoints + nextPlanPoints > MAX_JOURNAL_POINTS);
    }

    /** Records a speech event with extra diagnostic metrics. */
    public void detailed(String type, String text, int cueId, String reason,
            NavigationDriveState.Frame fix, Double remaining, java.util.Map<String, Double> metrics) {
        // Same path as speech, with the metrics map added to the event.
        long timestamp = System.currentTimeMillis();
        IO.execute(() -> {
            try {
                writeSpeech(timestamp, type, text, cueId, reason, fix, remaining, metrics);
            } catch (Exception error) {
                android.util.Log.w("NavigationTrack", "诊断写入失败", error);
            }
        });
    }

    private void writeSpeech(long timestamp, String type, String text, int cueId, String reason,
            NavigationDriveState.Frame fix, Double remaining) throws Exception {
        writeSpeech(timestamp, type, text, cueId, reason, fix, remaining, Collections.emptyMap());
    }

    private void writeSpeech(long timestamp, String type, String text, int cueId, String reason,
            NavigationDriveState.Frame fix, Double remaining, java.util.Map<String, Double> metrics)
            throws Exception {
        // All speech stops at 10000 events per part, while "planned" events stop earlier, at 2000
        // events of any type.
        if (journal == null || speechCount >= MAX_JOURNAL_SPEECH_EVENTS
                || "planned".equals(type) && speechCount >= MAX_JOURNAL_PLANNED_CUES) {
            return;
        }
        // Time is clamped so it is never before the part's start; text is cut to 300 characters
        // and reason to 200, and null becomes an empty string.
        JSONObject event = new JSONObject()
                .put("time", Math.max(header.getLong("startedAt"), timestamp))
                .put("planTime", planTime).put("type", type)
                .put("text", text == null ? ""
                        : text.substring(0, Math.min(300, text.length())))
                .put("cueId", cueId).put("reason", reason == null ? ""
                        : reason.substring(0, Math.min(200, reason.length())));
        if (fix != null) {
            // Non-finite values are left out because org.json rejects NaN and infinite doubles.
            if (Double.isFinite(fix.speed)) {
                event.put("speed", fix.speed);
            }
            if (Double.isFinite(fix.accuracy)) {
                event.put("accuracy", fix.accuracy);
            }
        }
        if (remaining != null && Double.isFinite(remaining)) {
            event.put("remainingMeters", remaining);
        }
        if (!metrics.isEmpty()) {
            event.put("metrics", new JSONObject(metrics));
        }
        append(new JSONObject().put("speech", event));
        // Counted only after a successful append.
        speechCount++;
    }

    public void accept(ZallenoLocationSample sample, ZallenoRoute route) {
        long now = System.currentTimeMillis(), monotonic = android.os.SystemClock.elapsedRealtime();
        IO.execute(() -> {
            // Samples that arrive while no part is open are ignored.
            if (journal == null || sample == null || route == null) {
                return;
            }
            try {
                long recordedAt = sample.getRecordedAtMillis();
                // Keeps only samples newer than the last stored one and within 10 s on either side
                // of the part start and the current time; with startedAt 100000, a sample at 89000
                // is dropped.
                if (recordedAt <= lastTime
                        || recordedAt < header.getLong("startedAt") - 10_000L
                        || recordedAt > System.currentTimeMillis() + 10_000L) {
                    return;
                }
                double latitude = sample.getLocation().getLatitude(), longitude = sample.getLocation().getLongitude();
                // Rejects non-finite coordinates, latitudes beyond 85 degrees, accuracy outside 0
                // to 10000 m, and reported speeds above 150 m/s.
                if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                        || Math.abs(latitude) > 85 || Math.abs(longitude) > 180
                        || !Float.isFinite(sample.getAccuracyMeters())
                        || sample.getAccuracyMeters() < 0f
                        || sample.getAccuracyMeters() > 10_000f
                        || sample.hasSpeed() && sample.getSpeedMetersPerSecond() > 150f) {
                    return;
                }
                // Drop fixes arriving less than 900 ms after the previous one.
                if (lastTime > 0 && recordedAt - lastTime < 900) {
                    return;
                }
                // The incoming route's point count only matters when it is a different object from
                // lastRoute. On a split the open part is finished as "interrupted" and a new part
                // starts with the same title and journey id and the next part index; begin writes
                // that route's plan, so the plan call below then does nothing.
                if (shouldSplit(samples, plans, planPoints, route.getGeometry().size(),
                        route != lastRoute, System.currentTimeMillis() - header.getLong("startedAt"))) {
                    String title = header.getString("name");
                    finishNow("interrupted", now, monotonic);
                    partIndex++;
                    begin(title, route, now, monotonic);
                }
                plan(route, now);
                // Unknown speed and bearing are stored as 0.0 with separate known flags. _mock is
                // kept only until seal computes the mock flag and removes it. elapsedMillis
                // subtracts the sample's age: with startedMonotonic 50000, monotonic 170000 and
                // the sample 2000 ms old, it is 118000.
                append(new JSONObject().put("fix", new JSONObject()
                        .put("latitude", latitude).put("longitude", longitude)
                        .put("accuracy", sample.getAccuracyMeters())
                        .put("speed", sample.hasSpeed() ? sample.getSpeedMetersPerSecond() : 0.0)
                        .put("bearing", sample.hasBearing() ? sample.getBearingDegrees() : 0.0)
                        .put("time", recordedAt)
                        .put("_mock", sample.getMock() == null ? JSONObject.NULL : sample.getMock())
                        .put("speedKnown", sample.hasSpeed())
                        .put("bearingKnown", sample.hasBearing())
                        .put("speedAccuracy", Float.isFinite(sample.getSpeedAccuracyMetersPerSecond())
                                && sample.getSpeedAccuracyMetersPerSecond() >= 0 ? (float) sample
                                .getSpeedAccuracyMetersPerSecond() : JSONObject.NULL)
                        .put("elapsedMillis", Math.max(0, monotonic - startedMonotonic
                                - Math.max(0, now - recordedAt)))));
                // Both values are updated only after the line is on disk, so a failed write leaves
                // the sample limit and time ordering untouched.
                samples++;
                lastTime = recordedAt;
            } catch (Exception error) {
                android.util.Log.w("NavigationTrack", "记录轨迹失败，保留原文件", error);
            }
        });
    }

    public void finish(String reason) {
        // Timestamps are taken at the call, so the finish line shows when finish was requested.
        long now = System.currentTimeMillis(), monotonic = android.os.SystemClock.elapsedRealtime();
        IO.execute(() -> {
            try {
                finishNow(reason, now, monotonic);
            } catch (Exception error) {
                android.util.Log.w("NavigationTrack", "保留轨迹等待恢复", error);
            }
        });
    }

    /**
     * The finish line is appended and synced before seal reads the file. Fields are cleared only
     * after seal returns; if it throws, the error is logged by the caller and the part stays
     * registered.
     */
    private void finishNow(String reason, long now, long monotonic) throws Exception {
        if (journal == null) {
            return;
        }
        append(new JSONObject().put("finish", new JSONObject()
                .put("endedAt", now)
                .put("elapsedMillis", Math.max(0, monotonic - startedMonotonic))
                .put("reason", reason)));
        seal(journal, reason);
        ACTIVE.remove(journal.getAbsolutePath());
        journal = null;
        lastRoute = null;
        // Sends the pending file seal has just written.
        retryUploads(context);
    }

    /**
     * Parses the journal line by line: the first parsed line is the header, and later lines are
     * grouped by their single key. Unknown kinds are ignored, and only the last finish line
     * counts.
     */
    static void seal(File journal, String fallbackReason) throws Exception {
        JSONObject header = null, finish = null;
        JSONArray samples = new JSONArray(), plans = new JSONArray(), speech = new JSONArray();
        try (BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(journal), StandardCharsets.UTF_8))) {
            String line;
            // 断电瞬间可能截断最后一行；此前已完整写入的行仍可恢复。
            while ((line = reader.readLine()) != null) {
                JSONObject event;
                try {
                    event = new JSONObject(line);
                } catch (JSONException partialWrite) {
                    // Everything after the first unparseable line is ignored, even if later lines
                    // would parse.
                    break;
                }
                if (header == null) {
                    header = event;
                } else if (event.has("fix")) {
                    samples.put(event.getJSONObject("fix"));
                } else if (event.has("plan")) {
                    plans.put(event.getJSONObject("plan"));
                } else if (event.has("speech")) {
                    speech.put(event.getJSONObject("speech"));
                } else if (event.has("finish")) {
                    finish = event.getJSONObject("finish");
                }
            }
        }
        // A journal with no header, fewer than two samples or no plan is deleted rather than
        // uploaded.
        if (header == null || samples.length() < 2 || plans.length() == 0) {
            journal.delete();
            return;
        }
        // Works out the mock flag with the same three-state rule as provenance, from the stored
        // _mock values, and strips _mock from each sample.
        if (header.has("provenance")) {
            boolean allVerified = true;
            boolean mock = false;
            for (int index = 0; index < samples.length(); index++) {
                JSONObject sample = samples.getJSONObject(index);
                allVerified &= sample.has("_mock") && !sample.isNull("_mock");
                mock |= sample.optBoolean("_mock", false);
                sample.remove("_mock");
            }
            header.getJSONObject("provenance").put("mock", mock ? Boolean.TRUE
                    : allVerified ? Boolean.FALSE : JSONObject.NULL);
        }
        // The server moves out of the body into the pending wrapper, so the uploaded body does not
        // carry it.
        String upload = header.getString("server");
        header.remove("server");
        // Without a finish line, endedAt is the latest of startedAt, the last sample time, the
        // last plan time and every speech time; for 1000, 5000, 2000 and a speech event at 6000 it
        // is 6000. A finish line overrides this with its own endedAt, clamped to startedAt, and
        // supplies elapsedMillis and reason.
        long endedAt = Math.max(header.getLong("startedAt"), Math.max(
                samples.getJSONObject(samples.length() - 1).getLong("time"),
                plans.getJSONObject(plans.length() - 1).getLong("time")));
        for (int index = 0; index < speech.length(); index++) {
            endedAt = Math.max(endedAt, speech.getJSONObject(index).getLong("time"));
        }
        if (finish != null) {
            endedAt = Math.max(header.getLong("startedAt"), finish.getLong("endedAt"));
            header.put("elapsedMillis", finish.getLong("elapsedMillis"));
            fallbackReason = finish.getString("reason");
        }
        // endTimeEstimated marks parts recovered without a finish line.
        header.put("endedAt", endedAt)
                .put("endTimeEstimated", finish == null).put("reason", fallbackReason)
                .put("samples", samples).put("plans", plans).put("speech", speech);
        // Only a self-contained pending upload may replace the append-only recovery journal.
        // Seal atomically: a power loss during completion must keep the recoverable journal,
        // never leaving a corrupt pending upload after deleting the original.
        android.util.AtomicFile pendingFile =
                new android.util.AtomicFile(new File(journal.getParentFile(),
                        header.getString("id") + ".pending"));
        FileOutputStream output = null;
        try {
            // startWrite, finishWrite and failWrite come from AtomicFile, so readers see either
            // the old pending file or the complete new one.
            output = pendingFile.startWrite();
            output.write(new JSONObject().put("server", upload).put("body", header)
                    .toString().getBytes(StandardCharsets.UTF_8));
            pendingFile.finishWrite(output);
        } catch (Exception error) {
            pendingFile.failWrite(output);
            throw error;
        }
        // The journal is deleted only after finishWrite has committed the pending file.
        journal.delete();
    }

    /**
     * Does nothing when there are no pending files or the upload job component is disabled.
     * Otherwise it schedules a persisted job that needs any network, with exponential backoff
     * starting at 30 s.
     */
    static void schedule(Context context) {
        File directory = new File(context.getFilesDir(), "navigation-tracks");
        File[] pending = directory.listFiles((parent, name) -> name.endsWith(".pending"));
        if (pending == null || pending.length == 0) {
            return;
        }
        try {
            ComponentName component = new ComponentName(context,
                    NavigationTrackUploadJob.class);
            if (context.getPackageManager().getComponentEnabledSetting(component)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return;
            }
            JobScheduler scheduler = (JobScheduler) context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.schedule(new JobInfo.Builder(JOB_ID, component)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                        .build());
            }
        } catch (RuntimeException error) {
            android.util.Log.w("NavigationTrack", "后台任务暂不可用，轨迹已保留", error);
        }
    }

    /**
     * Always schedules the job first, then also drains at once if a network is active; a drain
     * that leaves files behind reschedules.
     */
    private static void retryUploads(Context context) {
        schedule(context);
        try {
            ComponentName component = new ComponentName(context,
                    NavigationTrackUploadJob.class);
            if (context.getPackageManager().getComponentEnabledSetting(component)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return;
            }
            ConnectivityManager connection =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connection == null || connection.getActiveNetwork() == null) {
                return;
            }
            // 联网后立刻清理，不把实时上传完全交给系统调度。
            UPLOAD.execute(() -> {
                if (!drain(context)) {
                    schedule(context);
                }
            });
        } catch (RuntimeException error) {
            android.util.Log.w("NavigationTrack", "保留后台上传重试", error);
        }
    }

    /** Returns true only when no pending file remains. */
    static boolean drain(Context context) {
        // A missing directory counts as nothing left to send.
        File directory = new File(context.getFilesDir(), "navigation-tracks");
        File[] files = directory.listFiles((parent, name) -> name.endsWith(".pending"));
        if (files == null) {
            return true;
        }
        boolean complete = true;
        // Oldest modification time goes first, with the name as tie-breaker; failed files get a
        // new time below, so they move to the back.
        Arrays.sort(files, Comparator.comparingLong(
                (File file) -> file.lastModified()).thenComparing(File::getName));
        int attempts = 0;
        for (File file : files) {
            // At most five files per call, retired files included; with seven files, five are
            // handled and the result is false.
            if (attempts++ >= 5) {
                complete = false;
                break;
            }
            HttpURLConnection connection = null;
            try {
                JSONObject stored = new JSONObject(new String(
                        new android.util.AtomicFile(file).readFully(), StandardCharsets.UTF_8));
                JSONObject body = stored.getJSONObject("body");
                // Retired recordings are renamed away and never posted.
                if (retireLegacyAutoRecording(file, body)) {
                    continue;
                }
                // Trailing slashes are trimmed from the origin, so exactly one slash comes before
                // the API path.
                URL url = new URL(uploadOrigin(stored.getString("server")).replaceAll("/+$", "")
                        + "/api/navigation-tracks/upload");
                // A non-HTTPS origin throws, which counts as a failed upload and leaves the file
                // in place.
                if (!"https".equals(url.getProtocol())) {
                    throw new java.io.IOException("上传地址必须使用 HTTPS");
                }
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a 3xx reply ends up as a non-200 failure.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");
                if ("https".equals(url.getProtocol())) {
                    // Sends any WebView cookies stored for this URL along with the X-Life-Request
                    // header.
                    String cookie = CookieManager.getInstance().getCookie(url.toString());
                    if (cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    connection.setRequestProperty("X-Life-Request", "1");
                }
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                // The body length is known in advance, so the request is sent with a fixed
                // Content-Length.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
                int status = connection.getResponseCode();
                if (status != 200) {
                    throw new java.io.IOException("HTTP " + status);
                }
                java.io.ByteArrayOutputStream response = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The size is checked before each chunk is added, so a reply is refused
                        // once more than 8192 bytes have been buffered.
                        if (response.size() > 8192) {
                            throw new java.io.IOException("invalid response");
                        }
                        response.write(buffer, 0, read);
                    }
                }
                JSONObject result = new JSONObject(response.toString("UTF-8"));
                // An upload counts only when the server replies with status "stored" and echoes
                // the same id as the body.
                if (!"stored".equals(result.optString("status"))
                        || !body.getString("id").equals(result.optString("id"))) {
                    throw new java.io.IOException("未确认保存");
                }
                // If the delete fails, the file stays and is posted again on a later drain, with
                // the same id.
                if (!file.delete()) {
                    complete = false;
                } else {
                    context.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE).edit()
                            .putLong("lastSuccess", System.currentTimeMillis()).remove("lastError").apply();
                }
            } catch (Exception error) {
                // IOExceptions record a network message; other errors, such as bad JSON, record a
                // message saying the file needs checking.
                complete = false;
                // Refresh the timestamp so a failing file moves behind newer uploads in the next batch.
                file.setLastModified(System.currentTimeMillis());
                context.getSharedPreferences("navigation-upload", Context.MODE_PRIVATE).edit()
                        .putString("lastError", error instanceof java.io.IOException
                                ? "网络或服务器暂时未确认，请稍后重试" : "轨迹待检查，原始记录已保留")
                        .apply();
                android.util.Log.w("NavigationTrack", "上传未完成，稍后重试", error);
            } finally {
                // Disconnect runs whether the upload succeeded or failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return complete;
    }

    /** Moves legacy automatic cruise recordings out of the upload queue. */
    static boolean retireLegacyAutoRecording(File pending, JSONObject body) throws java.io.IOException {
        // Only bodies whose provenance source is "android-cruise" are retired; the new .retired
        // suffix no longer matches the .pending filter, so drains and the status dialog skip them.
        // A failed rename throws, and drain counts it as a failure.
        JSONObject provenance = body.optJSONObject("provenance");
        if (provenance == null || !"android-cruise".equals(provenance.optString("source"))) {
            return false;
        }
        File archive = new File(pending.getParentFile(), pending.getName() + ".retired");
        if (archive.exists()) {
            // Keep an earlier archive by choosing a unique name.
            archive = new File(pending.getParentFile(), pending.getName() + "."
                    + java.util.UUID.randomUUID() + ".retired");
        }
        if (!pending.renameTo(archive)) {
            throw new java.io.IOException("无法归档旧自动巡航轨迹");
        }
        return true;
    }

    /** Store a route that another recorder has already completed, then start its upload. */
    public static void enqueuePrepared(Context context, String server, String idempotencyKey,
            JSONObject body) {
        // Bad arguments, a null origin or an unusable directory end the call silently; no error
        // reaches the caller.
        if (context == null || body == null || idempotencyKey == null || idempotencyKey.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        String uploadServer = uploadOrigin(server);
        IO.execute(() -> {
            File reservation = null;
            try {
                if (uploadServer == null) {
                    return;
                }
                File directory = new File(app.getFilesDir(), "navigation-tracks");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    return;
                }
                // Hex name, leading letter, and "claim" suffix cannot match record/pending files.
                reservation = claimFile(directory, idempotencyKey);
                // createNewFile is atomic, so the first call for a key wins, and any later call
                // with the same key returns here, even after the upload has finished.
                if (!reservation.createNewFile()) {
                    return;
                }
                String id = body.optString("id");
                // The id names the pending file, so it must be 36 hex digits or dashes; an invalid
                // id releases the claim so the key can be used again.
                if (!id.matches("[0-9a-fA-F-]{36}")) {
                    if (!reservation.delete()) {
                        android.util.Log.w("NavigationTrack", "无法撤销无效轨迹占位");
                    }
                    return;
                }
                // A pending file that already has this id is replaced in one atomic step.
                File pending = new File(directory, id + ".pending");
                android.util.AtomicFile staged = new android.util.AtomicFile(pending);
                FileOutputStream output = null;
                try {
                    output = staged.startWrite();
                    output.write(new JSONObject().put("server", uploadServer)
                            .put("body", body).toString()
                            .getBytes(StandardCharsets.UTF_8));
                    staged.finishWrite(output);
                    // Cleared after the commit, so the catch below never calls failWrite on a file
                    // that has already been committed.
                    output = null;
                } catch (Exception error) {
                    if (output != null) {
                        staged.failWrite(output);
                    }
                    throw error;
                }
                try (java.io.DataOutputStream marker =
                             new java.io.DataOutputStream(new FileOutputStream(reservation))) {
                    marker.writeUTF(id);
                } catch (Exception ignored) {
                    // Writing the id into the claim is optional; the pending file is already committed.
                }
                // Tries to send the new file at once if a network is active.
                retryUploads(app);
            } catch (Exception error) {
                // Release an empty claim so the same key can be retried.
                if (reservation != null && reservation.exists() && reservation.length() == 0) {
                    reservation.delete();
                }
                android.util.Log.w("NavigationTrack", "无法保存已完成轨迹", error);
            }
        });
    }

    /** Derives the claim file name from the idempotency key. */
    static File claimFile(File directory, String idempotencyKey) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(idempotencyKey.getBytes(StandardCharsets.UTF_8));
        StringBuilder token = new StringBuilder("once-");
        for (int index = 0; index < 12; index++) {
            token.append(String.format("%02x", hash[index] & 0xff));
        }
        return new File(directory, token + ".claim");
    }

    /**
     * Returns true only for the first caller for a key, using the same atomic createNewFile as
     * enqueuePrepared.
     */
    static boolean reserve(File directory, String idempotencyKey) throws Exception {
        return claimFile(directory, idempotencyKey).createNewFile();
    }

    public static void showStatus(Context context) {
        // The dialog is built and shown on the calling thread, and its text is filled in later
        // from IO.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context)
                .setTitle(SdkUiText.text(context, "导航轨迹上传")).setMessage(SdkUiText.text(context, "正在读取…"))
                .setPositiveButton(SdkUiText.text(context, "关闭"), null)
                .setNeutralButton(SdkUiText.text(context, "立即重试"), null)
                .create();
        dialog.show();
        // Directory listing and preference reads run on IO; the finished text is posted to the
        // main looper and applied only if the dialog is still showing.
        Runnable refresh = () -> IO.execute(() -> {
            File directory = new File(context.getFilesDir(), "navigation-tracks");
            File[] pending = directory.listFiles((parent, name) -> name.endsWith(".pending"));
            File[] records = directory.listFiles((parent, name) -> name.endsWith(".record"));
            android.content.SharedPreferences preferences = context.getSharedPreferences(
                    "navigation-upload", Context.MODE_PRIVATE);
            long lastSuccess = preferences.getLong("lastSuccess", 0);
            // The stored lastError is shown only while pending files exist; otherwise a general
            // note about automatic upload is shown.
            String error = pending != null && pending.length > 0
                    ? preferences.getString("lastError", SdkUiText.text(context, "等待联网后自动上传，也可以点击立即重试。"))
                    : SdkUiText.text(context, "导航结束后自动上传，断网时留在手机，联网后重试。");
            String message = SdkUiText.text(context, "待上传：") + (pending == null ? 0 : pending.length)
                    + SdkUiText.text(context, " 段\n记录中／待恢复：") + (records == null ? 0 : records.length)
                    + SdkUiText.text(context, " 段\n")
                    + (lastSuccess == 0 ? SdkUiText.text(context, "尚无上传成功记录")
                    : SdkUiText.text(context, "最近成功：") + new java.text.SimpleDateFormat("MM-dd HH:mm",
                    java.util.Locale.CHINA).format(new java.util.Date(lastSuccess)))
                    + "\n\n" + SdkUiText.text(context, error);
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (dialog.isShowing()) {
                    dialog.setMessage(message);
                }
            });
        });
        refresh.run();
        // The buttons exist only after show. Setting the listener directly keeps the dialog open
        // when retry is pressed.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            // The button stays disabled until the drain and schedule on UPLOAD finish, so retries
            // do not overlap.
            dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            dialog.setMessage(SdkUiText.text(context, "正在重试上传…"));
            UPLOAD.execute(() -> {
                drain(context.getApplicationContext());
                schedule(context.getApplicationContext());
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    if (dialog.isShowing()) {
                        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                        refresh.run();
                    }
                });
            });
        });
    }
}
