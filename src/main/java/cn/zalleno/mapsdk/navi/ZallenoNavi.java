/*
 * Coordinates route planning, turn-by-turn tracking and voice guidance for one driving session,
 * and keeps every public call and listener callback on the main thread. Route calculations run on
 * a single planner thread, road-matching indexes are built on a second thread, and per-fix
 * tracking runs on a navigation worker that only ever reads snapshots taken on the main thread.
 * Each started, rerouted or switched session gets a new navigationGeneration epoch, and any worker
 * result, posted render or pulse whose epoch no longer matches is dropped. Results come back
 * through postRender, which merges bursts into one main-thread delivery, feeds reroute and
 * recovery logic, and then calls deliver for voice, arrival and recalculation decisions.
 */
package cn.zalleno.mapsdk.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.DrivingRerouteChoice;
import cn.zalleno.mapsdk.internal.NavigationDriveState;
import cn.zalleno.mapsdk.internal.NavigationSpeechPlan;
import cn.zalleno.mapsdk.internal.NavigationVoice;
import cn.zalleno.mapsdk.internal.OfflineRouter;
import cn.zalleno.mapsdk.internal.RerouteRecovery;
import cn.zalleno.mapsdk.internal.RoadNetworkMatcher;
import cn.zalleno.mapsdk.internal.RouteDeviation;
import cn.zalleno.mapsdk.internal.RouteJunctions;
import cn.zalleno.routing.DrivingReroutePolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Navigation entry point.
 *
 * <p>All public methods must run on the main thread. Listener callbacks are
 * delivered on the main thread.</p>
 */
public final class ZallenoNavi implements AutoCloseable {
    /** Receives navigation progress and state changes. */
    public interface Listener {
        /**
         * Every callback has an empty default, so a listener overrides only what it needs.
         */
        default void onCalculateRouteSuccess(ZallenoRoute route) {}
        default void onCalculateRouteFailure(String reason) {}
        default void onNaviInfoUpdate(NavigationSession.Info info) {}
        default void onLocationDiagnostic(ZallenoLocationSample raw, RoadNetworkMatcher.Result matched, NavigationSession.Info info) {}
        default void onRecalculateRequested() {}
        default void onArriveDestination(NavigationSession.DestinationSide side) {}
        default void onVoiceStatus(String message) {}
        default void onSpeechDiagnostic(String type, String text, int cueId, Map<String, Double> metrics) {}

        /**
         * The detailed diagnostic forwards to the shorter four-argument form by default, so
         * listeners that override only that form still receive speech diagnostics.
         */
        default void onSpeechDiagnostic(String type, String text, int cueId,
                String reason, NavigationDriveState.Frame frame,
                Double remaining, Map<String, Double> metrics) {
            onSpeechDiagnostic(type, text, cueId, metrics);
        }

        default void onGuidancePlanAmended(NavigationSpeechPlan plan) {}
    }

    /** Custom route planner called off the main thread. */
    public interface RouteProvider {
        /**
         * Runs on the planner thread; a thrown exception or a null result is reported through
         * onCalculateRouteFailure, and a returned route must pass NavigationSession.validate for
         * the destination.
         */
        ZallenoRoute calculate(ZallenoLatLng start, ZallenoLatLng destination, Float bearing)
                throws Exception;
    }

    /**
     * Every worker thread hands results back through this main-looper handler; close removes all
     * of its pending callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // Single planner thread with room for one queued job; further submissions
    // are rejected.
    private final ThreadPoolExecutor planner = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            t -> new Thread(t, "ZallenoNavi-planner"));
    private final NavigationVoice voice;
    /**
     * A no-op listener stands in until one is set, so callers never need a null check.
     */
    private Listener listener = new Listener() {};
    private RouteProvider provider;
    private ZallenoRoute route;
    private ZallenoLatLng destination;
    /**
     * Chosen by startNavi and read when arrival is reached.
     */
    private boolean announceArrival = true;
    private ZallenoLocationSample lastFix;
    /**
     * Checkpoint restored before start or carried into a session; cleared when the route is
     * replaced so old progress is not applied to a new path.
     */
    private NavigationCheckpoint recovery;
    /**
     * Latest accepted plan amendment; appliedAmendment holds the one already passed to voice, and
     * the identity comparison between them applies each amendment once.
     */
    private NavigationSpeechPlan guidanceAmendment;
    private NavigationSpeechPlan appliedAmendment;
    /**
     * Future of the current planner job, kept so cancelCalculation can interrupt it or take it out
     * of the queue.
     */
    private Future<?> pending;
    /**
     * Timeout runnable of the current calculation, removed when a result, failure or cancellation
     * arrives.
     */
    private Runnable routeTimeout;
    /**
     * Calculation counter: each calculate and cancelCalculation raises it, and a planner result
     * posted with a smaller id is ignored.
     */
    private long generation;
    /**
     * Tracks off-route evidence from fresh fixes; its strength() is passed to the route choice on
     * reroutes, and it is reset on start and stop.
     */
    private final DrivingReroutePolicy rerouteIntent = new DrivingReroutePolicy();

    // One latest-only owner runs NavigationSession; UI receives immutable
    // epoch-fenced snapshots.
    private final LatestTaskRunner navigationWorker =
            new LatestTaskRunner("ZallenoNavi-engine");
    /**
     * The fields up to workerGeneration are read and written only inside tasks run by
     * navigationWorker, never on the main thread.
     */
    private NavigationSession session;
    private NavigationSpeechPlan workerSpeechPlan;
    private RoadNetworkMatcher workerMatcher;
    /**
     * Epoch the worker's session was built for; -1 forces a new session on the next task.
     */
    private long workerGeneration = -1;
    /**
     * Epoch whose start, reroute or restore announcement has already been spoken, so it happens
     * once per session.
     */
    private long announcedGeneration = -1;
    /**
     * Session epoch, volatile because worker tasks read it to stop work that a newer start, stop
     * or reroute has made obsolete.
     */
    private volatile long navigationGeneration;
    /**
     * Captured into each worker task so the first render of a session says whether to announce
     * rerouting instead of a normal start.
     */
    private boolean reroutedSession;
    /**
     * Decides from a run of good fixes during a replan whether the vehicle is back on the current
     * route, so the replan can be abandoned.
     */
    private final RerouteRecovery replanRecovery = new RerouteRecovery();

    /**
     * Immutable result of one worker pass, carrying the epoch it belongs to and the
     * elapsed-realtime time it was computed so the UI can age it.
     */
    private static final class Render {
        final long epoch, at;
        final NavigationSession.Info info;
        final ZallenoLocationSample raw;
        final NavigationSpeechPlan plan;
        /**
         * updated is true only when the pass processed a fix; rerouted copies reroutedSession for
         * the first announcement.
         */
        final boolean updated, rerouted;

        Render(long epoch, long at, NavigationSession.Info info,
               ZallenoLocationSample raw, NavigationSpeechPlan plan,
               boolean updated, boolean rerouted) {
            this.epoch = epoch;
            this.at = at;
            this.info = info;
            this.raw = raw;
            this.plan = plan;
            this.updated = updated;
            this.rerouted = rerouted;
        }
    }

    /**
     * Guards pendingRender and renderPosted, the only render state shared between the worker and
     * the main thread.
     */
    private final Object renderLock = new Object();
    /**
     * Newest render waiting for the main thread; a newer render overwrites it before delivery.
     */
    private Render pendingRender;
    /**
     * True while one main-thread delivery is already posted, so a burst of renders costs one post.
     */
    private boolean renderPosted;
    /**
     * Last delivered render, main thread only; the pulse, checkpoint and online checks derive
     * current state from it.
     */
    private Render lastRender;

    /**
     * Copied roads the current matching index is built from; empty when none is set.
     */
    private List<ZallenoRoad> matchingRoads = Collections.emptyList();
    /**
     * One road-index builder with one queued slot; core timeout lets the idle thread exit after 10
     * seconds.
     */
    private final ThreadPoolExecutor matchingWorker = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            t -> new Thread(t, "ZallenoNavi-road-index"));
    private Future<?> pendingMatching;
    /**
     * Raised by cancelMatching; a finished build is installed only when its captured value still
     * matches.
     */
    private long matchingGeneration;
    /**
     * Index ready for sessions; null while none is set or a build is still running, in which case
     * sessions run without a road matcher.
     */
    private RoadNetworkMatcher preparedMatcher;

    /**
     * Reliability last passed to deliver; null after start so the first delivery always notifies.
     */
    private Boolean lastReliable;
    private boolean navigating;
    private boolean calculating;
    /**
     * Volatile but otherwise main-thread state; while set, deliver skips voice, arrival and
     * recalculation handling.
     */
    private volatile boolean roadBlocked;
    /**
     * True for a route set or chosen by the user; sessions then protect it and automatic online
     * switches are refused.
     */
    private boolean selectedPath;
    private boolean destroyed;

    /** Creates a navigation controller bound to the application context. */
    public ZallenoNavi(Context context) {
        // Runs before anything else so a controller is never built off the main thread.
        checkThread();
        // Only the application context is kept, so the controller does not hold an activity.
        voice = new NavigationVoice(Objects.requireNonNull(context)
                .getApplicationContext(), true, text -> {
            // Voice callbacks can arrive after close; the destroyed flag drops them.
            if (!destroyed) listener.onVoiceStatus(text);
        });
        voice.setSpeechObserver(new NavigationVoice.SpeechObserver() {
            @Override
            public void speech(String type, String text, int cueId,
                               String reason,
                               NavigationDriveState.Frame frame,
                               Double remaining) {}
            @Override
            public void detailed(String type, String text, int cueId,
                                 String reason,
                                 NavigationDriveState.Frame frame,
                                 Double remaining,
                                 Map<String, Double> metrics) {
                // Detailed speech events go to the listener's seven-argument form, whose default
                // forwards to the shorter one.
                if (!destroyed) listener.onSpeechDiagnostic(type, text,
                        cueId, reason, frame,
                        remaining, metrics);
            }
            @Override
            public void amendedPlan(NavigationSpeechPlan plan) {
                if (!destroyed) listener.onGuidancePlanAmended(plan);
            }
        });
    }

    /** Sets the guidance language. */
    public void setLanguage(String language) { checkThread(); voice.setLanguage(language); }

    /**
     * Compares loopers, so calling from any thread other than the main one throws before state is
     * touched.
     */
    private static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on the main thread");
        }
    }

    /**
     * Used by public methods that need a live controller; close uses checkThread alone so it can
     * run twice.
     */
    private void check() {
        checkThread();
        if (destroyed) throw new IllegalStateException("Navigation destroyed");
    }

    public void setNaviListener(Listener value) {
        check();
        // Null is rejected; the no-op listener remains the way to silence callbacks.
        listener = Objects.requireNonNull(value);
    }

    public void setRouteProvider(RouteProvider value) {
        check();
        // Replacing the planner while a route is in use or being built would mix routes from two
        // sources.
        if (navigating || calculating)
            throw new IllegalStateException("Stop navigation before replacing route provider");
        provider = Objects.requireNonNull(value);
        // Installing a provider drops the matching index and any route, destination or checkpoint,
        // because they belong to the old road source.
        cancelMatching();
        matchingRoads = Collections.emptyList();
        preparedMatcher = null;
        route = null;
        destination = null;
        recovery = null;
    }

    public void setRoadData(List<ZallenoRoad> roads) {
        check();
        Objects.requireNonNull(roads);
        // An empty list is rejected here, unlike setMatchingRoadData, because the offline router
        // needs roads to plan on.
        if (roads.isEmpty() || roads.size() > 50_000)
            throw new IllegalArgumentException("Supply 1-50000 roads");
        // A copy made now keeps later changes to the caller's road objects out of the planner and
        // index.
        List<ZallenoRoad> snapshot = new ArrayList<>();
        int points = 0;
        for (ZallenoRoad road : roads) {
            points += road.getPoints().size();
            // The point total runs across all roads, so 1,000 roads of 600 points fail at the
            // 834th road with 500,400 points.
            if (points > 500_000)
                throw new IllegalArgumentException("Road geometry exceeds 500000 points");
            // Navigation rules are copied for routing; the matching copy made below leaves them
            // out.
            snapshot.add(new ZallenoRoad(road.getId(), road.getName(),
                    road.getRoadClass(), road.isOneWay(), road.getSpeedKph(),
                    road.getPoints(), road.isIsolated())
                    .withNavigationRules(road.getNavigationRules()));
        }
        // The planner thread builds a new OfflineRouter for each request and uses the first of one
        // requested route.
        setRouteProvider((start, end, bearing) ->
                new OfflineRouter(snapshot).routes(start, end, 1, bearing).get(0));
        // Must follow setRouteProvider, which clears the matching data this call then rebuilds
        // from the same snapshot.
        setMatchingRoadData(snapshot);
    }

    /**
     * Copies the given roads and builds a road-matching index from them on a
     * background thread. The index is used by the session once it is ready.
     */
    public void setMatchingRoadData(List<ZallenoRoad> roads) {
        check();
        // Only the road count is bounded here; an empty list is allowed and clears the index.
        if (roads.size() > 50_000)
            throw new IllegalArgumentException("Too many matching roads");
        List<ZallenoRoad> copy = new ArrayList<>();
        int points = 0;
        for (ZallenoRoad road : roads) {
            points += road.getPoints().size();
            if (points > 500_000)
                throw new IllegalArgumentException("Too many matching points");
            // Rebuilt without navigation rules, which matching does not receive.
            copy.add(new ZallenoRoad(road.getId(), road.getName(),
                    road.getRoadClass(), road.isOneWay(), road.getSpeedKph(),
                    road.getPoints(), road.isIsolated()));
        }
        // Cancels any older build before the new roads become current, so a stale index cannot be
        // installed afterwards.
        cancelMatching();
        matchingRoads = Collections.unmodifiableList(copy);
        preparedMatcher = null;
        // A running session is told at once that its matcher is gone, rather than keep the old
        // index until the new one is ready.
        if (navigating) queueNavigation();
        if (copy.isEmpty()) return;
        // Captured after cancelMatching has raised the counter, so this build is the only one
        // whose result can be installed.
        long request = matchingGeneration;
        // With the 10 second keep-alive the builder thread exits when idle instead of living for
        // the controller's lifetime.
        matchingWorker.allowCoreThreadTimeOut(true);
        pendingMatching = matchingWorker.submit(() -> {
            try {
                // The index is built off the main thread and handed over only through the main
                // looper.
                RoadNetworkMatcher built = new RoadNetworkMatcher(copy);
                main.post(() -> {
                    // A build finished after a newer request or after close is thrown away.
                    if (destroyed || request != matchingGeneration) return;
                    preparedMatcher = built;
                    pendingMatching = null;
                    if (navigating) queueNavigation();
                });
            } catch (CancellationException cancelled) {
                // Cancelled by cancelMatching().
            } catch (RuntimeException error) {
                // A failed build leaves sessions without a matcher and only logs the error.
                main.post(() -> {
                    if (destroyed || request != matchingGeneration) return;
                    pendingMatching = null;
                    Log.w("ZallenoNavigation", "Road matching index unavailable", error);
                });
            }
        });
    }

    /**
     * Raising the counter first makes a build that already posted its result harmless even if it
     * cannot be cancelled.
     */
    private void cancelMatching() {
        matchingGeneration++;
        if (pendingMatching != null) {
            // Interrupts a running build; remove takes a still-queued one out so it never starts
            // and the single queue slot is freed.
            pendingMatching.cancel(true);
            if (pendingMatching instanceof Runnable) {
                matchingWorker.remove((Runnable) pendingMatching);
            }
            pendingMatching = null;
        }
    }

    /** Queues a session update on the navigation worker using a snapshot of the current state. */
    private void queueNavigation() {
        // Fixes that arrive while not navigating are only stored in lastFix for a later start.
        if (!navigating) return;
        // Every main-thread field the worker needs is copied into finals here, so the worker never
        // reads main-thread fields except the volatile epoch.
        final long epoch = navigationGeneration;
        final ZallenoRoute active = route;
        final ZallenoLatLng end = destination;
        final ZallenoLocationSample input = lastFix;
        final RoadNetworkMatcher matcher = preparedMatcher;
        final boolean selected = selectedPath;
        final boolean replanning = calculating;
        final boolean rerouted = reroutedSession;
        final NavigationCheckpoint resume = recovery;
        // Each fix, matcher change, amendment and start queues another pass.
        navigationWorker.submit(() -> {
            // A pass queued before a stop or reroute exits before building anything.
            if (epoch != navigationGeneration) return;
            try {
                // The first pass of an epoch builds a fresh session and speech plan from that
                // epoch's route, applying route protection and any restored travel distance.
                if (workerGeneration != epoch) {
                    session = new NavigationSession(active, end);
                    if (selected) session.protectSelectedRoute();
                    // The restored checkpoint distance moves progress forward so guidance resumes
                    // mid-route.
                    if (resume != null) session.restoreProgress(resume.travel);
                    workerSpeechPlan = new NavigationSpeechPlan(active);
                    workerMatcher = null;
                    workerGeneration = epoch;
                }
                // Checked again after the possibly slow session build, so a newer epoch stops work
                // before updating.
                if (epoch != navigationGeneration) return;
                // Reference comparison: the session is told only when the index changes, including
                // a change to null.
                if (workerMatcher != matcher) {
                    session.setRoadMatcher(matcher);
                    workerMatcher = matcher;
                }
                // Monotonic elapsed time stamps the render so the main thread can age it;
                // wall-clock time goes to the session alongside the fix.
                long now = SystemClock.elapsedRealtime();
                // With no fix yet, or when update returns null, the session's current state is
                // rendered instead and the render is marked as not updated.
                NavigationSession.Info fresh = input == null ? null
                        : session.update(input, now, System.currentTimeMillis(),
                        replanning);
                boolean updated = fresh != null;
                if (fresh == null) fresh = session.current(now);
                postRender(new Render(epoch, now, fresh, input,
                        workerSpeechPlan, updated, rerouted));
            } catch (RuntimeException error) {
                // Any runtime failure inside the session ends navigation on the main thread and is
                // reported as a route failure, unless a newer epoch or a stop made it obsolete.
                main.post(() -> {
                    if (destroyed || !navigating || epoch != navigationGeneration) return;
                    stopNavi();
                    listener.onCalculateRouteFailure("Navigation processing failed: "
                            + Objects.toString(error.getMessage(), "unknown"));
                });
            }
        });
    }

    /**
     * Runs on the worker; together with the main-thread runnable it merges renders, so three
     * renders before the main thread runs produce one delivery of the third.
     */
    private void postRender(Render render) {
        synchronized (renderLock) {
            // Renders of an old epoch are dropped here on the worker side as well as on delivery.
            if (render.epoch != navigationGeneration) return;
            pendingRender = render;
            if (renderPosted) return;
            renderPosted = true;
        }
        // The posted runnable takes whatever render is newest when it runs and clears the posted
        // flag so the next render posts again.
        main.post(() -> {
            Render value;
            synchronized (renderLock) {
                value = pendingRender;
                pendingRender = null;
                renderPosted = false;
            }
            // stopNavi clears pendingRender, so a delivery already posted before the stop finds
            // null and does nothing.
            if (value == null || destroyed || !navigating
                    || value.epoch != navigationGeneration) return;
            lastRender = value;
            // Snapshot state is shifted by the time spent between the worker pass and this
            // delivery.
            NavigationSession.Info aged = value.info.aged(
                    SystemClock.elapsedRealtime() - value.at);
            // Reroute evidence only counts fresh fixes: reliable, under 2.5 seconds old and with a
            // known speed.
            if (value.updated && value.raw != null) {
                rerouteIntent.observe(aged.progress.isOffRoute(),
                        aged.locationReliable && aged.frame.fresh
                                && aged.frame.age <= 2.5 && aged.frame.speedKnown,
                        aged.getLocationTime(),
                        value.raw.getLocation().getLatitude(),
                        value.raw.getLocation().getLongitude(),
                        aged.frame.speed, aged.frame.heading, aged.frame.accuracy);
            }
            // While a replan runs, each new fix is tested for a clean return to the current route:
            // no closure, confirmed direction, fresh fix at most 20 m accuracy, and not off route,
            // approaching start or arrived.
            if (calculating && value.updated) {
                boolean recovered = !roadBlocked && aged.locationReliable
                        && aged.directionConfirmed
                        && aged.frame.fresh && aged.frame.age <= 2.5
                        && aged.frame.accuracy <= 20
                        && !aged.progress.isOffRoute()
                        && !aged.progress.isApproachingStart()
                        && !aged.progress.hasArrived();
                // When the recovery tracker confirms the return, the replan is dropped and a pass
                // is queued so guidance continues on the existing route.
                if (replanRecovery.update(recovered, aged.getLocationTime())) {
                    cancelCalculation();
                    queueNavigation();
                }
            }
            // The first render of an epoch installs the new speech plan and speaks exactly one
            // opening: restored history, a rerouting notice, or the start summary.
            boolean first = announcedGeneration != value.epoch;
            if (first) {
                announcedGeneration = value.epoch;
                // Must precede any announcement so voice works from this epoch's plan.
                voice.acceptPreparedRoute(value.plan);
                // A restored checkpoint replays the spoken history instead of repeating the start
                // announcement.
                if (recovery != null) {
                    voice.restoreGuidanceHistory(recovery.spoken,
                            recovery.travel);
                } else if (value.rerouted) {
                    voice.announceRerouting();
                } else {
                    voice.announceNavigationStart(
                            route.getDistanceMeters(),
                            route.getDurationSeconds(), aged.frame);
                }
            }
            // An amendment from amendGuidance reaches voice on the first render after it was set.
            if (guidanceAmendment != null
                    && guidanceAmendment != appliedAmendment) {
                voice.amendPreparedGuidance(guidanceAmendment);
                appliedAmendment = guidanceAmendment;
            }
            // Voice calls above may lead to a stop or a new epoch, so delivery is re-checked
            // before calling the listener.
            if (destroyed || !navigating
                    || value.epoch != navigationGeneration) return;
            // Diagnostics fire only for renders produced from a new fix.
            if (value.updated && value.raw != null) {
                listener.onLocationDiagnostic(value.raw,
                        aged.roadMatch, aged);
            }
            // The diagnostic listener can stop navigation, hence another check before deliver.
            if (destroyed || !navigating
                    || value.epoch != navigationGeneration) return;
            // The listener is notified on a session's first render, on every new fix, and when
            // reliability flips; other renders still run deliver's guidance logic silently.
            deliver(aged,
                    first || value.updated || lastReliable == null
                            || lastReliable != aged.locationReliable);
        });
    }

    // Re-delivers the latest snapshot every 250 ms while navigating.
    private final Runnable pulse = new Runnable() {
        // Without new fixes the pulse keeps guidance and arrival logic ticking from the last
        // render, stepped forward by elapsed time.
        @Override public void run() {
            if (destroyed || !navigating) return;
            long epoch = navigationGeneration;
            // A render from an older epoch is never replayed.
            if (lastRender != null && lastRender.epoch == epoch) {
                NavigationSession.Info fresh = lastRender.info.current(
                        SystemClock.elapsedRealtime() - lastRender.at);
                // Pulse deliveries notify the listener only when reliability changes, so a stable
                // state causes no callback every 250 ms.
                deliver(fresh, lastReliable == null
                        || lastReliable != fresh.locationReliable);
            }
            // The pulse reschedules itself only while the same epoch is navigating, so a stop or
            // new start ends this chain.
            if (navigating && epoch == navigationGeneration) {
                main.postDelayed(this, 250);
            }
        }
    };

    public void calculateDriveRoute(ZallenoLatLng start, ZallenoLatLng end) {
        calculateDriveRoute(start, end, null);
    }

    /**
     * Starts a cancellable route calculation. The callback is on the main thread.
     */
    public void calculateDriveRoute(ZallenoLatLng start, ZallenoLatLng end, Float bearing) {
        // A destination change is refused while navigating; reroutes use the private calculate
        // instead.
        check();
        if (navigating) throw new IllegalStateException("Stop navigation before changing destination");
        // Bearing must be a finite heading, so 360 or NaN is rejected and 359.9 is accepted.
        if (bearing != null && (!Float.isFinite(bearing) || bearing < 0 || bearing >= 360))
            throw new IllegalArgumentException("Bearing must be in [0,360)");
        calculate(Objects.requireNonNull(start), Objects.requireNonNull(end),
                bearing, false);
    }

    private void calculate(ZallenoLatLng start, ZallenoLatLng end, Float bearing,
                           boolean reroute) {
        // A provider comes from setRouteProvider or setRoadData.
        if (provider == null) throw new IllegalStateException("Set road data or route provider first");
        // Any older calculation is cancelled first, which also frees the planner's queue slot.
        cancelCalculation();
        // cancelCalculation already raised generation; this increment gives the new request an id
        // no older result can match.
        final long id = ++generation;
        calculating = true;
        replanRecovery.reset();
        RouteProvider active = provider;
        // Read on the main thread before submission because the policy object is only touched
        // there.
        int forcedSamples = rerouteIntent.strength();
        // On a reroute with a known heading, a heading-free route is also
        // calculated and the better of the two is chosen.
        boolean considerAlternative = reroute && !roadBlocked
                && bearing != null;
        // A fresh calculation forgets the old route and user selection; a reroute keeps them so
        // navigation continues until the new route is ready.
        if (!reroute) {
            route = null;
            destination = null;
            selectedPath = false;
        }
        // Only the matching request can time out, and a timeout cancels it and reports failure.
        routeTimeout = () -> {
            if (destroyed || id != generation) return;
            cancelCalculation();
            listener.onCalculateRouteFailure("Route calculation exceeded 30 seconds");
        };
        // The 30 second limit runs on the main looper, independent of the planner thread.
        main.postDelayed(routeTimeout, 30_000);

        try {
            // A rejected submission is turned into IllegalStateException below after the timeout
            // and calculating flag are undone.
            pending = planner.submit(() -> {
                try {
                    // A null route or one that fails validation goes to the failure path below.
                    ZallenoRoute primary = Objects.requireNonNull(active.calculate(start, end, bearing));
                    NavigationSession.validate(primary, end);
                    // The heading-free route is only a challenger; DrivingRerouteChoice picks
                    // between them using the bearing and reroute evidence.
                    if (considerAlternative) {
                        try {
                            ZallenoRoute free = Objects.requireNonNull(active.calculate(start, end, null));
                            NavigationSession.validate(free, end);
                            primary = DrivingRerouteChoice.choose(primary, free,
                                    bearing, forcedSamples);
                        } catch (Exception alternativeError) {
                            // A failed alternative keeps the primary route,
                            // unless the planner was interrupted.
                            if (Thread.currentThread().isInterrupted()
                                    || alternativeError instanceof InterruptedException)
                                throw alternativeError;
                        }
                    }
                    // Copied into an effectively final variable so the main-thread lambda can
                    // capture it.
                    ZallenoRoute result = primary;
                    // Results are applied on the main thread, and only for the newest request on a
                    // live controller.
                    main.post(() -> {
                        if (destroyed || id != generation) return;
                        main.removeCallbacks(routeTimeout);
                        // A reroute result is discarded when the vehicle has moved over 80 m from
                        // where planning started and is off the new route by more than max(25, 1.5
                        // × accuracy), so 30 m for a 20 m fix.
                        if (reroute && navigating && lastFix != null
                                && OfflineRouter.distanceMeters(start,
                                        lastFix.getLocation()) > 80
                                && RouteDeviation.distanceToRoute(result,
                                        lastFix.getLocation())
                                        > Math.max(25, lastFix.getAccuracyMeters() * 1.5)) {
                            // Cleared first because the nested calculate below sets it again for
                            // the new request.
                            calculating = false;
                            // A new plan starts from the latest fix only if that fix is under 3
                            // seconds old; otherwise the reroute simply ends and a later fix can
                            // trigger another.
                            if (System.currentTimeMillis()
                                    - lastFix.getRecordedAtMillis() < 3_000) {
                                calculate(lastFix.getLocation(), end,
                                        lastFix.hasBearing()
                                                && lastFix.hasSpeed()
                                                && lastFix.getSpeedMetersPerSecond() >= 1.2f
                                                ? lastFix.getBearingDegrees() : null,
                                        true);
                            }
                            // The discarded route never reaches route or the listener.
                            return;
                        }
                        // A successful result ends any closure handling; the route and destination
                        // become current together.
                        calculating = false;
                        roadBlocked = false;
                        route = result;
                        destination = end;
                        // Applying a reroute mid-navigation starts a new epoch with cleared
                        // checkpoint and amendments, so the worker builds a new session and
                        // announces rerouting.
                        if (reroute && navigating) {
                            recovery = null;
                            guidanceAmendment = null;
                            appliedAmendment = null;
                            navigationGeneration++;
                            reroutedSession = true;
                            voice.reset();
                            queueNavigation();
                        }
                        // Checked again because the voice calls above run before the listener sees
                        // the route.
                        if (!destroyed && id == generation) {
                            listener.onCalculateRouteSuccess(result);
                        }
                    });
                } catch (Exception ex) {
                    // Failures also arrive after cancellation; the id check keeps them from
                    // reporting a request that was already replaced.
                    main.post(() -> {
                        if (destroyed || id != generation) return;
                        main.removeCallbacks(routeTimeout);
                        calculating = false;
                        listener.onCalculateRouteFailure(Objects.toString(ex.getMessage(), "Route calculation failed"));
                    });
                }
            });
        } catch (RejectedExecutionException refused) {
            // With the timeout removed and the flag cleared, the controller is left idle when the
            // planner refuses the job.
            main.removeCallbacks(routeTimeout);
            calculating = false;
            throw new IllegalStateException("Route planner is busy", refused);
        }
    }

    private void cancelCalculation() {
        // Invalidates posted results even when the job has already finished and cannot be
        // cancelled.
        generation++;
        if (routeTimeout != null) main.removeCallbacks(routeTimeout);
        if (pending != null) {
            pending.cancel(true);
            // Removes a job still waiting in the queue; cancel(true) only interrupts one already
            // running.
            if (pending instanceof Runnable) planner.remove((Runnable) pending);
            pending = null;
        }
        // Always leaves no calculation in progress, even when none was pending.
        calculating = false;
    }

    public ZallenoRoute getNaviPath() { check(); return route; }

    /** Restores or installs a previously generated path before starting guidance. */
    public void setNaviPath(ZallenoRoute value, ZallenoLatLng end) {
        // The route is validated against the given destination before any state changes.
        check();
        if (navigating) throw new IllegalStateException("Stop navigation first");
        NavigationSession.validate(value, end);
        // Cancels any running calculation so its result cannot overwrite the installed path.
        cancelCalculation();
        route = value;
        destination = end;
        // An installed path counts as user-selected, so automatic online switches leave it alone.
        selectedPath = true;
        recovery = null;
    }

    /** Locks or unlocks replacement of the selected alternative route. */
    public void setRouteSelectionLocked(boolean locked) {
        // During navigation the lock is set only through selectNaviPath, which starts a new epoch.
        check();
        if (navigating) throw new IllegalStateException("Use selectNaviPath during navigation");
        selectedPath = locked;
    }

    public boolean isRouteSelectionLocked() { check(); return selectedPath; }

    /** Confirms a candidate and intentionally replaces the active alternative. */
    public void selectNaviPath(ZallenoRoute value) {
        // Requires a destination from a started session because the new path is validated against
        // it.
        check();
        if (!navigating || destination == null)
            throw new IllegalStateException("Start navigation before selecting another path");
        NavigationSession.validate(value, destination);
        // The chosen path replaces any running reroute and clears a closure, then starts a new
        // epoch announced as a reroute.
        cancelCalculation();
        route = value;
        selectedPath = true;
        roadBlocked = false;
        recovery = null;
        guidanceAmendment = null;
        appliedAmendment = null;
        navigationGeneration++;
        reroutedSession = true;
        voice.reset();
        queueNavigation();
        // The listener hears about the chosen path the same way it hears about a calculated one.
        listener.onCalculateRouteSuccess(value);
    }

    public boolean isNavigating() { check(); return navigating; }

    /** Supplies a checkpoint to resume from; must be called before navigation starts. */
    public void restoreCheckpoint(NavigationCheckpoint value) {
        // The checkpoint is read by the first pass of the next session.
        check();
        if (navigating) throw new IllegalStateException("Restore before starting navigation");
        recovery = value;
    }

    /**
     * Returns a checkpoint of the current route progress, null while that
     * progress is unreliable, or the restored checkpoint before the first update.
     */
    public NavigationCheckpoint checkpoint() {
        check();
        // Before the first render of the current epoch the restored checkpoint, possibly null, is
        // returned unchanged.
        if (lastRender == null || lastRender.epoch != navigationGeneration) return recovery;
        NavigationSession.Info current = lastRender.info.aged(
                SystemClock.elapsedRealtime() - lastRender.at);
        // Progress that is unreliable, off route or before the route start is not saved.
        if (!current.locationReliable || current.progress.isOffRoute()
                || current.progress.isApproachingStart()) return null;
        // Travel is plan length minus remaining distance, clamped at zero: a 5,000 m plan with
        // 1,200 m left saves 3,800 m together with the spoken history.
        return new NavigationCheckpoint(Math.max(0,
                lastRender.plan.length - current.progress.getRemainingMeters()),
                current.getLocationTime(), voice.guidanceHistory());
    }

    /** Applies an amended speech plan when it follows the path of the active route. */
    public boolean amendGuidance(ZallenoRoute expected, NavigationSpeechPlan plan) {
        // Identity comparison: the amendment is refused if the active route object has changed
        // since the caller prepared it, or if the paths differ.
        check();
        if (!navigating || calculating || roadBlocked || route != expected
                || !RouteJunctions.samePath(expected, plan.route)) return false;
        // Stored now and handed to voice on the next render of the queued pass.
        guidanceAmendment = plan;
        queueNavigation();
        return true;
    }

    /**
     * Returns whether the current state allows checking the active route against
     * an online route: a fresh, accurate and reliable fix with no maneuver or
     * protected cue close ahead.
     */
    public boolean canVerifyOnlineRoute() {
        check();
        // Any running replan, closure, busy voice, missing render from this epoch or missing fix
        // rules out a check.
        if (!navigating || calculating || roadBlocked || voice.isBusy()
                || lastRender == null || lastRender.epoch != navigationGeneration
                || lastFix == null) return false;
        NavigationSession.Info current = lastRender.info.aged(
                SystemClock.elapsedRealtime() - lastRender.at);
        // The fix must have a finite accuracy in (0, 20] metres and be the very fix the last
        // render used.
        if (!Float.isFinite(lastFix.getAccuracyMeters())
                || lastFix.getAccuracyMeters() <= 0
                || lastFix.getAccuracyMeters() > 20
                || current.getLocationTime() != lastFix.getRecordedAtMillis())
            return false;
        // Distance travelled along the plan, the same measure the cues' targets use.
        double traveled = lastRender.plan.length
                - current.progress.getRemainingMeters();
        double speed = Math.max(0, current.getSpeedMetersPerSecond());
        // Look-ahead of 10 seconds at current speed, at least 100 m: 15 m/s gives 150 m, 5 m/s
        // gives 100 m.
        double safetyMeters = Math.max(100, speed * 10);
        // Cues come from a pending amendment when there is one, otherwise from the rendered plan.
        NavigationSpeechPlan locked = guidanceAmendment == null
                ? lastRender.plan : guidanceAmendment;
        // A bend, critical or straight cue up to 30 m behind or within the look-ahead blocks the
        // check; at 2,000 m travelled and 15 m/s, targets from 1,970 m to just under 2,150 m
        // block.
        for (NavigationSpeechPlan.Cue cue : locked.cues) {
            if ((cue.kind == NavigationSpeechPlan.Kind.BEND
                    || cue.kind == NavigationSpeechPlan.Kind.CRITICAL
                    || cue.kind == NavigationSpeechPlan.Kind.STRAIGHT)
                    && cue.target >= traveled - 30
                    && cue.target - traveled < safetyMeters) return false;
        }
        // The fix must also be under 3 seconds old, and the next maneuver farther than the same
        // look-ahead distance.
        return current.locationReliable && current.directionConfirmed
                && !current.progress.hasArrived() && !current.progress.isOffRoute()
                && !current.progress.isApproachingStart()
                && System.currentTimeMillis() - lastFix.getRecordedAtMillis() < 3_000
                && current.progress.getDistanceToManeuverMeters() > Math.max(100, speed * 10);
    }

    /** Confirms only the already verified same/effectively same route. */
    public boolean confirmOnlineRecovery(ZallenoRoute verifiedSameRoute,
                                         ZallenoLocationSample capturedFix) {
        // Passing the route as both expected and candidate with the verified flag runs all checks
        // and returns true without switching.
        return acceptOnlineRoute(verifiedSameRoute, verifiedSameRoute,
                capturedFix, true);
    }

    /** Validates an online route and switches to it when the switch is worthwhile. */
    public boolean acceptOnlineRoute(ZallenoRoute expectedActive,
                                     ZallenoRoute onlineValidatedRoute,
                                     ZallenoLocationSample capturedFix,
                                     boolean verifiedSameRoute) {
        check();
        // Expected route identity, the verification gate, and a captured fix under 15 seconds old
        // are required before anything is compared.
        if (route != expectedActive || !canVerifyOnlineRoute() || capturedFix == null
                || System.currentTimeMillis() - capturedFix.getRecordedAtMillis() > 15_000)
            return false;
        // A candidate that fails validation throws instead of returning false.
        NavigationSession.validate(onlineValidatedRoute, destination);
        // Both routes must end within 20 m of each other, so a candidate to another end point is
        // refused.
        if (OfflineRouter.distanceMeters(
                expectedActive.getGeometry().get(expectedActive.getGeometry().size() - 1),
                onlineValidatedRoute.getGeometry().get(
                        onlineValidatedRoute.getGeometry().size() - 1)) > 20)
            return false;
        // The captured fix must be within 100 m of the latest fix, and the latest fix within
        // max(10, min(25, accuracy)) of the candidate: 8 m accuracy gives 10 m, 18 m gives 18 m,
        // 40 m gives 25 m.
        if (OfflineRouter.distanceMeters(capturedFix.getLocation(),
                lastFix.getLocation()) > 100
                || RouteDeviation.distanceToRoute(onlineValidatedRoute,
                lastFix.getLocation()) > Math.max(10, Math.min(25,
                lastFix.getAccuracyMeters()))
                || RouteDeviation.isOffRoute(onlineValidatedRoute, lastFix))
            return false;
        // A verified same route passes here and nothing is switched.
        if (verifiedSameRoute) return true;
        // A route chosen by the user is not replaced automatically.
        if (selectedPath) return false;
        // Counts as backward only with a bearing and at least 1.2 m/s, judged by
        // DrivingRerouteChoice against the candidate.
        boolean backward = lastFix.hasBearing() && lastFix.hasSpeed()
                && lastFix.getSpeedMetersPerSecond() >= 1.2f
                && DrivingRerouteChoice.returns(onlineValidatedRoute,
                lastFix.getBearingDegrees());
        // When the policy sees no gain in remaining time the candidate is still reported as
        // acceptable, but the current route stays.
        if (!DrivingReroutePolicy.worthAutomaticSwitch(
                lastRender.info.progress.getRemainingSeconds(),
                onlineValidatedRoute.getDurationSeconds(), backward)) return true;
        // Reject the candidate when its first maneuver lies within the
        // reaction distance for the current speed.
        double along = 0;
        double speed = lastRender.info.getSpeedMetersPerSecond();
        // Reaction floor is 10 seconds of travel, at least 100 m; a non-finite speed counts as
        // zero.
        double floor = Math.max(100, 10 * (Double.isFinite(speed)
                ? Math.max(0, speed) : 0));
        // Distance is summed segment by segment from the first geometry point up to the first
        // step's index.
        int priorIndex = 1;
        List<ZallenoLatLng> points = onlineValidatedRoute.getGeometry();
        for (ZallenoRouteStep step : onlineValidatedRoute.getSteps()) {
            // Steps at the first or last geometry point are skipped, so only the first interior
            // step is measured.
            if (step.getGeometryIndex() <= 0
                    || step.getGeometryIndex() >= points.size() - 1) continue;
            // Accumulates the lengths of segments not yet counted up to this step's point.
            while (priorIndex <= step.getGeometryIndex()) {
                along += OfflineRouter.distanceMeters(points.get(priorIndex - 1),
                        points.get(priorIndex++));
            }
            // Only the first interior step is measured; a route with none passes straight to the
            // switch.
            if (along < floor) return false;
            break;
        }
        // The switch mirrors a reroute: new epoch, cleared checkpoint and amendments, rerouting
        // announcement, and the selection lock released.
        cancelCalculation();
        route = onlineValidatedRoute;
        recovery = null;
        guidanceAmendment = null;
        appliedAmendment = null;
        navigationGeneration++;
        reroutedSession = true;
        selectedPath = false;
        voice.reset();
        queueNavigation();
        listener.onCalculateRouteSuccess(onlineValidatedRoute);
        return true;
    }

    /** Starts guidance with the arrival announcement enabled. */
    public void startNavi() { startNavi(true); }

    /**
     * Starts guidance on the calculated route; {@code announceArrival} controls
     * whether arrival is spoken.
     */
    public void startNavi(boolean announceArrival) {
        // The reroute evidence is reset even when navigation is already running.
        check();
        rerouteIntent.reset();
        if (calculating || route == null)
            throw new IllegalStateException("Calculate a route before starting navigation");
        // A second start while navigating is ignored and keeps the current session and arrival
        // setting.
        if (navigating) return;
        this.announceArrival = announceArrival;
        guidanceAmendment = null;
        appliedAmendment = null;
        // A new epoch makes the worker build a fresh session and the first render announce the
        // start.
        navigationGeneration++;
        reroutedSession = false;
        // A null reliability forces the first delivery to notify the listener.
        lastReliable = null;
        navigating = true;
        voice.reset();
        queueNavigation();
        // Removed before posting so repeated start cycles never run two pulse chains.
        main.removeCallbacks(pulse);
        main.postDelayed(pulse, 250);
    }

    public void updateNaviLocation(ZallenoLocationSample fix) {
        check();
        Objects.requireNonNull(fix);
        Objects.requireNonNull(fix.getLocation());
        // Do not let a delayed/corrected GPS callback move the monotonic route
        // progress backwards. A modest future allowance tolerates minor clocks.
        if (fix.getRecordedAtMillis() > System.currentTimeMillis() + 5_000) return;
        // Only strictly older fixes are dropped; a fix with the same timestamp replaces the stored
        // one.
        if (lastFix != null && fix.getRecordedAtMillis() < lastFix.getRecordedAtMillis()) return;
        lastFix = fix;
        if (navigating) queueNavigation();
    }

    /**
     * Runs on the main thread for every render and pulse; notify only controls the listener
     * callback, the guidance logic below runs either way.
     */
    private void deliver(NavigationSession.Info info, boolean notify) {
        // Captures the calculation counter so a listener that starts or cancels a calculation
        // stops the rest of this delivery.
        long epoch = generation;
        // Recorded before notifying so both render and pulse compare against the value last
        // delivered.
        lastReliable = info.locationReliable;
        if (notify) listener.onNaviInfoUpdate(info);
        if (destroyed || !navigating || epoch != generation) return;
        // During a closure the listener still gets updates, but arrival, rerouting and voice wait
        // for the new route.
        if (roadBlocked) return;
        // Arrival ends navigation here: new epoch, cleared worker, cancelled calculation and
        // stopped pulse, before voice and the listener hear about it.
        if (info.progress.hasArrived()) {
            navigating = false;
            navigationGeneration++;
            navigationWorker.clear();
            cancelCalculation();
            main.removeCallbacks(pulse);
            // The route is treated as ending short when its last point is over 30 m from the
            // destination.
            boolean routeEnding = OfflineRouter.distanceMeters(
                    route.getGeometry().get(route.getGeometry().size() - 1),
                    destination) > 30;
            if (announceArrival) voice.announceArrival(routeEnding, info.side);
            listener.onArriveDestination(info.destinationSide);
            return;
        }
        // A recalculation starts from the latest fix toward the same destination, using the frame
        // heading unless it is NaN.
        if (info.recalculate && !calculating && provider != null && lastFix != null) {
            listener.onRecalculateRequested();
            // The listener may stop navigation inside onRecalculateRequested, so the reroute is
            // skipped then.
            if (destroyed || !navigating || epoch != generation) return;
            calculate(lastFix.getLocation(), destination,
                    Double.isNaN(info.frame.heading) ? null : (float) info.frame.heading, true);
            return;
        }
        // No guidance is spoken while a replan runs or the vehicle is off route.
        if (!calculating && !info.progress.isOffRoute()) {
            // A stale frame gets a fixed warning instead of maneuver guidance.
            if (!info.frame.fresh) {
                voice.announceDeparture("定位信号不稳定，请留意道路");
            } else if (!info.directionConfirmed
                    && "请在允许掉头的位置掉头".equals(info.progress.getInstruction())) {
                // When direction is unconfirmed and the instruction equals this fixed text, it is
                // spoken as is instead of normal guidance.
                voice.announceDeparture("请在允许掉头的位置掉头");
            } else {
                // Normal guidance receives progress, route, frame, side and direction status.
                voice.update(info.progress, route, info.frame, info.side,
                        info.directionConfirmed);
            }
        }
    }

    /** Announces a construction warning unless a road closure is being handled. */
    public boolean announceConstruction() {
        check();
        // Returns false during a closure, or whatever voice reports for the warning.
        return !roadBlocked && voice.announceRoadWarning("前方施工占道，小心驾驶", false);
    }

    public boolean isRoadBlocked() { return roadBlocked; }

    /**
     * Marks the road ahead as closed and recalculates from the current vehicle
     * location towards the same destination.
     */
    public void avoidClosedRoad() {
        check();
        // A closure is acted on only while navigating with a fix no older than 5 seconds;
        // otherwise the call does nothing.
        if (!navigating || lastFix == null || destination == null
                || System.currentTimeMillis() - lastFix.getRecordedAtMillis() > 5_000)
            return;
        // The first call marks the closure, cancels any running replan, and speaks the closure
        // warning once.
        if (!roadBlocked) {
            roadBlocked = true;
            if (calculating) cancelCalculation();
            voice.announceRoadWarning("前方道路封闭，请勿驶入，正在重新规划", true);
        }
        // Repeated calls while the closure replan runs are ignored.
        if (calculating) return;
        listener.onRecalculateRequested();
        // A bearing is used only when finite and the vehicle moves at 1.2 m/s or more; at walking
        // pace the route is planned without one.
        Float bearing = Float.isFinite(lastFix.getBearingDegrees())
                && lastFix.getSpeedMetersPerSecond() >= 1.2f
                ? lastFix.getBearingDegrees() : null;
        calculate(lastFix.getLocation(), destination, bearing, true);
    }

    /** Returns whether voice guidance is enabled for this controller. */
    public boolean isVoiceEnabled() { check(); return voice.isEnabled(); }

    /** Enables or mutes voice guidance. */
    public void setVoiceEnabled(boolean enabled) {
        check();
        // Voice is told only about a real change.
        if (voice.isEnabled() != enabled) voice.setEnabled(enabled);
    }

    public void stopNavi() {
        check();
        // Stop clears reroute evidence, closure state and navigation at once, then raises the
        // epoch so every queued pass, posted render and pulse exits.
        rerouteIntent.reset();
        roadBlocked = false;
        navigating = false;
        // The new epoch is captured so the release task clears worker state only if no newer
        // session has started since.
        long epoch = ++navigationGeneration;
        navigationWorker.clear();
        // Worker-owned fields are released by a task on that worker, keeping their single-thread
        // ownership.
        navigationWorker.submit(() -> {
            if (epoch == navigationGeneration) {
                // Release the session state on the worker thread.
                session = null;
                workerSpeechPlan = null;
                workerMatcher = null;
                workerGeneration = -1;
            }
        });
        // Clearing the render state keeps checkpoint and online checks from using the stopped
        // session.
        lastRender = null;
        synchronized (renderLock) { pendingRender = null; }
        // A running reroute is cancelled so its result cannot restart navigation.
        cancelCalculation();
        main.removeCallbacks(pulse);
        voice.reset();
    }

    public void onDestroy() { close(); }

    @Override
    public void close() {
        // Only the thread is checked, so a second close returns quietly instead of throwing.
        checkThread();
        if (destroyed) return;
        // Must run before destroyed is set because stopNavi calls check, which throws once
        // destroyed.
        stopNavi();
        destroyed = true;
        // Closed after stopNavi has queued its release task on this worker.
        navigationWorker.close();
        cancelMatching();
        matchingWorker.shutdownNow();
        preparedMatcher = null;
        matchingRoads = Collections.emptyList();
        planner.shutdownNow();
        main.removeCallbacksAndMessages(null);
        voice.shutdown();
        // A no-op listener replaces the caller's so late callbacks cannot reach it.
        listener = new Listener() {};
        provider = null;
        route = null;
        destination = null;
        lastFix = null;
    }
}
