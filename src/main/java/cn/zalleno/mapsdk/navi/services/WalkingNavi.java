/*
 * Runs walking guidance on the Android main thread. A searched or prepared route is installed into
 * a WalkingProgress engine and a WalkingSpeechPlan. Each location is matched on a one-thread
 * worker, and the result is posted back to the main thread, which decides speech, rerouting,
 * arrival and weak-signal warnings. An epoch counter and a per-location serial tag every
 * asynchronous result, so work from a stopped, replaced or superseded session is discarded. A
 * one-second tick expires the position after 8 s without a newer accepted location. A separate
 * executor loads nearby roads to add junction and road-scene hints.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.NavigationReminderCadence;
import cn.zalleno.mapsdk.internal.NavigationRoadScene;
import cn.zalleno.mapsdk.internal.NavigationVoice;
import cn.zalleno.mapsdk.internal.WalkingSpeechPlan;
import cn.zalleno.mapsdk.internal.WalkingVoice;
import cn.zalleno.mapsdk.services.core.CoordinateConverter;
import cn.zalleno.mapsdk.services.core.CoordinateMode;
import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;
import cn.zalleno.mapsdk.services.route.DriveRouteResult;
import cn.zalleno.mapsdk.services.route.RouteSearch;
import cn.zalleno.mapsdk.services.route.WalkPath;
import cn.zalleno.mapsdk.services.route.WalkRouteResult;
import cn.zalleno.mapsdk.services.route.WalkStep;
import cn.zalleno.routing.WalkingProgress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Walking navigation: set a listener, calculate or prepare a route, start, feed locations, and
 * receive progress updates.
 */
public final class WalkingNavi implements AutoCloseable {
    /**
     * Used three ways: the delay before the first tick, the age limit for an accepted location's
     * own timestamp, and the age limit on the last accepted location in currentFix and
     * expireLocation.
     */
    private static final long LOCATION_TIMEOUT_MS = 8_000L;

    /** Callbacks for walking navigation. */
    public interface Listener {
        default void onCalculateRouteSuccess(WalkRouteResult route) { }
        default void onCalculateRouteFailure(SdkException error) { }

        default void onNaviInfoUpdate(WalkingProgress.Update update) { }

        /** A reliable deviation requested a fresh backend route; stale instructions are suspended. */
        default void onRecalculateRequested() { }

        default void onArriveDestination() { }
        default void onVoiceStatus(String status) { }
    }

    private final SdkClient client;
    private final RouteSearch search;
    private final NavigationVoice voice;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Declared as ThreadPoolExecutor so cancelWorker can call purge; one thread keeps engine
     * updates and acknowledgements in submission order.
     */
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final ExecutorService junctionWorker =
            Executors.newSingleThreadExecutor(); // keeps optional junction lookup off the location worker
    /**
     * The one outstanding location task; a newer location cancels it.
     */
    private Future<?> pending;
    private WalkingProgress engine;
    private WalkRouteResult route;
    private LatLonPoint destination;
    private Listener listener = new Listener() { };
    private Future<?> junctionLoad;
    private boolean running;
    private boolean closed;
    private boolean replanning;
    /**
     * Raised by install and stopNavi; a posted result that captured an older value is ignored.
     */
    private long epoch;
    /**
     * Raised for every location and by stopNavi, so only the newest location's result is applied.
     */
    private long fixSerial;
    private final CoordinateMode coordinates;
    private long lastFixTime;
    private Location lastGood;
    /**
     * Together with the next four fields this tracks at most one pending utterance: a turn cue, a
     * corridor hint, a junction meter mark or a reminder.
     */
    private String activeCue;
    private String activeSpeechText;
    private WalkingSpeechPlan speechPlan;
    private WalkingSpeechPlan.Corridor activeCorridor;
    private Double activeJunction;
    private NavigationReminderCadence reminders = NavigationReminderCadence.walking();
    private boolean activeReminder;
    private boolean walkingSpeech = true;
    /**
     * Metres per second, as Location.getSpeed reports; 1.4 is used when a location has no speed.
     */
    private double walkingSpeed = 1.4;
    private String voiceLanguage = "zh";

    /**
     * The voice status lambda reads the listener field at call time, so a later setListener still
     * receives status.
     */
    public WalkingNavi(Context context, SdkClient client) {
        this.client = client;
        coordinates = client.getCoordinateMode();
        search = new RouteSearch(client);
        voice = new NavigationVoice(context.getApplicationContext(), true,
                status -> listener.onVoiceStatus(status));
        voiceLanguage = client.getLanguage();
        voice.setLanguage(voiceLanguage);
        // The cadence hears every finished or failed event, even for replaced text, before the
        // text comparison filters the rest.
        voice.setSpeechObserver((event, spokenText, progress, fix, location, audio) -> {
            if ("finished".equals(event)) {
                reminders.spoken(SystemClock.elapsedRealtime());
            }
            if ("failed".equals(event) || "interrupted".equals(event)
                    || "skipped".equals(event)) {
                reminders.deferred(SystemClock.elapsedRealtime());
            }
            // Ordinary reminders are deliberately non-durable; stale callbacks from the replaced
            // utterance must not retire the currently active reminder.
            if (!Objects.equals(spokenText, activeSpeechText)) return;
            if ("finished".equals(event)) {
                if (activeCue != null && engine != null) {
                    String cueId = activeCue;
                    WalkingProgress current = engine;
                    // The acknowledgement runs on the worker so it is ordered with engine updates
                    // on the same thread, using the engine and cue captured now.
                    worker.execute(() -> current.acknowledge(cueId));
                }
                if (activeCorridor != null && speechPlan != null) {
                    speechPlan.acknowledge(activeCorridor.id);
                }
                if (activeJunction != null && speechPlan != null) {
                    speechPlan.acknowledgeJunction(activeJunction);
                }
                clearActiveSpeech();
            } else if ("failed".equals(event) || "interrupted".equals(event)
                    || "skipped".equals(event)) {
                clearActiveSpeech();
            }
        });
        search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override public void onDriveRouteSearched(DriveRouteResult ignored, int rCode) { }

            // The replanning flag is read and cleared first, so a closed, failed or invalid reply
            // still allows the next reroute request.
            @Override
            public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
                boolean reroute = replanning;
                replanning = false;
                if (closed) return;
                if (rCode != 1000) {
                    listener.onCalculateRouteFailure(search.getLastError());
                    return;
                }
                try {
                    // install throws for an empty step instruction; it surfaces as failure code
                    // 2005 with the previous session left intact.
                    install(result);
                    // A plain calculation only installs the route; a reroute also resumes running
                    // and restarts the tick and junction loading, because install cancelled voice
                    // and raised the epoch.
                    if (reroute) {
                        running = true;
                        // The new route gets the same first-expiry delay as a fresh start.
                        main.removeCallbacks(tick);
                        main.postDelayed(tick, LOCATION_TIMEOUT_MS);
                        voice.announceRoadWarning("线路已修改", false);
                        loadJunctions();
                    }
                    listener.onCalculateRouteSuccess(result);
                } catch (RuntimeException e) {
                    listener.onCalculateRouteFailure(new SdkException(2005,
                            "INVALID_RESPONSE", e.getMessage(), ""));
                }
            }
        });
    }

    /**
     * Every public method except a repeated close goes through this guard.
     */
    private void check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on main thread");
        }
        if (closed) throw new IllegalStateException("Walking navigation closed");
    }

    public void setListener(Listener listener) { check(); this.listener = Objects.requireNonNull(listener); }

    /**
     * Clearing the route makes startNavi throw until a successful search reply sets it again.
     */
    public void calculateWalkRoute(LatLonPoint start, LatLonPoint end) {
        check();
        stopNavi();
        destination = Objects.requireNonNull(end);
        route = null;
        search.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(new RouteSearch.FromAndTo(start, end)));
    }

    /**
     * The result is stored but not installed; startNavi builds the engine from it.
     */
    public void setPreparedRoute(WalkRouteResult result) {
        check();
        stopNavi();
        route = Objects.requireNonNull(result);
        destination = result.getTargetPos();
    }

    /**
     * Uses only the first path. Cue ids count spoken cues, not steps: steps A spoken, B silent, C
     * spoken give walk-0 for A and walk-1 for C. All new objects are built before any field
     * changes, so a throw leaves the old session untouched.
     */
    private void install(WalkRouteResult result) {
        WalkPath path = result.getPaths().get(0);
        List<WalkingProgress.Point> corridor = new ArrayList<>();
        for (LatLonPoint point : path.getPolyline()) corridor.add(point(point));
        List<WalkingProgress.Cue> cues = new ArrayList<>();
        int cueId = 0;
        List<ZallenoLatLng> geometry = new ArrayList<>();
        for (LatLonPoint point : path.getPolyline()) {
            geometry.add(new ZallenoLatLng(point.getLatitude(), point.getLongitude()));
        }
        List<ZallenoRouteStep> voiceSteps = new ArrayList<>();
        for (WalkStep step : path.getSteps()) {
            if (step.getInstruction().isEmpty()) {
                throw new IllegalArgumentException("Walking guidance requires an updated server");
            }
            voiceSteps.add(new ZallenoRouteStep(step.getInstruction(),
                    step.getDistance(), step.getStartIndex()));
            if (WalkingSpeechPlan.speakStep(step.getInstruction())) {
                cues.add(new WalkingProgress.Cue("walk-" + cueId++,
                        step.getInstruction(), step.getStartIndex()));
            }
        }
        WalkingSpeechPlan freshPlan = new WalkingSpeechPlan(geometry, voiceSteps);
        WalkingProgress freshEngine = new WalkingProgress(corridor, cues, point(destination));
        // Raising the epoch before the swap drops any queued result computed against the old
        // engine.
        epoch++;
        cancelWorker();
        cancelVoice();
        route = result;
        engine = freshEngine;
        speechPlan = freshPlan;
        latestInfo = null;
        lastGood = null;
        lastFixTime = 0L;
        locationExpired = false;
        reminders = NavigationReminderCadence.walking();
    }

    public void startNavi() { startNavi(true); }
    /**
     * Start navigation with an explicit SDK arrival-speech policy.
     *
     * @param announceArrival false suppresses the SDK's arrival announcement
     */
    public void startNavi(boolean announceArrival) {
        check();
        if (route == null) throw new IllegalStateException("Plan a walking route first");
        // The route is copied because install compares nothing and simply rebuilds; starting
        // always begins from a fresh engine, plan and cadence.
        WalkRouteResult startRoute = route;
        stopNavi();
        install(startRoute);
        this.announceArrival = announceArrival;
        running = true;
        voice.announceNavigationStart(route.getPaths().get(0).getDistance(),
                route.getPaths().get(0).getDuration());
        loadJunctions();
        // The first expiry check waits the full timeout, giving the first location time to arrive.
        main.postDelayed(tick, LOCATION_TIMEOUT_MS);
    }

    /**
     * Any earlier load is interrupted. The epoch and plan are captured so results land only on the
     * session and plan that requested them. Any exception is logged and dropped, and turn guidance
     * continues without junction hints.
     */
    private void loadJunctions() {
        if (junctionLoad != null) junctionLoad.cancel(true);
        long generation = epoch;
        WalkingSpeechPlan activePlan = speechPlan;
        WalkPath searched = route.getPaths().get(0);
        List<ZallenoLatLng> path = new ArrayList<>();
        for (LatLonPoint point : searched.getPolyline()) {
            path.add(new ZallenoLatLng(point.getLatitude(), point.getLongitude()));
        }
        ZallenoRoute corridor = new ZallenoRoute(path, Collections.emptyList(),
                searched.getDistance(), searched.getDuration());
        junctionLoad = junctionWorker.submit(() -> {
            try {
                List<ZallenoRoad> roads = WalkingJunctionLoader.load(client, corridor);
                List<Double> junctions = activePlan.findMajorJunctions(roads);
                NavigationRoadScene scene = activePlan.findRoadScene(roads);
                main.post(() -> {
                    // Navigation may have stopped, restarted or rerouted while the roads were
                    // loading.
                    if (closed || !running || epoch != generation || speechPlan != activePlan) return;
                    activePlan.setMajorJunctions(junctions);
                    activePlan.setRoadScene(scene);
                });
            } catch (Exception ignored) {
                Log.i("ZallenoWalking",
                        "Optional junction metadata unavailable; turn guidance remains active");
            }
        });
    }

    private boolean announceArrival = true;

    /** Feed a WGS84 location. */
    public void updateLocation(Location location) {
        check();
        if (!running) return;
        Location fix = new Location(Objects.requireNonNull(location));
        if (!fix.hasAccuracy()) return;
        WalkingProgress.Point point = point(publicPoint(fix));
        long ticket = epoch;
        final long currentFix = ++fixSerial;
        WalkingProgress update = engine;
        // Only the newest location is ever queued; a task already running finishes, but its result
        // fails the serial check below.
        cancelWorker(); // drop a stale GPS sample before it reaches algorithm or voice state
        pending = worker.submit(() -> {
            WalkingProgress.Update result = update.update(point, fix.getAccuracy(),
                    fix.getTime(), System.currentTimeMillis());
            main.post(() -> {
                if (closed || !running || ticket != epoch || currentFix != fixSerial) return;
                // An accepted location whose own timestamp is over 8 s old is not applied.
                // expireLocation then acts only if the last good location is also over 8 s old:
                // with lastFixTime 3 s ago it returns and the sample is simply dropped.
                if (result.accepted && System.currentTimeMillis() - fix.getTime() > LOCATION_TIMEOUT_MS) {
                    expireLocation(System.currentTimeMillis());
                    return;
                }
                latestInfo = result;
                if (result.accepted) {
                    locationExpired = false;
                    lastGood = fix;
                    lastFixTime = fix.getTime();
                    // Speed is clamped to 0–3 m/s, so a reported 4.2 becomes 3.
                    walkingSpeed = fix.hasSpeed()
                            ? Math.max(0f, Math.min(3f, fix.getSpeed())) : 1.4;
                }
                listener.onNaviInfoUpdate(result);
                // The listener runs synchronously and may call stopNavi or startNavi, which
                // changes running or the epoch.
                if (closed || !running || ticket != epoch) return; // callback may stop navigation
                reminders.observe(SystemClock.elapsedRealtime(), result.progressMeters,
                        lastFixTime, currentFix(), walkingSpeed);
                reminders.context(speechPlan.sceneAt(result.progressMeters),
                        SystemClock.elapsedRealtime());
                // An unreliable result skips all speech; a reliable one clears the flag, so the
                // next unreliable run warns again.
                if (!result.reliable) {
                    weakSignal();
                    return;
                }
                weakSignal = false;
                if (result.offRoute) {
                    cancelVoice();
                    // A reroute is sent only when the engine asks, none is in flight, and an
                    // accepted location exists to start from.
                    if (result.requestReroute && !replanning && lastGood != null) {
                        replanning = true; // never cancel an in-flight request with another request
                        listener.onRecalculateRequested();
                        if (closed || !running || ticket != epoch) return;
                        search.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(
                                new RouteSearch.FromAndTo(publicPoint(lastGood), destination)));
                    }
                } else if (result.arrived) {
                    // stopNavi resets voice, so it must come before the arrival announcement or
                    // the announcement would be cut off.
                    stopNavi();
                    if (announceArrival) {
                        voice.announceRoadWarning("已到达目的地附近，导航结束", true);
                    }
                    listener.onArriveDestination();
                } else {
                    // A pending utterance is dropped when the engine's cue changed or vanished, or
                    // when progress passed the announced junction.
                    if ((activeCue != null && (result.cue == null || !activeCue.equals(result.cue.id)))
                            || (activeJunction != null && result.progressMeters > activeJunction)) {
                        cancelVoice();
                    }
                    if (replanning) {
                        return;
                    } else if (activeCue == null && result.cue != null) {
                        activeReminder = false;
                        activeCorridor = null;
                        activeJunction = null;
                        activeCue = result.cue.id;
                        String displayed = result.cue.instruction;
                        // The age argument is the seconds since the last accepted location, never
                        // negative: 2,500 ms gives 2.5.
                        activeSpeechText = speechPlan.turnInstruction(result.cue.geometryIndex,
                                displayed, result.progressMeters, walkingSpeed,
                                Math.max(0, (System.currentTimeMillis() - lastFixTime) / 1000.0),
                                voiceLanguage);
                        String spokenCue = activeCue;
                        int turnIndex = result.cue.geometryIndex;
                        // The supplier handed to voice holds only while the position is current,
                        // the same cue is active, and progress is at most 1 m past the plan's
                        // target for this turn. A false return clears the state so a later
                        // location can try again.
                        if (!voice.announceRoadWarning(activeSpeechText, true,
                                () -> currentFix() && Objects.equals(activeCue, spokenCue)
                                        && latestInfo.progressMeters <= speechPlan.target(turnIndex) + 1.0)) {
                            clearActiveSpeech();
                        }
                    } else if (result.cue == null && activeCue == null && activeJunction == null
                            && speechPlan.nextJunction(result.progressMeters) != null) {
                        double targetMeters = speechPlan.nextJunction(result.progressMeters);
                        activeReminder = false;
                        activeCorridor = null;
                        activeJunction = targetMeters;
                        activeSpeechText = WalkingVoice.instruction("直行");
                        if (!voice.announceRoadWarning(activeSpeechText, true,
                                () -> currentFix() && latestInfo.progressMeters <= targetMeters)) {
                            clearActiveSpeech();
                        }
                    } else if (result.cue != null || activeCue != null || activeCorridor != null
                            || activeJunction != null || activeReminder) {
                        // Another utterance is still pending; nothing new is spoken.
                    } else {
                        // With nothing pending, a corridor hint is tried first; a generic reminder
                        // is tried only when the plan has none and the cadence is due.
                        WalkingSpeechPlan.Corridor corridor = speechPlan.next(
                                result.progressMeters, walkingSpeed,
                                Math.max(0, (System.currentTimeMillis() - lastFixTime) / 1000.0),
                                voiceLanguage);
                        if (corridor != null) {
                            activeCorridor = corridor;
                            activeSpeechText = corridor.text;
                            if (!voice.announceRoadWarning(corridor.text, false,
                                    () -> currentFix() && speechPlan.current(corridor,
                                            latestInfo.progressMeters, walkingSpeed,
                                            Math.max(0, (System.currentTimeMillis() - lastFixTime) / 1000.0),
                                            voiceLanguage))) {
                                clearActiveSpeech();
                            }
                        } else if (reminders.due(SystemClock.elapsedRealtime())
                                && speechPlan.reminderCurrent(result.progressMeters, walkingSpeed,
                                Math.max(0, (System.currentTimeMillis() - lastFixTime) / 1000.0),
                                voiceLanguage)) {
                            activeReminder = true;
                            activeSpeechText = "继续沿当前道路步行。";
                            if (!voice.announceRoadWarning(activeSpeechText, false,
                                    () -> currentFix() && reminders.due(SystemClock.elapsedRealtime())
                                            && speechPlan.reminderCurrent(
                                            latestInfo.progressMeters, walkingSpeed,
                                            Math.max(0, (System.currentTimeMillis() - lastFixTime) / 1000.0),
                                            voiceLanguage))) {
                                // A refused reminder defers the cadence so it is not retried on
                                // the very next location.
                                reminders.deferred(SystemClock.elapsedRealtime());
                                clearActiveSpeech();
                            }
                        }
                    }
                }
            });
        });
    }

    /**
     * The last applied result; the speech suppliers read it later to see current progress.
     */
    private WalkingProgress.Update latestInfo;

    /** Enables or disables voice guidance; a change restarts the reminder cadence. */
    public void setVoiceEnabled(boolean enabled) {
        check();
        // The cadence restarts only on an actual change, not on a repeated call with the same
        // value.
        if (walkingSpeech != enabled) reminders = NavigationReminderCadence.walking();
        walkingSpeech = enabled;
        if (!enabled) {
            cancelVoice();
        }
        // Disabling interrupts immediately.
        voice.setEnabled(enabled, false);
    }

    /** Sets the language used for walking speech. */
    public void setVoiceLanguage(String language) {
        check();
        // Pending speech in the old language is cancelled, and the cadence restarts.
        reminders = NavigationReminderCadence.walking();
        cancelVoice();
        voiceLanguage = language;
        voice.setLanguage(language);
    }

    /** Announces a weak signal once until a reliable fix clears the flag. */
    private void weakSignal() {
        // The warning is spoken once per unreliable run, not on every location.
        if (!weakSignal) {
            cancelVoice(); // poor quality invalidates an already-playing route instruction
            weakSignal = true;
            voice.announceRoadWarning("定位信号不稳定，请留意周围环境。", false);
        }
    }

    private boolean weakSignal;

    private void cancelVoice() {
        clearActiveSpeech();
        voice.reset();
    }

    /**
     * cancel(false) does not interrupt an engine update already running; purge removes the
     * cancelled task from the queue.
     */
    private void cancelWorker() {
        if (pending != null) pending.cancel(false);
        worker.purge();
        pending = null;
    }

    /**
     * The route and destination are kept so startNavi can reuse them. Raising both the epoch and
     * the serial discards every posted result, and it is harmless to call when already stopped.
     */
    public void stopNavi() {
        check();
        if (junctionLoad != null) junctionLoad.cancel(true);
        junctionLoad = null;
        epoch++;
        fixSerial++;
        running = false;
        replanning = false;
        weakSignal = false;
        search.cancel();
        cancelWorker();
        main.removeCallbacks(tick);
        cancelVoice();
        lastGood = null;
        lastFixTime = 0;
    }

    @Override public void close() {
        // A repeated close returns before the thread check.
        if (closed) return;
        check();
        stopNavi();
        closed = true;
        search.destroy();
        voice.shutdown();
        worker.shutdownNow();
        junctionWorker.shutdownNow();
        main.removeCallbacksAndMessages(null); // prevents retaining this model in queued closures
        listener = new Listener() { };
    }

    private boolean locationExpired;

    /**
     * Fires once per loss of position. With no accepted location yet, lastFixTime is 0, so the
     * first tick expires at once and, with no result to clear, only warns.
     */
    private void expireLocation(long now) {
        if (locationExpired || now - lastFixTime <= LOCATION_TIMEOUT_MS) return;
        locationExpired = true;
        long generation = epoch;
        if (latestInfo != null) {
            latestInfo = latestInfo.withoutLocation();
            listener.onNaviInfoUpdate(latestInfo);
        }
        // The listener call above may stop or restart navigation, so the warning checks the
        // session again.
        if (running && epoch == generation) weakSignal();
    }

    /**
     * Every speech supplier requires this, so speech is withheld during rerouting, off-route,
     * arrival, unreliable results or after 8 s without an accepted location.
     */
    private boolean currentFix() {
        return running && !replanning && latestInfo != null && latestInfo.reliable
                && !latestInfo.offRoute
                && !latestInfo.arrived && System.currentTimeMillis() - lastFixTime <= LOCATION_TIMEOUT_MS;
    }

    private void clearActiveSpeech() {
        activeReminder = false;
        activeCue = null;
        activeCorridor = null;
        activeJunction = null;
        activeSpeechText = null;
    }

    /**
     * Reschedules itself every second only while the same session keeps running.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long generation = epoch;
            expireLocation(System.currentTimeMillis());
            // A synchronous consumer callback can stop navigation before this post check.
            if (!running || generation != epoch) return;
            main.postDelayed(this, 1_000L);
        }
    };

    /**
     * Converts a WGS84 location into the client's coordinate mode.
     */
    private LatLonPoint publicPoint(Location location) {
        CoordinateConverter.Point point =
                coordinates.fromWgs84(location.getLatitude(), location.getLongitude());
        return new LatLonPoint(point.latitude, point.longitude);
    }

    private static WalkingProgress.Point point(LatLonPoint point) {
        return new WalkingProgress.Point(point.getLatitude(), point.getLongitude());
    }
}
