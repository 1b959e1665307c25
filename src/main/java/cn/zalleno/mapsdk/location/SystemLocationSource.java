/*
 * Wraps the platform LocationManager as a LocationSource that turns raw fixes into ZallenoLocation
 * values. Each start() retires the previous session and builds a Session with its own
 * HandlerThread, whose looper runs the subscription and receives the platform callbacks. The
 * volatile active field is the shared gate: Session methods check active == this, so a retired
 * session stops emitting even if callbacks still arrive. stop() clears active first, then posts
 * removeUpdates and quitSafely to the retired worker, so unsubscription runs after a subscribe
 * already queued there.
 */
package cn.zalleno.mapsdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SystemLocationSource implements LocationSource {
  private final Context context;
  private final LocationManager manager;
  /**
   * Written on the caller's thread and read on worker threads, hence volatile; null means no
   * session is running.
   */
  private volatile Session active;

  SystemLocationSource(Context context) {
    this.context = context.getApplicationContext();
    manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
  }

  @Override public void start(ZallenoLocationClientOption options, Listener result) {
    stop();
    // The session works on a copy, so later changes to the caller's option object do not reach a
    // running subscription.
    Session session = new Session(options.copy(), result);
    session.worker.start();
    // getLooper() is only usable after start(), and the handler must exist before active is
    // published because stop() posts through it.
    session.handler = new android.os.Handler(session.worker.getLooper());
    active = session;
    // Subscription runs on the worker thread, not the caller's.
    session.handler.post(session::subscribe);
  }

  @Override public void stop() {
    Session retired = active;
    active = null;
    if (retired != null) {
      retired.handler.post(() -> {
        try {
          // Runs on the worker after anything already queued there, so a pending subscribe has
          // either finished or will return early because active no longer matches.
          if (manager != null) manager.removeUpdates(retired);
        } catch (RuntimeException ignored) {
        } finally {
          // In finally, so the thread ends even when removeUpdates throws; quitSafely still lets
          // already-queued messages run.
          retired.worker.quitSafely();
        }
      });
    }
  }

  private final class Session implements android.location.LocationListener {
    final HandlerThread worker = new HandlerThread("ZallenoLocation-platform");
    final ZallenoLocationClientOption options;
    final Listener result;
    /**
     * Holds only providers that accepted requestLocationUpdates; anyEnabled and onProviderDisabled
     * consult this set alone.
     */
    final Set<String> subscribed = new HashSet<>();
    android.os.Handler handler;
    /**
     * Starts at zero, so the first rejected fix logs once the device has been up at least five
     * seconds.
     */
    long lastInvalidWarning;
    final String sessionId = Integer.toHexString(System.identityHashCode(this));

    void trace(String stage, String text) {
      LocationDiagnostics.record(stage, "session=" + sessionId + " " + text);
    }

    Session(ZallenoLocationClientOption options, Listener result) {
      this.options = options;
      this.result = result;
    }

    void emit(ZallenoLocation value) {
      if (active == this) result.onLocationChanged(value);
    }

    void subscribe() {
      if (active != this) return;
      // Either permission is enough to continue; PlatformProviderPolicy chooses the providers to
      // request from the two flags.
      boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      trace("订阅", "fine=" + fine + " coarse=" + coarse + " intervalMs=" + options.getInterval());
      if (!fine && !coarse) {
        emit(ZallenoLocation.error(1, "Location permission not granted"));
        return;
      }
      if (manager == null) {
        emit(ZallenoLocation.error(2, "Location service unavailable"));
        return;
      }
      try {
        List<String> available = manager.getAllProviders();
        List<String> requested = PlatformProviderPolicy.requested(options, fine, coarse);
        trace("定位来源", "available=" + available);
        ZallenoLocation cached = null;
        for (String provider : requested) {
          // Checked on every pass so a stop() during the loop halts further registrations;
          // providers already registered are removed by stop's posted task.
          if (active != this) return;
          if (!available.contains(provider)) continue;
          try {
            manager.requestLocationUpdates(
                provider, options.getInterval(), 0f, this, worker.getLooper());
            subscribed.add(provider);
            trace("订阅 " + provider, "api=provider/Looper enabled=" + manager.isProviderEnabled(provider));
            // A last-known fix is considered only when caching is on, the caller does not demand
            // the latest fix, and the provider is enabled.
            if (options.isLocationCacheEnable() && !options.isOnceLocationLatest()
                && manager.isProviderEnabled(provider)) {
              try {
                // The age limit is the smaller option, e.g. lifecycle 10000 and maximum age 5000
                // give 5000 ms; convert throws for a null or accuracy-less fix, and that provider
                // then contributes nothing.
                cached = FreshLocationCache.choose(cached, convert(manager.getLastKnownLocation(provider)),
                    System.currentTimeMillis(),
                    Math.min(options.getLastLocationLifeCycle(), options.getMaximumLocationAge()),
                    options.getMaximumAccuracy());
              } catch (IllegalArgumentException ignored) {
              }
            }
          } catch (RuntimeException failure) {
            // A failing provider is logged and skipped; the loop goes on to the next one.
            trace("订阅 " + provider, "failed=" + failure.getClass().getSimpleName() + " " + failure.getMessage());
            Log.w("ZallenoLocation", "Subscription failed: " + provider, failure);
          }
        }
        // At most one cached fix is emitted, after every provider has been tried.
        if (cached != null) emit(cached);
        // Also fires when subscribed is empty; existing subscriptions stay registered.
        if (!anyEnabled()) emit(ZallenoLocation.error(2, "Location providers disabled or unavailable"));
      } catch (SecurityException denied) {
        emit(ZallenoLocation.error(1, "Location permission not granted"));
      } catch (RuntimeException failure) {
        emit(ZallenoLocation.error(4, "Location subscription failed"));
      }
    }

    private boolean anyEnabled() {
      for (String provider : subscribed) {
        // A provider whose state cannot be read counts as disabled.
        try { if (manager.isProviderEnabled(provider)) return true; } catch (RuntimeException ignored) {}
      }
      return false;
    }

    @Override public void onLocationChanged(Location location) {
      if (active != this) return;
      // The diagnostic string is built only when diagnostics are on, reporting the fix age by both
      // wall clock and elapsed clock.
      if (LocationDiagnostics.isEnabled()) trace("系统原始回调 " + (location == null ? "null" : location.getProvider()),
          location == null ? "null" : "lat=" + location.getLatitude() + " lon=" + location.getLongitude()
              + " accuracy=" + (location.hasAccuracy() ? location.getAccuracy() : "missing")
              + " speed=" + (location.hasSpeed() ? location.getSpeed() : "missing")
              + " speedAccuracy=" + (Build.VERSION.SDK_INT >= 26 && location.hasSpeedAccuracy()
              ? location.getSpeedAccuracyMetersPerSecond() : "missing")
              + " bearing=" + (location.hasBearing() ? location.getBearing() : "missing")
              + " wallAgeMs=" + (System.currentTimeMillis() - location.getTime())
              + " elapsedAgeMs=" + ((SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L)
              + " fixElapsedNs=" + location.getElapsedRealtimeNanos());
      try { emit(convert(location)); } catch (IllegalArgumentException failure) {
        trace("转换拒绝", failure.getMessage());
        long now = SystemClock.elapsedRealtime();
        // Throttles the log to one per five seconds of elapsed time, e.g. rejections at 10000 and
        // 12000 ms log only the first; the trace and error emit happen every time.
        if (now - lastInvalidWarning >= 5_000L) {
          lastInvalidWarning = now;
          Log.w("ZallenoLocation", "Rejected platform fix: " + failure.getMessage()
              + ", provider=" + (location == null ? "null" : location.getProvider())
              + ", elapsedAgeMs=" + (location == null ? -1L : (SystemClock.elapsedRealtimeNanos()
                  - location.getElapsedRealtimeNanos()) / 1_000_000L)
              + ", wallAgeMs=" + (location == null ? -1L : System.currentTimeMillis() - location.getTime()));
        }
        emit(ZallenoLocation.error(4, failure.getMessage()));
      }
    }

    @Override public void onProviderEnabled(String provider) {}

    @Override public void onProviderDisabled(String provider) {
      // Disabling one provider reports an error only when no other subscribed provider is still
      // enabled.
      if (active == this && !anyEnabled()) {
        emit(ZallenoLocation.error(2, "Location providers disabled"));
      }
    }

    @Override public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}
  }

  /**
   * Throws IllegalArgumentException for a null fix or one without accuracy, which both callers
   * catch; speed and bearing accuracy become NaN when missing or below API 26.
   */
  private static ZallenoLocation convert(Location location) {
    if (location == null || !location.hasAccuracy()) {
      throw new IllegalArgumentException("Missing location accuracy");
    }
    long wall = System.currentTimeMillis();
    long elapsed = android.os.SystemClock.elapsedRealtimeNanos();
    long time = PlatformLocationValues.measurementTime(wall, elapsed,
        location.getElapsedRealtimeNanos(), location.getTime());
    // Records when the platform timestamp is judged to be in epoch nanoseconds, with the fix time
    // and age chosen.
    if (LocationDiagnostics.isEnabled() && PlatformLocationValues.hasEpochNanosTimestamp(
        elapsed, location.getElapsedRealtimeNanos(), location.getTime())) {
      LocationDiagnostics.record("定位时间兼容", "provider=" + location.getProvider()
          + " epochNanos=true originalFixTime=" + time + " ageMs=" + (wall - time));
    }
    return new ZallenoLocation(location.getLatitude(), location.getLongitude(),
        location.getAccuracy(),
        PlatformLocationValues.speed(location.hasSpeed(), location.getSpeed()),
        PlatformLocationValues.bearing(location.hasBearing(), location.getBearing()),
        time,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy()
            ? location.getSpeedAccuracyMetersPerSecond() : Float.NaN,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasBearingAccuracy()
            ? location.getBearingAccuracyDegrees() : Float.NaN).withProvider(location.getProvider())
        .withMock(location.isFromMockProvider());
  }
}
