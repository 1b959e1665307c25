/*
 * Gives delivery code continuous tracking and one-shot fixes on top of the shared
 * DeliveryLocationHub. startLocation pairs a hub subscription with a token from
 * DeliveryLocationService, and stopLocation releases both. Each one-shot request is a OneShot that
 * first tries the hub's latest sample, then subscribes and arms a timeout, and reports exactly
 * once with a result or an error. close stops tracking, cancels every pending request and drops
 * this client's queued messages.
 */
package cn.zalleno.mapsdk.delivery;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.zalleno.mapsdk.location.ZallenoLocation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Small main-thread-guarded location facade for delivery applications. Multiple
 * independent measurements share one SDK source; cancellation and terminal
 * callbacks are serialized on the main thread.
 */
public final class DeliveryLocationClient implements AutoCloseable {
    private final DeliveryLocationHub hub;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<OneShot> pending = new LinkedHashSet<>();
    /**
     * tracking and foreground belong to the single continuous session; closed makes check reject
     * further calls.
     */
    private DeliveryRequest tracking, foreground; private boolean closed;

    public interface Listener { void onLocationChanged(ZallenoLocation location); }
    public interface Callback { void onResult(DeliveryLocationResult result, DeliveryError error); }

    public DeliveryLocationClient(Context context) { hub = DeliveryLocationHub.get(context); }

    private void check() { DeliveryLocationHub.main(); if (closed) throw new IllegalStateException("DeliveryLocationClient closed"); }

    public void startLocation(Activity activity, Listener listener) {
        // Stopping first means a second start replaces the earlier listener instead of adding
        // another.
        check(); Objects.requireNonNull(listener); stopLocation();
        // When the service token ends, tracking stops and the listener gets an error location with
        // code 5, unless the client is already closed.
        foreground = DeliveryLocationService.acquire(activity, () -> {
            stopLocation();
            if (!closed) listener.onLocationChanged(ZallenoLocation.error(5, "配送位置上报已停止"));
        });
        try {
            tracking = hub.subscribe(sample -> {
                // error code 1: location permission missing
                if (sample.location.getErrorCode() == 1) stopLocation();
                listener.onLocationChanged(sample.location);
            });
        } catch (RuntimeException error) { foreground.close(); foreground = null; throw error; }
    }

    public void stopLocation() {
        DeliveryLocationHub.main();
        if (tracking != null) { tracking.close(); tracking = null; }
        if (foreground != null) { foreground.close(); foreground = null; }
    }

    public DeliveryRequest getCurrentLocation(Callback callback) {
        return getCurrentLocation(new DeliveryLocationOptions(), callback);
    }

    public DeliveryRequest getCurrentLocation(DeliveryLocationOptions options, Callback callback) {
        return request(null, options, callback);
    }

    public DeliveryRequest measureDistanceTo(DeliveryPoint destination, Callback callback) {
        return measureDistanceTo(destination, new DeliveryLocationOptions(), callback);
    }

    public DeliveryRequest measureDistanceTo(DeliveryPoint destination, DeliveryLocationOptions options,
                                             Callback callback) {
        return request(Objects.requireNonNull(destination), options, callback);
    }

    private DeliveryRequest request(DeliveryPoint target, DeliveryLocationOptions options, Callback callback) {
        // Only requests still in pending count, because OneShot.close removes finished and
        // cancelled ones.
        check(); if (pending.size() >= 16) throw new IllegalStateException("At most 16 pending location measurements");
        OneShot request = new OneShot(target, Objects.requireNonNull(options), Objects.requireNonNull(callback));
        // begin only posts work, so the callback cannot run before the caller holds the returned
        // handle.
        pending.add(request); request.begin(); return request;
    }

    private final class OneShot implements DeliveryRequest {
        final DeliveryPoint target; final DeliveryLocationOptions options; final Callback callback;
        /**
         * reason starts as the timeout text and is overwritten by later error info or the accuracy
         * message, so a timeout reports the last problem seen; poor changes the code to
         * LOCATION_ACCURACY.
         */
        DeliveryRequest source; boolean done, poor; String reason = "定位超时，请重试";
        final Runnable timeout = () -> finish(null, new DeliveryError(poor ? "LOCATION_ACCURACY" : "LOCATION_TIMEOUT", reason));
        OneShot(DeliveryPoint target, DeliveryLocationOptions options, Callback callback) {
            this.target = target; this.options = options; this.callback = callback;
        }
        void begin() {
            main.post(() -> {
                // The caller may have closed the request before this posted task ran.
                if (done) return;
                DeliveryLocationHub.Sample last = hub.latest();
                // A maximumAgeMillis of 0 skips the cached sample and always waits for new fixes.
                if (options.maximumAgeMillis > 0 && last != null && accept(last)) return;
                try {
                    source = hub.subscribe(this::accept);
                    // The timeout is armed only after subscribing succeeded.
                    main.postDelayed(timeout, options.timeoutMillis);
                } catch (RuntimeException e) { finish(null, new DeliveryError("LOCATION_START", e.getMessage())); }
            });
        }
        boolean accept(DeliveryLocationHub.Sample sample) {
            if (done) return false; ZallenoLocation location = sample.location;
            // Error codes other than 1 only record the reason and keep waiting; returning done
            // tells begin whether finish ran.
            if (location.getErrorCode() != 0) {
                reason = location.getErrorInfo();
                if (location.getErrorCode() == 1) finish(null, new DeliveryError("LOCATION_PERMISSION", reason));
                return done;
            }
            // A limit of 0 is treated as 1000ms. With default options a 6000ms-old fix is rejected
            // against the 5000ms limit.
            long age = sample.age(); long limit = options.maximumAgeMillis == 0 ? 1000 : options.maximumAgeMillis;
            if (age > limit) return false;
            // Zero or negative accuracy counts as unusable. A 60m fix against the default 50m
            // limit is rejected and marks the request poor.
            if (location.getAccuracy() <= 0 || location.getAccuracy() > options.maximumAccuracyMeters) {
                poor = true; reason = "定位精度不足，请移动到信号较好的位置后重试"; return false;
            }
            finish(new DeliveryLocationResult(location, age, target), null); return true;
        }
        void finish(DeliveryLocationResult result, DeliveryError error) {
            // close runs first, so the request is already out of pending and finished when the
            // callback runs; the done check keeps it to one report.
            if (done) return; close(); callback.onResult(result, error);
        }
        @Override public void close() {
            DeliveryLocationHub.main(); if (done) return; done = true;
            // The timeout removal and the subscription close stop any later accept or timeout from
            // reaching this request.
            main.removeCallbacks(timeout); if (source != null) source.close(); pending.remove(this);
        }
    }

    @Override public void close() {
        DeliveryLocationHub.main(); if (closed) return; closed = true;
        // pending is copied because each close removes itself from it. Clearing the handler drops
        // posted begin tasks and timeouts.
        stopLocation(); for (OneShot request : new ArrayList<>(pending)) request.close(); main.removeCallbacksAndMessages(null);
    }
}
