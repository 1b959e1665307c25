/*
 * Turns navigation progress into spoken prompts and plays them. Prompts come from a scheduled
 * speech plan, or from a simple cue policy when no plan exists. Audio comes either from bundled
 * recordings, decoded and joined into a WAV on a worker thread, or from a platform text-to-speech
 * engine that writes to a file. That audio is played through MediaPlayer or a static AudioTrack
 * while transient audio focus is held. Mutable state is owned by the main looper, and worker
 * threads hand results back through mainHandler posts. Each post is dropped once planGeneration,
 * fallbackGeneration or engineGeneration has moved on. Every request runs speak, then
 * speakInternal, then guidanceStarted, then guidanceFinished, which reports back to the scheduler
 * and observer. shutdown is terminal: the released flag then stops nearly every path.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most fields are plain, unsynchronized fields that are changed both by public calls and by
 * callbacks posted to mainHandler. Only enabled, released, voiceLanguage, fallbackGeneration and
 * the handoff sets are built to be read from worker threads.
 */
public final class NavigationVoice {
    /**
     * Receives user-facing status text, such as interruption reasons, mute warnings and
     * missing-recording notices. A null listener passed to the constructor is replaced with a
     * no-op.
     */
    public interface StatusListener {
        void onStatus(String message);
    }
    /**
     * speech receives the event type, the text or asset, the cue id (or -1), a reason, the latest
     * frame and the remaining route meters. detailed adds a metrics map and by default forwards to
     * speech without it. amendedPlan fires after update swaps in an amended plan.
     */
    public interface SpeechObserver {
        void speech(String type, String assets, int cue, String reason, NavigationDriveState.Frame frame, Double route);
        default void amendedPlan(NavigationSpeechPlan plan) {}
        default void detailed(String type, String assets, int cue, String reason,
                              NavigationDriveState.Frame frame, Double route, java.util.Map<String, Double> values) {
            speech(type, assets, cue, reason, frame, route);
        }
    }

    private final Context context;
    /**
     * Every callback in this class is funnelled through this handler so it runs on the main
     * looper, in order with the rest of the state changes.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StatusListener statusListener;
    private final AudioManager audioManager;
    private final List<String> enginePackages = new ArrayList<>();
    private boolean audioFocusHeld;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Every focus change is re-posted, so onAudioFocusChanged always runs on the main looper no
     * matter which thread delivered the change.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            change -> mainHandler.post(() -> onAudioFocusChanged(change));
    /**
     * Deadline on the elapsedRealtime clock before which update, updateSignalQuality and
     * requestAudioFocus refuse new prompts. The value 0 means there is no block.
     */
    private long focusBlockedUntil;
    /**
     * Set only for transient focus loss. It stays true until a GAIN arrives, until update gives up
     * after 15 s in normal audio mode, or until abandonAudioFocus clears it.
     */
    private boolean waitingForFocusGain;
    /**
     * Time of the last focus loss. update's 15 s fallback measures from this value.
     */
    private long focusLostAt;
    /**
     * Device ids last seen by devicesChanged. Comparing against this set ignores device callbacks
     * that do not change the set of outputs, such as the callback listing the devices already
     * present right after registration.
     */
    private final Set<Integer> outputDevices = new HashSet<>();
    private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) { devicesChanged(); }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) { devicesChanged(); }
    };
    /**
     * Returns an empty set when no AudioManager is available, so the comparison in devicesChanged
     * stays well defined.
     */
    private Set<Integer> currentOutputDevices() {
        Set<Integer> result = new HashSet<>();
        if (audioManager != null) for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) result.add(device.getId());
        return result;
    }
    /**
     * When outputs really change, for example headphones or a car connection, the current prompt
     * is stopped rather than left playing on the wrong route. New prompts then wait for a later
     * update. The value is taken as a maximum so a longer block is never shortened: a 5 s
     * focus-loss block set at t, followed by a device change at t+1000, gives max(t+5000, t+2500)
     * = t+5000.
     */
    private void devicesChanged() {
        if (released) return;
        Set<Integer> current = currentOutputDevices();
        if (current.equals(outputDevices)) return;
        outputDevices.clear(); outputDevices.addAll(current);
        interruptPlayback("音频输出设备变化，等待新定位重新评估提示", waitingForFocusGain);
        focusBlockedUntil = Math.max(focusBlockedUntil, SystemClock.elapsedRealtime() + 1500L);
    }

    private void interruptPlayback(String reason) {
        interruptPlayback(reason, false);
    }

    /**
     * When nothing is playing, this only drops focus. Otherwise it tears down every playback path
     * and tells the scheduler and the observer. retainTransientFocus keeps the focus registration
     * and leaves waitingForFocusGain and focusBlockedUntil as they are, because abandonAudioFocus
     * would clear all of them.
     */
    private void interruptPlayback(String reason, boolean retainTransientFocus) {
        if (!speechBusy) {
            if (!retainTransientFocus) abandonAudioFocus();
            return;
        }
        // The event is emitted before activeText and activeAnnouncement are cleared, so the
        // observer still sees the interrupted text and its cue.
        speechEvent("interrupted", activeText, reason);
        // Bumping the generation makes any decode, file or AudioTrack preparation still running on
        // the audio worker throw its result away when it posts back.
        fallbackGeneration++;
        pendingText = null;
        activeUtteranceId = null;
        cancelSpeechStartWatchdog();
        if (pendingAudio != null) pendingAudio.cancel(false);
        if (tts != null) tts.stop();
        stopMediaPlayer();
        deleteActiveAudioFile();
        priorityAnnouncement = false;
        speechBusy = false;
        playbackAcknowledged = false;
        activeAnnouncement = null;
        // During a transient loss, focus stays requested, so the system can still deliver the GAIN
        // that clears waitingForFocusGain.
        if (!retainTransientFocus) abandonAudioFocus();
        if (scheduler != null) scheduler.interrupted();
        // The arrival callback still runs on interruption, so a caller waiting for the arrival
        // prompt is released even though the prompt never finished.
        Runnable completion = arrivalCompletion;
        arrivalCompletion = null;
        if (completion != null) completion.run();
        statusListener.onStatus(reason);
    }

    /**
     * A GAIN does not replay anything. It only lifts the wait and the block, and the next update
     * decides whether a prompt is still worth saying. Focus is dropped on GAIN when nothing is
     * playing, so it is not held while idle.
     */
    private void onAudioFocusChanged(int change) {
        if (released) return;
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            waitingForFocusGain = false;
            focusBlockedUntil = 0;
            if (!speechBusy) abandonAudioFocus();
            speechEvent("state", "", "音频焦点恢复，等待新定位评估提示");
        } else if (change < 0) {
            // Only the transient loss kinds wait for a GAIN. A permanent loss is passed to
            // interruptPlayback with retainTransientFocus false.
            waitingForFocusGain = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            focusLostAt = SystemClock.elapsedRealtime();
            // Hold off new prompts for a short time after losing focus.
            focusBlockedUntil = SystemClock.elapsedRealtime() + 5000;
            // A negative change is a loss of focus, and for transient kinds waitingForFocusGain is
            // forwarded as retainTransientFocus. A plain transient loss therefore keeps its 5 s
            // block and its wait flag.
            interruptPlayback("导航语音已被其他音频打断，将在可播放时重新评估提示",
                    waitingForFocusGain);
        }
    }

    /**
     * Chooses the AudioTrack path (true) or the MediaPlayer path for bundled audio. It is
     * persisted under the "pcm" preference, which defaults to true.
     */
    private boolean preferPcm;

    /**
     * Guards preparedPcm and preparedFiles. These hold AudioTracks and temp files that the audio
     * worker has finished but the main thread has not yet claimed, so shutdown can release
     * whatever is still in transit.
     */
    private final Object pcmHandoffLock = new Object();
    private final Set<AudioTrack> preparedPcm = new HashSet<>();
    private final Set<File> preparedFiles = new HashSet<>();
    private Runnable pcmWatchdog;
    /**
     * These diagnostic fields are only written by the playback paths and are read by diagnostics()
     * for display. lastPeak stays -1 until a PCM clip has been measured.
     */
    private String playbackDetails = "尚未播放";
    private String lastRoute = "未确认";
    private int lastFocusResult;
    private int lastPeak = -1;
    private String lastPlaybackError = "无";

    /**
     * True only after handleInit has configured the current engine. speakInternal queues text in
     * pendingText until then.
     */
    private boolean ready;
    /**
     * When true, speakInternal goes straight to bundled recordings. It starts true, and
     * setLanguage and every engine failure set it back to true.
     */
    private boolean fallbackMode;
    /**
     * Declared volatile because tasks on the audio and plan workers read enabled and released
     * between steps.
     */
    private volatile boolean enabled;
    private volatile boolean released;
    private TextToSpeech tts;
    /**
     * Text waiting for an engine to finish initializing. handleInit or enableOfflineFallback
     * consumes it, and reset, speak and disabling clear it.
     */
    private String pendingText;
    private String activeText;
    /**
     * Engine callbacks are matched against this id. A null value makes every late onDone or
     * onError callback a no-op.
     */
    private String activeUtteranceId;
    private File activeAudioFile;
    private MediaPlayer mediaPlayer;
    private AudioTrack pcmPlayer;
    private Runnable speechStartWatchdog;
    private Runnable engineInitWatchdog;
    private Runnable playbackWatchdog;
    /**
     * Incremented for each engine candidate and on every teardown. Init callbacks and init
     * watchdogs capture it and do nothing once it has changed.
     */
    private int engineGeneration;
    /**
     * Set when bundled preparation failed for the current text and the engine was tried instead.
     * If the engine then falls back again, playFallbackCue ends the cue as failed instead of
     * looping. speak resets it.
     */
    private boolean offlineFailedForCurrentCue;
    /**
     * The number of engine reinitializations for the current request. At most one is made before
     * bundled audio is used, and speak resets the count.
     */
    private int retryCount;
    private int nextEngineIndex;
    private String lastInstruction = "";
    private int lastBucket = Integer.MAX_VALUE;
    private int lastManeuverIndex = Integer.MIN_VALUE;
    /**
     * Marks an out-of-plan prompt (summary, arrival, warning, departure or reroute) as in
     * progress. While it is set, update's cue-policy path stays silent.
     */
    private boolean priorityAnnouncement;
    private NavigationStartSummary startSummary;
    /**
     * The start summary is still owed. It is cleared when the summary actually starts playing, or
     * by arrival, reroute, reset or disabling.
     */
    private boolean pendingStartSummary;
    /**
     * Earliest elapsedRealtime at which update may try the summary again after another prompt has
     * ended.
     */
    private long summaryResumeAfter;
    /**
     * A normalized language code. handleInit maps "my" to my-MM, "en" to en-US and any other value
     * to zh-CN.
     */
    private volatile String voiceLanguage = "zh";
    private final AudioAttributes audioAttributes;

    /**
     * Does nothing when the normalized code is unchanged. Otherwise it interrupts, discards the
     * engine and returns to bundled recordings. An engine is only brought up again when bundled
     * audio fails.
     */
    public void setLanguage(String language) {
        String normalized = NavigationVoiceLanguage.normalize(language);
        if (normalized.equals(voiceLanguage)) return;
        interruptPlayback("导航播报语言已切换");
        voiceLanguage = normalized;
        // Bumping the generation makes any init callback or watchdog of the discarded engine
        // ignore itself.
        engineGeneration++;
        cancelEngineInitWatchdog();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        // Bundled recordings play without a platform engine.
        ready = false;
        fallbackMode = true;
    }
    /**
     * Used by update only when no speech plan or scheduler exists, and throttled to one
     * instruction every 8 s.
     */
    private final NavigationCuePolicy cuePolicy = new NavigationCuePolicy();
    private ZallenoRoute plannedRoute;
    private NavigationSpeechPlan speechPlan;
    private NavigationSpeechScheduler scheduler;
    /**
     * Stored by amendPreparedGuidance and swapped in by update only between announcements.
     */
    private NavigationSpeechPlan pendingAmendment;
    /**
     * The scheduler delivery being prepared or played. It is null for out-of-plan prompts, and the
     * distance and expiry checks before playback are skipped in that case.
     */
    private NavigationSpeechScheduler.Delivery activeAnnouncement;
    private boolean speechBusy;
    /**
     * Ensures guidanceStarted counts only once per request, even when the same text is retried
     * through another playback path after it had started.
     */
    private boolean playbackAcknowledged;
    /**
     * Distance travelled along the plan at the latest update. acceptPreparedRoute resets it to 0.
     */
    private double latestTravel;
    /**
     * The departure or status text that last finished successfully. announceDeparture will not
     * repeat it until reset or a new plan clears it.
     */
    private String completedDeparture;

    /**
     * Only stored here. update applies the amendment once playback is idle and a fresh, reliable,
     * on-route frame arrives.
     */
    public void amendPreparedGuidance(NavigationSpeechPlan plan) { pendingAmendment = plan; }

    public boolean isBusy() { return speechBusy; }
    private final NavigationSignalReminder signalReminder = new NavigationSignalReminder();
    /**
     * Time of the last cue-policy instruction. It enforces the 8 s spacing in update when no
     * scheduler exists.
     */
    private long lastGuidanceAt;
    /**
     * Set by every speak. guidanceStarted uses it to measure start latency, and update uses it to
     * estimate the remaining playback time.
     */
    private long requestedAt;
    private long latestFrameAt;
    /**
     * Smoothed seconds from request to audible start, starting at 1.2. It is added to every frame
     * so the plan can word distances for when the prompt is actually heard.
     */
    private double preparationSeconds = 1.2;
    private ZallenoNavigationProgress latestDrivingProgress;
    private NavigationDriveState.Frame latestDrivingFrame;
    private Runnable arrivalCompletion;
    /**
     * After a failed playback, departure and signal prompts are held back until this time, 3 s
     * later.
     */
    private long statusRetryAt;
    /**
     * Counts requests. Each diagnostic snapshot carries the counter so its events can be tied to
     * one speak call.
     */
    private long diagnosticRequest;
    private long lastSpeechStartedAt;
    private SpeechObserver trackRecorder;
    private String lastSuppression = "";
    /** Observes speech decisions and playback events. */
    public void setSpeechObserver(SpeechObserver recorder) { trackRecorder = recorder; }
    /**
     * Attaches the cue of the active announcement, if there is one, so plan-driven events carry
     * their cue id.
     */
    private void speechEvent(String type, String assets, String reason) {
        emitDiagnostic(type, assets, reason, activeAnnouncement == null ? null : activeAnnouncement.cue);
    }

    /**
     * The metrics snapshot is only built when an observer is set. It records frame age in seconds,
     * request age in milliseconds, and seconds since the last start (or -1 before any start).
     * Exceptions from the observer are logged and swallowed so a faulty recorder cannot break
     * playback state.
     */
    private void emitDiagnostic(String type, String assets, String reason,
                                NavigationSpeechPlan.Cue cue) {
        if (trackRecorder == null) return;
        long now = SystemClock.elapsedRealtime();
        Map<String, Double> metrics = NavigationSpeechDiagnostics.snapshot(speechPlan, cue,
                latestDrivingProgress, latestDrivingFrame, assets, Math.max(0, now - latestFrameAt) / 1000.0,
                Math.max(0, now - requestedAt),
                lastSpeechStartedAt == 0 ? -1 : (now - lastSpeechStartedAt) / 1000.0,
                diagnosticRequest);
        try {
            trackRecorder.detailed(type, assets, cue == null ? -1:cue.id, reason,
                    latestDrivingFrame, latestDrivingProgress == null ? null:
                    latestDrivingProgress.getRemainingMeters(), metrics);
        } catch (RuntimeException error) { android.util.Log.w("ZallenoVoice", "Diagnostic listener failed", error); }
    }
    /**
     * The observer belongs to one scheduler instance, so this must run after every place that
     * creates or replaces a scheduler. Skipped cues are reported with the cue's action as the
     * asset.
     */
    private void observeScheduler() {
        if (scheduler != null)scheduler.setObserver((cue,reason)->
                emitDiagnostic("skipped",cue.action,reason,cue));
    }

    /**
     * Plan building runs on one thread with a single queue slot. The thread exits after 10 s idle
     * because core timeout is enabled before each submit.
     */
    private final ThreadPoolExecutor planWorker =
            new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1),
                    r -> new Thread(r, "ZallenoVoice-plan"));
    private Future<?> pendingPlan;
    private long planGeneration;
    private boolean planPreparing;

    /**
     * Skips the call when this route already has a scheduler or a build in progress.
     * acceptPreparedRoute(null) first clears the old plan and bumps planGeneration, and only then
     * is the generation captured. If route A is captured as 4 and a call for route B bumps the
     * value to 5 before A is built, A's post sees 4 != 5 and drops its plan.
     */
    public void prepareRouteAsync(ZallenoRoute route) {
        if (released || (plannedRoute == route && (scheduler != null || planPreparing))) return;
        acceptPreparedRoute(null);
        if (route == null) return;
        plannedRoute = route;
        planPreparing = true;
        long generation = planGeneration;
        planWorker.allowCoreThreadTimeOut(true);
        pendingPlan = planWorker.submit(() -> {
            try {
                NavigationSpeechPlan plan = new NavigationSpeechPlan(route);
                // The plan is built on the worker thread but installed only on the main thread,
                // and only if no newer route or shutdown has intervened.
                mainHandler.post(() -> { if (!released && generation == planGeneration)
                    acceptPreparedRoute(plan); });
            } catch (RuntimeException error) {
                mainHandler.post(() -> { if (!released && generation == planGeneration) {
                    // On failure, clearing planPreparing lets update continue without a scheduler,
                    // which means the cue-policy path.
                    planPreparing = false; pendingPlan = null;
                    statusListener.onStatus("播报计划准备失败"); } });
            }
        });
    }

    /**
     * update calls this on every frame, so the same route costs only the identity check. A null
     * route drops any installed plan, which means the one- and two-argument update overloads
     * always run without a scheduler.
     */
    public void prepareRoute(ZallenoRoute route) {
        if (plannedRoute == route && (scheduler != null || planPreparing || route == null)) return;
        acceptPreparedRoute(route == null ? null : new NavigationSpeechPlan(route));
    }

    /** Installs a prepared speech plan and restarts the scheduler for it. */
    public void acceptPreparedRoute(NavigationSpeechPlan plan) {
        // Re-accepting the installed plan while its scheduler exists is a no-op.
        if (speechPlan == plan && scheduler != null) return;
        pendingAmendment = null;
        // Bumping the generation invalidates the post of any build still running for an earlier
        // route.
        planGeneration++;
        planPreparing = false;
        if (pendingPlan != null) {
            // The task is also removed from the executor queue, so a build that has not started
            // does not keep the single queue slot.
            pendingPlan.cancel(true);
            if (pendingPlan instanceof Runnable) planWorker.remove((Runnable) pendingPlan);
            pendingPlan = null;
        }
        // reset runs only while an announcement from the old plan is in flight. It stops that
        // audio, and the scheduler it rebuilds is replaced on the next lines.
        if (activeAnnouncement != null) reset();
        plannedRoute = plan == null ? null : plan.route;
        speechPlan = plan;
        scheduler = speechPlan == null ? null : new NavigationSpeechScheduler(speechPlan);
        observeScheduler();
        // Travel and completed departures restart for the new plan.
        latestTravel = 0;
        completedDeparture = null;
    }

    /** Clears spoken turn markers and restarts the scheduler on the current plan. */
    public void resetRouteGuidance() {
        // Keeps the current plan but forgets which cues were spoken: the cue policy is reset and a
        // fresh scheduler is built. In-flight plan playback is stopped through reset.
        cuePolicy.reset();
        lastGuidanceAt = 0;
        if (activeAnnouncement != null) reset();
        scheduler = speechPlan == null ? null : new NavigationSpeechScheduler(speechPlan);
        observeScheduler();
    }

    /** Spoken markers of the current route, for a later restore. */
    public List<String> guidanceHistory() { return scheduler == null ? Collections.emptyList() : scheduler.history(); }
    /**
     * Has no effect while no scheduler exists, for example while prepareRouteAsync is still
     * building. Callers must restore only after the plan is installed.
     */
    public void restoreGuidanceHistory(List<String> ids, double travel) {
        if (scheduler != null) scheduler.restoreHistory(ids, travel);
    }
    /**
     * A single audio thread with an unbounded queue. submitAudio cancels the previous task, so
     * normally only the newest preparation matters.
     */
    private final ThreadPoolExecutor audioWorker =
            new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> new Thread(r, "ZallenoVoice-audio"));
    private Future<?> pendingAudio;
    /**
     * Read on the audio worker between steps. Any change means the task belongs to an old request
     * and must stop or discard its output.
     */
    private volatile int fallbackGeneration;

    /**
     * Created lazily inside audio worker tasks and used only there.
     */
    private OpusVoiceDecoder opusDecoder;

    /**
     * cancel(false) does not interrupt a running task, which is why every task also checks
     * fallbackGeneration. remove() drops the task outright if it is still queued.
     */
    private void submitAudio(Runnable work) {
        if (released) return;
        if (pendingAudio != null) {
            pendingAudio.cancel(false);
            if (pendingAudio instanceof Runnable) audioWorker.remove((Runnable) pendingAudio);
        }
        audioWorker.allowCoreThreadTimeOut(true);
        pendingAudio = audioWorker.submit(work);
    }

    public NavigationVoice(Context context, boolean enabled) {
        this(context, enabled, message -> {});
    }
    public NavigationVoice(Context context, boolean enabled, StatusListener statusListener) {
        // Only the application context is kept, so this long-lived object never holds on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.enabled = enabled;
        preferPcm = this.context.getSharedPreferences("zalleno-voice", Context.MODE_PRIVATE)
                .getBoolean("pcm", true);
        this.statusListener = statusListener == null ? message -> {} : statusListener;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            outputDevices.addAll(currentOutputDevices());
            // Device callbacks are delivered on mainHandler, so devicesChanged shares the main
            // looper with the rest of the state.
            audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler);
        }
        // The same navigation-guidance attributes are used for the engine, for AudioTrack and for
        // the focus request, so the system treats all of them as one kind of audio.
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // Start with bundled recordings; a platform engine is only
        // initialized when they cannot be played.
        fallbackMode = true;
    }

    /**
     * Collects the package of every service that answers the text-to-speech intent, deduplicated
     * and in query order. It is only called while the list is empty, so an empty result is queried
     * again on each initialization.
     */
    private void discoverEngines() {
        Set<String> packages = new LinkedHashSet<>();
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(intent, 0);
        for (ResolveInfo service : services) {
            if (service.serviceInfo != null && service.serviceInfo.packageName != null) {
                packages.add(service.serviceInfo.packageName);
            }
        }
        enginePackages.addAll(packages);
    }

    /**
     * Always starts with the system default engine (null package). Resetting the index lets
     * tryNextEngine then walk every discovered package in order.
     */
    private void initializeEngine() {
        if (enginePackages.isEmpty()) discoverEngines();
        nextEngineIndex = 0;
        fallbackMode = false;
        initializeEngineCandidate(null);
    }

    /**
     * Each candidate gets its own generation and a 2.5 s init watchdog, and the previous engine is
     * shut down first. The init listener posts to the main looper, so handleInit runs after tts
     * has been assigned even if the engine reports during its constructor.
     */
    private void initializeEngineCandidate(String enginePackage) {
        if (released) return;
        ready = false;
        int generation = ++engineGeneration;
        cancelEngineInitWatchdog();
        // Fall back to bundled audio if the engine never reports initialization.
        engineInitWatchdog = () -> {
            if (released || generation != engineGeneration) return;
            android.util.Log.w("ZallenoVoice", "TTS initialization timed out");
            enableOfflineFallback();
        };
        // An engine that never reports goes straight to bundled audio, without trying the
        // remaining candidates.
        mainHandler.postDelayed(engineInitWatchdog, 2500);
        TextToSpeech previous = tts;
        tts = null;
        if (previous != null) {
            previous.stop();
            previous.shutdown();
        }
        TextToSpeech.OnInitListener listener = status -> mainHandler.post(() -> {
            if (generation == engineGeneration) handleInit(status);
        });
        TextToSpeech created = enginePackage == null ? new TextToSpeech(context, listener)
                : new TextToSpeech(context, listener, enginePackage);
        tts = created;
    }

    /**
     * Failure to initialize, or a language the engine lacks, moves on to the next candidate and
     * finally to bundled audio. On success, queued text is spoken with isRetry true.
     */
    private void handleInit(int status) {
        if (released || tts == null) return;
        cancelEngineInitWatchdog();
        if (status != TextToSpeech.SUCCESS) {
            if (!tryNextEngine()) enableOfflineFallback();
            return;
        }
        tts.setAudioAttributes(audioAttributes);
        // Burmese is sped up to 1.2. Every other language uses the normal rate.
        tts.setSpeechRate(voiceLanguage.equals("my") ? 1.2f : 1.0f);
        tts.setPitch(1.0f);
        int language = tts.setLanguage(Locale.forLanguageTag(
                voiceLanguage.equals("my") ? "my-MM" :
                        (voiceLanguage.equals("en") ? "en-US" : "zh-CN")));
        // Only missing data and unsupported language count as failure. Every other result of
        // setLanguage is accepted.
        if (isLanguageUnavailable(language)) {
            if (!tryNextEngine()) enableOfflineFallback();
            return;
        }
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                if (utteranceId == null) return;
                // Utterances are synthesized to a file, so onDone means the file has been written,
                // not that it was heard. Playback starts from here.
                mainHandler.post(() -> playSynthesizedAudio(utteranceId));
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onError(String utteranceId) {
                mainHandler.post(() -> retryAfterEngineError(utteranceId));
            }

            // The two-argument overload is routed into the deprecated one so both error paths
            // retry the same way.
            @Override
            public void onError(String utteranceId, int errorCode) {
                onError(utteranceId);
            }
        });
        ready = true;
        if (enabled && pendingText != null) {
            String queued = pendingText;
            pendingText = null;
            speakInternal(queued, true);
        }
    }

    /**
     * With discovered packages [a, b], a failing default engine moves to a (index becomes 1), then
     * to b (index 2). After that it returns false and the caller enables bundled audio.
     */
    private boolean tryNextEngine() {
        if (released || nextEngineIndex >= enginePackages.size()) return false;
        String next = enginePackages.get(nextEngineIndex++);
        initializeEngineCandidate(next);
        return true;
    }

    /**
     * Shuts the engine down for good for this mode, bumps the generation so its pending callbacks
     * are ignored, and plays any queued text from bundled recordings.
     */
    private void enableOfflineFallback() {
        cancelEngineInitWatchdog();
        engineGeneration++;
        cancelSpeechStartWatchdog();
        ready = false;
        fallbackMode = true;
        TextToSpeech previous = tts;
        tts = null;
        if (previous != null) {
            previous.stop();
            previous.shutdown();
        }
        if (enabled && pendingText != null) {
            String queued = pendingText;
            pendingText = null;
            playFallbackCue(queued);
        }
    }

    private static boolean isLanguageUnavailable(int status) {
        return status == TextToSpeech.LANG_MISSING_DATA || status == TextToSpeech.LANG_NOT_SUPPORTED;
    }

    /**
     * Errors for an utterance that has been replaced are ignored. The first error of a request
     * restarts engine initialization with the text queued. A second error, or a request with no
     * text, switches to bundled audio and plays the failed text there.
     */
    private void retryAfterEngineError(String utteranceId) {
        if (released || !enabled || utteranceId == null || !utteranceId.equals(activeUtteranceId)) return;
        abandonAudioFocus();
        if (retryCount < 1 && activeText != null) {
            // Retry the engine once before falling back to bundled audio.
            retryCount++;
            pendingText = activeText;
            initializeEngine();
        } else {
            String failedText = activeText;
            pendingText = null;
            enableOfflineFallback();
            if (failedText != null) playFallbackCue(failedText);
        }
    }

    public void setEnabled(boolean enabled) {
        setEnabled(enabled, true);
    }

    public void setEnabled(boolean enabled, boolean announceWhenEnabled) {
        // Reminder cadence is only reset on a real change, so repeated calls with the same value
        // do not disturb reminder timing.
        if (this.enabled != enabled && scheduler != null) scheduler.resetReminderCadence();
        this.enabled = enabled;
        // Disabling tears down every playback path, like interruptPlayback, but does not run a
        // pending arrival callback.
        if (!enabled) {
            pendingStartSummary = false;
            if (speechBusy) speechEvent("interrupted", activeText, "语音已关闭");
            if (scheduler != null) scheduler.interrupted();
            speechBusy = false;
            activeAnnouncement = null;
            priorityAnnouncement = false;
            pendingText = null;
            fallbackGeneration++;
            activeUtteranceId = null;
            cancelSpeechStartWatchdog();
            if (tts != null) tts.stop();
            stopMediaPlayer();
            deleteActiveAudioFile();
            abandonAudioFocus();
        } else if (announceWhenEnabled) {
            warnIfMediaMuted();
            speak("语音播报已开启");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The distance is worded by formatDistance, for example 12345 m becomes 12.3 km and 842.6 m
     * becomes 843 m.
     */
    public void announceRoute(double totalMeters) {
        warnIfMediaMuted();
        speak("路线规划完成，全程" + formatDistance(totalMeters));
    }

    /** Announces the trip summary after navigation starts. */
    public void announceNavigationStart(double remainingMeters, long remainingSeconds) {
        // Passes a null first fix, so the summary behaves the same with or without a location.
        announceNavigationStart(remainingMeters, remainingSeconds, null);
    }

    /**
     * The summary is spoken at once, and if that attempt never reaches playback, update re-offers
     * it between cues. The wall clock and the default time zone are captured when the summary is
     * built.
     */
    public void announceNavigationStart(double remainingMeters, long remainingSeconds,
                                        NavigationDriveState.Frame firstFix) {
        startSummary = new NavigationStartSummary(remainingMeters, remainingSeconds,
                System.currentTimeMillis(), TimeZone.getDefault());
        pendingStartSummary = enabled && !released;
        summaryResumeAfter = 0;
        priorityAnnouncement = true;
        warnIfMediaMuted();
        speak(startSummary.text);
    }

    public void update(ZallenoNavigationProgress progress) {
        update(progress, null);
    }
    public void update(ZallenoNavigationProgress progress, ZallenoRoute route) {
        update(progress, route, null, NavigationArrival.Side.UNKNOWN);
    }

    public void update(ZallenoNavigationProgress progress, ZallenoRoute route,
                       NavigationDriveState.Frame frame, NavigationArrival.Side arrivalSide) {
        update(progress, route, frame, arrivalSide, true);
    }

    public void update(ZallenoNavigationProgress progress, ZallenoRoute route,
                       NavigationDriveState.Frame frame,
                       NavigationArrival.Side arrivalSide, boolean departureReady) {
        // May replace or drop the plan: a null route clears it.
        prepareRoute(route);
        if (frame != null) {
            // The frame is given the measured preparation latency and the current language before
            // it is stored and passed to the scheduler.
            frame = frame.withPreparation(preparationSeconds).withLanguage(voiceLanguage);
            latestDrivingFrame = frame;
            latestDrivingProgress = progress;
            latestFrameAt = SystemClock.elapsedRealtime();
        }
        // While a plan is being built asynchronously, nothing else in update runs, including the
        // suppression events and the focus timeout.
        if (planPreparing) return;
        // An amendment is swapped in only between announcements, with a fresh, reliable, on-route
        // frame. The window passed is max(30, speed × 8): speed 12.5 gives 100, and any speed
        // below 3.75 uses the floor of 30.
        if (pendingAmendment != null && scheduler != null && !speechBusy &&
                activeAnnouncement == null && frame != null && frame.fresh && frame.reliable &&
                !progress.isOffRoute()) {
            double travel = speechPlan.travel(progress);
            scheduler = scheduler.amended(pendingAmendment, travel,
                    Math.max(30, frame.speed * 8));
            speechPlan = pendingAmendment; pendingAmendment = null; observeScheduler();
            if (trackRecorder != null) trackRecorder.amendedPlan(speechPlan);
        }
        // A fresh frame counts as a good signal sample for the weak-signal reminder.
        if (frame != null && frame.fresh) {
            signalReminder.observe(false, SystemClock.elapsedRealtime());
        }
        // The first matching reason wins. The result only feeds observer events, and events are
        // emitted only when the reason changes, so the observer sees transitions rather than one
        // event per frame.
        String suppression=!enabled ? "语音已关闭":
                !departureReady ? "方向未确认，仅播报路线说明":
                (frame != null && !frame.reliable) ? "定位未确认":
                progress.isOffRoute() ? "等待偏航重规划" : "";
        if (!suppression.equals(lastSuppression)) {
            lastSuppression=suppression;
            speechEvent("state","",suppression.isEmpty() ? "恢复正常播报" : suppression);
        }
        // A transient loss whose GAIN never arrived is given up after 15 s, but only once the
        // device is back in normal audio mode, meaning no call is in progress.
        if (enabled && waitingForFocusGain && audioManager != null &&
                SystemClock.elapsedRealtime()-focusLostAt>=15000 &&
                audioManager.getMode()==AudioManager.MODE_NORMAL) {
            // The gain callback has not arrived after a long interruption;
            // allow the next valid prompt to request focus again.
            waitingForFocusGain=false; focusBlockedUntil=0;
            speechEvent("state", "", "音频焦点恢复回调未到达，将为当前有效提示重新申请焦点");
        }
        // Arrival ends plan-driven speech. The arrival prompt itself is requested separately
        // through announceArrival.
        if (!enabled || released || progress.hasArrived()) return;
        // Focus loss and recent device or focus blocks suppress every new prompt from update.
        if (waitingForFocusGain || SystemClock.elapsedRealtime() < focusBlockedUntil) return;
        long now = SystemClock.elapsedRealtime();
        if (scheduler != null) {
            latestTravel = speechPlan.travel(progress);
            // The scheduler is told how much of the current prompt is still to come: clip length
            // plus preparation minus time since the request, with a floor of 0. A 3 s clip with
            // 1.2 s preparation requested 2 s ago gives 2.2 s. When idle the value is 0.
            double playbackRemaining = NavigationVoiceAssets.seconds(activeText, voiceLanguage);
            if (startSummary != null && startSummary.text.equals(activeText)) {
                playbackRemaining = NavigationVoiceLanguage.seconds(startSummary.assets, voiceLanguage);
            }
            scheduler.setPlaybackRemaining(speechBusy ? Math.max(0,
                    playbackRemaining + preparationSeconds - (now - requestedAt) / 1000.0) : 0);
            NavigationSpeechScheduler.Delivery scheduled =
                    scheduler.next(progress, now, speechBusy, frame, arrivalSide, departureReady);
            // Schedule the overall trip introduction after any current
            // sequence and before its first turn, instead of inserting it
            // into those messages.
            if (pendingStartSummary && !speechBusy && now >= summaryResumeAfter &&
                    frame != null && frame.reliable && !progress.isOffRoute() &&
                    (scheduled == null || scheduled.cue != null &&
                            scheduled.cue.kind == NavigationSpeechPlan.Kind.LEG) &&
                    speechPlan.fitsBeforeTurn(latestTravel, frame, startSummary.text) &&
                    speechPlan.nextDecisionDistance(latestTravel) > Math.max(30, frame.speed *
                    (NavigationVoiceLanguage.seconds(startSummary.assets, voiceLanguage) +
                            frame.age + frame.preparation + 8))) {
                // The scheduled leg cue is not marked as started, so the scheduler can offer it
                // again after the summary.
                priorityAnnouncement = true;
                speak(startSummary.text);
                return;
            }
            // speak clears activeAnnouncement and calls scheduler.interrupted, so the delivery
            // must be assigned and started after speak, not before.
            if (scheduled != null) {
                priorityAnnouncement = false;
                speak(scheduled.text);
                activeAnnouncement = scheduled;
                scheduler.started(scheduled);
                speechEvent("selected", scheduled.text, "已进入播放准备");
            }
            return;
        }
        // Without a scheduler, only one cue-policy instruction is spoken per 8 s, and never over a
        // prompt that is playing or a priority prompt.
        if (priorityAnnouncement || speechBusy || now - lastGuidanceAt < 8_000) return;
        String instruction = cuePolicy.next(progress);
        if (instruction == null) return;
        lastGuidanceAt = now;
        speak(instruction);
    }

    public void announceArrival() {
        announceArrival(false);
    }

    public void announceArrival(boolean walkToDestination) {
        announceArrival(walkToDestination, NavigationArrival.Side.UNKNOWN);
    }

    public void announceArrival(boolean walkToDestination, NavigationArrival.Side side) {
        announceArrival(walkToDestination, side, null);
    }

    /**
     * speak clears arrivalCompletion, so the callback is stored after speak. When speech is off or
     * released, or the request already ended inside speak, the callback runs immediately.
     */
    public void announceArrival(boolean walkToDestination, NavigationArrival.Side side,
                                Runnable afterPlayback) {
        pendingStartSummary = false; priorityAnnouncement = true;
        speak(NavigationArrival.finish(side, walkToDestination));
        if (enabled && !released && speechBusy) arrivalCompletion = afterPlayback;
        else if (afterPlayback != null) afterPlayback.run();
    }

    /**
     * Every call feeds the reminder. A prompt is spoken only for a weak signal while idle and
     * outside focus and failure blocks, and only when the reminder says one is due.
     */
    public void updateSignalQuality(boolean weak) {
        long now = SystemClock.elapsedRealtime();
        signalReminder.observe(weak, now);
        if (!weak || !enabled || released || speechBusy || waitingForFocusGain ||
                now < focusBlockedUntil || now < statusRetryAt || !signalReminder.due(now)) return;
        signalReminder.sent(now);
        priorityAnnouncement = true;
        speak("定位信号不稳定，请留意道路");
    }

    public void announceDeparture(String instruction) {
        // The weak-signal text is handed to updateSignalQuality, so it follows that path's pacing
        // instead of being spoken directly.
        if ("定位信号不稳定，请留意道路".equals(instruction)) { updateSignalQuality(true); return; }
        // The direction-confirmation text is never spoken from here. A text that already finished,
        // or is playing now, is not repeated.
        if (instruction == null || "正在确认行驶方向，请留意路线".equals(instruction) ||
                !enabled || released || SystemClock.elapsedRealtime() < statusRetryAt ||
                instruction.equals(completedDeparture) ||
                (speechBusy && instruction.equals(activeText))) return;
        // While busy, only the U-turn prompt may cut in over the current speech.
        if (speechBusy && !instruction.equals("请在允许掉头的位置掉头")) return;
        priorityAnnouncement = true;
        speak(instruction);
    }

    private BooleanSupplier externalValidity;
    private String externalValidityText;

    /**
     * The supplier is checked again right before playback starts and after the audio is prepared.
     * The prompt is dropped if the supplier says it has become stale. It stays tied to this exact
     * text until reset clears it, and the return value tells whether the prompt was requested.
     */
    public boolean announceRoadWarning(String instruction, boolean urgent,
                                       BooleanSupplier stillValid) {
        if (!enabled || released || (speechBusy && !urgent)) return false;
        externalValidity = stillValid; externalValidityText = instruction;
        priorityAnnouncement = true; speak(instruction);
        return true;
    }

    public boolean announceRoadWarning(String instruction, boolean urgent) {
        if (!enabled || released || (speechBusy && !urgent)) return false;
        priorityAnnouncement = true;
        speak(instruction);
        return true;
    }

    /**
     * Rerouting cancels any owed start summary before speaking.
     */
    public void announceRerouting() {
        pendingStartSummary = false;
        priorityAnnouncement = true;
        speak("线路已修改");
    }

    /**
     * Stops all speech and clears per-session state, rebuilding the scheduler from the current
     * plan. A pending arrival callback is dropped without running. The engine, the plan and the
     * language are kept.
     */
    public void reset() {
        externalValidity = null; externalValidityText = null;
        pendingStartSummary = false; summaryResumeAfter = 0;
        if (speechBusy) speechEvent("interrupted", activeText, "导航路线或会话重置");
        cuePolicy.reset();
        lastGuidanceAt = 0;
        speechBusy = false; activeAnnouncement = null; playbackAcknowledged = false;
        completedDeparture = null; statusRetryAt = 0; arrivalCompletion = null;
        latestDrivingFrame=null; latestDrivingProgress=null;
        scheduler = speechPlan == null ? null : new NavigationSpeechScheduler(speechPlan);
        observeScheduler();
        priorityAnnouncement = false;
        fallbackGeneration++;
        pendingText = null;
        activeUtteranceId = null;
        cancelSpeechStartWatchdog();
        if (tts != null) tts.stop();
        stopMediaPlayer();
        deleteActiveAudioFile();
        abandonAudioFocus();
        lastInstruction = "";
        lastBucket = Integer.MAX_VALUE;
        lastManeuverIndex = Integer.MIN_VALUE;
    }

    /**
     * released is set first so that worker tasks and late callbacks all see it.
     */
    public void shutdown() {
        released = true;
        cancelEngineInitWatchdog();
        cancelPlaybackWatchdog();
        engineGeneration++;
        if (audioManager != null) audioManager.unregisterAudioDeviceCallback(deviceCallback);
        // Under the lock, a worker handoff has either registered its track or file here, where it
        // is released now, or it will see released and release it itself. Nothing is leaked
        // between the two.
        synchronized (pcmHandoffLock) {
            for (AudioTrack player : preparedPcm) releasePcm(player);
            preparedPcm.clear();
            for (File file : preparedFiles) pcmReleases.execute(file::delete);
            preparedFiles.clear();
        }
        fallbackGeneration++;
        planGeneration++;
        planWorker.shutdownNow();
        deleteActiveAudioFile();
        cancelSpeechStartWatchdog();
        // Clearing every pending post also drops the main-thread handoffs, which is why their
        // resources are released above.
        mainHandler.removeCallbacksAndMessages(null);
        abandonAudioFocus();
        stopMediaPlayer();
        // The audio worker finishes its current task, which stops at its next released check. The
        // plan worker is interrupted. The static release pool stays running for the deletes queued
        // here.
        audioWorker.shutdown();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Every prompt starts here. Earlier audio is stopped and focus is released, the request is
     * timestamped, any arrival callback and scheduler delivery are cleared, and the generation is
     * bumped so preparation still in flight is discarded. Callers that need activeAnnouncement or
     * arrivalCompletion set them after this returns.
     */
    private void speak(String text) {
        text = NavigationVoiceAssets.normalizeDistanceInstruction(text);
        if (speechBusy) speechEvent("interrupted", activeText, "被新的导航提示替换");
        activeUtteranceId = null;
        if (tts != null) tts.stop();
        stopMediaPlayer();
        stopPcmPlayer();
        abandonAudioFocus();
        activeText = text;
        requestedAt = SystemClock.elapsedRealtime();
        diagnosticRequest++;
        arrivalCompletion = null;
        if (scheduler != null) scheduler.interrupted();
        activeAnnouncement = null;
        playbackAcknowledged = false;
        // Stays false when speech is off or released, so the request is reported but never treated
        // as playing.
        speechBusy = enabled && !released;
        speechEvent("requested", text, enabled ? "请求播放" : "语音已关闭");
        fallbackGeneration++;
        retryCount = 0;
        offlineFailedForCurrentCue = false;
        speakInternal(text, false);
    }

    /**
     * Chooses between three routes: bundled audio, synthesis with a ready engine, or queuing until
     * the engine finishes initializing.
     */
    private void speakInternal(String text, boolean isRetry) {
        if (!enabled || released) {
            priorityAnnouncement = false;
            speechBusy = false;
            return;
        }
        if (fallbackMode) {
            playFallbackCue(text);
        } else if (ready && tts != null) {
            stopMediaPlayer();
            deleteActiveAudioFile();
            activeText = text;
            // A nanoTime-based id ties engine callbacks and the cache file name to this one
            // request.
            activeUtteranceId = "zalleno-nav-" + System.nanoTime();
            activeAudioFile = new File(context.getCacheDir(), activeUtteranceId + ".wav");
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                    AudioManager.STREAM_MUSIC);
            String spokenText = text;
            // For non-Chinese voices, the engine is given the transcript of the canonical assets
            // rather than the Chinese display text.
            if (!voiceLanguage.equals("zh")) spokenText =
                    NavigationVoiceLanguage.transcript(canonicalAssets(text), voiceLanguage);
            int queued = tts.synthesizeToFile(
                    spokenText, params, activeAudioFile, activeUtteranceId);
            // Synthesis that is rejected outright is handled like an engine error. Only an
            // accepted request arms the 3.5 s watchdog.
            if (queued == TextToSpeech.ERROR) retryAfterEngineError(activeUtteranceId);
            else if (queued == TextToSpeech.SUCCESS) scheduleSpeechStartWatchdog(activeUtteranceId);
        } else {
            pendingText = text;
        }
    }

    /**
     * If synthesis does not finish within 3.5 s, the engine is abandoned and the same text is
     * played from bundled recordings, which stays the mode from then on.
     */
    private void scheduleSpeechStartWatchdog(String utteranceId) {
        cancelSpeechStartWatchdog();
        speechStartWatchdog = () -> {
            if (released || !enabled || !utteranceId.equals(activeUtteranceId)) return;
            // Synthesis did not complete in time; play the bundled recording instead.
            String text = activeText;
            pendingText = null;
            enableOfflineFallback();
            if (text != null) playFallbackCue(text);
        };
        mainHandler.postDelayed(speechStartWatchdog, 3_500);
    }

    /** Reads synthesized speech off the UI thread before MediaPlayer opens it. */
    private static byte[] readSpeechFile(File file) throws IOException {
        // Reads in 8 KiB blocks and gives up with an IOException once the data grows past a fixed
        // cap, so a runaway file cannot exhaust memory.
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if (output.size() > 25_165_824) throw new IOException("Speech file too large");
            }
            return output.toByteArray();
        }
    }

    /**
     * Overwrites the synthesized file in place with the normalized bytes.
     */
    private static void writeSpeechFile(File file, byte[] bytes) throws IOException {
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
    }

    /**
     * The synthesized file is normalized on the audio worker, then handed back to the main thread.
     * Playback starts only if the same utterance and file are still current.
     */
    private void playSynthesizedAudio(String utteranceId) {
        if (released || !enabled || !utteranceId.equals(activeUtteranceId)) return;
        cancelSpeechStartWatchdog();
        File file = activeAudioFile;
        // Normalize the synthesized file on the audio worker before playback.
        submitAudio(() -> {
            try {
                if (file != null && file.isFile()) {
                    byte[] original = readSpeechFile(file);
                    byte[] raised = PcmAudioData.normalizeWave(original);
                    // normalizeWave returns a new array only when it changed something. The file
                    // is rewritten only in that case, and only if it is still the active file.
                    if (raised != original && !released && file == activeAudioFile) {
                        writeSpeechFile(file, raised);
                    }
                }
            } catch (IOException ignored) {
                // Play the file as synthesized.
            }
            mainHandler.post(() -> {
                if (!released && enabled && utteranceId.equals(activeUtteranceId) &&
                        file == activeAudioFile) playPreparedSynthesizedAudio(utteranceId);
                else if (file != null && file != activeAudioFile) pcmReleases.execute(file::delete);
            });
        });
    }

    /**
     * A missing file counts as an engine error. The 5 s watchdog covers the asynchronous prepare,
     * and startPreparedPlayer replaces it with one based on duration.
     */
    private void playPreparedSynthesizedAudio(String utteranceId) {
        if (released || !enabled || !utteranceId.equals(activeUtteranceId)) return;
        cancelSpeechStartWatchdog();
        if (activeAudioFile == null || !activeAudioFile.isFile()) {
            retryAfterEngineError(utteranceId);
            return;
        }
        stopMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(activeAudioFile.getAbsolutePath());
            player.setVolume(1f, 1f);
            // Callbacks from a player that has been replaced, or that arrive after disabling, are
            // ignored.
            player.setOnPreparedListener(preparedPlayer -> {
                if (preparedPlayer != mediaPlayer || !enabled || released) return;
                startPreparedPlayer(preparedPlayer);
            });
            player.setOnCompletionListener(this::finishPlayback);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((preparedPlayer, what, extra) -> {
                fallBackAfterPlaybackError(preparedPlayer);
                return true;
            });
            schedulePlaybackWatchdog(player, 5_000);
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            fallBackAfterPlaybackError(player);
        }
    }

    /**
     * Once the start summary has audibly started, it is ended as a failure rather than replayed.
     * Otherwise the announcement, busy flag and priority are kept through the teardown, and the
     * same text is replayed from bundled audio.
     */
    private void fallBackAfterPlaybackError(MediaPlayer failedPlayer) {
        if (failedPlayer != mediaPlayer) return;
        // The start summary already began playing; do not repeat it.
        if (isStartSummaryActive() && playbackAcknowledged) {
            failPlayback(failedPlayer); return;
        }
        // The priority flag, text and announcement are captured first and set again after the
        // teardown calls, so the bundled replay continues the same request.
        boolean priority = priorityAnnouncement;
        String failedText = activeText;
        NavigationSpeechScheduler.Delivery failedAnnouncement = activeAnnouncement;
        stopMediaPlayer();
        deleteActiveAudioFile();
        abandonAudioFocus();
        activeAnnouncement = failedAnnouncement; speechBusy = true;
        priorityAnnouncement = priority; pendingText = null;
        enableOfflineFallback();
        if (failedText != null) playFallbackCue(failedText);
    }

    /**
     * The summary's own asset list always wins for the summary text. Otherwise the lookup falls
     * back from exact assets to detailed assets and finally to a single name chosen by
     * fallbackAssetName.
     */
    private List<String> canonicalAssets(String text) {
        List<String> assets = NavigationVoiceAssets.assets(text);
        if (assets == null) assets = NavigationCuePolicy.detailedAssets(text);
        if (startSummary != null && text.equals(startSummary.text)) return new ArrayList<>(startSummary.assets);
        return assets != null ? assets : Collections.singletonList(fallbackAssetName(text));
    }

    /**
     * Decodes each asset and normalizes it, joins the clips into one WAV temp file on the audio
     * worker, then hands the file to the main thread to play. Each step checks the generation, so
     * a newer request silently cancels this one.
     */
    private void playFallbackCue(String text) {
        if (!enabled || released) return;
        // This cue already failed once in bundled form and then went through the engine. Ending it
        // here stops a loop between the two paths.
        if (offlineFailedForCurrentCue) {
            // Bundled audio already failed for this cue; give up on it.
            priorityAnnouncement = false;
            pendingText = null;
            guidanceFinished(false);
            abandonAudioFocus();
            return;
        }
        activeText = text;
        final int generation = ++fallbackGeneration;
        cancelSpeechStartWatchdog();
        activeUtteranceId = null;
        stopMediaPlayer();
        deleteActiveAudioFile();
        String selectedLanguage = voiceLanguage;
        final List<String> assets;
        try {
            // Missing recordings for the language are reported to the user.
            assets = NavigationVoiceLanguage.localize(canonicalAssets(text), selectedLanguage);
        } catch (IllegalArgumentException unsupported) {
            // A language without the needed recordings ends the request as failed and tells the
            // user to update.
            lastPlaybackError = unsupported.getMessage();
            priorityAnnouncement = false;
            guidanceFinished(false);
            statusListener.onStatus("当前语言的导航录音缺失，请更新应用");
            return;
        }
        submitAudio(() -> {
            File candidate = null;
            try {
                List<byte[]> pcmClips = new ArrayList<>();
                if (opusDecoder == null) opusDecoder = new OpusVoiceDecoder(context.getAssets());
                for (String assetName : assets) {
                    // Checks between assets so a cancelled request stops decoding early instead of
                    // finishing every clip.
                    if (released || !enabled || generation != fallbackGeneration) return;
                    pcmClips.add(PcmAudioData.normalizeWave(opusDecoder.decode(assetName)));
                }
                if (released || !enabled || generation != fallbackGeneration) return;
                candidate = File.createTempFile("zalleno-offline-", ".wav", context.getCacheDir());
                try (FileOutputStream output = new FileOutputStream(candidate)) {
                    output.write(PcmWaveJoiner.join(pcmClips));
                }
                File replacement = candidate;
                // Registering the file under the lock lets shutdown delete it if the post below
                // never runs.
                synchronized (pcmHandoffLock) {
                    if (released) { replacement.delete(); return; }
                    preparedFiles.add(replacement);
                    mainHandler.post(() -> {
                        synchronized (pcmHandoffLock) {
                            // A false result means shutdown has already taken the file and deleted
                            // it.
                            if (!preparedFiles.remove(replacement)) return;
                        }
                        if (released || !enabled || generation != fallbackGeneration) {
                            pcmReleases.execute(replacement::delete); return;
                        }
                        // If location has gone stale, or the cue's point has been passed while
                        // audio was prepared, the file is discarded and the prompt is skipped
                        // rather than played late.
                        if (!deliveryStillUseful()) {
                            speechEvent("skipped",activeText,"准备期间定位过期或已越过路口");
                            pcmReleases.execute(replacement::delete);
                            speechBusy=false;activeAnnouncement=null;priorityAnnouncement=false;
                            if(scheduler!=null)scheduler.interrupted();
                            return;
                        }
                        activeAudioFile = replacement;
                        playOfflineAudio();
                    });
                }
            } catch (IOException | RuntimeException error) {
                if (candidate != null) candidate.delete();
                mainHandler.post(() -> {
                    if (released || generation != fallbackGeneration) return;
                    android.util.Log.w("ZallenoVoice", "Bundled voice could not be prepared", error);
                    offlineFailedForCurrentCue = true;
                    pendingText = text;
                    initializeEngine();
                });
            }
        });
    }

    /**
     * The persisted preference chooses AudioTrack or MediaPlayer. The AudioTrack path itself falls
     * back to MediaPlayer on any failure.
     */
    private void playOfflineAudio() {
        if (preferPcm) playPcmAudio();
        else playOfflineMediaAudio();
    }

    /**
     * This is the last-resort player for bundled audio. Its errors end the request as failed and
     * are not retried elsewhere.
     */
    private void playOfflineMediaAudio() {
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(activeAudioFile.getAbsolutePath());
            player.setVolume(1f, 1f);
            player.setOnPreparedListener(preparedPlayer -> {
                if (preparedPlayer != mediaPlayer || !enabled || released) return;
                startPreparedPlayer(preparedPlayer);
            });
            player.setOnCompletionListener(this::finishPlayback);
            player.setOnErrorListener((failedPlayer, what, extra) -> {
                failPlayback(failedPlayer);
                return true;
            });
            schedulePlaybackWatchdog(player, 5_000);
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            failPlayback(player);
        }
    }

    /**
     * Maps a text to one recording name by ordered checks, with exact matches before prefix and
     * keyword checks. A text that starts with 沿当前道路继续行驶 and contains 300米 becomes
     * guidance/drive_300. A text that starts with 前方 and turns left at 50米 becomes
     * guidance/150_left.
     */
    private static String fallbackAssetName(String text) {
        if (text == null) return "follow_route";
        String compound = NavigationCuePolicy.compoundAsset(text);
        if (compound != null) return compound;
        if (text.equals("沿当前道路继续行驶")) return "guidance/20_corridor";
        if (text.equals("沿当前道路继续直行")) return "junction/reminder";
        String concise = NavigationCuePolicy.conciseAsset(text);
        if (concise != null) return concise;
        if (text.startsWith("沿当前道路继续行驶")) {
            int exactMeters = spokenDistanceMeters(text);
            return exactMeters > 0 && exactMeters <= 5000 ?
                    "guidance/drive_" + exactMeters : "continue_straight";
        }
        if (text.contains("环岛") || (text.startsWith("前方") && !text.contains("到达"))) {
            // A distance of 20 or less uses the 20 bucket, and anything larger uses 150. The 前方路口
            // prefix always counts as 20.
            int ordinaryMeters = text.startsWith("前方路口") ? 20 : spokenDistanceMeters(text);
            int distance = ordinaryMeters <= 20 ? 20 : 150;
            String action = text.contains("驶入环岛") ? "enter"
                    : text.contains("驶出环岛") ? "exit"
                    : text.contains("掉头") ? "uturn"
                    : text.contains("左转") ? "left"
                    : text.contains("右转") ? "right" : "straight";
            if (action.equals("enter")) {
                // Roundabout entries name the exit number, and only exits 1 to 12 have their own
                // recording. Any other number falls back to the plain enter asset.
                Matcher exit = Pattern.compile("第(\\d+)个").matcher(text);
                if (exit.find() && Integer.parseInt(exit.group(1)) <= 12)
                    return "guidance/" + distance + "_enter_" + exit.group(1);
            }
            return "guidance/" + distance + "_" + action;
        }
        if (text.equals("沿当前道路直行")) return "continue_straight";
        if (text.contains("导航起始位置")) return "join_start";
        if (text.equals("线路已修改")) return "reroute_once";
        if (text.contains("请步行到达")) return "arrival_walk";
        if (text.contains("导航结束")) return "arrival_end";
        if (text.contains("语音播报已开启")) return "voice_on";
        if (text.contains("路线规划完成")) return "route_ready";
        if (text.contains("到达") || text.contains("目的地附近")) {
            return "arrival";
        }
        // Text that starts with 现在, or contains it followed by a comma, uses the now_ variants.
        // Everything else uses ahead_.
        boolean asNow = text.startsWith("现在") || text.contains("现在，");
        String prefix = asNow ? "now_" : "ahead_";
        if (text.contains("掉头")) return prefix + "uturn";
        if (text.contains("右转")) return prefix + "right";
        if (text.contains("左转")) return prefix + "left";
        if (text.contains("直行") || text.contains("出发")) return prefix + "straight";
        return "follow_route";
    }

    /**
     * Returns the first run of digits before the first 米. For 前方200米左转 that is 200. It returns -1
     * when 米 is missing or first, when 公里 appears anywhere, or when there is no digit.
     */
    private static int spokenDistanceMeters(String text) {
        int meterIndex = text.indexOf('米');
        if (meterIndex <= 0 || text.contains("公里")) return -1;
        int value = 0;
        boolean seenDigit = false;
        for (int index = 0; index < meterIndex; index++) {
            char character = text.charAt(index);
            if (character >= '0' && character <= '9') {
                value = value * 10 + character - '0';
                seenDigit = true;
            } else if (seenDigit) {
                break;
            }
        }
        return seenDigit ? value : -1;
    }

    private void finishPlayback(MediaPlayer player) { finishPlayback(player, true); }
    private void failPlayback(MediaPlayer player) { finishPlayback(player, false); }
    /**
     * Completion, errors and watchdog timeouts all end here. Stale players are ignored, and the
     * current one is released, its file deleted and focus dropped before the result is reported.
     */
    private void finishPlayback(MediaPlayer player, boolean success) {
        if (player != mediaPlayer) return;
        cancelPlaybackWatchdog();
        playbackDetails = "标准播放已结束（不代表已听到）";
        android.util.Log.i("ZallenoVoice", "Playback finished");
        priorityAnnouncement = false;
        if (player == mediaPlayer) mediaPlayer = null;
        try { player.release(); } catch (RuntimeException ignored) { }
        deleteActiveAudioFile();
        abandonAudioFocus();
        guidanceFinished(success);
    }

    /**
     * Stops both players and the playback watchdog. stop and release errors are swallowed because
     * the player may be in any state.
     */
    private void stopMediaPlayer() {
        stopPcmPlayer();
        cancelPlaybackWatchdog();
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            try { player.stop(); } catch (RuntimeException ignored) { }
            try { player.release(); } catch (RuntimeException ignored) { }
        }
    }

    /**
     * The prompt is validated before and again after focus is granted. A false result may mean
     * validatePreparedDistance already requested a reworded prompt, so this method only returns.
     * If focus is denied, requestAudioFocus has already reported the failure, and only the player
     * and file are discarded here.
     */
    private void startPreparedPlayer(MediaPlayer player) {
        if (!validatePreparedDistance()) return;
        if (!requestAudioFocus()) {
            stopMediaPlayer(); deleteActiveAudioFile(); return;
        }
        if (!validatePreparedDistance()) return;
        try {
            player.start();
            guidanceStarted();
            playbackDetails = "标准播放已开始";
            // The routed device is read 300 ms after start and only on API 28+, and only while
            // this player is still current.
            mainHandler.postDelayed(() -> {
                if (player == mediaPlayer && Build.VERSION.SDK_INT >= 28) {
                    lastRoute = routeName(player.getRoutedDevice());
                }
            }, 300);
            android.util.Log.i("ZallenoVoice", "Playback started, durationMs=" + player.getDuration());
            // The timeout is the clip duration plus 2.5 s, clamped to 3–120 s. A 4000 ms clip gets
            // 6500 ms, and an unknown duration of -1 gets 3000 ms.
            schedulePlaybackWatchdog(player,
                    Math.max(3000, Math.min(120000, player.getDuration() + 2500)));
        } catch (RuntimeException error) {
            android.util.Log.w("ZallenoVoice", "Playback start failed", error);
            failPlayback(player);
        }
    }

    /**
     * The watchdog only fails the player it was armed for. A replaced player makes it a no-op.
     */
    private void schedulePlaybackWatchdog(MediaPlayer player, long timeoutMillis) {
        cancelPlaybackWatchdog();
        playbackWatchdog = () -> {
            if (player != mediaPlayer) return;
            android.util.Log.w("ZallenoVoice", "Playback callback timed out");
            failPlayback(player);
        };
        mainHandler.postDelayed(playbackWatchdog, timeoutMillis);
    }

    private void cancelPlaybackWatchdog() {
        if (playbackWatchdog != null) {
            mainHandler.removeCallbacks(playbackWatchdog);
            playbackWatchdog = null;
        }
    }

    private void cancelEngineInitWatchdog() {
        if (engineInitWatchdog != null) {
            mainHandler.removeCallbacks(engineInitWatchdog);
            engineInitWatchdog = null;
        }
    }

    /** Plays bundled audio through a static AudioTrack prepared on the audio worker. */
    private void playPcmAudio() {
        // The generation and file are captured on the main thread, so the worker and the handoff
        // can tell whether this request is still current.
        final int generation = fallbackGeneration;
        final File file = activeAudioFile;
        submitAudio(() -> {
            AudioTrack player = null;
            try {
                if (released || !enabled || generation != fallbackGeneration) return;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                }
                PcmAudioData data = PcmAudioData.read(output.toByteArray());
                // A silent clip is treated as a failure, so the MediaPlayer path gets a chance to
                // play it.
                if (data.peak == 0) throw new IOException("Audio frames are silent");
                if (released || !enabled || generation != fallbackGeneration) return;
                pcmPreparationThread = Thread.currentThread().getName();
                AudioFormat format = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(data.rate)
                        .setChannelMask(data.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
                                : AudioFormat.CHANNEL_OUT_STEREO).build();
                // The static track's buffer is exactly the size of the PCM data, which is written
                // in one call below.
                player = new AudioTrack(audioAttributes, format, data.pcm.length,
                        AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE);
                // A static track without data reports STATE_NO_STATIC_DATA before its write, so
                // that state is accepted too.
                if (player.getState() != AudioTrack.STATE_INITIALIZED &&
                        player.getState() != AudioTrack.STATE_NO_STATIC_DATA) {
                    throw new IOException("AudioTrack initialization failed");
                }
                if (player.write(data.pcm, 0, data.pcm.length) != data.pcm.length) {
                    throw new IOException("AudioTrack write failed");
                }
                // The local is cleared so the catch below cannot release a track that has already
                // been handed off.
                final AudioTrack preparedPlayer = player; player = null;
                synchronized (pcmHandoffLock) {
                    if (released) { releasePcm(preparedPlayer); return; }
                    preparedPcm.add(preparedPlayer);
                    mainHandler.post(() -> {
                        synchronized (pcmHandoffLock) {
                            if (!preparedPcm.remove(preparedPlayer)) return;
                        }
                        // The track is started only if the request and its file are unchanged.
                        // Otherwise it is released off the main thread.
                        if (!released && enabled && generation == fallbackGeneration && file == activeAudioFile) {
                            startPcmAudio(data, preparedPlayer);
                        } else releasePcm(preparedPlayer);
                    });
                }
            } catch (Exception error) {
                if (player != null) releasePcm(player);
                mainHandler.post(() -> {
                    if (released || !enabled || generation != fallbackGeneration) return;
                    lastPlaybackError = error.toString();
                    playOfflineMediaAudio();
                });
            }
        });
    }

    private volatile String pcmPreparationThread = "";

    /**
     * Uses the same validate, focus, validate sequence as the MediaPlayer path. A 100 ms poll then
     * tracks the playback head, ends the clip once every frame has played, and treats the clip as
     * stalled after 2 s with no frames or after its duration plus 4 s. 48000 frames at 16000 Hz
     * last 3000 ms, so a stall is declared after 7000 ms.
     */
    private void startPcmAudio(PcmAudioData data, AudioTrack compatibilityPlayer) {
        if (!validatePreparedDistance()) {
            releasePcm(compatibilityPlayer); return;
        }
        if (!requestAudioFocus()) {
            releasePcm(compatibilityPlayer); deleteActiveAudioFile(); return;
        }
        if (!validatePreparedDistance()) { releasePcm(compatibilityPlayer); return; }
        stopPcmPlayer();
        final long totalFrames = data.frames;
        final AudioTrack player = compatibilityPlayer;
        lastPeak = data.peak;
        try {
            pcmPlayer = player;
            player.setVolume(1f);
            player.play();
            guidanceStarted();
            playbackDetails = "兼容播放已开始";
            final long startedAt = SystemClock.elapsedRealtime();
            pcmWatchdog = new Runnable() {
                private boolean emittedAudio;
                @Override public void run() {
                    if (pcmPlayer != player) return;
                    try {
                        // The head position is read as an unsigned 32-bit count, so a wrapped int
                        // does not become negative.
                        long frames = (long) player.getPlaybackHeadPosition() & 0xffffffffL;
                        emittedAudio |= frames > 0;
                        lastRoute = routeName(player.getRoutedDevice());
                        playbackDetails = "兼容播放：" + frames + " / " + totalFrames + " 帧";
                        long elapsed = SystemClock.elapsedRealtime() - startedAt;
                        if (frames >= totalFrames) { finishPcmPlayback(); return; }
                        if ((frames == 0 && elapsed > 2_000) ||
                                elapsed > totalFrames * 1000L / data.rate + 4_000) {
                            lastPlaybackError = "AudioTrack playback stalled";
                            recoverPcmPlayback(emittedAudio);
                            return;
                        }
                        mainHandler.postDelayed(this, 100);
                    } catch (RuntimeException error) {
                        lastPlaybackError = error.toString();
                        recoverPcmPlayback(emittedAudio);
                    }
                }
            };
            mainHandler.postDelayed(pcmWatchdog, 100);
        } catch (RuntimeException error) {
            lastPlaybackError = error.toString();
            stopPcmPlayer();
            playOfflineMediaAudio();
        }
    }

    /**
     * If the start summary already produced audio, it ends as failed instead of being heard twice.
     * Otherwise the same file, which still exists, is retried through MediaPlayer.
     */
    private void recoverPcmPlayback(boolean emittedAudio) {
        stopPcmPlayer();
        if (emittedAudio && isStartSummaryActive()) {
            priorityAnnouncement = false; deleteActiveAudioFile(); abandonAudioFocus();
            guidanceFinished(false); return;
        }
        playOfflineMediaAudio();
    }

    /**
     * Reaching the frame count is counted as success, even though it does not prove the user heard
     * it.
     */
    private void finishPcmPlayback() {
        stopPcmPlayer();
        priorityAnnouncement = false;
        playbackDetails = "兼容播放帧已输出（不代表已听到）";
        deleteActiveAudioFile();
        abandonAudioFocus();
        guidanceFinished(true);
    }

    private boolean isStartSummaryActive() {
        return startSummary != null && startSummary.text.equals(activeText);
    }

    /**
     * Runs once per request. It clears the owed summary when the summary starts and blends the
     * measured latency into the estimate as 70% new and 30% old, clamped to 0.35–3 s. With an
     * estimate of 1.2 and a measured 2.0 s, the new value is 1.4 + 0.36 = 1.76.
     */
    private void guidanceStarted() {
        if (playbackAcknowledged) return;
        playbackAcknowledged = true;
        if (isStartSummaryActive()) pendingStartSummary = false;
        long now = SystemClock.elapsedRealtime();
        preparationSeconds = Math.max(0.35, Math.min(3.0,
                ((now - requestedAt) / 1000.0) * .7 + preparationSeconds * .3));
        speechEvent("started", activeText, "播放设备已开始（不是用户听到的确认）"); lastSpeechStartedAt=now;
        android.util.Log.i("ZallenoVoice", "Speech started: " + activeText);
    }

    private void guidanceFinished(boolean succeeded) {
        // Leave a short elapsed-time gap before the start summary is retried.
        if (pendingStartSummary) {
            // The summary waits 1.5 s after a success and 3 s after a failure before update may
            // offer it again.
            summaryResumeAfter = SystemClock.elapsedRealtime() + (succeeded ? 1500 : 3000);
        }
        speechEvent(succeeded ? "finished" : "failed", activeText, succeeded ? "播放完成回调" : "播放失败或超时");
        // A failure also holds back departure and signal prompts for 3 s.
        if (!succeeded) statusRetryAt = SystemClock.elapsedRealtime() + 3_000;
        // Only these three status texts are remembered as completed, so announceDeparture does not
        // repeat them.
        if (succeeded && ("请在允许掉头的位置掉头".equals(activeText) ||
                "正在确认行驶方向，请留意路线".equals(activeText) ||
                "定位信号不稳定，请留意道路".equals(activeText))) completedDeparture = activeText;
        speechBusy = false; activeAnnouncement = null;
        if (scheduler != null) scheduler.finished(SystemClock.elapsedRealtime(), succeeded);
        Runnable completion = arrivalCompletion;
        arrivalCompletion = null;
        // The completion is cleared before it runs, so a callback that speaks again cannot cause
        // it to run a second time.
        if (completion != null) completion.run();
    }

    /**
     * Returns true only when the prepared prompt may start now. A stale external warning or an
     * expired delivery is dropped. A cue whose distance wording is out of date is respoken with
     * text recomputed from the newest location. In that case the method returns false, and the
     * caller must not start its player.
     */
    private boolean validatePreparedDistance() {
        if (externalValidity != null && activeText.equals(externalValidityText) &&
                !externalValidity.getAsBoolean()) {
            stopMediaPlayer(); stopPcmPlayer(); deleteActiveAudioFile();
            speechBusy=false; priorityAnnouncement=false; abandonAudioFocus();
            speechEvent("skipped",activeText,"步行提示已过期，等待新定位重新计算");
            return false;
        }
        // Out-of-plan prompts, or a session without location yet, have nothing to check against.
        if (activeAnnouncement == null || latestDrivingFrame == null || latestDrivingProgress == null)
            return true;
        if (!deliveryStillUseful()) {
            stopMediaPlayer(); stopPcmPlayer(); deleteActiveAudioFile();
            speechBusy=false; activeAnnouncement=null; if(scheduler!=null)scheduler.interrupted();
            return false;
        }
        if (activeAnnouncement.cue == null) return true;
        double age = (SystemClock.elapsedRealtime() - latestFrameAt) / 1000.0;
        if (speechPlan.distanceStillCurrent(activeAnnouncement.cue, activeText,
                speechPlan.travel(latestDrivingProgress), latestDrivingFrame, age)) return true;
        // Re-age with the newest location and a fresh preparation estimate,
        // then replace stale wording before start.
        NavigationSpeechPlan.Cue stale = activeAnnouncement.cue;
        // The frame is aged by the time since it arrived, so the new wording matches where the
        // vehicle is likely to be when the audio starts.
        NavigationDriveState.Frame fresh = new NavigationDriveState.Frame(
                latestDrivingFrame.speed, latestDrivingFrame.heading,
                latestDrivingFrame.age + Math.max(0, age), latestDrivingFrame.accuracy,
                latestDrivingFrame.fixTime, latestDrivingFrame.fresh,
                latestDrivingFrame.reliable).withPreparation(preparationSeconds)
                .withSpeedKnown(latestDrivingFrame.speedKnown).withLanguage(voiceLanguage);
        String replacement = speechPlan.dynamicText(stale,
                speechPlan.travel(latestDrivingProgress), fresh, NavigationArrival.Side.UNKNOWN);
        speechEvent("refreshed",activeText,"播放前距离已变化，按当前定位时间重新计算提示");
        stopMediaPlayer(); stopPcmPlayer(); deleteActiveAudioFile();
        // speak clears the announcement, so the delivery is rebuilt with the old cue and the new
        // text afterwards and marked as started again.
        speak(replacement);
        activeAnnouncement = new NavigationSpeechScheduler.Delivery(stale, replacement);
        scheduler.started(activeAnnouncement);
        return false;
    }

    /**
     * The initial leg cue (target 0) may play on an unreliable frame. Any other cue needs a
     * reliable frame. No cue may play once the frame's age plus time since arrival exceeds 5 s.
     * Reminders ask the scheduler, and other cues stay useful until travel passes the cue's
     * expiry.
     */
    private boolean deliveryStillUseful() {
        if (externalValidity != null && activeText.equals(externalValidityText) &&
                !externalValidity.getAsBoolean()) return false;
        if (activeAnnouncement==null||latestDrivingFrame==null||latestDrivingProgress==null)return true;
        boolean initialRoute=activeAnnouncement.cue!=null&&
                activeAnnouncement.cue.kind==NavigationSpeechPlan.Kind.LEG&&
                activeAnnouncement.cue.target==0;
        if((!initialRoute&&!latestDrivingFrame.reliable)||latestDrivingFrame.age+
                (SystemClock.elapsedRealtime()-latestFrameAt)/1000.0>5)return false;
        if(activeAnnouncement.reminder){
            double age=latestDrivingFrame.age+Math.max(0,
                    (SystemClock.elapsedRealtime()-latestFrameAt)/1000.0);
            NavigationDriveState.Frame fresh=new NavigationDriveState.Frame(
                    latestDrivingFrame.speed,latestDrivingFrame.heading,age,
                    latestDrivingFrame.accuracy,latestDrivingFrame.fixTime,
                    latestDrivingFrame.fresh,latestDrivingFrame.reliable)
                    .withPreparation(preparationSeconds).withSpeedKnown(latestDrivingFrame.speedKnown)
                    .withLanguage(voiceLanguage);
            return scheduler!=null&&scheduler.reminderCurrent(latestDrivingProgress,
                    SystemClock.elapsedRealtime(),fresh);
        }
        return activeAnnouncement.cue==null||
                speechPlan.travel(latestDrivingProgress)<=activeAnnouncement.cue.expires;
    }

    /**
     * Shared by all instances. It runs at most one thread, which exits after 2 s idle, and keeps
     * AudioTrack stop/release calls and file deletes off the main thread.
     */
    private static final ThreadPoolExecutor pcmReleases =
            new ThreadPoolExecutor(0, 1, 2, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), r -> new Thread(r, "ZallenoVoice-release"));

    private static void releasePcm(AudioTrack player) {
        pcmReleases.execute(() -> {
            try { player.stop(); } catch (RuntimeException ignored) { }
            try { player.release(); } catch (RuntimeException ignored) { }
        });
    }

    /**
     * The track is paused and flushed immediately so it goes quiet at once. Only the release is
     * deferred to the release thread.
     */
    private void stopPcmPlayer() {
        if (pcmWatchdog != null) {
            mainHandler.removeCallbacks(pcmWatchdog);
            pcmWatchdog = null;
        }
        AudioTrack player = pcmPlayer;
        pcmPlayer = null;
        if (player != null) {
            try { player.pause(); player.flush(); } catch (RuntimeException ignored) { }
            releasePcm(player);
        }
    }

    private static String routeName(AudioDeviceInfo device) {
        if (device == null) return "系统未返回输出设备";
        return device.getProductName() + "（类型 " + device.getType() + "）";
    }

    /**
     * reset runs first so playback on the old path stops before the mode changes. The choice is
     * saved asynchronously.
     */
    public void setPcmPlayback(boolean enabled) {
        reset();
        preferPcm = enabled;
        context.getSharedPreferences("zalleno-voice", Context.MODE_PRIVATE)
                .edit().putBoolean("pcm", enabled).apply();
    }

    /**
     * The report covers app version, device, voice setting, playback mode, media volume and mute,
     * the last focus result, audio mode, route, the PCM peak, playback details and the last error.
     * A failed version lookup leaves the version text unchanged.
     */
    public String diagnostics() {
        String version = "未知";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        return "APP " + version + " · " + Build.MANUFACTURER + " " + Build.MODEL +
                " · Android " + Build.VERSION.RELEASE + "\n语音开关：" + (enabled ? "开启" : "关闭") +
                " · 播放方式：" + (preferPcm ? "兼容" : "标准") +
                "\n媒体音量：" + (audioManager == null ? "未知" :
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + " / " +
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) +
                " · 静音：" + (audioManager != null && audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) +
                "\n音频焦点：" + lastFocusResult + " · 音频模式：" +
                (audioManager == null ? -1 : audioManager.getMode()) +
                "\n输出设备：" + lastRoute +
                // The peak is only measured by compatibility playback.
                "\n兼容通道信号峰值：" + (lastPeak < 0 ? "未检测" : lastPeak) +
                "\n" + playbackDetails + "\n最近错误：" + lastPlaybackError;
    }

    public void showDiagnostics(Context uiContext, Runnable onChanged) {
        DiagnosticsDialog.show(this, uiContext, mainHandler, onChanged);
    }

    /**
     * Builds a dialog with two test buttons, one for the AudioTrack path and one for MediaPlayer.
     * Each switches the mode, enables voice so the confirmation prompt plays, and notifies the
     * caller. The diagnostics text refreshes every 300 ms while the dialog is showing.
     */
    private static final class DiagnosticsDialog {
        static void show(NavigationVoice voice, Context context, Handler mainHandler, Runnable callback) {
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
            content.setPadding(padding, padding, padding, padding);
            TextView hint = new TextView(context);
            hint.setText("先按音量键调高媒体音量，再分别测试。能听到的播放方式会用于导航。若都无声，请复制诊断信息反馈。");
            content.addView(hint);
            TextView diagnostics = new TextView(context);
            diagnostics.setTextIsSelectable(true);
            content.addView(diagnostics);
            for (boolean pcm : new boolean[]{true, false}) {
                Button test = new Button(context);
                test.setText(pcm ? "测试兼容播放" : "测试标准播放");
                test.setOnClickListener(view -> {
                    voice.setPcmPlayback(pcm);
                    voice.setEnabled(true);
                    callback.run();
                });
                content.addView(test);
            }
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(content);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("导航声音诊断").setView(scrollView)
                    .setNegativeButton("关闭", null)
                    .setNeutralButton("复制诊断", null).create();
            Runnable refresh = new Runnable() {
                @Override public void run() {
                    if (!dialog.isShowing()) return;
                    String next = voice.diagnostics();
                    // The text is replaced only when it changed, so an unchanged refresh does not
                    // disturb a selection the user is making.
                    if (!next.contentEquals(diagnostics.getText())) diagnostics.setText(next);
                    mainHandler.postDelayed(this, 300);
                }
            };
            // Dismissing the dialog stops the refresh loop. The refresh also stops on its own once
            // the dialog is no longer showing.
            dialog.setOnDismissListener(view -> mainHandler.removeCallbacks(refresh));
            dialog.show();
            // The copy listener is set after show, when the button exists. Setting it there also
            // keeps the dialog open after copying.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("导航声音诊断", voice.diagnostics()));
            });
            mainHandler.post(refresh);
        }
    }

    /**
     * The reference is cleared at once, so checks on the current file fail immediately. The delete
     * itself runs on the release thread.
     */
    private void deleteActiveAudioFile() {
        File audioFile = activeAudioFile;
        activeAudioFile = null;
        if (audioFile != null) pcmReleases.execute(audioFile::delete);
    }

    private void cancelSpeechStartWatchdog() {
        if (speechStartWatchdog != null) {
            mainHandler.removeCallbacks(speechStartWatchdog);
            speechStartWatchdog = null;
        }
    }

    /**
     * Only a media volume of zero triggers the warning. The mute flag is not checked here.
     */
    private void warnIfMediaMuted() {
        if (audioManager != null &&
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            statusListener.onStatus("媒体音量为 0，请调高手机媒体音量");
        }
    }

    /**
     * Focus already held counts as granted. A wait or block, or a denied request, ends the current
     * prompt as failed through guidanceFinished. A denial also blocks new prompts for 5 s. The API
     * 26+ request is built once and reused, so abandoning it later matches what was requested.
     */
    private boolean requestAudioFocus() {
        if (audioManager == null) return true;
        if (audioFocusHeld && !waitingForFocusGain) return true;
        if (waitingForFocusGain || SystemClock.elapsedRealtime() < focusBlockedUntil) {
            priorityAnnouncement = false; pendingText = null; guidanceFinished(false); return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                audioFocusRequest = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(focusListener, mainHandler)
                        .build();
            }
            lastFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            lastFocusResult = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        if (lastFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusBlockedUntil = SystemClock.elapsedRealtime() + 5_000;
            priorityAnnouncement = false; pendingText = null; guidanceFinished(false); return false;
        }
        audioFocusHeld = true; focusBlockedUntil = 0; return true;
    }

    /**
     * The wait flag and the block are always cleared, even when no focus is held. Every speak and
     * every playback end therefore lifts any pending focus block.
     */
    private void abandonAudioFocus() {
        waitingForFocusGain = false; focusBlockedUntil = 0;
        if (audioManager == null) return;
        if (!audioFocusHeld) return;
        audioFocusHeld = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * At or above 1000 m, the distance is given in kilometres to one decimal with Locale.CHINA, so
     * 1234 becomes 1.2公里. Below that, meters are rounded with a minimum of 1, so 0.3 becomes 1米.
     */
    private static String formatDistance(double meters) {
        if (meters >= 1000) {
            return String.format(Locale.CHINA, "%.1f公里", meters / 1000.0);
        }
        return Math.max(1, Math.round(meters)) + "米";
    }
}
