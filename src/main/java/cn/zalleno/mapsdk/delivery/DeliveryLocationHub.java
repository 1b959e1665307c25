/*
 * Process-wide singleton that owns one ZallenoLocationClient and fans its callbacks out to
 * subscribers. The client starts when the first subscription arrives and stops when the last one
 * closes. A successful fix is kept as last only if its time is newer than the stored one; error
 * samples are forwarded but never stored. Each Sample records the wall and elapsed clocks at
 * receipt so its age can be worked out later, and main() enforces main-thread use.
 */
package cn.zalleno.mapsdk.delivery;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.zalleno.mapsdk.location.LocationSource;
import cn.zalleno.mapsdk.location.ZallenoLocation;
import cn.zalleno.mapsdk.location.ZallenoLocationClient;
import cn.zalleno.mapsdk.location.ZallenoLocationClientOption;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

final class DeliveryLocationHub {
    interface Listener { void onLocation(Sample sample); }
    private static DeliveryLocationHub instance;
    private final ZallenoLocationClient client;
    private final Set<Subscription> subscriptions = new LinkedHashSet<>();
    private Sample last;

    static void main() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Call on main thread");
    }
    static DeliveryLocationHub get(Context context) {
        main();
        // Keeps the application context, so the singleton does not hold on to the caller's
        // context.
        if (instance == null) instance = new DeliveryLocationHub(context.getApplicationContext());
        return instance;
    }

    private DeliveryLocationHub(Context context) { this(new ZallenoLocationClient(context)); }
    private DeliveryLocationHub(ZallenoLocationClient sourceClient) {
        client = sourceClient;
        client.setLocationOption(new ZallenoLocationClientOption().setInterval(1000L)
                .setLocationTimeout(10000L).setSensorAssistEnabled(true)
                .setLocationCacheEnable(true).setLastLocationLifeCycle(3000L));
        client.setLocationListener(location -> {
            Sample s = new Sample(location); if (location.getErrorCode() == 0) {
                // ignore fixes that are not newer than the last accepted one
                if (last != null && location.getTime() <= last.location.getTime()) return; last = s; }
            // The copy lets consumers subscribe or close while the loop runs; closed skips those
            // removed earlier in the same pass, and a throwing consumer is logged so the rest
            // still get the sample.
            for (Subscription sub : new ArrayList<>(subscriptions)) { if (!sub.closed) try { sub.listener.onLocation(s); }
                catch (RuntimeException failure) { Log.w("ZallenoDelivery", "Location consumer failed", failure); } }
        });
    }

    Sample latest() { return last; }
    double assistedBearing() { return client.getAssistedBearing(); }

    Subscription subscribe(Listener listener) {
        main(); if (subscriptions.size() >= 32) throw new IllegalStateException("At most 32 delivery location consumers");
        Subscription sub = new Subscription(Objects.requireNonNull(listener)); boolean first = subscriptions.isEmpty();
        // last is cleared when starting from zero consumers, so latest() cannot return a fix from
        // an earlier session; if the start throws, the subscription is removed before rethrowing.
        subscriptions.add(sub); if (first) try { last = null; client.startLocation(); } catch (RuntimeException error) {
            subscriptions.remove(sub); throw error; } return sub;
    }
    LocationSource source() {
        return new LocationSource() { Subscription subscription;
            public void start(ZallenoLocationClientOption unused, LocationSource.Listener listener) {
                // Stopping first means a repeated start replaces the earlier subscription.
                stop(); subscription = DeliveryLocationHub.this.subscribe(sample -> listener.onLocationChanged(sample.location)); }
            public void stop() { if (subscription != null) { subscription.close(); subscription = null; } } };
    }

    final class Subscription implements DeliveryRequest {
        final Listener listener; boolean closed;
        Subscription(Listener listener) { this.listener = listener; }
        @Override public void close() {
            main(); if (closed) return; closed = true; subscriptions.remove(this);
            // When the last consumer leaves, the SDK client is stopped.
            if (subscriptions.isEmpty()) client.stopLocation();
        }
    }

    final class Sample {
        final ZallenoLocation location; final long wall, elapsed;
        Sample(ZallenoLocation location) { this.location = location; wall = System.currentTimeMillis();
            elapsed = SystemClock.elapsedRealtime(); }
        /**
         * Passes the fix time, both receipt stamps and both current clocks to
         * DeliveryMeasurementPolicy.
         */
        long age() { return DeliveryMeasurementPolicy.age(location.getTime(), wall, elapsed,
                System.currentTimeMillis(), SystemClock.elapsedRealtime()); }
    }
}
