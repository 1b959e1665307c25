/*
 * Runs one turn-by-turn journey inside an Android foreground service: location fixes from the
 * location client go into the `navi` engine, and progress goes out to a live notification card and
 * to registered observers. Callers on the main thread first call `prepare` or one of its online
 * variants, then `startNavi`, which sends a start intent back to this service. `onStartCommand`
 * then enters the foreground, starts location and sends a "bootstrap" authorization request before
 * the journey begins. A lease is renewed by repeated authorization, and when the network drops the
 * journey can go on using a saved prepared route. Worker threads download an offline corridor and
 * road graph for the route and post their results to the main handler, which drops any result
 * whose epoch, route or schedule ticket has changed in the meantime.
 */
package cn.zalleno.mapsdk.navi.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.internal.NavigationDriveState;
import cn.zalleno.mapsdk.internal.NavigationPreparationSchedule;
import cn.zalleno.mapsdk.internal.NavigationRoadScene;
import cn.zalleno.mapsdk.internal.NavigationSpeechPlan;
import cn.zalleno.mapsdk.internal.RoadNetworkMatcher;
import cn.zalleno.mapsdk.internal.RouteJunctions;
import cn.zalleno.mapsdk.location.LocationDiagnostics;
import cn.zalleno.mapsdk.location.ZallenoLocation;
import cn.zalleno.mapsdk.location.ZallenoLocationClient;
import cn.zalleno.mapsdk.location.ZallenoLocationClientOption;
import cn.zalleno.mapsdk.location.ZallenoLocationObservations;
import cn.zalleno.mapsdk.navi.NavigationCheckpoint;
import cn.zalleno.mapsdk.navi.NavigationSession;
import cn.zalleno.mapsdk.navi.ZallenoNavi;
import cn.zalleno.mapsdk.services.core.AndroidSdkClient;
import cn.zalleno.mapsdk.services.core.CoordinateMode;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

public class NavigationForegroundService extends Service {

    /**
     * `onStartCommand` handles this action the same way as a null intent, by stopping the journey.
     */
    public static final String ACTION_STOP = "cn.zalleno.maps.STOP_NAVIGATION";

    /**
     * Sent only by `startNavi`. `onStartCommand` starts a journey from it only when the epoch it
     * carries still matches.
     */
    private static final String START = "cn.zalleno.maps.START_NAVIGATION";
    /**
     * Used by `startForeground` and by every later live-card `notify`, so each update replaces the
     * foreground notification instead of adding a new one.
     */
    private static final int ID = 4817;

    /**
     * Instance that currently owns a journey. While it points to a different instance,
     * `requireAvailableJourney` rejects `prepare` and `startNavi` here, and `stopNavi` clears it
     * only if this instance owns it.
     */
    private static NavigationForegroundService activeJourney;

    /**
     * True from the moment `startNavi` sends its intent until `onStartCommand` takes it up. During
     * that gap it blocks `prepare` and repeated starts, and it makes `isNavigating` report true.
     */
    private boolean startRequested;
    /**
     * Every result from a worker thread is posted through this handler before it touches state.
     * `stopNavi` clears all of its pending callbacks at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Observer> observers = new HashSet<>();
    private LocationDiagnosticJournal diagnostics;
    private TrafficEventMonitor trafficEvents;
    private ZallenoNavi navi;
    private ZallenoLocationClient location;
    private SdkClient client;
    private PowerManager.WakeLock wakeLock;
    /**
     * Volatile because the route provider and worker lambdas read it off the main thread. Workers
     * capture it and later compare by identity to drop results for a route that has since been
     * replaced.
     */
    private volatile ZallenoRoute route;
    private ZallenoLatLng destination;
    private ZallenoLocationSample fix;
    /**
     * When set, the current `route` is only the approach leg to the start point. This second leg
     * takes over in `continueFromStart` once the approach leg arrives.
     */
    private ZallenoRoute continuationRoute;
    private ZallenoLatLng continuationDestination;
    private Long continuationEntrance;
    private boolean continuationLocked;
    private NavigationSession.Info info;
    private String language = "zh-CN";
    private String name;
    private String status = "尚未开始导航";
    private RoadPreloader roadPreloader;
    private PreparedNavigation.Snapshot prepared;
    private String preparedServer;
    private String preparedDataset;
    private boolean offlineContinuation;
    /**
     * Passed to the planner for each leg. A non-null entrance turns off offline rerouting in the
     * route provider.
     */
    private Long journeyEntrance;
    /**
     * Set only in `onDestroy`, so that the `stopNavi` call made there keeps the
     * interrupted-journey record on disk.
     */
    private boolean destroying;
    /**
     * Decides whether a corridor download should start, removes duplicates by key, hands out
     * generation tickets and computes retry delays after a failure.
     */
    private final NavigationPreparationSchedule corridorSchedule = new NavigationPreparationSchedule();
    private Future<?> corridorDownload;
    private volatile SdkClient corridorClient;
    private final Runnable corridorRetry = this::prepareOfflineCorridor;
    /**
     * Raised each time corridor data or download progress is published, so observers can tell that
     * corridor state changed.
     */
    private long corridorRevision;
    private long lastCorridorNotification;
    private NavigationSpeechPlan pendingCorridorPlan;
    private ZallenoRoute pendingCorridorRoute;
    /**
     * When true, both offline downloads may run and `getStatus` returns the bare status. When
     * false, both downloads return early and `getStatus` appends the network mode.
     */
    private boolean silentOfflinePreparation = true;
    private final NavigationPreparationSchedule graphSchedule = new NavigationPreparationSchedule();
    private Future<?> graphDownload;
    private volatile SdkClient graphClient;
    private final Runnable graphRetry = this::prepareOfflineGraph;
    /**
     * Tracks whether the journey counts as online, offline or checking. It also rations the
     * background route checks through `shouldCheck`, `begin`, `stillCurrent` and `finish` tickets.
     */
    private final NavigationNetworkPolicy networkPolicy = new NavigationNetworkPolicy();
    private OnlineNavigationService onlinePlanner;
    /**
     * Holds the most recent offline fallback route. `onCalculateRouteSuccess` compares against it
     * by identity to tell an offline reroute from an online one.
     */
    private volatile ZallenoRoute offlineCalculatedRoute;
    /**
     * Volatile because the route provider reads it on the planner's thread. `selectRoute` accepts
     * only "TIME" or "DISTANCE".
     */
    private volatile String journeyPolicy = "TIME";
    /**
     * A single thread, so prepared-route saves and online verifications run one at a time, in the
     * order they were submitted.
     */
    private final ExecutorService verificationWorker = Executors.newSingleThreadExecutor();
    private Future<?> verification;
    private ConnectivityManager connectivity;
    private boolean networkCallbackRegistered;
    private boolean authorizationInFlight;
    /**
     * When a network appears, the lease check is moved to one second later. When a network is lost
     * and no active network still has internet capability, the journey switches to offline mode.
     * Both callbacks hop to the main thread before touching state.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            main.post(() -> {
                if (foreground && !closed) {
                    main.removeCallbacks(checkLease);
                    main.postDelayed(checkLease, 1_000);
                }
            });
        }

        @Override
        public void onLost(Network network) {
            main.post(() -> {
                if (foreground && !closed && !hasOnlineTransport()) {
                    networkUnavailable();
                    changed();
                }
            });
        }
    };
    /**
     * Elapsed-realtime time of the last `saveJourney`. `onNaviInfoUpdate` uses it to limit writes
     * to one every ten seconds.
     */
    private long lastCheckpointWrite;
    /**
     * Elapsed-realtime deadline set in `beginPreparedJourney` to 24 hours after the start. Until
     * it passes, `canContinuePrepared` accepts the prepared route even after it stops being
     * `usable`.
     */
    private long offlineJourneyUntil;
    /**
     * Last checkpoint known for this leg. `saveJourney` keeps it when `navi.checkpoint()` returns
     * null, and it is cleared whenever the route changes.
     */
    private NavigationCheckpoint savedCheckpoint;
    private boolean foreground;
    /**
     * True from entering the foreground until `beginPreparedJourney` runs. While true, location
     * fixes reach `navi` but road preloading and `onRawLocation` are skipped.
     */
    private boolean starting;
    /**
     * Set only after teardown in `onDestroy`. After that, `check`, `changed` and every posted
     * result refuse to act.
     */
    private boolean closed;
    private boolean hostVisible = true;
    /**
     * Raised by `prepare` and `stopNavi`. The start intent and each async callback carry a copy,
     * so work from an earlier journey is dropped.
     */
    private long epoch;
    /**
     * Elapsed-realtime time when the current authorization lease ends. A failed renewal is retried
     * quietly until this passes.
     */
    private long leaseDeadline;
    /**
     * Time of the last posted notification. `changed` uses it to post at most one live-card update
     * per second.
     */
    private long lastNotification;
    private NavigationLivePresenter live;
    /**
     * Baselines for the `runtimePulse` measurements: uptime, main-thread CPU and process CPU, all
     * in milliseconds.
     */
    private long runtimeAt;
    private long runtimeCpu;
    private long runtimeProcessCpu;
    /**
     * Runs every five seconds on the main thread while in the foreground. Each run logs how much
     * later than scheduled it ran, the CPU used since the last run and the age of the latest fix.
     * It then tries an online route check and applies any pending corridor guidance.
     */
    private final Runnable runtimePulse = new Runnable() {
        @Override
        public void run() {
            if (!foreground) {
                return;
            }
            long wall = android.os.SystemClock.uptimeMillis();
            long thread = Debug.threadCpuTimeNanos() / 1_000_000L;
            long process = android.os.Process.getElapsedCpuTime();
            // The first value is the delay beyond the five-second period. For example, a run 6,200
            // ms after the previous one reports 1,200 ms. Fix age is -1 when there is no fix yet.
            diagnostics.runtime(
                    Math.max(0L, wall - runtimeAt - 5_000L),
                    Math.max(0L, thread - runtimeCpu),
                    Math.max(0L, process - runtimeProcessCpu),
                    wall - runtimeAt,
                    fix == null ? -1L : Math.max(0L, System.currentTimeMillis() - fix.getRecordedAtMillis())
            );
            runtimeAt = wall;
            runtimeCpu = thread;
            runtimeProcessCpu = process;
            maybeVerifyOnlineRoute();
            applyCorridorGuidance();
            main.postDelayed(this, 5_000);
        }
    };
    /**
     * Renews the lease without starting the journey, since the journey is already running or was
     * started offline.
     */
    private final Runnable checkLease = () -> authorize(false);
    private final Runnable arrivalStop = () -> stopNavi("已到达目的地");
    /**
     * Fires when the lease runs out. If the prepared route can still carry the journey, it
     * switches to offline mode and tries to renew one second later. Otherwise the journey fails.
     */
    private final Runnable expireLease = () -> {
        if (canContinuePrepared()) {
            networkUnavailable();
            changed();
            main.postDelayed(checkLease, 1_000);
            return;
        }
        failNavigation("NAVIGATION_AUTHORIZATION", "导航授权已到期，请联网重新验证");
    };
    /**
     * Posted 30 seconds after entering the foreground and removed by `beginPreparedJourney`. It
     * fails the journey only if the start never finished.
     */
    private final Runnable startupDeadline = () -> {
        if (starting) {
            failNavigation("NAVIGATION_START_TIMEOUT", "导航启动超时，请检查网络后重试");
        }
    };
    /**
     * Last non-zero location error code. An error is reported through `onNavigationError` only
     * when the code changes, so a fault that repeats every second is reported once.
     */
    private int lastLocationError;
    /**
     * The wake lock is not reference counted. Each run re-acquires it with a two-minute timeout
     * and runs again after 60 seconds, so if these runs stop, the lock lapses on its own within
     * two minutes.
     */
    private final Runnable renewWake = new Runnable() {
        @Override
        public void run() {
            if (!foreground) {
                return;
            }
            wakeLock.acquire(2L * 60L * 1000L);
            main.postDelayed(this, 60_000);
        }
    };

    /**
     * Another instance that still owns a journey blocks this one. A null owner or this same
     * instance passes.
     */
    private void requireAvailableJourney() {
        if (activeJourney != null && activeJourney != this) {
            throw new IllegalStateException(SdkLanguage.text(language, "已有导航正在进行"));
        }
    }

    /**
     * The value is normalized before it is stored and passed on, so `getLanguage` returns the
     * normalized form.
     */
    public void setLanguage(String value) {
        check();
        language = SdkLanguage.normalize(value);
        if (navi != null) {
            navi.setLanguage(language);
        }
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Changes only the voice language inside `navi`. The `language` field used for text and
     * notifications stays as it is.
     */
    public void setVoiceLanguage(String value) {
        check();
        navi.setLanguage(value);
    }

    public String getDisplayStatus() {
        return SdkLanguage.instruction(language, status);
    }

    public long getCorridorRevision() {
        return corridorRevision;
    }

    /**
     * Cancels the retry timer, the schedule, the worker future and its client. Closing the client,
     * not just interrupting the future, ends a request the worker may be blocked on. It also drops
     * any guidance plan still waiting to be applied.
     */
    private void cancelOfflineCorridor() {
        main.removeCallbacks(corridorRetry);
        corridorSchedule.clear();
        if (corridorDownload != null) corridorDownload.cancel(true);
        corridorDownload = null;
        SdkClient old = corridorClient;
        if (old != null) old.close();
        corridorClient = null;
        pendingCorridorPlan = null;
        pendingCorridorRoute = null;
    }

    /**
     * Called again on every runtime pulse, because `navi.amendGuidance` may refuse a plan for now.
     * The pending plan is dropped once it is applied, or once the service stops or the route it
     * was built for is replaced.
     */
    private void applyCorridorGuidance() {
        if (pendingCorridorPlan == null) {
            return;
        }
        if (!foreground || closed || route != pendingCorridorRoute) {
            pendingCorridorPlan = null;
            pendingCorridorRoute = null;
            return;
        }
        if (navi.amendGuidance(pendingCorridorRoute, pendingCorridorPlan)) {
            pendingCorridorPlan = null;
            pendingCorridorRoute = null;
        }
    }

    /**
     * Runs on the corridor worker and builds the speech plan off the main thread. With no roads,
     * it builds a plan only if junction enrichment produced a new route object. With roads, it
     * always builds a plan that includes a road scene. `complete` is false for the cached pass and
     * true after the download.
     */
    private void publishCorridor(
            RouteCorridor cache,
            ZallenoRoute expected,
            int ticket,
            boolean complete
    ) throws Exception {
        List<ZallenoRoad> roads = cache.roads();
        if (Thread.currentThread().isInterrupted()) return;
        ZallenoRoute enriched = RouteJunctions.enrich(expected, roads);
        NavigationSpeechPlan plan = roads.isEmpty()
                ? enriched == expected ? null : new NavigationSpeechPlan(enriched)
                : new NavigationSpeechPlan(enriched, NavigationRoadScene.fromRoads(
                        enriched, roads, complete, false));
        // The interrupt checks stop a cancelled worker from posting work that
        // `cancelOfflineCorridor` was meant to prevent.
        if (Thread.currentThread().isInterrupted()) return;
        main.post(() -> {
            // The ticket check rejects results from a download that a newer key or a `clear` has
            // replaced, even when the route object is the same.
            if (!foreground || closed || route != expected || !corridorSchedule.matches(ticket)) {
                return;
            }
            // Only the final, complete publish marks the ticket as done, so a partial cached
            // publish alone does not stop a full download from being attempted.
            if (complete) {
                corridorSchedule.success(ticket);
            }
            if (!roads.isEmpty()) {
                navi.setMatchingRoadData(roads);
            }
            if (plan != null) {
                pendingCorridorRoute = expected;
                pendingCorridorPlan = plan;
                applyCorridorGuidance();
            }
            corridorRevision++;
            changed();
        });
    }

    /**
     * Downloads the road corridor along the current route for offline matching and junction
     * guidance. Downloads are keyed by server, dataset, version and route geometry, so the same
     * route does not trigger a second download.
     */
    private void prepareOfflineCorridor() {
        if (!silentOfflinePreparation || !foreground || starting || closed || prepared == null
                || info != null && info.progress.hasArrived()) return;
        PreparedNavigation.Snapshot saved = prepared;
        ZallenoRoute expected = route;
        String key;
        try {
            key = saved.server + '\n' + saved.dataset + '\n' + saved.version + '\n'
                    + RouteCorridor.geometryKey(expected);
        } catch (Exception invalid) {
            return;
        }
        // `select` returns true when the key differs from the previous one. In that case the old
        // download, its client and its retry timer are dropped before a new one is considered.
        if (corridorSchedule.select(key)) {
            main.removeCallbacks(corridorRetry);
            if (corridorDownload != null) corridorDownload.cancel(true);
            SdkClient old = corridorClient;
            if (old != null) old.close();
            pendingCorridorPlan = null;
            pendingCorridorRoute = null;
        }
        // `begin` decides whether an attempt may start now. The ticket taken next ties every later
        // result to this attempt.
        if (!corridorSchedule.begin()) return;
        int ticket = corridorSchedule.generation();
        corridorDownload = CorridorPreparationQueue.submit(() -> {
            SdkClient downloadClient = null;
            try {
                if (Thread.currentThread().isInterrupted()) return;
                RouteCorridor cache = new RouteCorridor(
                        getApplicationContext(),
                        saved.server,
                        saved.dataset,
                        saved.version,
                        expected
                );
                // Whatever the corridor already holds locally is published before any network
                // work, so guidance can improve at once on a route that was cached before.
                publishCorridor(cache, expected, ticket, false);
                if (Thread.currentThread().isInterrupted()) return;
                downloadClient = AndroidSdkClient.create(
                        getApplicationContext(),
                        saved.server,
                        saved.dataset
                );
                // Published so that `cancelOfflineCorridor` on the main thread can close it while
                // the download is blocked.
                corridorClient = downloadClient;
                downloadClient.pinDatasetVersion(saved.version);
                if (Thread.currentThread().isInterrupted()) return;
                // Progress callbacks arrive on the worker and are posted to the main thread. There
                // they raise the revision at most once every two seconds, plus always on the final
                // callback where `loaded` equals `total`.
                cache.download(downloadClient, (loaded, total) -> main.post(() -> {
                    if (!foreground || closed || route != expected
                            || !corridorSchedule.matches(ticket)) {
                        return;
                    }
                    long now = android.os.SystemClock.elapsedRealtime();
                    if (loaded == total || now - lastCorridorNotification >= 2_000) {
                        lastCorridorNotification = now;
                        corridorRevision++;
                        changed();
                    }
                }));
                publishCorridor(cache, expected, ticket, true);
            } catch (Exception error) {
                main.post(() -> {
                    if (!foreground || closed) {
                        return;
                    }
                    long retryDelay = corridorSchedule.failure(ticket, true);
                    if (retryDelay >= 0) {
                        main.removeCallbacks(corridorRetry);
                        main.postDelayed(corridorRetry, retryDelay);
                    }
                });
            } finally {
                if (downloadClient != null) {
                    downloadClient.close();
                }
                // The field is cleared only if it still holds this worker's client, because a
                // newer worker may already have replaced it.
                if (corridorClient == downloadClient) {
                    corridorClient = null;
                }
            }
        });
    }

    /**
     * The mode is fixed before the journey starts, because the downloads and `getStatus` read it
     * for the whole journey.
     */
    public void setSilentOfflinePreparation(boolean enabled) {
        check();
        if (foreground) {
            throw new IllegalStateException("Set preparation mode before starting navigation");
        }
        silentOfflinePreparation = enabled;
    }

    /**
     * Works like `cancelOfflineCorridor` for the graph download, which has no pending guidance to
     * drop.
     */
    private void cancelOfflineGraph() {
        main.removeCallbacks(graphRetry);
        graphSchedule.clear();
        if (graphDownload != null) {
            graphDownload.cancel(true);
        }
        graphDownload = null;
        SdkClient old = graphClient;
        if (old != null) {
            old.close();
        }
        graphClient = null;
    }

    /**
     * Downloads the offline routing graph for the prepared route, which the route provider's
     * offline fallback reads. The key uses `saved.route`, not `route`, so the graph follows the
     * cached snapshot.
     */
    private void prepareOfflineGraph() {
        if (!silentOfflinePreparation || !foreground || starting || closed || prepared == null
                || info != null && info.progress.hasArrived()) {
            return;
        }
        PreparedNavigation.Snapshot saved = prepared;
        String key;
        try {
            key = saved.server + '\n' + saved.dataset + '\n' + saved.version + '\n'
                    + RouteCorridor.geometryKey(saved.route);
        } catch (Exception invalid) {
            return;
        }
        if (graphSchedule.select(key)) {
            main.removeCallbacks(graphRetry);
            if (graphDownload != null) {
                graphDownload.cancel(true);
            }
            SdkClient old = graphClient;
            if (old != null) {
                old.close();
            }
        }
        if (!graphSchedule.begin()) {
            return;
        }
        int ticket = graphSchedule.generation();
        graphDownload = GraphPreparationQueue.submit(() -> {
            SdkClient downloadClient = null;
            try {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                OfflineGraphCache cache = new OfflineGraphCache(
                        getApplicationContext(),
                        saved.server,
                        saved.dataset,
                        saved.version,
                        saved.route
                );
                downloadClient = AndroidSdkClient.create(
                        getApplicationContext(),
                        saved.server,
                        saved.dataset
                );
                graphClient = downloadClient;
                downloadClient.pinDatasetVersion(saved.version);
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                // Progress is ignored for the graph. Loading the cache right after the download
                // checks that the files can be read before the ticket is marked as done.
                cache.download(downloadClient, (loaded, total) -> {
                });
                cache.load();
                main.post(() -> {
                    if (foreground && !closed) {
                        graphSchedule.success(ticket);
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!foreground || closed) {
                        return;
                    }
                    long retryDelay = graphSchedule.failure(ticket, true);
                    if (retryDelay >= 0) {
                        main.removeCallbacks(graphRetry);
                        main.postDelayed(graphRetry, retryDelay);
                    }
                });
            } finally {
                if (downloadClient != null) {
                    downloadClient.close();
                }
                if (graphClient == downloadClient) {
                    graphClient = null;
                }
            }
        });
    }

    /**
     * Treats the device as online when there is no connectivity service or the permission check
     * throws. Otherwise it needs an active network with internet capability.
     */
    private boolean hasOnlineTransport() {
        try {
            if (connectivity == null) {
                return true;
            }
            android.net.Network active = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = active == null
                    ? null : connectivity.getNetworkCapabilities(active);
            return capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (SecurityException ignored) {
            return true;
        }
    }

    /**
     * Allowed only before the journey starts. The checkpoint is kept so that `saveJourney` can
     * write it again if `navi` later has no newer checkpoint.
     */
    public void restoreCheckpoint(NavigationCheckpoint checkpoint) {
        check();
        if (foreground) throw new IllegalStateException("Restore before starting");
        savedCheckpoint = checkpoint;
        navi.restoreCheckpoint(checkpoint);
    }

    /**
     * Writes the record used to resume an interrupted journey. Writes are skipped before the start
     * finishes and after arrival. During an approach leg, the record holds the second leg as the
     * route, its own destination and entrance, and no checkpoint. It is written only if a prepared
     * snapshot exists to supply server, dataset and version.
     */
    private void saveJourney() {
        if (!foreground || starting || info != null && info.progress.hasArrived()) return;
        // The timestamp is updated before the write, even on the branch where nothing is saved, so
        // the ten-second limit counts from every attempt.
        lastCheckpointWrite = android.os.SystemClock.elapsedRealtime();
        if (continuationRoute != null) {
            if (prepared != null) {
                InterruptedNavigation.save(
                        this,
                        new PreparedNavigation.Snapshot(
                                continuationRoute,
                                prepared.server,
                                prepared.dataset,
                                prepared.version,
                                name,
                                prepared.savedAt
                        ),
                        continuationDestination,
                        continuationEntrance,
                        navi.isVoiceEnabled(),
                        null,
                        destination);
            }
            return;
        }
        // A null checkpoint from `navi` keeps the previous one, so a resumed journey goes back to
        // its last known position rather than the route start.
        NavigationCheckpoint fresh = navi.checkpoint();
        if (fresh != null) {
            savedCheckpoint = fresh;
        }
        InterruptedNavigation.save(
                this, prepared, destination, journeyEntrance,
                navi.isVoiceEnabled(), savedCheckpoint);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Objects created here live as long as the service and are reused by each journey.
        // `onDestroy` is where they are released.
        live = new NavigationLivePresenter(this, ID);
        diagnostics = new LocationDiagnosticJournal(this);
        navi = new ZallenoNavi(this);
        location = createLocationClient();
        location.setObservationPurpose(ZallenoLocationObservations.Purpose.NAVIGATION);
        // Asks for a fix every second, with a ten-second HTTP timeout, sensor assistance and
        // cached last locations that stay valid for three seconds.
        location.setLocationOption(new ZallenoLocationClientOption()
                .setInterval(1_000L)
                .setHttpTimeOut(10_000L)
                .setSensorAssistEnabled(true)
                .setLocationCacheEnable(true)
                .setLastLocationLifeCycle(3_000L));
        // Diagnostic samples and timings are recorded only during a foreground journey.
        location.setDiagnosticListener(new ZallenoLocationClient.DiagnosticListener() {
            @Override
            public void onSample(
                    ZallenoLocation raw,
                    boolean accepted,
                    String reason
            ) {
                if (foreground) {
                    diagnostics.sample(raw, accepted, reason);
                }
            }

            @Override
            public void onTiming(
                    ZallenoLocation raw,
                    long sourceAge,
                    long queueDelay
            ) {
                if (foreground) {
                    diagnostics.timing(raw, sourceAge, queueDelay);
                }
            }
        });
        location.setLocationListener(value -> {
            if (!foreground || closed) {
                return;
            }
            int code = value.getErrorCode();
            // 1: location permission revoked
            if (code == 1) {
                failNavigation("LOCATION_PERMISSION", "定位权限已关闭，导航结束");
                return;
            }
            // Any other error sets the status to the error text and goes on without a fix, so a
            // short loss of location does not end the journey.
            if (code != 0) {
                if (code != lastLocationError) {
                    onNavigationError("LOCATION_" + value.getError().code,
                            value.getErrorInfo());
                }
                lastLocationError = code;
                status = value.getErrorInfo();
                changed();
                return;
            }
            lastLocationError = 0;
            // Missing speed or bearing becomes NaN. The sample then goes through `acceptLocation`,
            // the same path a fix supplied by the caller takes.
            acceptLocation(new ZallenoLocationSample(
                    new ZallenoLatLng(value.getLatitude(), value.getLongitude()),
                    value.getAccuracy(),
                    value.hasSpeed() ? value.getSpeed() : Float.NaN,
                    value.hasBearing() ? value.getBearing() : Float.NaN,
                    value.getTime(),
                    value.getSpeedAccuracy(),
                    value.getBearingAccuracy(),
                    value.isMock()
            ));
        });
        navi.setNaviListener(new ZallenoNavi.Listener() {
            @Override
            public void onLocationDiagnostic(
                    ZallenoLocationSample raw,
                    RoadNetworkMatcher.Result match,
                    NavigationSession.Info value
            ) {
                diagnostics.match(raw, match, value);
            }

            @Override
            public void onNaviInfoUpdate(NavigationSession.Info value) {
                // Saves the journey at most once every ten seconds, and only while the location is
                // reliable, so an unreliable fix is not stored as a resume point.
                info = value;
                if (value.locationReliable && android.os.SystemClock.elapsedRealtime()
                        - lastCheckpointWrite >= 10_000L) {
                    saveJourney();
                }
                if (trafficEvents != null) {
                    trafficEvents.update(route, value);
                }
                ZallenoNavigationProgress progress = getJourneyProgress();
                // A road block takes priority in the status text. Otherwise the status shows the
                // instruction and the remaining metres rounded to a whole number, counting the
                // second leg when there is one.
                status = navi.isRoadBlocked()
                        ? "前方封路，请勿驶入，正在寻找可通行路线"
                        : progress.getInstruction() + " · 剩余 "
                        + Math.round(progress.getRemainingMeters()) + " 米";
                if (LocationDiagnostics.isEnabled()) {
                    LocationDiagnostics.record("导航计算",
                            "fixTime=" + value.getLocationTime()
                                    + " reliable=" + value.locationReliable
                                    + " direction=" + value.directionConfirmed
                                    + " speedKph=" + value.getDisplaySpeedKph()
                                    + " " + status);
                }
                changed();
            }

            @Override
            public void onCalculateRouteSuccess(ZallenoRoute value) {
                cancelOfflineCorridor();
                savedCheckpoint = null;
                info = null;
                route = value;
                status = "线路已修改";
                prepared = PreparedNavigation.load(
                        NavigationForegroundService.this,
                        preparedServer,
                        preparedDataset,
                        value
                );
                if (value == offlineCalculatedRoute) {
                    networkPolicy.failed();
                    offlineContinuation = true;
                } else {
                    networkPolicy.acceptedOnline(android.os.SystemClock.elapsedRealtime());
                    offlineContinuation = false;
                }
                // With no cached snapshot for a route planned online, a new snapshot is built
                // using the client's pinned dataset version. This lets the new route be saved and
                // used for offline continuation.
                if (prepared == null && onlinePlanner != null) {
                    prepared = new PreparedNavigation.Snapshot(
                            value,
                            preparedServer,
                            preparedDataset,
                            client.getPinnedDatasetVersion(),
                            name,
                            System.currentTimeMillis()
                    );
                }
                if (prepared != null) {
                    // The snapshot is saved as current only outside an approach leg, so the
                    // approach route never replaces the stored main route.
                    savePreparedRoute(prepared, continuationRoute == null);
                }
                diagnostics.state("route-source",
                        value == offlineCalculatedRoute ? "offline" : "online");
                saveJourney();
                prepareOfflineGraph();
                prepareOfflineCorridor();
                changed();
            }

            @Override
            public void onCalculateRouteFailure(String error) {
                // The failure message says whether the old route is kept, based on whether the
                // prepared route can still carry the journey.
                status = canContinuePrepared()
                        ? "重新规划未完成：" + error + "；原路线仍保留"
                        : "重新规划失败：" + error;
                onNavigationError("REROUTE_FAILED", error);
                changed();
            }

            @Override
            public void onRecalculateRequested() {
                status = "正在重新规划线路";
                changed();
            }

            @Override
            public void onArriveDestination(NavigationSession.DestinationSide side) {
                // Arriving at the end of an approach leg starts the second leg instead of
                // finishing. A failure to start it ends the journey.
                if (continuationRoute != null) {
                    try {
                        continueFromStart();
                    } catch (RuntimeException error) {
                        failNavigation("NAVIGATION_START_FAILED",
                                "导航启动失败：" + error.getMessage());
                    }
                    return;
                }
                // Final arrival stops downloads, location and the resume record at once. The
                // service itself stops 15 seconds later, so the arrival state stays visible until
                // then.
                cancelOfflineGraph();
                cancelOfflineCorridor();
                InterruptedNavigation.clear(NavigationForegroundService.this);
                location.stopLocation();
                onJourneyFinished("arrived");
                status = "已到达目的地";
                changed();
                main.postDelayed(arrivalStop, 15_000);
            }

            @Override
            public void onSpeechDiagnostic(
                    String type,
                    String text,
                    int cueId,
                    String reason,
                    NavigationDriveState.Frame frame,
                    Double remaining,
                    Map<String, Double> metrics
            ) {
                if (trafficEvents != null) {
                    trafficEvents.speech(type, text, metrics);
                }
                LocationDiagnostics.record("播报 " + type,
                        "cue=" + cueId + " " + text + " " + reason + " " + metrics);
                NavigationForegroundService.this.onDiagnostic(
                        type, text, cueId, reason, frame, remaining, metrics);
                // Posted to the main thread, since this callback may not run on it, so the record
                // is saved after speech finishes.
                if ("finished".equals(type)) {
                    main.post(() -> saveJourney());
                }
            }

            @Override
            public void onGuidancePlanAmended(NavigationSpeechPlan plan) {
                NavigationForegroundService.this.onGuidanceAmended(plan);
            }
        });
        // A partial wake lock keeps the CPU running while the screen is off. Disabling reference
        // counting lets `renewWake` call `acquire` again and again without piling up holds.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        getPackageName() + ":navigation");
        wakeLock.setReferenceCounted(false);
        connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            try {
                // From Android N the callback follows the system default network. Older versions
                // listen for any network with internet capability.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    connectivity.registerDefaultNetworkCallback(networkCallback);
                } else {
                    connectivity.registerNetworkCallback(
                            new NetworkRequest.Builder()
                                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                    .build(),
                            networkCallback);
                }
                // Recorded so that `onDestroy` unregisters only a callback that was actually
                // registered. A missing permission leaves it unregistered and silently skips
                // network events.
                networkCallbackRegistered = true;
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * Subclasses can override this to supply their own location client, for example to feed
     * recorded fixes.
     */
    protected ZallenoLocationClient createLocationClient() {
        return new ZallenoLocationClient(getApplicationContext());
    }

    /**
     * Each `prepare` builds a new client through this method and closes the previous one.
     */
    protected SdkClient createSdkClient(String server, String dataset) {
        return AndroidSdkClient.create(this, server, dataset, language);
    }

    /**
     * Called from `beginPreparedJourney` each time a leg starts, before `navi` starts guiding.
     */
    protected void onJourneyStarted(String name, ZallenoRoute route) {
    }

    /**
     * Called on final arrival and again from every `stopNavi`, with reasons "arrived" and
     * "stopped".
     */
    protected void onJourneyFinished(String reason) {
    }

    protected void onNavigationError(String code, String message) {
    }

    /**
     * The journey is stopped before the error is reported, so the hook sees the service already
     * out of the foreground.
     */
    private void failNavigation(String code, String message) {
        stopNavi(message);
        onNavigationError(code, message);
    }

    protected void onRawLocation(
            ZallenoLocationSample location,
            ZallenoRoute route
    ) {
    }

    protected void onDiagnostic(
            String type,
            String text,
            int cueId,
            Map<String, Double> metrics
    ) {
    }

    protected void onGuidanceAmended(NavigationSpeechPlan plan) {
    }

    /**
     * By default only the shorter overload is called, so subclasses can override whichever one
     * they need.
     */
    protected void onDiagnostic(
            String type,
            String text,
            int cueId,
            String reason,
            NavigationDriveState.Frame frame,
            Double remaining,
            Map<String, Double> metrics
    ) {
        onDiagnostic(type, text, cueId, metrics);
    }

    /**
     * Public entry points must be called on the main thread of a service that has not been
     * destroyed, because none of the state is synchronized.
     */
    private void check() {
        if (closed || Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Use attached service on main thread");
        }
    }

    /**
     * Resets every per-journey field, closes the previous client, preloader and traffic monitor,
     * and loads any cached snapshot for this route. Raising the epoch first invalidates callbacks
     * from an earlier journey that are still pending. Only the network policy learns whether a
     * cached route exists.
     */
    public void prepare(
            String server,
            String dataset,
            ZallenoRoute value,
            ZallenoLatLng end,
            String destinationName,
            ZallenoLocationSample initial,
            ZallenoNavi.RouteProvider provider
    ) {
        check();
        requireAvailableJourney();
        if (foreground || startRequested) {
            throw new IllegalStateException("Stop existing journey first");
        }
        // Checked before any state changes, so an invalid route or a null provider leaves the
        // previous preparation as it was.
        NavigationSession.validate(value, end);
        Objects.requireNonNull(provider);

        continuationRoute = null;
        continuationDestination = null;
        continuationEntrance = null;
        continuationLocked = false;
        cancelOfflineGraph();
        cancelOfflineCorridor();
        epoch++;
        savedCheckpoint = null;
        lastCheckpointWrite = 0;
        offlineJourneyUntil = 0L;
        authorizationInFlight = false;
        if (verification != null) {
            verification.cancel(true);
        }
        verification = null;
        onlinePlanner = null;
        offlineCalculatedRoute = null;
        if (trafficEvents != null) {
            trafficEvents.close();
            trafficEvents = null;
        }
        if (roadPreloader != null) {
            roadPreloader.close();
        }
        if (client != null) {
            client.close();
        }
        client = createSdkClient(server, dataset);
        roadPreloader = new RoadPreloader(client);
        navi.setRouteProvider(Objects.requireNonNull(provider));
        navi.setNaviPath(value, end);
        route = value;
        destination = end;
        name = destinationName;
        fix = initial;
        info = null;
        status = "路线已准备";
        preparedServer = server;
        preparedDataset = dataset;
        prepared = PreparedNavigation.load(this, server, dataset, value);
        offlineContinuation = false;
        journeyEntrance = null;
        networkPolicy.reset(prepared != null);
        // An initial fix lets `navi` place the vehicle on the route before the journey starts.
        if (initial != null) {
            navi.updateNaviLocation(initial);
        }
        changed();
    }

    /**
     * The temporary provider throws until `configureOnline` replaces it with the online planner a
     * few lines later.
     */
    public void prepareOnline(
            String server,
            String dataset,
            ZallenoRoute value,
            ZallenoLatLng end,
            String destinationName,
            ZallenoLocationSample initial,
            String preference,
            Long entrance,
            String datasetVersion
    ) {
        prepare(server, dataset, value, end, destinationName, initial, (from, to, heading) -> {
            throw new IllegalStateException("Online planner not ready");
        });
        configureOnline(
                server,
                dataset,
                value,
                destinationName,
                preference,
                entrance,
                datasetVersion
        );
    }

    /**
     * Sets up an approach route to the selected route's start, with the selected route kept as the
     * second leg. The approach leg is planned with no entrance, while the given entrance and lock
     * flag are kept for the second leg.
     */
    public void prepareOnlineThroughStart(
            String server,
            String dataset,
            ZallenoRoute approach,
            ZallenoLatLng start,
            ZallenoRoute selected,
            ZallenoLatLng end,
            String destinationName,
            ZallenoLocationSample initial,
            String preference,
            Long entrance,
            String datasetVersion,
            boolean selectedLocked
    ) {
        // The second leg is checked here, before `prepare` clears the current preparation.
        NavigationSession.validate(selected, end);
        prepare(server, dataset, approach, start, destinationName, initial,
                (from, to, heading) -> {
                    throw new IllegalStateException("Online planner not ready");
                });
        continuationRoute = selected;
        continuationDestination = end;
        continuationEntrance = entrance;
        continuationLocked = selectedLocked;
        configureOnline(
                server,
                dataset,
                approach,
                destinationName,
                preference,
                null,
                datasetVersion
        );
    }

    /**
     * Attaches the online services to the current leg. It pins the dataset version, rebuilds the
     * prepared snapshot if its destination name or version differs, starts a traffic monitor and
     * installs a route provider that plans online first.
     */
    private void configureOnline(
            String server,
            String dataset,
            ZallenoRoute value,
            String destinationName,
            String preference,
            Long entrance,
            String datasetVersion
    ) {
        journeyEntrance = entrance;
        journeyPolicy = preference;
        client.pinDatasetVersion(datasetVersion);
        if (prepared == null
                || !java.util.Objects.equals(prepared.name, destinationName)
                || !java.util.Objects.equals(prepared.version, datasetVersion)) {
            // A rebuilt snapshot keeps the previous `savedAt`, so changing the name or version
            // does not extend how long it stays usable. Trailing slashes are removed from the
            // server, so "host/api//" becomes "host/api", matching the comparison in
            // `canContinuePrepared`.
            long savedAt = prepared == null
                    ? System.currentTimeMillis() : prepared.savedAt;
            prepared = new PreparedNavigation.Snapshot(
                    value,
                    server.replaceAll("/+$", ""),
                    dataset,
                    datasetVersion,
                    destinationName,
                    savedAt
            );
            savePreparedRoute(prepared, continuationRoute == null);
        }
        networkPolicy.reset(true);
        if (trafficEvents != null) {
            trafficEvents.close();
        }
        // The traffic monitor runs through the `navi` road-block handling. Its unavailable and
        // available callbacks switch the journey between offline and online mode.
        trafficEvents = new TrafficEventMonitor(client, new TrafficEventMonitor.Listener() {
            @Override
            public boolean blocked() {
                return navi.isRoadBlocked();
            }

            @Override
            public boolean construction() {
                return navi.announceConstruction();
            }

            @Override
            public void closure() {
                navi.avoidClosedRoad();
            }

            @Override
            public void unavailable() {
                networkUnavailable();
                status = "道路提醒更新失败，请留意现场路况";
                changed();
            }

            @Override
            public void available() {
                networkPolicy.received(android.os.SystemClock.elapsedRealtime());
                offlineContinuation = false;
            }
        });
        // The client and epoch are captured so that the provider keeps using this journey's
        // client, and posts nothing once a later journey has begun.
        SdkClient journeyClient = client;
        OnlineNavigationService planner = new OnlineNavigationService(journeyClient);
        onlinePlanner = planner;
        long journeyEpoch = epoch;
        navi.setRouteProvider((from, to, heading) -> {
            try {
                if (!hasOnlineTransport()) {
                    throw new IllegalStateException("网络不可用", new IOException("Offline"));
                }
                return planner.calculate(
                        from, to, heading, journeyPolicy, null, entrance, 10_000L);
            } catch (IllegalStateException online) {
                // Only failures that `allowsFallback` accepts count as network failures. Any other
                // planner error is thrown as it is.
                boolean network = OfflineGraphCache.allowsFallback(online);
                if (network) {
                    main.post(() -> {
                        if (foreground && epoch == journeyEpoch) {
                            networkUnavailable();
                        }
                    });
                }
                // Offline rerouting is skipped when a road is blocked, when an entrance is fixed,
                // or when the client does not use WGS84 coordinates. In those cases the online
                // error is thrown again.
                if (!network || navi.isRoadBlocked() || entrance != null
                        || journeyClient.getCoordinateMode().system
                        != CoordinateMode.System.WGS84) {
                    throw online;
                }
                try {
                    // The offline graph is opened for each coverage area that `routeFromCoverage`
                    // picks from the current and prepared routes. The result is checked against
                    // the destination before it is marked as the offline route.
                    ZallenoRoute planned = OfflineGraphCache.routeFromCoverage(
                            route,
                            value,
                            coverage -> new OfflineGraphCache(
                                    getApplicationContext(),
                                    server,
                                    dataset,
                                    journeyClient.getPinnedDatasetVersion(),
                                    coverage
                            ).route(from, to, heading)
                    );
                    NavigationSession.validate(planned, to);
                    offlineCalculatedRoute = planned;
                    return planned;
                } catch (Exception offline) {
                    throw new IllegalStateException(
                            "离线重算暂不可用：" + offline.getMessage(), offline);
                }
            }
        });
        navi.setNaviPath(value, destination);
    }

    /**
     * Writes the snapshot on the verification worker to keep disk I/O off the main thread. A
     * failed write is only logged, and the journey goes on.
     */
    private void savePreparedRoute(
            PreparedNavigation.Snapshot snapshot,
            boolean current
    ) {
        verificationWorker.execute(() -> {
            try {
                PreparedNavigation.save(
                        getApplicationContext(),
                        snapshot.server,
                        snapshot.dataset,
                        snapshot.version,
                        snapshot.name,
                        snapshot.route,
                        current
                );
            } catch (Exception error) {
                Log.w("NavigationService", "Route cache save failed", error);
            }
        });
    }

    /**
     * Turns the second leg into the current route once the approach leg arrives. It clears all
     * state for the approach leg, reloads the snapshot for the new route, sets up the online
     * services with the second leg's entrance and starts guiding again.
     */
    private void continueFromStart() {
        ZallenoRoute next = continuationRoute;
        Long entrance = continuationEntrance;
        route = next;
        destination = continuationDestination;
        continuationRoute = null;
        continuationDestination = null;
        continuationEntrance = null;
        cancelOfflineGraph();
        cancelOfflineCorridor();
        if (verification != null) {
            verification.cancel(true);
        }
        verification = null;
        savedCheckpoint = null;
        info = null;
        prepared = PreparedNavigation.load(
                this,
                preparedServer,
                preparedDataset,
                next
        );
        configureOnline(
                preparedServer,
                preparedDataset,
                next,
                name,
                journeyPolicy,
                entrance,
                client.getPinnedDatasetVersion()
        );
        navi.setRouteSelectionLocked(continuationLocked);
        status = "已到达起点，继续导航";
        navi.startNavi();
        saveJourney();
        prepareOfflineGraph();
        prepareOfflineCorridor();
        changed();
    }

    public void setRouteSelectionLocked(boolean locked) {
        check();
        navi.setRouteSelectionLocked(locked);
    }

    public boolean isRouteSelectionLocked() {
        check();
        return navi.isRouteSelectionLocked();
    }

    /**
     * Ignored during an approach leg. The preference must be valid before any state changes. Any
     * running online check is cancelled, so it cannot override the route chosen here.
     */
    public void selectRoute(ZallenoRoute value, String preference) {
        check();
        if (!foreground || starting) {
            throw new IllegalStateException("Navigation is not ready");
        }
        if (continuationRoute != null) {
            return;
        }
        if (!"TIME".equals(preference) && !"DISTANCE".equals(preference)) {
            throw new IllegalArgumentException("Invalid route preference");
        }
        journeyPolicy = preference;
        if (verification != null) {
            verification.cancel(true);
        }
        verification = null;
        networkPolicy.finish();
        navi.selectNaviPath(value);
    }

    /**
     * Claims the journey and sends the start intent, because a service can only enter the
     * foreground from `onStartCommand`. On Android O and later the service must call
     * `startForeground` soon after this. If sending the intent fails, the claim is undone and the
     * error is passed on.
     */
    public void startNavi() {
        check();
        if (foreground || startRequested) {
            return;
        }
        requireAvailableJourney();
        if (route == null || client == null) {
            throw new IllegalStateException("Prepare route first");
        }
        activeJourney = this;
        startRequested = true;
        try {
            Intent intent = new Intent(this, getClass())
                    .setAction(START)
                    .putExtra("journeyEpoch", epoch);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } catch (RuntimeException error) {
            startRequested = false;
            if (activeJourney == this) {
                activeJourney = null;
            }
            throw error;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * A null intent, as delivered after the system restarts the service, stops it just like an
     * explicit stop. A start whose epoch no longer matches stops only that start request. The
     * return value is `START_NOT_STICKY` in every case.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopNavi();
        } else if (START.equals(intent.getAction()) && !foreground) {
            if (intent.getLongExtra("journeyEpoch", -1) != epoch) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            try {
                requireAvailableJourney();
                activeJourney = this;
                startRequested = false;
                if (live != null) {
                    live.ensureChannel(language);
                }
                status = "正在启动导航";
                // From Android Q the location foreground type is declared, which background
                // location use requires.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                            ID,
                            notification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    );
                } else {
                    startForeground(ID, notification());
                }
                foreground = true;
                starting = true;
                lastLocationError = 0;
                main.post(renewWake);
                networkPolicy.reset(canContinuePrepared());
                runtimeAt = android.os.SystemClock.uptimeMillis();
                runtimeCpu = Debug.threadCpuTimeNanos() / 1_000_000L;
                runtimeProcessCpu = android.os.Process.getElapsedCpuTime();
                main.postDelayed(runtimePulse, 5_000);
                location.startLocation();
                main.postDelayed(startupDeadline, 30_000);
                diagnostics.state("starting", status);
                changed();
                // This check comes after entering the foreground, so a failure still goes through
                // `failNavigation` and removes the foreground notification.
                if (client == null || route == null) {
                    throw new IllegalStateException("请重新选择路线开始导航");
                }
                // With a usable prepared route, guidance starts at once and authorization renews
                // the lease in the background. Without one, guidance waits for a successful
                // authorization.
                if (canContinuePrepared()) {
                    offlineContinuation = true;
                    beginPreparedJourney();
                    authorize(false);
                } else {
                    authorize(true);
                }
            } catch (RuntimeException error) {
                failNavigation("NAVIGATION_START_FAILED",
                        "无法启动后台导航：" + error.getMessage());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Sends the "bootstrap" request to check that the key allows navigation and to set up the
     * lease. Only one request runs at a time, and a reply is dropped if the epoch or client has
     * changed since it was sent.
     */
    private void authorize(boolean start) {
        if (!foreground || client == null || authorizationInFlight) {
            return;
        }
        authorizationInFlight = true;
        long request = epoch;
        SdkClient current = client;
        current.execute(
                task -> current.request(
                        "bootstrap",
                        Collections.emptyMap(),
                        null,
                        task
                ),
                (response, error) -> {
                    if (closed || !foreground || request != epoch || current != client) {
                        return;
                    }
                    authorizationInFlight = false;
                    if (error != null) {
                        // With a network error and a prepared route that can still be used, the
                        // journey goes on offline and tries to renew every 30 seconds.
                        if (!error.isAuthorizationFailure() && canContinuePrepared()) {
                            networkUnavailable();
                            if (start) {
                                beginPreparedJourney();
                            }
                            main.removeCallbacks(expireLease);
                            main.removeCallbacks(checkLease);
                            main.postDelayed(checkLease, 30_000);
                            changed();
                            return;
                        }
                        // A network error while renewing, with time still left on the lease, is
                        // retried after 15 seconds and changes nothing else.
                        if (!start && !error.isAuthorizationFailure()
                                && android.os.SystemClock.elapsedRealtime() < leaseDeadline) {
                            main.postDelayed(checkLease, 15_000);
                            return;
                        }
                        // An authorization refusal also revokes the cached prepared routes for
                        // this server and dataset, so they cannot be used to continue offline
                        // later.
                        if (error.isAuthorizationFailure()) {
                            prepared = null;
                            PreparedNavigation.revoke(
                                    this, preparedServer, preparedDataset);
                        }
                        if (error.isAuthorizationFailure()) {
                            failNavigation("NAVIGATION_AUTHORIZATION", "导航授权已失效，请联系管理员");
                        } else {
                            failNavigation("NAVIGATION_NETWORK",
                                    "网络暂不可用，且没有有效的缓存路线，请联网重新规划");
                        }
                        return;
                    }
                    // The reply must list "navigation" among its capabilities. A missing or empty
                    // array counts as not allowed.
                    JSONArray capabilities = response.optJSONArray("capabilities");
                    boolean allowed = false;
                    if (capabilities != null) {
                        for (int index = 0; index < capabilities.length(); index++) {
                            if ("navigation".equals(capabilities.optString(index))) {
                                allowed = true;
                            }
                        }
                    }
                    if (!allowed) {
                        prepared = null;
                        PreparedNavigation.revoke(this, preparedServer, preparedDataset);
                        failNavigation("NAVIGATION_AUTHORIZATION", "Key 未开通导航权限");
                        return;
                    }
                    offlineContinuation = false;
                    networkPolicy.received(android.os.SystemClock.elapsedRealtime());
                    // The lease lasts at most five minutes. For example, with three minutes until
                    // expiry, `expireLease` fires after 180 s and renewal is tried after min(60 s,
                    // 180 − 25 s), which is 60 s. With 20 s left, 20 − 25 is negative, so renewal
                    // is tried after one second.
                    long remaining = Math.max(0, Math.min(
                            5L * 60L * 1000L,
                            current.authorizationExpiresAtMillis()
                                    - System.currentTimeMillis()));
                    leaseDeadline = android.os.SystemClock.elapsedRealtime() + remaining;
                    main.removeCallbacks(expireLease);
                    main.postDelayed(expireLease, Math.max(
                            1L, leaseDeadline - android.os.SystemClock.elapsedRealtime()));
                    if (start) {
                        beginPreparedJourney();
                    }
                    main.removeCallbacks(checkLease);
                    main.postDelayed(checkLease, Math.max(
                            1_000L,
                            Math.min(
                                    60_000L,
                                    leaseDeadline
                                            - android.os.SystemClock.elapsedRealtime()
                                            - 25_000L)));
                }
        );
    }

    /**
     * Marks the journey as offline in both the displayed status and the network policy, which then
     * decides when online checks resume.
     */
    private void networkUnavailable() {
        offlineContinuation = true;
        networkPolicy.failed();
    }

    /**
     * Called from each runtime pulse. When the policy allows it and `navi` can take one, it plans
     * the remaining route online and compares it with the current one on the worker thread. `navi`
     * decides on the main thread whether to accept the result.
     */
    private void maybeVerifyOnlineRoute() {
        long now = android.os.SystemClock.elapsedRealtime();
        if (!foreground || starting || onlinePlanner == null
                || !networkPolicy.shouldCheck(now) || !navi.canVerifyOnlineRoute()) return;
        long currentEpoch = epoch;
        long ticket = networkPolicy.begin(now);
        ZallenoRoute expected = route;
        ZallenoLatLng end = destination;
        ZallenoLocationSample origin = fix;
        OnlineNavigationService planner = onlinePlanner;
        Long entrance = journeyEntrance;
        String selectedPolicy = journeyPolicy; String server = preparedServer; String dataset = preparedDataset;
        String version = client.getPinnedDatasetVersion(); String destinationName = name;
        // A heading is sent only when the fix is moving at 1.2 m/s or faster and has a bearing,
        // because a bearing taken at lower speed is left out.
        Float heading = origin.hasBearing() && origin.hasSpeed() && origin.getSpeedMetersPerSecond() >= 1.2f
                ? origin.getBearingDegrees() : null;
        diagnostics.state("online-check", "后台核对当前路线，保留原导航");
        verification = verificationWorker.submit(() -> {
            try {
                ZallenoRoute candidate = planner.calculate(
                        origin.getLocation(), end,
                        heading,
                        selectedPolicy, null, entrance, 5_000L);
                NavigationSession.validate(candidate, end);
                boolean equivalent = OnlineRouteComparison.sameRemainingGuidance(expected, candidate);
                main.post(() -> {
                    if (closed || !foreground || epoch != currentEpoch) return;
                    // `finish` runs even when the ticket is stale, so the policy's checking state
                    // is released however the result turns out.
                    boolean valid = networkPolicy.stillCurrent(ticket);
                    networkPolicy.finish(); verification = null;
                    if (!valid || route != expected) return;
                    // With a locked route selection, only a return to online service is confirmed
                    // and the candidate route is ignored. Otherwise `navi` may take the candidate,
                    // and equivalence lets it keep the current speech progress.
                    boolean accepted = navi.isRouteSelectionLocked()
                            ? navi.confirmOnlineRecovery(expected, origin)
                            : navi.acceptOnlineRoute(expected, candidate, origin, equivalent);
                    if (accepted) {
                        networkPolicy.acceptedOnline(android.os.SystemClock.elapsedRealtime());
                        offlineContinuation = false;
                        diagnostics.state("online-check", equivalent
                                ? "联网核对一致，保留当前播报进度"
                                : "联网路线有变化，保留当前选定路线和播报进度");
                        changed();
                    } else {
                        diagnostics.state("online-check", "接近路口、语音忙或定位变化，稍后重新核对");
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (closed || !foreground || epoch != currentEpoch) return;
                    boolean current = networkPolicy.stillCurrent(ticket);
                    networkPolicy.finish(); verification = null;
                    if (!current || route != expected) return;
                    // The whole cause chain is searched for the SDK's rejection. An authorization
                    // refusal ends the journey and revokes the cache. A road-closed code makes
                    // `navi` avoid the closed road instead of marking the journey offline.
                    for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                        if (cause instanceof SdkException) {
                            SdkException rejection = (SdkException) cause;
                            if (rejection.isAuthorizationFailure()) {
                                prepared = null; PreparedNavigation.revoke(this, preparedServer, preparedDataset);
                                failNavigation("NAVIGATION_AUTHORIZATION", "导航授权已被拒绝，请联网检查授权");
                                return;
                            }
                            if ("ROAD_CLOSED".equals(rejection.getCode())) {
                                navi.avoidClosedRoad();
                                return;
                            }
                        }
                    }
                    if (OfflineGraphCache.allowsFallback(error)) {
                        networkUnavailable();
                    }
                    diagnostics.state("online-check", "核对未完成，保留当前路线");
                    changed();
                });
            }
        });
    }

    /**
     * True when the prepared snapshot is still usable. Once the journey is running, it is also
     * true within the 24-hour offline window, as long as the server and dataset still match, with
     * trailing slashes removed before comparing.
     */
    private boolean canContinuePrepared() {
        return prepared != null && (prepared.usable(
                preparedServer, preparedDataset, System.currentTimeMillis())
                || foreground && !starting
                && android.os.SystemClock.elapsedRealtime() < offlineJourneyUntil
                && prepared.server.equals(preparedServer.replaceAll("/+$", ""))
                && prepared.dataset.equals(preparedDataset));
    }

    /**
     * Finishes the start exactly once per start, since `starting` guards it, whether
     * authorization, the offline path or the second leg calls it. The 24-hour offline window is
     * opened only if the snapshot is usable at this moment.
     */
    private void beginPreparedJourney() {
        if (!starting) {
            return;
        }
        try {
            main.removeCallbacks(startupDeadline);
            if (prepared != null
                    && prepared.usable(
                            preparedServer, preparedDataset, System.currentTimeMillis())) {
                offlineJourneyUntil = android.os.SystemClock.elapsedRealtime()
                        + 24L * 60L * 60L * 1_000L;
            }
            starting = false;
            onJourneyStarted(name, route);
            diagnostics.route(route);
            // Checked after the start hook because the hook may have stopped the journey.
            if (!foreground) {
                return;
            }
            navi.startNavi(continuationRoute == null);
            saveJourney();
            prepareOfflineGraph();
            prepareOfflineCorridor();
            diagnostics.state("running", status);
            changed();
        } catch (RuntimeException failure) {
            failNavigation("NAVIGATION_START_FAILED",
                    "导航启动失败：" + failure.getMessage());
        }
    }

    /**
     * Rejects fixes more than five seconds in the future and any fix not newer than the last one.
     * The second check also drops a fix repeated with the same timestamp.
     */
    public void acceptLocation(ZallenoLocationSample value) {
        check();
        if (!foreground || value == null || value.getLocation() == null
                || value.getRecordedAtMillis() > System.currentTimeMillis() + 5_000L) {
            return;
        }
        if (fix != null && value.getRecordedAtMillis() <= fix.getRecordedAtMillis()) {
            return;
        }
        fix = value;
        if (!starting) {
            onRawLocation(value, route);
            // Roads returned by the preloader go to `navi` only if the journey is still in the
            // foreground and no error occurred.
            if (roadPreloader != null) {
                roadPreloader.update(value.getLocation(), (roads, error) -> {
                    if (foreground && error == null) {
                        navi.setMatchingRoadData(roads);
                    }
                });
            }
        }
        navi.updateNaviLocation(value);
        changed();
    }

    /**
     * The new observer is called at once with the current state, so it does not need a separate
     * first read.
     */
    public void observe(Observer value) {
        check();
        observers.add(value);
        value.onChanged(this);
    }

    public void detach(Observer value) {
        observers.remove(value);
    }

    /**
     * Also true in the gap between `startNavi` and `onStartCommand`, and during the start before
     * `navi` itself reports navigating.
     */
    public boolean isNavigating() {
        return startRequested || foreground && (starting || navi.isNavigating());
    }

    public boolean isForeground() {
        return foreground;
    }

    public ZallenoRoute getRoute() {
        return route;
    }

    public ZallenoRoute getContinuationRoute() {
        return continuationRoute;
    }

    /**
     * During an approach leg this returns the second leg's destination, not the start point that
     * `destination` holds.
     */
    public ZallenoLatLng getFinalDestination() {
        return continuationRoute == null ? destination : continuationDestination;
    }

    /**
     * Adds the second leg to approach-leg progress. For example, 800 m left on the approach plus a
     * 12,000 m second leg gives 12,800 m. Arrival at the start is shown as an instruction, and the
     * arrived flag is always false.
     */
    public ZallenoNavigationProgress getJourneyProgress() {
        if (info == null) {
            return null;
        }
        ZallenoNavigationProgress leg = info.progress;
        if (continuationRoute == null) {
            return leg;
        }
        return new ZallenoNavigationProgress(
                leg.getLocation(),
                leg.getRemainingMeters() + continuationRoute.getDistanceMeters(),
                leg.getRemainingSeconds() + continuationRoute.getDurationSeconds(),
                leg.hasArrived() ? "已到达起点，继续导航" : leg.getInstruction(),
                leg.getDistanceToManeuverMeters(),
                leg.isOffRoute(),
                leg.isApproachingStart(),
                false,
                leg.getManeuverIndex()
        );
    }

    /**
     * Public form of the guidance amendment. It succeeds only for the current route while in the
     * foreground. When `navi` accepts, the snapshot for the enriched route replaces `prepared` if
     * the cache has one, and the journey is saved again.
     */
    public boolean amendGuidance(
            ZallenoRoute expected,
            NavigationSpeechPlan plan
    ) {
        check();
        boolean accepted = foreground
                && route == expected
                && navi.amendGuidance(expected, plan);
        if (accepted) {
            PreparedNavigation.Snapshot enriched = PreparedNavigation.load(
                    this,
                    preparedServer,
                    preparedDataset,
                    plan.route
            );
            if (enriched != null) {
                prepared = enriched;
                saveJourney();
            }
        }
        return accepted;
    }

    public ZallenoLatLng getDestination() {
        return destination;
    }

    public ZallenoLocationSample getLastLocation() {
        return fix;
    }

    public double getAssistedBearing() {
        check();
        return location.getAssistedBearing();
    }

    public void setMatchingRoadData(List<ZallenoRoad> roads) {
        check();
        navi.setMatchingRoadData(roads);
    }

    public File getLocationDiagnosticDirectory() {
        return diagnostics.directory();
    }

    public NavigationSession.Info getInfo() {
        return info;
    }

    public String getDestinationName() {
        return name;
    }

    public NavigationNetworkPolicy.Mode getNavigationMode() {
        return networkPolicy.mode();
    }

    /**
     * With silent preparation, the status is shown as it is. Otherwise it adds an offline notice,
     * or the online or checking state and the traffic monitor status.
     */
    public String getStatus() {
        if (silentOfflinePreparation) {
            return status;
        }
        return offlineContinuation
                ? status + " · 离线模式，使用已缓存路线，实时路况待联网更新"
                : status + (onlinePlanner == null ? ""
                        : networkPolicy.mode() == NavigationNetworkPolicy.Mode.CHECKING
                                ? " · 已联网，正在核对路线" : " · 在线导航")
                        + (trafficEvents == null
                        ? "" : " · " + trafficEvents.status());
    }

    /**
     * Returns an empty array when no traffic monitor is running.
     */
    public JSONArray getTrafficEvents() {
        check();
        return trafficEvents == null ? new JSONArray() : trafficEvents.events();
    }

    public boolean isRoadBlocked() {
        return navi.isRoadBlocked();
    }

    public boolean isVoiceEnabled() {
        return navi.isVoiceEnabled();
    }

    /**
     * The voice flag is part of the saved record, so changing it saves the journey.
     */
    public void setVoiceEnabled(boolean enabled) {
        check();
        navi.setVoiceEnabled(enabled);
        saveJourney();
        changed();
    }

    public void stopNavi() {
        stopNavi("导航已结束");
    }

    /**
     * Tears down the journey in order: claim and downloads, resume record, flags and epoch,
     * verification, traffic monitor, every pending handler callback, location, guidance, hook,
     * wake lock and foreground state. Calling it again is harmless, apart from the repeated hook
     * and status update.
     */
    private void stopNavi(String message) {
        if (closed) return;
        boolean ownsJourney = activeJourney == this;
        boolean wasForeground = foreground;
        if (ownsJourney) activeJourney = null;
        startRequested = false;
        cancelOfflineGraph();
        cancelOfflineCorridor();
        // The resume record is kept when the stop comes from `onDestroy`, so the journey can be
        // restored after the process is killed.
        if (!destroying && ownsJourney) InterruptedNavigation.clear(this);
        if (foreground) diagnostics.state("stopped", message);
        epoch++; starting = false; foreground = false;
        if (live != null) live.hide();
        authorizationInFlight = false;
        if (verification != null) verification.cancel(true);
        verification = null; networkPolicy.finish();
        if (trafficEvents != null) { trafficEvents.close(); trafficEvents = null; }
        main.removeCallbacksAndMessages(null);
        if (location != null) location.stopLocation();
        if (navi != null) navi.stopNavi();
        onJourneyFinished("stopped");
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wasForeground) { stopForeground(true); }
        // The final message is set after `foreground` becomes false, so observers get it but the
        // live card is not updated again.
        stopSelf(); status = message; changed();
    }

    /**
     * Calls made off the main thread or after destruction are ignored instead of throwing like
     * `check`.
     */
    public void setHostVisible(boolean visible) {
        if (closed || Looper.myLooper() != Looper.getMainLooper()) return;
        hostVisible = visible;
        if (foreground && live != null) live.syncOverlay(currentCard(), hostVisible);
    }

    /**
     * The road-block text takes the place of the status on the card, and a muted voice is shown as
     * paused.
     */
    private NavigationLiveCard currentCard() {
        boolean voicePaused = navi != null && !navi.isVoiceEnabled();
        String blocked = navi != null && navi.isRoadBlocked()
                ? "前方封路，请勿驶入，正在寻找可通行路线" : null;
        return NavigationLiveCard.from(
                language,
                getJourneyProgress(),
                blocked != null ? blocked : status,
                voicePaused);
    }

    /**
     * The overlay is updated on every change. A system notification is posted only when the card
     * signature differs from the last one posted and at least one second has passed. Observers are
     * called from a copy of the set, so one can detach during its own callback, and a failing
     * observer does not stop the rest.
     */
    private void changed() {
        if (closed) {
            return;
        }
        if (foreground && live != null) {
            NavigationLiveCard card = currentCard();
            live.syncOverlay(card, hostVisible);
            long now = android.os.SystemClock.elapsedRealtime();
            if (!card.signature.equals(live.posted()) && now - lastNotification >= 1_000) {
                lastNotification = now;
                live.remember(card);
                try {
                    getSystemService(NotificationManager.class)
                            .notify(ID, live.notification(language, card));
                } catch (RuntimeException failure) {
                    Log.w("ZallenoNavigation", "Live card update failed", failure);
                }
            }
        }
        for (Observer value : new ArrayList<>(observers)) {
            try {
                value.onChanged(this);
            } catch (RuntimeException failure) {
                Log.w("ZallenoNavigation", "Observer failed", failure);
            }
        }
    }

    /**
     * Builds the notification for `startForeground` and records it as posted, so the one-second
     * limit in `changed` also counts this notification. If building the live card fails, a simpler
     * fallback notification is used.
     */
    private android.app.Notification notification() {
        NavigationLiveCard card = currentCard();
        if (live == null) {
            return new Notification.Builder(this)
                    .setSmallIcon(17301565)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .build();
        }
        live.remember(card);
        lastNotification = android.os.SystemClock.elapsedRealtime();
        try {
            return live.notification(language, card);
        } catch (RuntimeException failure) {
            Log.w("ZallenoNavigation", "Live card failed", failure);
            return live.fallbackNotification(language, card);
        }
    }

    /**
     * `destroying` is set before `stopNavi` so the resume record survives, and `closed` only
     * after, because `stopNavi` returns early once `closed` is true. The long-lived objects
     * created in `onCreate` are released after that.
     */
    @Override
    public void onDestroy() {
        destroying = true;
        stopNavi();
        closed = true;
        verificationWorker.shutdownNow();
        if (networkCallbackRegistered) {
            connectivity.unregisterNetworkCallback(networkCallback);
            networkCallbackRegistered = false;
        }
        if (roadPreloader != null) roadPreloader.close();
        observers.clear();
        if (location != null) location.onDestroy();
        if (navi != null) navi.close();
        if (client != null) client.close();
        super.onDestroy();
    }

    /**
     * Called on the main thread from `changed` and once more from `observe`.
     */
    public interface Observer {

        void onChanged(NavigationForegroundService journey);
    }

    /**
     * Local binding returns the service object itself, so callers use it directly on the main
     * thread.
     */
    public final class LocalBinder extends Binder {

        public NavigationForegroundService getService() {
            return NavigationForegroundService.this;
        }
    }
}
