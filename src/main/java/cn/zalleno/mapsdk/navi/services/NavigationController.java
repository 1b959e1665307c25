/*
 * Connects the UI to two navigation paths: a `NavigationClient` for data loading, routing, local
 * location and simulation, and a bound `NavigationForegroundService` that runs GPS journeys.
 * `initialize()` binds the service and loads data. `calculateDriveRoute` remembers the destination
 * and its name. GPS `startNavi` hands the route and the last client fix to the service and then
 * stops the client's own location updates. Service state comes back through `observer`, which
 * forwards only info and location objects not already delivered, compared by reference.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.location.ZallenoLocation;
import cn.zalleno.mapsdk.location.ZallenoLocationClientOption;
import cn.zalleno.mapsdk.navi.NavigationSession;
import cn.zalleno.mapsdk.services.core.AndroidSdkClient;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.Objects;

/** UI controller over the bound online-navigation foreground service. */
public final class NavigationController implements AutoCloseable {
    /**
     * The same object is also given to the client, so it receives events from both the client and
     * the service.
     */
    public interface Listener extends NavigationClient.Listener {
        default void onServiceReady() {}

        default void onNavigationChanged(NavigationForegroundService navigation) {}
    }

    private final Context context;
    private final NavigationClient client;
    /**
     * Non-null only when a language was supplied; this controller closes it.
     */
    private final SdkClient ownedClient;
    /**
     * The service URL and dataset id come from manifest metadata, falling back to built-in
     * defaults. They are passed to the service when a GPS journey is prepared.
     */
    private final String server;
    private final String dataset;
    private final String language;
    private NavigationForegroundService service;
    private Listener listener = new Listener() {};
    private boolean bound;
    private boolean closed;
    private ZallenoLatLng destination;
    private String destinationName = "目的地";

    /**
     * Identity of the last info and sample forwarded; a repeat of the same object is not forwarded
     * again.
     */
    private NavigationSession.Info deliveredInfo;
    private ZallenoLocationSample deliveredLocation;

    private final NavigationForegroundService.Observer observer = navigation -> {
        if (closed) return;
        NavigationSession.Info info = navigation.getInfo();
        if (info != null && info != deliveredInfo) {
            // Arrival fires only on a transition. If two arrived infos come in a row, only the
            // first triggers `onArriveDestination`; the first info seen also counts when it is
            // already arrived.
            boolean arrived = info.progress.hasArrived()
                    && (deliveredInfo == null || !deliveredInfo.progress.hasArrived());
            deliveredInfo = info;
            listener.onNaviInfoUpdate(info);
            // Checked again because the listener call just made may have closed the controller.
            if (!closed && arrived) {
                listener.onArriveDestination(info.destinationSide);
            }
        }
        if (closed) return;
        ZallenoLocationSample sample = navigation.getLastLocation();
        if (sample != null && sample != deliveredLocation) {
            deliveredLocation = sample;
            // NaN speed or bearing from the service becomes null in the ZallenoLocation.
            listener.onLocationChanged(new ZallenoLocation(
                    sample.getLocation().getLatitude(), sample.getLocation().getLongitude(),
                    sample.getAccuracyMeters(),
                    Float.isFinite(sample.getSpeedMetersPerSecond()) ? sample.getSpeedMetersPerSecond() : null,
                    Float.isFinite(sample.getBearingDegrees()) ? sample.getBearingDegrees() : null,
                    sample.getRecordedAtMillis()));
        }
        // Sent on every observer call while open, even when no new info or location was forwarded.
        if (!closed) listener.onNavigationChanged(navigation);
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection that completes after `close()` is ignored and never observed.
            if (closed) return;
            service = ((NavigationForegroundService.LocalBinder) binder).getService();
            service.observe(observer);
            listener.onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the service makes GPS `startNavi` throw until the service connects again.
            service = null;
            if (!closed) {
                listener.onError("SERVICE_DISCONNECTED", "Navigation service disconnected");
            }
        }
    };

    public NavigationController(Context context) {
        this(context, null);
    }

    /**
     * A null language uses the shared, initialised SDK client. Otherwise the controller creates
     * and owns a client for that language.
     */
    public NavigationController(Context context, String language) {
        this.context = context.getApplicationContext();
        server = AndroidSdkClient.metadata(context, "cn.zalleno.maps.SERVICE_URL", "https://maps.vendor.example");
        dataset = AndroidSdkClient.metadata(context, "cn.zalleno.maps.DATASET_ID", "town");
        if (language == null) {
            MapsInitializer.initialize(context);
            ownedClient = null;
            SdkClient shared = MapsInitializer.getClient(context);
            this.language = shared.getLanguage();
            client = new NavigationClient(this.context, shared);
        } else {
            ownedClient = AndroidSdkClient.create(context, server, dataset, language);
            this.language = ownedClient.getLanguage();
            client = new NavigationClient(this.context, ownedClient);
        }
    }

    private void check() {
        if (closed || Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Use active controller on main thread");
        }
    }

    public void setNaviListener(Listener value) {
        check();
        listener = Objects.requireNonNull(value);
        client.setNaviListener(value);
    }

    /**
     * Binds only once. If binding fails, it reports `SERVICE_UNAVAILABLE` and skips the data load;
     * a later call tries binding again.
     */
    public void initialize() {
        check();
        if (!bound) {
            bound = context.bindService(new Intent(context, NavigationForegroundService.class), connection,
                    Context.BIND_AUTO_CREATE);
            if (!bound) {
                listener.onError("SERVICE_UNAVAILABLE", "Cannot bind navigation service");
                return;
            }
        }
        client.initialize();
    }

    public void startLocation() {
        check();
        client.startLocation();
    }

    public void stopLocation() {
        check();
        client.stopLocation();
    }

    public void setLocationOption(ZallenoLocationClientOption options) {
        check();
        client.setLocationOption(options);
    }

    public void setEmulatorNaviSpeed(int speed) {
        check();
        client.setEmulatorNaviSpeed(speed);
    }

    public void calculateDriveRoute(ZallenoLatLng destination, String name) {
        check();
        // The destination and name are stored only if the route request does not throw, so a
        // failed precondition keeps the previous values.
        client.calculateDriveRoute(destination);
        this.destination = destination;
        destinationName = name == null ? "目的地" : name;
    }

    public void calculateDriveRoute(ZallenoLatLng origin, ZallenoLatLng destination, String name) {
        check();
        client.calculateDriveRoute(origin, destination);
        this.destination = destination;
        destinationName = name == null ? "目的地" : name;
    }

    public ZallenoRoute getNaviPath() {
        check();
        return client.getNaviPath();
    }

    public NavigationForegroundService getNavigationService() {
        check();
        return service;
    }

    /**
     * The emulator mode runs entirely in the client, and only while no service journey is running.
     * GPS mode needs a connected, idle service, an idle client, a route with a stored destination,
     * and a client fix at most 10 s old within 50 m.
     */
    public void startNavi(int mode) {
        check();
        if (mode == NavigationClient.EmulatorNaviMode) {
            // Simulation and a service-owned GPS journey are mutually exclusive.
            if (service != null && service.isNavigating()) {
                throw new IllegalStateException("Stop GPS journey before simulation");
            }
            client.startNavi(mode);
            return;
        }
        if (mode != NavigationClient.GPSNaviMode) {
            throw new IllegalArgumentException("Unknown navigation mode");
        }
        if (service == null) throw new IllegalStateException("Wait for onServiceReady");
        if (service.isNavigating()) {
            throw new IllegalStateException("Stop the existing journey before starting another");
        }
        if (client.isNavigating()) {
            throw new IllegalStateException("Stop simulation before GPS navigation");
        }
        if (client.getNaviPath() == null || destination == null) {
            throw new IllegalStateException("Calculate route first");
        }
        ZallenoLocation fix = client.getLastKnownLocation();
        if (fix == null || System.currentTimeMillis() - fix.getTime() > 10_000
                || fix.getAccuracy() > 50) {
            throw new IllegalStateException("Fresh location within 50 metres required");
        }
        service.setLanguage(language);
        // The fix's own latitude and longitude go to the service as they are, with NaN for a
        // missing speed or bearing. The cost mode is `TIME`, and the dataset version comes from
        // the client.
        service.prepareOnline(server, dataset, client.getNaviPath(), destination, destinationName,
                new ZallenoLocationSample(new ZallenoLatLng(fix.getLatitude(), fix.getLongitude()),
                        fix.getAccuracy(), fix.hasSpeed() ? fix.getSpeed() : Float.NaN,
                        fix.hasBearing() ? fix.getBearing() : Float.NaN, fix.getTime()),
                "TIME", null, client.getDatasetVersion());
        service.startNavi();
        // The service now owns the journey; stop this client's own location updates.
        client.stopLocation();
    }

    public void stopNavi() {
        check();
        // Stops the client side and then the service side, since either may be running.
        client.stopNavi();
        if (service != null) service.stopNavi();
    }

    /**
     * Idempotent. It closes the client and any owned SDK client, then detaches the observer before
     * unbinding the service.
     */
    @Override
    public void close() {
        if (closed) return;
        check();
        closed = true;
        client.close();
        if (ownedClient != null) ownedClient.close();
        if (service != null) service.detach(observer);
        if (bound) context.unbindService(connection);
        bound = false;
        service = null;
        listener = new Listener() {};
    }
}
