/*
 * Wraps a location client and a navigation engine behind one main-thread API. Live fixes are
 * converted from WGS84 into the client's coordinate mode, filtered by time, fed to the engine, and
 * used to refresh road-matching data once the dataset is ready. `initialize()` loads that dataset
 * asynchronously and sets `ready`, which route calculation and starting both require. Emulator
 * mode stops live location and has a main-looper runnable walk the route geometry at the
 * configured speed, emitting synthetic samples. `simulationEpoch` is bumped on stop, arrival and
 * close so that pending ticks exit.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.location.LocationSource;
import cn.zalleno.mapsdk.location.ZallenoLocation;
import cn.zalleno.mapsdk.location.ZallenoLocationClient;
import cn.zalleno.mapsdk.location.ZallenoLocationClientOption;
import cn.zalleno.mapsdk.navi.NavigationSession;
import cn.zalleno.mapsdk.navi.ZallenoNavi;
import cn.zalleno.mapsdk.services.core.CoordinateConverter;
import cn.zalleno.mapsdk.services.core.CoordinateMode;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** 导航客户端；全部入口都必须在主线程调用。 */
public final class NavigationClient implements AutoCloseable {
    /**
     * Modes accepted by `startNavi(int)`; any other value throws `IllegalArgumentException`.
     */
    public static final int GPSNaviMode = 1;
    public static final int EmulatorNaviMode = 2;

    /**
     * Adds client-level events to the engine callbacks; every method has an empty default, so
     * callers override only what they need.
     */
    public interface Listener extends ZallenoNavi.Listener {
        default void onReady(String datasetVersion) {}

        default void onLocationChanged(ZallenoLocation location) {}

        default void onError(String errorCode, String message) {}
    }

    private final ZallenoLocationClient location;
    private final ZallenoNavi navi;
    private final NavigationDataService data;
    private final RoadPreloader roads;
    private final CoordinateMode coordinates;
    /**
     * Posts simulation ticks on the main thread; `removeCallbacksAndMessages(null)` clears every
     * pending post from this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * No-op default so callbacks never need a null check; `close()` restores it.
     */
    private Listener listener = new Listener() {};
    /**
     * Last accepted live fix: a fix replaces it only when its time is strictly later and its
     * conversion succeeds. Route calculation and starting check this fix for freshness.
     */
    private ZallenoLocation lastFix;
    /**
     * Set by `startLocation()` and `startNavi(int)`; while it is the emulator mode, the location
     * listener drops live fixes entirely.
     */
    private int mode = GPSNaviMode;
    /**
     * Simulation speed in km/h; dividing by 3.6 gives m/s, so 40 becomes about 11.1 m/s.
     */
    private int emulatorSpeed = 40;
    /**
     * Each tick captures the value current at its start and stops once this counter has moved on.
     */
    private long simulationEpoch;
    private boolean closed;
    /**
     * True only after a successful dataset load; `initialize()` clears it first.
     */
    private boolean ready;
    private String version;

    public NavigationClient(Context context) {
        this(context, MapsInitializer.getClient(context));
    }

    public NavigationClient(Context context, SdkClient client) {
        this(context, client, null);
    }

    /**
     * Coordinate mode and language come from the SDK client. Location uses the device source
     * unless a `LocationSource` is given.
     */
    public NavigationClient(Context context, SdkClient client, LocationSource source) {
        coordinates = client.getCoordinateMode();
        navi = new ZallenoNavi(context);
        navi.setLanguage(client.getLanguage());
        data = new NavigationDataService(client);
        roads = new RoadPreloader(client);
        location = source == null ? new ZallenoLocationClient(context) : new ZallenoLocationClient(source);
        // Asks for one update per second, with a 10 s HTTP timeout.
        location.setLocationOption(new ZallenoLocationClientOption().setInterval(1_000L).setHttpTimeOut(10_000L));
        location.setLocationListener(fix -> {
            // Returning here also skips `onLocationChanged`, so simulated samples are the only
            // positions reported in emulator mode.
            if (closed || mode == EmulatorNaviMode) return;
            if (fix.getErrorCode() == 0) {
                long now = System.currentTimeMillis();
                // Ignore fixes from the future or older than the last accepted one.
                if (fix.getTime() <= now + 5_000 && (lastFix == null || fix.getTime() > lastFix.getTime())) {
                    ZallenoLatLng matched;
                    try {
                        // A failed conversion reports `INVALID_COORDINATE` and returns before
                        // `lastFix` changes and before `onLocationChanged`.
                        matched = toNavigationPosition(fix);
                    } catch (IllegalArgumentException e) {
                        listener.onError("INVALID_COORDINATE", e.getMessage());
                        return;
                    }
                    lastFix = fix;
                    // Road preloading waits for the dataset; its result is dropped if the client
                    // has closed or the update failed.
                    if (ready) {
                        roads.update(matched, (roadData, error) -> {
                            if (!closed && error == null) navi.setMatchingRoadData(roadData);
                        });
                    }
                    // The engine gets the converted position; a missing speed or bearing is passed
                    // as NaN.
                    navi.updateNaviLocation(new ZallenoLocationSample(matched,
                            fix.getAccuracy(),
                            fix.hasSpeed() ? fix.getSpeed() : Float.NaN,
                            fix.hasBearing() ? fix.getBearing() : Float.NaN,
                            fix.getTime(), fix.getSpeedAccuracy(), fix.getBearingAccuracy()));
                }
            } else if (fix.getErrorCode() == 1) {
                // Error code 1 stops the engine and reports a permission error. Other non-zero
                // codes reach the listener only through `onLocationChanged`.
                navi.stopNavi();
                listener.onError("LOCATION_PERMISSION", fix.getErrorInfo());
            }
            // Reached for accepted, time-rejected and error fixes alike.
            if (!closed) listener.onLocationChanged(fix);
        });
        // Each forwarder reads the `listener` field at call time, so a later `setNaviListener`
        // takes effect immediately.
        navi.setNaviListener(new ZallenoNavi.Listener() {
            @Override
            public void onCalculateRouteSuccess(ZallenoRoute route) {
                listener.onCalculateRouteSuccess(route);
            }

            @Override
            public void onCalculateRouteFailure(String error) {
                listener.onCalculateRouteFailure(error);
            }

            @Override
            public void onNaviInfoUpdate(NavigationSession.Info info) {
                listener.onNaviInfoUpdate(info);
            }

            @Override
            public void onRecalculateRequested() {
                listener.onRecalculateRequested();
            }

            @Override
            public void onArriveDestination(NavigationSession.DestinationSide side) {
                // Arrival ends any simulation the same way `stopNavi()` does, but leaves stopping
                // the engine to the engine itself.
                simulationEpoch++;
                main.removeCallbacksAndMessages(null);
                location.stopLocation();
                listener.onArriveDestination(side);
            }

            @Override
            public void onVoiceStatus(String status) {
                listener.onVoiceStatus(status);
            }

            @Override
            public void onSpeechDiagnostic(String type, String text, int cueId, Map<String, Double> metrics) {
                listener.onSpeechDiagnostic(type, text, cueId, metrics);
            }
        });
    }

    /**
     * Guard used by every public entry except `toNavigationPosition`; `close()` calls it only on
     * its first call.
     */
    private void check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on main thread");
        }
        if (closed) throw new IllegalStateException("Navigation client closed");
    }

    public void setNaviListener(Listener value) {
        check();
        listener = Objects.requireNonNull(value);
    }

    /**
     * Refuses while navigating. Otherwise it calls `stopNavi()` on the engine and clears `ready`
     * before loading, so route calculation waits for the new dataset.
     */
    public void initialize() {
        check();
        if (navi.isNavigating()) throw new IllegalStateException("Stop navigation before initializing");
        navi.stopNavi();
        ready = false;
        data.load((loaded, error) -> {
            // A load finishing after `close()` is ignored. On error, `ready` stays false.
            if (closed) return;
            if (error != null) {
                listener.onError(error.getCode(), error.getMessage());
                return;
            }
            // The route provider is installed before `ready` becomes true, so a route can be
            // calculated as soon as `onReady` fires.
            loaded.configure(navi);
            version = loaded.version;
            ready = true;
            listener.onReady(version);
        });
    }

    public void setLocationOption(ZallenoLocationClientOption value) {
        check();
        if (navi.isNavigating()) {
            throw new IllegalStateException("Stop navigation before configuring location");
        }
        // Single-fix options are rejected because the listener depends on continuous updates.
        if (Objects.requireNonNull(value).isOnceLocation()) {
            throw new IllegalArgumentException("Navigation requires continuous location; use a separate location client for a single fix");
        }
        location.setLocationOption(value);
    }

    public void startLocation() {
        check();
        // Switching mode here turns a running simulation into live tracking, so that case is
        // refused. In every other case, fixes are processed again from now on.
        if (navi.isNavigating() && mode == EmulatorNaviMode) {
            throw new IllegalStateException("Stop simulation before live location");
        }
        mode = GPSNaviMode;
        // Skips the call if updates are already running, so they are not restarted.
        if (!location.isStarted()) location.startLocation();
    }

    public void stopLocation() {
        check();
        location.stopLocation();
    }

    public ZallenoLocation getLastKnownLocation() {
        check();
        return lastFix;
    }

    /**
     * Skips `check()`, so the location listener can call it. It maps WGS84 latitude and longitude
     * into the SDK client's coordinate mode.
     */
    public ZallenoLatLng toNavigationPosition(ZallenoLocation observed) {
        CoordinateConverter.Point raw = coordinates.fromWgs84(observed.getLatitude(), observed.getLongitude());
        return new ZallenoLatLng(raw.latitude, raw.longitude);
    }

    public void calculateDriveRoute(ZallenoLatLng destination) {
        check();
        if (!ready) throw new IllegalStateException("Wait for onReady before calculating");
        // The last fix must be at most 10 s old and accurate to 50 m or better; a 12 s old fix or
        // one with 60 m accuracy throws.
        if (lastFix == null || System.currentTimeMillis() - lastFix.getTime() > 10_000 || lastFix.getAccuracy() > 50) {
            throw new IllegalStateException("A fresh location with accuracy within 50 metres is required");
        }
        // Passes a heading only when bearing and speed are known and speed is at least 1.2 m/s
        // (about 4.3 km/h); otherwise it passes null.
        navi.calculateDriveRoute(toNavigationPosition(lastFix), destination,
                lastFix.hasBearing() && lastFix.hasSpeed() && lastFix.getSpeed() >= 1.2f ? lastFix.getBearing() : null);
    }

    public void calculateDriveRoute(ZallenoLatLng start, ZallenoLatLng destination) {
        calculateDriveRoute(start, destination, null);
    }

    /**
     * Unlike the one-argument form, `start` is passed to the engine unconverted and needs no
     * location fix.
     */
    public void calculateDriveRoute(ZallenoLatLng start, ZallenoLatLng destination, Float heading) {
        check();
        if (!ready) throw new IllegalStateException("Wait for onReady before calculating");
        navi.calculateDriveRoute(Objects.requireNonNull(start), Objects.requireNonNull(destination), heading);
    }

    public ZallenoRoute getNaviPath() {
        check();
        return navi.getNaviPath();
    }

    public String getDatasetVersion() {
        check();
        return version;
    }

    public boolean isNavigating() {
        check();
        return navi.isNavigating();
    }

    public void startNavi(int value) {
        check();
        if (value != GPSNaviMode && value != EmulatorNaviMode) throw new IllegalArgumentException("Unknown navigation mode");
        if (navi.isNavigating()) {
            // Asking again for the mode already running is a no-op; asking for the other mode
            // while navigating throws.
            if (mode == value) return;
            throw new IllegalStateException("Stop before changing navigation mode");
        }
        if (!ready || navi.getNaviPath() == null) throw new IllegalStateException("Calculate route before starting");
        mode = value;
        if (value == GPSNaviMode) {
            // GPS mode goes through `startNavi()`, which applies the fix-freshness checks.
            startNavi();
            return;
        }
        // Live fixes stop before the new epoch begins, so only simulated samples reach the engine.
        location.stopLocation();
        long epoch = ++simulationEpoch;
        List<ZallenoLatLng> path = navi.getNaviPath().getGeometry();
        if (path.size() < 2) throw new IllegalStateException("Route geometry missing");
        // `cumulative[i]` is the distance in metres along the path up to vertex `i`; legs of 100 m
        // and 50 m give `[0, 100, 150]`.
        double[] cumulative = new double[path.size()];
        for (int i = 1; i < path.size(); i++) cumulative[i] = cumulative[i - 1] + distance(path.get(i - 1), path.get(i));
        long begin = SystemClock.elapsedRealtime();
        // Places the first sample at the route start before the engine begins navigating.
        simulationPoint(path, cumulative, 0);
        navi.startNavi();
        // Distance comes from elapsed real time rather than from the tick count, so late ticks do
        // not slow the simulation. At 40 km/h and 9 s elapsed, `9 × 40 / 3.6` gives 100 m.
        main.post(new Runnable() {
            @Override
            public void run() {
                // Exits when the client has closed, a newer simulation or stop has bumped the
                // epoch, or the engine is no longer navigating.
                if (closed || epoch != simulationEpoch || !navi.isNavigating()) return;
                double travelled = (SystemClock.elapsedRealtime() - begin) / 1000.0 * emulatorSpeed / 3.6;
                // Clamped to the route length: the tick that reaches the end emits the final
                // vertex and does not reschedule.
                simulationPoint(path, cumulative, Math.min(travelled, cumulative[cumulative.length - 1]));
                if (travelled < cumulative[cumulative.length - 1]) main.postDelayed(this, 500);
            }
        });
    }

    public void setEmulatorNaviSpeed(int speed) {
        check();
        // Accepts 1 to 120 km/h, and only while not navigating.
        if (speed < 1 || speed > 120) throw new IllegalArgumentException("Emulator speed 1–120 km/h");
        if (navi.isNavigating()) throw new IllegalStateException("Stop before changing simulation speed");
        emulatorSpeed = speed;
    }

    /**
     * Finds the first vertex whose cumulative distance is at least `travelled`, capped at the last
     * vertex. It then interpolates along the segment that ends at that vertex.
     */
    private void simulationPoint(List<ZallenoLatLng> path, double[] cumulative, double travelled) {
        int index = 1;
        while (index < cumulative.length - 1 && cumulative[index] < travelled) index++;
        ZallenoLatLng from = path.get(index - 1);
        ZallenoLatLng to = path.get(index);
        double span = cumulative[index] - cumulative[index - 1];
        // A zero-length segment uses its end point instead of dividing by zero.
        double fraction = span == 0 ? 1 : (travelled - cumulative[index - 1]) / span;
        // Normalises the longitude step into [-180, 180) so that segments crossing ±180°
        // interpolate the short way. For example, from 179 to -179: `(-179 - 179 + 540) % 360 -
        // 180` gives 2.
        double deltaLongitude = (to.getLongitude() - from.getLongitude() + 540) % 360 - 180;
        ZallenoLatLng raw = new ZallenoLatLng(
                from.getLatitude() + (to.getLatitude() - from.getLatitude()) * fraction,
                (from.getLongitude() + deltaLongitude * fraction + 540) % 360 - 180);
        // Initial great-circle bearing of the segment, shifted by 360 and reduced mod 360 into [0,
        // 360).
        double phi1 = Math.toRadians(from.getLatitude());
        double phi2 = Math.toRadians(to.getLatitude());
        double lambda = Math.toRadians(deltaLongitude);
        double bearing = (Math.toDegrees(Math.atan2(Math.sin(lambda) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(lambda))) + 360) % 360;
        // The engine receives navigation coordinates, while the listener receives WGS84, the same
        // as on the live path.
        CoordinateConverter.Point wgs84 = coordinates.toWgs84(raw.getLatitude(), raw.getLongitude());
        // Fixed accuracy of 3 m; speed is the configured km/h converted to m/s.
        ZallenoLocation sample = new ZallenoLocation(wgs84.latitude, wgs84.longitude, 3f,
                emulatorSpeed / 3.6f, (float) bearing, System.currentTimeMillis());
        navi.updateNaviLocation(new ZallenoLocationSample(raw, 3f, emulatorSpeed / 3.6f,
                (float) bearing, sample.getTime()));
        listener.onLocationChanged(sample);
    }

    /**
     * Haversine distance in metres on a sphere of radius 6,371,000 m. `Math.min(1, value)` keeps
     * rounding from pushing the `asin` argument above 1.
     */
    private static double distance(ZallenoLatLng first, ZallenoLatLng second) {
        double latitude = Math.toRadians(second.getLatitude() - first.getLatitude());
        double longitude = Math.toRadians(second.getLongitude() - first.getLongitude());
        double value = Math.sin(latitude / 2) * Math.sin(latitude / 2)
                + Math.cos(Math.toRadians(first.getLatitude())) * Math.cos(Math.toRadians(second.getLatitude()))
                * Math.sin(longitude / 2) * Math.sin(longitude / 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(Math.min(1, value)));
    }

    public void startNavi() {
        check();
        // Already navigating is a no-op; otherwise it needs the dataset and a fix at most 10 s old
        // and within 50 m. `startLocation()` also switches the mode to GPS.
        if (navi.isNavigating()) return;
        if (!ready) throw new IllegalStateException("Navigation data not ready");
        if (lastFix == null || System.currentTimeMillis() - lastFix.getTime() > 10_000 || lastFix.getAccuracy() > 50) {
            throw new IllegalStateException("A fresh location with accuracy within 50 metres is required");
        }
        startLocation();
        navi.startNavi();
    }

    public void stopNavi() {
        check();
        // Invalidates any simulation tick before stopping the engine and location, so it works in
        // either mode.
        simulationEpoch++;
        main.removeCallbacksAndMessages(null);
        navi.stopNavi();
        location.stopLocation();
    }

    public void cancelRoute() {
        check();
        // Only allowed while idle; it then calls `stopNavi()` on the engine.
        if (navi.isNavigating()) {
            throw new IllegalStateException("Stop navigation before cancelling a route");
        }
        navi.stopNavi();
    }

    public void setVoiceEnabled(boolean enabled) {
        check();
        navi.setVoiceEnabled(enabled);
    }

    public void onDestroy() {
        close();
    }

    /**
     * Idempotent. The epoch bump and cleared posts come before `closed`, so no tick runs
     * afterwards. The listener is reset so that late callbacks go to a no-op.
     */
    @Override
    public void close() {
        if (closed) return;
        check();
        simulationEpoch++;
        main.removeCallbacksAndMessages(null);
        closed = true;
        roads.close();
        data.destroy();
        location.onDestroy();
        navi.onDestroy();
        listener = new Listener() {};
        lastFix = null;
    }
}
