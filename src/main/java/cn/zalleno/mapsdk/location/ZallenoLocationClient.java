/*
 * Carries location samples from source threads to main-thread listeners and runs each request
 * session's timers. Samples pass through the callback made in subscribe to enqueue, which
 * timestamps them, bounds the queue and posts drainInbox. Each drained sample goes to accept,
 * which screens it by requested accuracy and the quality filter, caches it, and may hold the most
 * accurate fix in once-latest mode. deliver then stops or rearms the timeout, calls the listener,
 * and may start an address lookup that reports later. A generation counter, mirrored under the
 * lock as inboxGeneration, voids every queued sample, timer and address result from a stopped or
 * replaced session.
 */
package cn.zalleno.mapsdk.location;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.geocoder.GeocodeSearch;

import java.util.Objects;

/** Main-thread location client with one explicit callback and lifecycle cancellation. */
public final class ZallenoLocationClient {

    /**
     * Receives fixes and error objects alike on the main thread, so implementations should check
     * getErrorCode before reading coordinates.
     */
    public interface ZallenoLocationListener { void onLocationChanged(ZallenoLocation location); }

    /** Main-thread diagnostic callback for sample filtering and timing. */
    public interface DiagnosticListener {
        /**
         * Delivered on the main thread for each queued sample. The source age is -1 for empty
         * samples and errors.
         */
        default void onTiming(ZallenoLocation raw, long sourceAgeMs, long mainQueueMs) {}

        /** Reports whether a sample was accepted and the reason. */
        void onSample(ZallenoLocation raw, boolean accepted, String reason);
    }

    private final LocationSource source;

    /**
     * Every timer, deadline and drain pass runs on this handler, so session state outside the
     * inbox needs no lock.
     */
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    // The oldest pending sample is dropped when the queue is full.
    private static final int MAX_PENDING_SAMPLES = 32;
    // Pending samples, guarded by inboxLock.
    private final Object inboxLock = new Object();
    /**
     * Holds ready-made runnables rather than raw samples, so each one carries its own generation,
     * timing and option snapshot.
     */
    private final java.util.ArrayDeque<Runnable> inbox = new java.util.ArrayDeque<>();
    /**
     * True while a drain pass is posted or running; it keeps enqueue from posting drainInbox more
     * than once at a time.
     */
    private boolean inboxPosted;
    private boolean inboxClosed;
    /**
     * Counts every oldest sample evicted by a full queue since construction; it only feeds
     * diagnostics.
     */
    private long droppedSamples;
    // Follows every callback generation so callbacks from a replaced session are dropped.
    private long inboxGeneration;
    private final Runnable drainInbox = new Runnable() {
        @Override
        public void run() {
            // Run at most eight callbacks per turn, then repost to yield the main thread.
            for (int i = 0; i < 8; i++) {
                // With 20 samples queued, the first pass runs 8 and reposts, the second runs 8 and
                // reposts, and the third runs 4 and then clears the flag when the poll comes back
                // empty.
                final Runnable next;
                // The lock covers only the poll, so callbacks run outside it and source threads
                // are never blocked by listener code.
                synchronized (inboxLock) {
                    next = inbox.pollFirst();
                    if (next == null) {
                        inboxPosted = false;
                        return;
                    }
                }
                // Only RuntimeExceptions are caught; one failing callback is logged and the drain
                // goes on with the next sample.
                try {
                    next.run();
                } catch (RuntimeException exception) {
                    Log.w("ZallenoLocation", "Location callback failed", exception);
                }
            }
            // The flag is cleared under the same lock enqueue uses, so a sample added after the
            // last poll is either seen here or makes enqueue post a fresh drain.
            synchronized (inboxLock) {
                if (inbox.isEmpty()) {
                    inboxPosted = false;
                } else {
                    main.post(this);
                }
            }
        }
    };

    // Called from source threads; hands samples to the main thread in order.
    private void enqueue(long generation, ZallenoLocation raw, ZallenoLocationClientOption snapshot) {
        final long queuedAt = SystemClock.elapsedRealtime();
        // Wall-clock age of the fix, floored at zero: a fix stamped 1,200 ms ago gives 1200, and
        // one stamped in the future gives 0.
        final long sourceAgeMs = raw != null && raw.getErrorCode() == 0
                ? Math.max(0L, System.currentTimeMillis() - raw.getTime()) : -1L;
        synchronized (inboxLock) {
            // Drop samples after destroy or from a replaced session.
            if (inboxClosed || generation != inboxGeneration) return;
            // With 32 samples pending, the 33rd evicts the oldest, so the newest samples survive a
            // stalled main thread.
            if (inbox.size() == MAX_PENDING_SAMPLES) {
                inbox.removeFirst();
                ++droppedSamples;
            }
            inbox.addLast(() -> {
                // Measured with the same monotonic clock as queuedAt, so wall-clock changes do not
                // affect the queue delay.
                final long queueMs = SystemClock.elapsedRealtime() - queuedAt;
                if (LocationDiagnostics.isEnabled()) {
                    LocationDiagnostics.record("定位队列", "client=" + Integer.toHexString(System.identityHashCode(this))
                            + " sourceAgeMs=" + sourceAgeMs
                            + " mainQueueMs=" + queueMs
                            + " dropped=" + droppedSamples);
                }
                DiagnosticListener diagnostics = diagnosticListener;
                if (diagnostics != null) diagnostics.onTiming(raw, sourceAgeMs, queueMs);
                // Warn about long main-queue delays at most once every five seconds.
                if (queueMs >= 500L && queuedAt - lastQueueWarning >= 5_000L) {
                    lastQueueWarning = queuedAt;
                    Log.w("ZallenoLocation", "Main queue delay=" + queueMs
                            + "ms, source age=" + sourceAgeMs + "ms");
                }
                // accept checks the generation again, because stopLocation may have run after this
                // sample was queued.
                accept(generation, raw, snapshot);
            });
            if (!inboxPosted) {
                inboxPosted = true;
                main.post(drainInbox);
            }
        }
    }

    /**
     * Template for the next session; startLocation works on its own copy, so later calls to
     * setLocationOption do not affect a running session.
     */
    private ZallenoLocationClientOption options = new ZallenoLocationClientOption();

    private ZallenoLocationListener listener;
    private ZallenoLocationObservations.Purpose observationPurpose = ZallenoLocationObservations.Purpose.LOCATION;
    public void setObservationPurpose(ZallenoLocationObservations.Purpose value) {
        check(); observationPurpose = Objects.requireNonNull(value);
    }
    private long lastQueueWarning;
    private DiagnosticListener diagnosticListener;
    private final LocationQualityFilter quality = new LocationQualityFilter();
    private final LocationRecoveryPolicy recovery = new LocationRecoveryPolicy();
    private HeadingAssist headingAssist;

    /** Optional address decoration; it never delays the primary fix callback. */
    private LocationAddressSession addresses;
    private ZallenoLocationListener addressListener;
    /**
     * Bumped by every stop and every recovery restart; timers, deadlines and address callbacks
     * compare the value they captured against it.
     */
    private long generation;
    private boolean destroyed;
    private boolean running;
    /**
     * Holds the single pending timeout runnable; armTimeout removes the previous one before
     * posting again.
     */
    private Runnable timeout;
    public void setAddressListener(ZallenoLocationListener value) {
        check(); addressListener = value;
    }

    public void setDiagnosticListener(DiagnosticListener value) {
        check(); diagnosticListener = value;
    }

    /** NaN when no heading assist is available or it has no heading. */
    public double getAssistedBearing() {
        // Heading assist is only built by the Context constructor, so clients built with an
        // injected source always return NaN here.
        check(); return headingAssist == null ? Double.NaN : headingAssist.heading();
    }
    private boolean privacyConsent = true;
    private boolean accuracyRejected;
    private ZallenoLocation lastLocation;
    private ZallenoLocation best;
    private Runnable bestDeadline;
    /**
     * Set when the best-fix deadline fires; after that, each accepted fix is delivered right away
     * as the best one seen so far.
     */
    private boolean bestWindowClosed;

    /**
     * Calling with false stops location, clears the cached location and reports an error to a
     * running session's listener.
     */
    public void setPrivacyConsent(boolean granted) {
        check();
        privacyConsent = granted;
        if (!granted) {
            boolean wasRunning = running;
            // The session is stopped first, so the error goes straight to the listener rather than
            // through deliver, which would drop it.
            stopLocation();
            lastLocation = null;
            if (wasRunning && listener != null) listener.onLocationChanged(
                    ZallenoLocation.error(6,
                            "Location consent revoked"));
        }
    }

    /** Returns the cached location only when it is fresh and accurate enough. */
    public ZallenoLocation getLastKnownLocation() {
        check();
        // Example: with a life cycle of 30,000 ms, a fix stamped 40,000 ms ago returns null, and
        // so does any fix less accurate than the configured maximum.
        if (!privacyConsent || lastLocation == null
                || lastLocation.getAccuracy() > options.getMaximumAccuracy()
                || System.currentTimeMillis() - lastLocation.getTime()
                        > options.getLastLocationLifeCycle()) return null;
        return lastLocation;
    }

    /** Uses the system location source. */
    public ZallenoLocationClient(Context context) {
        this(new SystemLocationSource(context));
        // Heading assist and the geocoder use the application context rather than the one passed
        // in.
        Context application = context.getApplicationContext();
        headingAssist = new HeadingAssist(application);
        addresses = new LocationAddressSession(() -> new GeocodeSearch(application));
    }

    /** Constructs a client around an injected location source. */
    public ZallenoLocationClient(LocationSource source) {
        this.source = Objects.requireNonNull(source);
    }

    /** Uses the given SDK client for address decoration. */
    public ZallenoLocationClient(LocationSource source, SdkClient client) {
        this(source);
        Objects.requireNonNull(client);
        // Replaces any address session set up by the delegated constructor with one built on the
        // given client.
        addresses = new LocationAddressSession(() -> new GeocodeSearch(client));
    }

    private void check() {
        // Every public entry point except isStarted goes through this, so client state is only
        // touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on main thread");
        }
        if (destroyed) throw new IllegalStateException("Location client destroyed");
    }

    public void setLocationListener(ZallenoLocationListener value) {
        check();
        listener = value;
    }

    /** Takes effect on the next {@link #startLocation()}; active clients must be stopped first. */
    public void setLocationOption(ZallenoLocationClientOption value) {
        check();
        if (running) throw new IllegalStateException("Stop location before changing options");
        // Stores what copy() returns rather than the caller's object.
        ZallenoLocationClientOption next = Objects.requireNonNull(value).copy();
        // A location mode change discards the cached location.
        if (next.getLocationMode() != options.getLocationMode()) lastLocation = null;
        options = next;
    }

    /** Starts a request session. A second call replaces the first. */
    public void startLocation() {
        check();
        if (!privacyConsent) {
            if (listener != null) listener.onLocationChanged(ZallenoLocation.error(
                    6,
                    "Location consent has not been granted"));
            return;
        }
        // Checked before stopping, so a rejected start leaves any current session running.
        if (options.isNeedAddress() && addresses == null) throw new IllegalStateException("needAddress requires Context or an injected SdkClient");
        // Stopping first bumps the generation, so every callback of the previous session is voided
        // before the new one subscribes.
        stopLocation();
        running = true;
        accuracyRejected = false;
        quality.reset();
        if (headingAssist != null && options.isSensorAssistEnabled()) headingAssist.start();
        // Captured after stopLocation has bumped the counter, so this session's timers and
        // callbacks match only while no stop or restart has followed.
        long current = generation;
        ZallenoLocationClientOption active = options.copy();
        recovery.start(SystemClock.elapsedRealtime());
        armTimeout(current, active);
        best = null;
        bestWindowClosed = false;
        if (active.isOnceLocationLatest()) {
            bestDeadline = () -> {
                if (destroyed || !running || current != generation) return;
                bestWindowClosed = true;
                if (best != null) deliver(current, best, active);
            };
            // The wait is the shorter of the two timeouts: with a best-location timeout of 30,000
            // ms and a location timeout of 10,000 ms, it fires after 10,000 ms.
            main.postDelayed(bestDeadline, Math.min(
                    active.getBestLocationTimeout(), active.getLocationTimeout()));
        }
        subscribe(current, active);
        // Injected sources get a usable cached fix delivered right away.
        if (!(source instanceof SystemLocationSource)
                && active.isLocationCacheEnable() && !active.isOnceLocationLatest()
                && getLastKnownLocation() != null) {
            ZallenoLocation cached = lastLocation;
            // Posting defers the cached fix until startLocation has returned, and the guard drops
            // it if the session has changed by then.
            main.post(() -> {
                if (!destroyed && running && generation == current) deliver(current, cached, active);
            });
        }
    }

    private void accept(long current, ZallenoLocation raw, ZallenoLocationClientOption active) {
        if (destroyed || !running || current != generation) return;
        ZallenoLocation result = raw == null
                ? ZallenoLocation.error(4, "Empty location sample")
                : raw;
        if (result.getErrorCode() == 0) {
            // A fix rejected here only raises the flag, which makes the next timeout report code 7
            // instead of 3.
            if (result.getAccuracy() > active.getMaximumAccuracy()) {
                accuracyRejected = true;
                DiagnosticListener diagnostics = diagnosticListener;
                if (diagnostics != null) diagnostics.onSample(result, false, "requested_accuracy");
                return;
            }
            boolean fix = quality.accept(result, System.currentTimeMillis(),
                    active.getMaximumLocationAge(), active.getMaximumAccuracy());
            if (LocationDiagnostics.isEnabled()) {
                LocationDiagnostics.record(fix ? "定位已采用" : "定位被过滤",
                        "client=" + Integer.toHexString(System.identityHashCode(this))
                        + " provider=" + result.getProvider()
                        + " reason=" + quality.getReason()
                        + " fixTime=" + result.getTime()
                        + " accuracy=" + result.getAccuracy()
                        + " speed=" + (result.hasSpeed() ? result.getSpeed() : "missing"));
            }
            // Stale and inaccurate samples are not counted as measurements for recovery.
            if (!"stale".equals(quality.getReason()) && !"accuracy".equals(quality.getReason())) {
                recovery.measurement(SystemClock.elapsedRealtime());
            }
            DiagnosticListener diagnostics = diagnosticListener;
            if (diagnostics != null) diagnostics.onSample(result, fix, quality.getReason());
            // The diagnostic listener may stop or destroy the client, so the session is checked
            // again before any state changes.
            if (!fix || destroyed || !running || current != generation) return;
            accuracyRejected = false;
            if (headingAssist != null) headingAssist.accept(result);
            lastLocation = result;
            ZallenoLocationObservations.offer(result, observationPurpose,
                    SystemClock.elapsedRealtime());
            if (active.isOnceLocationLatest()) {
                if (best == null || result.getAccuracy() < best.getAccuracy()) best = result;
                // Until the deadline closes the window, accepted fixes only compete for best and
                // are not delivered.
                if (!bestWindowClosed) return;
            }
        } else {
            LocationDiagnostics.record("定位错误",
                    "code=" + result.getErrorCode() + " " + result.getErrorInfo());
            DiagnosticListener diagnostics = diagnosticListener;
            if (diagnostics != null) diagnostics.onSample(result, false, "source_error");
        }
        // Every result except a code-1 error, including a timeout error, is swapped for the best
        // fix once one exists.
        if (active.isOnceLocationLatest() && result.getErrorCode() != 1
                && best != null) result = best;
        deliver(current, result, active);
    }

    private void deliver(long current, ZallenoLocation result, ZallenoLocationClientOption active) {
        if (destroyed || !running || current != generation) return;
        // Code 1 ends the session. Codes 0, 3 and 7 rearm the timeout, and any other error keeps
        // the timer already running.
        if (active.isOnceLocation() || result.getErrorCode() == 1) {
            stopLocation();
        } else if (result.getErrorCode() == 0
                || result.getErrorCode() == 3
                || result.getErrorCode() == 7) {
            armTimeout(current, active);
        }
        // Address results for a replaced or stopped session are ignored.
        long deliveredGeneration = generation;
        boolean decorate = active.isNeedAddress()
                && result.getErrorCode() == 0 && addresses != null;
        ZallenoLocation displayed = decorate ? addresses.decorate(result) : result;
        if (listener != null) listener.onLocationChanged(displayed);
        // The listener may have stopped, restarted or destroyed the client, so the generation is
        // compared again before a lookup starts.
        if (!decorate || destroyed || generation != deliveredGeneration) return;
        addresses.request(displayed, address -> {
            if (destroyed || generation != deliveredGeneration) return;
            // If no newer fix has replaced the cache, share the decorated result.
            if (lastLocation != null && lastLocation.getTime() == address.getTime()) lastLocation = address;
            if (addressListener != null) addressListener.onLocationChanged(address);
        });
    }

    /** Cancels the provider, timeout timer and pending callbacks. */
    public void stopLocation() {
        check();
        ++generation;
        running = false;
        synchronized (inboxLock) { inboxGeneration = generation; inbox.clear(); }
        if (addresses != null) addresses.cancel();
        if (timeout != null) { main.removeCallbacks(timeout); timeout = null; }
        if (bestDeadline != null) { main.removeCallbacks(bestDeadline); bestDeadline = null; }
        best = null;
        // Invalidate first so samples arriving during provider teardown are dropped.
        source.stop();
        if (headingAssist != null) headingAssist.stop();
    }

    private void armTimeout(long current, ZallenoLocationClientOption active) {
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = () -> {
            if (destroyed || !running || current != generation) return;
            // The flag is consumed here, so only rejections since the last timeout choose code 7.
            boolean requestedAccuracy = accuracyRejected;
            accuracyRejected = false;
            accept(current, ZallenoLocation.error(requestedAccuracy
                            ? 7 : 3,
                    requestedAccuracy ? "No location met the requested accuracy" : "Location timed out"), active);
            // In once mode, deliver has already stopped the session. Otherwise, recovery decides
            // whether the source is restarted under a new generation.
            if (!destroyed && running && current == generation && !active.isOnceLocation()) {
                long now = SystemClock.elapsedRealtime();
                if (!recovery.renew(now, active.getLocationTimeout())) return;
                source.stop();
                long renewed = ++generation;
                // Queued samples from the old subscription are discarded before the new one
                // starts.
                synchronized (inboxLock) { inboxGeneration = renewed; inbox.clear(); }
                armTimeout(renewed, active);
                subscribe(renewed, active);
            }
        };
        main.postDelayed(timeout, active.getLocationTimeout());
    }

    private void subscribe(long current, ZallenoLocationClientOption active) {
        try {
            source.start(active, raw -> enqueue(current, raw, active));
        } catch (RuntimeException exception) {
            // A source that throws on start is reported as a code-4 error, which keeps the session
            // running until its timeout.
            accept(current, ZallenoLocation.error(4, "Location source failed"), active);
        }
    }

    public boolean isStarted() { return running; }

    /** Final lifecycle call. Safe to call only from the main thread. */
    public void onDestroy() {
        // Returns before check, so a second call neither throws nor requires the main thread.
        if (destroyed) return;
        check();
        // Must run before destroyed is set, because check inside stopLocation throws once the
        // client is destroyed.
        stopLocation();
        // Close the inbox so late source callbacks are dropped.
        synchronized (inboxLock) { inboxClosed = true; inbox.clear(); }
        main.removeCallbacks(drainInbox);
        if (addresses != null) addresses.destroy();
        destroyed = true;
        listener = null;
        addressListener = null;
        diagnosticListener = null;
    }
}
