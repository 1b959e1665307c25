/*
 * Loads map data for the camera viewport on the main thread and reports it through a Listener. In
 * REGION mode load, refresh and the corridor, deferral and offline calls are forwarded to a
 * RegionViewportLoader. Otherwise load() widens the camera box into a wanted window, schedule()
 * posts one fetch, and fetch() asks the client for the dataset version before requesting roads and
 * details (or detail tiles), which a Batch joins. A generation counter shared by every callback
 * makes stale responses drop out once load, refresh, stop or fail bumps it. fail() reports errors
 * and schedules retries, and a network callback and a 15-second tick trigger reloads while
 * started.
 */
package cn.zalleno.mapsdk.services.map;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Main-thread loader: smooths camera motion, queues one viewport, and runs one cancellable batch. */
public final class ViewportLoader implements AutoCloseable {
    /**
     * REGION selects the maps/region path, the road cache, key-by-key merging and the delegate
     * loader; FEATURES requests maps/features and concatenates the two feature arrays.
     */
    public enum Format { REGION, FEATURES }

    /**
     * Only onRoads, onComplete and onError must be implemented; this class calls onLoading,
     * onRoads, onProgress, onComplete and onError itself and never calls the offline hooks or
     * onRoadOverviewAllowed directly.
     */
    public interface Listener {
        default void onLoading() {}
        /** Paints the roads of a viewport. */
        void onRoads(JSONObject roads);
        void onComplete(JSONObject details);
        /** Progressively paints roads and partial details while detail tiles continue. */
        default void onProgress(JSONObject details) {}
        default void onOfflineMap(JSONObject startup) {}
        default void onOfflineRoads(JSONObject roads) {}
        /** Paints the startup cache and reports its view as {@code [west, south, east, north]}. */
        default void onOfflineStartup(JSONObject details, double[] viewport) {}
        default void onOfflineMapInvalidated() {}
        default void onRoadOverviewAllowed(boolean allowed) {}
        void onError(SdkException error);
    }

    private final Context context;
    private final SdkClient client;
    private final Format format;
    private final Listener listener;
    /**
     * Carries every scheduled fetch, progress repaint, live tick and network reaction on the same
     * thread that check() requires.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Non-null only in REGION mode; a null region is the test used throughout to choose the local
     * pipeline.
     */
    private final RegionViewportLoader region;
    /**
     * Detail tiles keyed by "version:tileKey", so a new dataset version never reuses an older
     * tile.
     */
    private final ViewportChunks tileCache = new ViewportChunks();
    private final ViewportRoadCache roadCache = new ViewportRoadCache();
    /**
     * Last details handed to the listener by a progress repaint or a REGION completion;
     * continueDetails builds each new progress paint on top of it.
     */
    private JSONObject renderedDetails;
    /**
     * Outstanding detail-tile requests; cancelPending cancels and clears them together.
     */
    private final List<SdkClient.Request> tileRequests = new ArrayList<>();
    private int wantedCameraZoom;
    /**
     * Exact camera box of the latest load; finish() compares it with the loaded box to decide
     * whether another fetch is needed.
     */
    private double[] visibleWanted;
    private SdkClient.Request pending;
    private SdkClient.Request detailsPending;
    /**
     * Incremented by load, refresh, stop, fetch and fail; callbacks capture the value and compare
     * it through current() to drop stale results.
     */
    private long generation;
    /**
     * Elapsed-realtime stamp of the last completed batch, used by the 2-minute reuse check in load
     * and the 15-second live refresh.
     */
    private long loadedAt;
    /**
     * Backoff exponent for transient failures, reset by new loads, refreshes, completions and
     * network recovery.
     */
    private int retries;
    private boolean active;
    private boolean closed;
    /**
     * Set by fail and refresh, cleared by finish; while set, load cannot reuse the loaded box and
     * the live tick does nothing.
     */
    private boolean failed;
    /**
     * Padded box for the next fetch, as [west, south, east, north] like loaded and inFlight.
     */
    private double[] wanted;
    private double[] loaded;
    private double[] inFlight;
    private int wantedZoom;
    private int loadedZoom;
    private int inFlightZoom;
    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback network;
    /**
     * Null until the first updateNetwork call, so the first reading after construction never
     * counts as a recovery.
     */
    private NetworkStatus lastNetwork;
    /**
     * Uptime deadline of the posted run, or Long.MAX_VALUE when none is posted; schedule uses it
     * to keep only the earliest deadline.
     */
    private long scheduledAt = Long.MAX_VALUE;
    /**
     * Uptime before which no fetch may start; set from a 429 response.
     */
    private long retryNotBefore;
    /**
     * scheduledAt is reset before fetching so a fetch that calls schedule can post a new run.
     */
    private final Runnable run = () -> { scheduledAt = Long.MAX_VALUE; fetch(); };
    private final Runnable liveTick = new Runnable() {
        @Override public void run() {
            if (!active || closed) return;
            // Periodic refresh applies only outside REGION mode, with a viewport wanted, no
            // unresolved failure, nothing in flight and the last completed load at least 15 s old.
            // The tick re-posts itself until stop() removes it.
            if (region == null && wanted != null && !failed && !hasPending()
                    && SystemClock.elapsedRealtime() - loadedAt >= 15_000) schedule(0);
            main.postDelayed(this, 15_000);
        }
    };

    /**
     * Same as the five-argument form with the offline map disabled.
     */
    public ViewportLoader(Context context, SdkClient client, Format format, Listener listener) {
        this(context, client, format, listener, false);
    }

    /**
     * Passes an empty display version.
     */
    public ViewportLoader(Context context, SdkClient client, Format format, Listener listener,
            boolean offlineMap) {
        this(context, client, format, listener, offlineMap, "");
    }

    public ViewportLoader(Context context, SdkClient client, Format format, Listener listener,
            boolean offlineMap, String displayVersion) {
        // Only the application context is kept, so this long-lived loader holds no Activity.
        this.context = context.getApplicationContext();
        this.client = Objects.requireNonNull(client);
        this.format = Objects.requireNonNull(format);
        this.listener = Objects.requireNonNull(listener);
        this.region = format == Format.REGION
                ? new RegionViewportLoader(this.context, client, listener, offlineMap, displayVersion)
                : null;
    }

    /**
     * stop() and close() skip this when already closed; every other public method throws after
     * close.
     */
    private void check() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Call viewport loader on main thread");
        if (closed) throw new IllegalStateException("Viewport loader closed");
    }

    public void setDetailCorridor(RouteDetailCorridor corridor) {
        check();
        if (region != null) region.setDetailCorridor(corridor);
    }

    public void setDetailsDeferred(boolean deferred) {
        check();
        if (region != null) region.setDetailsDeferred(deferred);
    }

    public void revokeOfflineMap() {
        check();
        if (region != null) region.revokeOfflineMap();
    }

    /**
     * Reads connectivity before start() so the delegate learns real availability; without a
     * manager readNetwork would report UNKNOWN, which counts as available.
     */
    public void restoreOfflineStartup() {
        check();
        if (region != null) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            region.setNetworkAvailable(readNetwork().available);
            region.restoreOfflineStartup();
        }
    }

    public void finishOfflineStartup(boolean displayed) {
        check();
        if (region != null) region.finishOfflineStartup(displayed);
    }

    /** Current system network availability. */
    public boolean isNetworkAvailable() {
        check();
        return readNetwork().available;
    }

    /**
     * Repeated calls while active do nothing. lastNetwork survives stop(), so a network change
     * that happened while stopped counts as recovery on the next start.
     */
    public void start() {
        check();
        if (active) return;
        active = true;
        main.postDelayed(liveTick, 15_000);
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean recovered = updateNetwork();
        if (region != null) {
            if (recovered) region.recover();
            region.start();
        } else if (recovered && failed) {
            retries = 0;
        }
        // Each event is handed to the main thread; the network == this check ignores events from a
        // registration that stop() has cleared or that a later start replaced. A recovered
        // non-region loader in the failed state resets its backoff and retries after 300 ms.
        network = new ConnectivityManager.NetworkCallback() {
            private void changed() {
                main.post(() -> {
                    if (active && !closed && network == this && updateNetwork()) {
                        if (region != null) region.recover();
                        else if (failed) { retries = 0; schedule(300); }
                    }
                });
            }
            @Override public void onAvailable(Network n) { changed(); }
            @Override public void onLost(Network n) { changed(); }
            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) { changed(); }
        };
        // API 24 and later follow the default network; older versions listen for any network with
        // internet. If registration throws, network stays null so stop() skips unregistering.
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                manager.registerDefaultNetworkCallback(network);
            } else {
                manager.registerNetworkCallback(
                        new NetworkRequest.Builder().addCapability(
                                NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                        network);
            }
        } catch (RuntimeException ignored) {
            network = null;
        }
        // Resumes a viewport that was requested while the loader was stopped.
        if (wanted != null) schedule(0);
    }

    private static final class NetworkStatus {
        /**
         * Reports available with no connection, so loads are not blocked when connectivity can't
         * be read, and updateNetwork never treats it as a recovery because its connection is null.
         */
        static final NetworkStatus UNKNOWN = new NetworkStatus(null, true, false);

        final Network connection;
        final boolean available;
        final boolean validated;

        NetworkStatus(Network connection, boolean available, boolean validated) {
            this.connection = connection;
            this.available = available;
            this.validated = validated;
        }
    }

    /**
     * A network is available only if it is active and has the internet capability; for example an
     * active network with internet but without validation yields (network, true, false).
     */
    private NetworkStatus readNetwork() {
        if (manager == null) return NetworkStatus.UNKNOWN;
        try {
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities =
                    active == null ? null : manager.getNetworkCapabilities(active);
            boolean available = capabilities != null && capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET);
            return new NetworkStatus(
                    available ? active : null,
                    available,
                    available && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } catch (SecurityException unavailable) {
            return NetworkStatus.UNKNOWN;
        }
    }

    /**
     * Returns true only for a real change: Wi-Fi to cellular gives true, the same network gaining
     * validation gives true, and the same validated network reported again gives false.
     */
    private boolean updateNetwork() {
        NetworkStatus current = readNetwork();
        NetworkStatus previous = lastNetwork;
        lastNetwork = current;
        if (region != null) region.setNetworkAvailable(current.available);
        // Different connectivity callbacks can arrive for one logical network handoff. Require
        // either a new active Network/a newly-validated Network before retrying a failed load.
        return previous != null && current.connection != null && (
                !current.connection.equals(previous.connection)
                        || (current.validated && !previous.validated));
    }

    /**
     * Removing every handler message also drops the live tick, pending runs and queued progress
     * repaints. wanted is kept, so start() fetches it again.
     */
    public void stop() {
        if (closed) return;
        check(); active = false; generation++;
        main.removeCallbacksAndMessages(null); scheduledAt = Long.MAX_VALUE;
        cancelPending();
        if (region != null) region.stop();
        if (manager != null && network != null) {
            try { manager.unregisterNetworkCallback(network); } catch (RuntimeException ignored) {}
        }
        network = null; manager = null;
    }

    /** Stores the stable render viewport immediately and queues service work a trailing 300 ms. */
    public void load(double west, double south, double east, double north, int zoom) {
        check();
        zoom = serviceZoom(zoom);
        // Zoom is checked first, so a bad zoom throws before a bad box; a box crossing the
        // antimeridian (west >= east) is rejected.
        if (!Double.isFinite(west) || !Double.isFinite(south) || !Double.isFinite(east)
                || !Double.isFinite(north) || west < -180 || east > 180 || south < -90
                || north > 90 || west >= east || south >= north)
            throw new IllegalArgumentException("Invalid WGS84 viewport");
        if (region != null) { region.load(west, south, east, north, zoom); return; }
        wantedCameraZoom = zoom;
        zoom = Math.min(zoom, 15);
        double cx = (west + east) / 2, cy = (south + north) / 2, cap = zoom < 14 ? .99 : .039;
        double dx = Math.min(cap, Math.max(2e-5, (east - west) * .7));
        double dy = Math.min(cap, Math.max(2e-5, (north - south) * .7));
        double[] next = new double[] { Math.max(-180, cx - dx), Math.max(-90, cy - dy),
                Math.min(180, cx + dx), Math.min(90, cy + dy) };
        wanted = next; wantedZoom = zoom;
        visibleWanted = new double[] { west, south, east, north };
        // A fetch already running at the same zoom that ViewportWindows.useful accepts for the
        // visible box is left alone; wanted is already updated, so its finish() can schedule a
        // follow-up.
        if (hasPending() && inFlightZoom == zoom
                && ViewportWindows.useful(inFlight, new double[] { west, south, east, north })) return;
        // The loaded box is reused when idle, not failed, at the same zoom, under 2 minutes old
        // and covering the visible box, and when it is at most four times the new padded area. For
        // example, 0.02×0.02 loaded against 0.014×0.014 requested is 4e-4 ≤ 7.84e-4, so nothing is
        // fetched and any queued run is dropped.
        if (!hasPending() && !failed && loaded != null && loadedZoom == zoom
                && area(loaded) <= area(next) * 4
                && SystemClock.elapsedRealtime() - loadedAt < 120_000
                && west >= loaded[0] && south >= loaded[1]
                && east <= loaded[2] && north <= loaded[3]) {
            generation++; main.removeCallbacks(run); scheduledAt = Long.MAX_VALUE;
            cancelPending(); retries = 0; return;
        }
        // schedule keeps an already posted earlier deadline, so during continuous panning a fetch
        // still runs within 300 ms of the first queued load.
        generation++; cancelPending(); retries = 0; if (active) schedule(300);
    }

    /**
     * Clamps the camera zoom into the service range: 5 becomes 8, 23 becomes 22, and 25 throws.
     */
    static int serviceZoom(int zoom) {
        if (zoom < 0 || zoom > 24) throw new IllegalArgumentException("Camera zoom must be 0–24");
        return Math.max(8, Math.min(22, zoom));
    }

    /**
     * Marking the loader failed stops the reuse shortcut in load from skipping the refetch.
     */
    public void refresh() {
        check();
        if (region != null) { region.refresh(); return; }
        tileCache.clear(); roadCache.clear(); renderedDetails = null;
        loaded = null; failed = true; generation++; cancelPending();
        retries = 0; if (active) schedule(0);
    }

    /**
     * Never starts before retryNotBefore: with it 5 s away, schedule(0) posts after 5000 ms. A
     * deadline later than the one already posted is ignored.
     */
    private void schedule(long delay) {
        delay = Math.max(delay, Math.max(0, retryNotBefore - SystemClock.uptimeMillis()));
        long deadline = SystemClock.uptimeMillis() + delay;
        if (deadline >= scheduledAt) return;
        main.removeCallbacks(run); scheduledAt = deadline; main.postDelayed(run, delay);
    }

    /**
     * True only while started, not closed, and no newer generation has begun.
     */
    private boolean current(long id) { return active && !closed && id == generation; }

    private static double area(double[] box) {
        return (box[2] - box[0]) * (box[3] - box[1]);
    }

    private boolean hasPending() {
        return pending != null || detailsPending != null || !tileRequests.isEmpty();
    }

    /**
     * References are cleared after cancelling so hasPending() reports false at once.
     */
    private void cancelPending() {
        if (pending != null) pending.cancel();
        if (detailsPending != null) detailsPending.cancel();
        pending = null;
        detailsPending = null;
        for (SdkClient.Request r : tileRequests) r.cancel();
        tileRequests.clear();
    }

    /**
     * Combines the detail response or detail tiles with the road response for one immutable
     * viewport.
     */
    private final class Batch {
        final long id;
        final double[] box;
        final int zoom;
        JSONObject roads;
        JSONObject details;
        SdkException detailsError;
        boolean detailsDone = true;
        boolean progressQueued;
        final Map<String, JSONObject> chunks = new LinkedHashMap<>();

        Batch(long id, double[] box, int zoom) {
            this.id = id; this.box = box; this.zoom = zoom;
        }

        /**
         * At most one repaint is queued per batch, 220 ms later; it is skipped if the batch is
         * stale, already done, still lacks roads or has no chunks.
         */
        void progress() {
            if (progressQueued) return;
            progressQueued = true;
            main.postDelayed(() -> {
                progressQueued = false;
                if (!current(id) || detailsDone || roads == null || chunks.isEmpty()) return;
                try {
                    JSONObject partial = ViewportChunks.merge(chunks.values());
                    // Reuse the road response so every progress repaint covers the whole viewport.
                    partial.put("roads", roads.getJSONArray("roads"));
                    partial = ViewportChunks.continueDetails(renderedDetails, partial, box);
                    renderedDetails = partial;
                    listener.onProgress(partial);
                } catch (JSONException e) {
                    fail(new SdkException(2005, "INVALID_RESPONSE", e.getMessage(), ""));
                }
            }, 220);
        }

        /**
         * Called after roads arrive, after the details response, and after each tile pump; it does
         * nothing until roads are present. An error wins over everything, unfinished tiles only
         * repaint progress, and a missing details object waits for the details callback.
         */
        void finish() {
            if (!current(id) || roads == null) return;
            if (detailsError != null) { fail(detailsError); return; }
            if (!detailsDone) { progress(); return; }
            if (details == null) return;
            try {
                // Road-only keys are copied without overwriting details. The roads array always
                // comes from the road response, and truncated is ORed, so details false with roads
                // true gives true.
                if (format == Format.REGION) {
                    Iterator<String> keys = roads.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!details.has(key)) details.put(key, roads.get(key));
                    }
                    details.put("roads", roads.getJSONArray("roads"));
                    details.put("truncated",
                            details.optBoolean("truncated") || roads.optBoolean("truncated"));
                } else {
                    // Road features come first, then detail features; if either array is missing
                    // the JSONException becomes INVALID_RESPONSE.
                    JSONArray all = new JSONArray();
                    JSONArray r = roads.getJSONArray("features"), d = details.getJSONArray("features");
                    for (int i = 0; i < r.length(); i++) all.put(r.get(i));
                    for (int i = 0; i < d.length(); i++) all.put(d.get(i));
                    details.put("features", all);
                }
                // Completion records the box and zoom, clears the failure state and backoff, and
                // drops any queued run.
                ViewportLoader.this.loaded = box;
                ViewportLoader.this.loadedZoom = zoom;
                loadedAt = SystemClock.elapsedRealtime(); failed = false; retries = 0;
                main.removeCallbacks(run); scheduledAt = Long.MAX_VALUE;
                if (format == Format.REGION) renderedDetails = details;
                listener.onComplete(details);
                // The listener may have called load or stop inside onComplete, so current(id) is
                // checked again. A different wanted zoom or a visible box that is no longer
                // covered triggers an immediate fetch.
                if (current(id) && visibleWanted != null && (wantedZoom != zoom
                        || !ViewportWindows.covers(box, visibleWanted))) schedule(0);
            } catch (JSONException e) {
                fail(new SdkException(2005, "INVALID_RESPONSE", e.getMessage(), ""));
            }
        }
    }

    /**
     * Snapshots wanted and both zoom values under a new generation so later loads can't change
     * this request. The version lookup comes first; then roads and details run in parallel with
     * that version.
     */
    private void fetch() {
        if (!active || closed || wanted == null) return;
        if (SystemClock.uptimeMillis() < retryNotBefore) { schedule(0); return; }
        long id = ++generation; cancelPending();
        double[] box = wanted.clone();
        int zoom = wantedZoom;
        int cameraZoom = wantedCameraZoom;
        inFlight = box;
        inFlightZoom = zoom;
        listener.onLoading();
        // onLoading may call back into load or stop, which would supersede this fetch.
        if (!current(id)) return;
        try {
            pending = client.execute(r -> new JSONObject().put(
                    "version", client.datasetVersion(r)), (version, versionError) -> {
                if (!current(id)) return;
                pending = null;
                if (versionError != null) { fail(versionError); return; }
                Batch batch = new Batch(id, box, zoom);
                Map<String, String> common = new HashMap<>();
                common.put("bbox", box[0] + "," + box[1] + ","
                        + box[2] + "," + box[3]);
                common.put("zoom", String.valueOf(zoom));
                common.put("version", version.optString("version"));
                Map<String, String> roadsParams = new HashMap<>(common);
                Map<String, String> detailsParams = new HashMap<>(common);
                roadsParams.put("layer", "roads");
                detailsParams.put("layer", "details");
                String path = format == Format.REGION ? "maps/region" : "maps/features";

                // Cached roads are painted at once; the batch then finishes from the details
                // callback or the tile pump.
                try {
                    JSONObject cachedRoads = format == Format.REGION
                            ? roadCache.get(version.optString("version"), zoom, box,
                                    SystemClock.elapsedRealtime()) : null;
                    if (cachedRoads != null) {
                        batch.roads = cachedRoads;
                        listener.onRoads(cachedRoads);
                    } else {
                        pending = client.execute(
                                r -> client.request(path, roadsParams, null, r), (roads, failure) -> {
                    if (!current(id)) return;
                    pending = null;
                    if (failure != null) { fail(failure); return; }
                    // Truncated responses never enter the road cache.
                    if (format == Format.REGION && !roads.optBoolean("truncated"))
                        roadCache.put(version.optString("version"), zoom, box, roads,
                                SystemClock.elapsedRealtime());
                    // loaded is cleared so load's reuse shortcut can't apply until this batch
                    // completes.
                    loaded = null; batch.roads = roads; listener.onRoads(roads); batch.finish();
                });
                    }

                    // zoom is already capped at 15 here, so tiles are used exactly when the camera
                    // zoom is at least 15, and they are split by the uncapped camera zoom.
                    if (format == Format.REGION && zoom >= 15) {
                        batch.detailsDone = false;
                        loadDetailTiles(batch, common, cameraZoom);
                    } else {
                    detailsPending = client.execute(
                            r -> client.request(path, detailsParams, null, r), (details, failure) -> {
                if (!current(id)) return;
                detailsPending = null;
                batch.details = details; batch.detailsError = failure; batch.finish();
            });
                    }
                } catch (IllegalStateException busy) {
                    // A busy client becomes CLIENT_BUSY, which fail retries with backoff.
                    fail(new SdkException(2005, "CLIENT_BUSY", busy.getMessage(), ""));
                }
            });
        } catch (IllegalStateException e) {
            fail(new SdkException(2005, "CLIENT_BUSY", e.getMessage(), ""));
        }
    }

    /**
     * pump runs once at once and again after each tile response. Cached tiles are taken without
     * using a request slot; activeTiles is a one-element array so the callbacks can change the
     * count.
     */
    private void loadDetailTiles(Batch batch, Map<String, String> common, int cameraZoom) {
        // Detail tiles are requested at most two at a time; truncated tiles split into children.
        ArrayDeque<ViewportChunks.Tile> queue = new ArrayDeque<>();
        if (batch.zoom >= 15) queue.addAll(ViewportChunks.tiles(batch.box, cameraZoom));
        int[] activeTiles = { 0 };
        String version = common.get("version");
        Runnable pump = new Runnable() {
            @Override public void run() {
                if (!current(batch.id)) return;
                while (activeTiles[0] < 2 && !queue.isEmpty()) {
                    ViewportChunks.Tile tile = queue.remove();
                    String key = version + ":" + tile.key;
                    JSONObject cached = tileCache.get(key, SystemClock.elapsedRealtime());
                    if (cached != null) { batch.chunks.put(tile.key, cached); continue; }
                    Map<String, String> params = new HashMap<>(common);
                    params.put("bbox", tile.bbox); params.put("layer", "details");
                    activeTiles[0]++;
                    SdkClient.Request[] handle = new SdkClient.Request[1];
                    try {
                        handle[0] = client.execute(
                                r -> client.request("maps/region", params, null, r), (data, tileError) -> {
                    // The handle is removed before the staleness check, so finished requests leave
                    // the list even for superseded batches.
                    tileRequests.remove(handle[0]);
                    if (!current(batch.id)) return;
                    activeTiles[0]--;
                    if (tileError != null) {
                        // A server VIEWPORT_TOO_DENSE below zoom 22 queues the child tiles and
                        // pumps again; at zoom 22, or for any other error, the batch fails.
                        if ("VIEWPORT_TOO_DENSE".equals(tileError.getCode()) && tile.z < 22) {
                            queue.addAll(ViewportChunks.children(tile)); run(); return;
                        }
                        fail(tileError); return;
                    }
                    // A truncated tile is split into children and not cached; at zoom 22 it can't
                    // be split, so the batch fails.
                    if (data.optBoolean("truncated")) {
                        if (tile.z >= 22) {
                            fail(new SdkException(2005, "VIEWPORT_TOO_DENSE",
                                    "建筑密集，请继续放大或重试", ""));
                            return;
                        }
                        queue.addAll(ViewportChunks.children(tile));
                    } else {
                        // Cache a successful chunk even if a sibling later fails.
                        tileCache.put(key, data, SystemClock.elapsedRealtime());
                        batch.chunks.put(tile.key, data);
                    }
                    run();
                });
                        tileRequests.add(handle[0]);
                    } catch (IllegalStateException error) {
                        fail(new SdkException(2005, "CLIENT_BUSY", error.getMessage(), ""));
                        return;
                    }
                }
                try {
                    // When every tile came from the cache, the first pump finishes with merged
                    // details; while tiles remain, finish() only queues a progress repaint.
                    batch.detailsDone = queue.isEmpty() && activeTiles[0] == 0;
                    if (batch.detailsDone) batch.details = ViewportChunks.merge(batch.chunks.values());
                    batch.finish();
                } catch (JSONException error) {
                    fail(new SdkException(2005, "INVALID_RESPONSE", error.getMessage(), ""));
                }
            }
        };
        pump.run();
    }

    /**
     * Reports the error and retries rate limits after the server's delay and transient failures
     * with exponential backoff.
     */
    private void fail(SdkException error) {
        failed = true;
        long id = ++generation;
        cancelPending(); listener.onError(error);
        if (!current(id)) return;
        if (error.getHttpStatus() == 429) {
            retryNotBefore = SystemClock.uptimeMillis() + Math.max(1_000,
                    error.getRetryAfterMillis() < 0 ? 60_000 : error.getRetryAfterMillis());
            main.removeCallbacks(run); scheduledAt = Long.MAX_VALUE; schedule(0); return;
        }
        // Only error code 2001, CLIENT_BUSY and HTTP 503 retry, after 2, 4, 8, 16 and then 30 s,
        // the 32 s step being capped. Other errors wait for a new load, refresh or network
        // recovery, since the live tick skips failed loaders.
        if (error.getErrorCode() == 2001 || "CLIENT_BUSY".equals(error.getCode())
                || ("HTTP_ERROR".equals(error.getCode()) && error.getMessage().contains("503")))
            schedule(Math.min(30_000, 2_000L << Math.min(retries++, 4)));
    }

    /**
     * stop() runs before closed is set, because stop returns early once closed and check() would
     * throw.
     */
    @Override public void close() {
        if (closed) return;
        stop();
        if (region != null) region.close();
        closed = true;
        wanted = null;
        loaded = null;
        renderedDetails = null;
        tileCache.clear();
        roadCache.clear();
    }
}
