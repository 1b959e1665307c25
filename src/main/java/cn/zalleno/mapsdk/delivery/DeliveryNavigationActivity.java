/*
 * Runs as a chain of main-thread callbacks. Binding DeliveryNavigationService leads to locate once
 * it is connected. The location callback hands routing to a single background thread, and the
 * planned route is posted back to start. start prepares the service, promotes it to a foreground
 * service and begins navigation. From then on, service updates call render, which draws the HUD,
 * moves the camera and arrow, and calls close on arrival or when navigation stops. The started,
 * finishing and fix fields stop these steps from running twice, and errors at each step go to the
 * host's result receiver.
 */
package cn.zalleno.mapsdk.delivery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.NavigationCompassIcon;
import cn.zalleno.mapsdk.location.ZallenoLocation;
import cn.zalleno.mapsdk.maps.MapTheme;
import cn.zalleno.mapsdk.maps.MapView;
import cn.zalleno.mapsdk.maps.CameraUpdateFactory;
import cn.zalleno.mapsdk.maps.model.CameraPosition;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.LatLngBounds;
import cn.zalleno.mapsdk.maps.model.PolylineOptions;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import cn.zalleno.mapsdk.navi.services.OnlineNavigationService;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The delivery navigation page that ZallenoNaviPage starts: it takes a fresh fix, plans the route
 * to the task's destination, prepares and starts DeliveryNavigationService, and shows the map with
 * the route, the position arrow and the HUD. On exit or arrival it returns the task id, revision
 * and reason as its result.
 */
public final class DeliveryNavigationActivity extends Activity {
    /**
     * Brings planner results back onto the main thread, where the HUD and service state are
     * touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single background thread keeps route planning off the main thread; it is shut down in
     * onDestroy.
     */
    private final ExecutorService planner = Executors.newSingleThreadExecutor();
    private DeliveryNaviParams params;
    private ResultReceiver receiver;
    private MapView map;
    private DeliveryNavigationHud hud;
    private DeliveryPositionIndicator indicator;
    private DeliveryNavigationService service;
    /**
     * The pending location request; while it is set, locate will not start another one.
     */
    private DeliveryRequest fix;
    /**
     * started is set once navigation has begun on this page; finishing is set once close runs and
     * turns later close and start calls into no-ops.
     */
    private boolean started;
    private boolean finishing;
    /**
     * Whether the camera keeps north up while following; changed only through resume.
     */
    private boolean northUp;
    /**
     * Forwards service errors to the host with the error's own code and message.
     */
    private final Consumer<DeliveryError> errors =
            error -> ZallenoNaviPage.sendError(receiver, error.code, error.message);
    /**
     * Any service update simply redraws from the service's current state.
     */
    private final NavigationForegroundService.Observer observer = value -> render();
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (DeliveryNavigationService)
                    ((NavigationForegroundService.LocalBinder) binder).getService();
            service.observeErrors(errors);
            service.observe(observer);
            // The page reports itself visible, and locating starts only now because locate needs a
            // bound service.
            service.setHostVisible(true);
            locate();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // With no service, locate, start, overview and render return early until a new
            // connection arrives.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch intent must carry the params, because the HUD and the result read them.
        params = (DeliveryNaviParams) getIntent().getSerializableExtra(ZallenoNaviPage.PARAMS);
        receiver = getIntent().getParcelableExtra(ZallenoNaviPage.ERROR_RECEIVER);
        int mode = getIntent().getIntExtra(ZallenoNaviPage.HOST_MODE,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Night is used when the host forces it, or when the host follows the system and the
        // system is in night mode; MODE_NIGHT_NO forces day. For example, MODE_NIGHT_FOLLOW_SYSTEM
        // on a device in night mode gives night.
        boolean night = mode == AppCompatDelegate.MODE_NIGHT_YES
                || (mode != AppCompatDelegate.MODE_NIGHT_NO
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES);
        FrameLayout root = new FrameLayout(this);
        map = new MapView(this);
        map.onCreate(savedInstanceState);
        map.getMapAsync(ready -> {
            ready.setTheme(night ? MapTheme.NIGHT : MapTheme.DAY);
            // A drag on the map stops following until locate or the compass resumes it.
            ready.setOnMapTouchListener(event -> {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) hud.following(false);
            });
        });
        root.addView(map, new FrameLayout.LayoutParams(-1, -1));
        indicator = new DeliveryPositionIndicator(this);
        indicator.theme(night);
        // The arrow is 48 dp square; at density 3 that is 144 px, and overview pads the route by
        // twice this.
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        root.addView(indicator, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        hud = new DeliveryNavigationHud(this, params.destinationName, params.language);
        hud.applyTheme(night);
        hud.exit.setOnClickListener(view -> close("exit"));
        hud.retry.setOnClickListener(view -> locate());
        hud.mapControls.zoomIn.setOnClickListener(
                view -> map.getMapAsync(ready -> ready.moveCamera(CameraUpdateFactory.zoomIn())));
        hud.mapControls.zoomOut.setOnClickListener(
                view -> map.getMapAsync(ready -> ready.moveCamera(CameraUpdateFactory.zoomOut())));
        // Locate keeps the current north-up choice; the compass passes its own choice to resume.
        hud.mapControls.locate.setOnClickListener(view -> resume(northUp));
        NavigationCompassIcon.bind(hud.compass, () -> northUp, this::resume);
        hud.overview.setOnClickListener(view -> overview(2 * size));
        root.addView(hud, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        hud.showStatus("正在准备导航…", false);
        Intent intent = new Intent(this, DeliveryNavigationService.class);
        // BIND_AUTO_CREATE creates the service if needed; the rest of the setup waits for
        // onServiceConnected.
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    /** Takes a fresh fix, then plans the route off the main thread and prepares the journey. */
    private void locate() {
        // Returns early without a service, once navigation has started, or while a fix is pending,
        // so repeated retry taps start at most one request.
        if (service == null || started || fix != null) return;
        hud.showStatus("正在定位…", false);
        fix = new DeliveryLocationClient(this).getCurrentLocation((result, error) -> {
            // Clearing fix first lets retry locate again after an error.
            fix = null;
            if (error != null) {
                hud.showStatus(error.message, true);
                ZallenoNaviPage.sendError(receiver, error.code, error.message);
                return;
            }
            ZallenoLocation location = result.location;
            // Speed and bearing that the fix lacks are passed as NaN rather than zero.
            ZallenoLocationSample initial = new ZallenoLocationSample(
                    new ZallenoLatLng(location.getLatitude(), location.getLongitude()),
                    location.getAccuracy(), location.hasSpeed() ? location.getSpeed() : Float.NaN,
                    location.hasBearing() ? location.getBearing() : Float.NaN, location.getTime());
            // The client is fetched on the main thread; only the route call and the dataset
            // version read run on the planner.
            SdkClient client = MapsInitializer.getClient(this);
            planner.execute(() -> {
                try {
                    ZallenoRoute route = new OnlineNavigationService(client).calculate(
                            initial.getLocation(), params.destination.toLatLng(), null, "TIME", null, null);
                    // The pinned dataset version is read after planning and handed to the service
                    // along with the route.
                    String version = client.getPinnedDatasetVersion();
                    main.post(() -> start(route, initial, version));
                } catch (RuntimeException failure) {
                    main.post(() -> {
                        hud.showStatus(String.valueOf(failure.getMessage()), true);
                        ZallenoNaviPage.sendError(receiver, "ROUTE_FAILED", failure.getMessage());
                    });
                }
            });
        });
    }

    private void start(ZallenoRoute route, ZallenoLocationSample initial, String version) {
        // The page may have closed or lost the service while planning ran; in that case the route
        // is dropped.
        if (service == null || finishing) return;
        try {
            service.prepareDelivery(params, route, initial, version);
        } catch (IllegalArgumentException refused) {
            ZallenoNaviPage.sendError(receiver, refused.getMessage(), refused.getMessage());
            close(refused.getMessage());
            return;
        }
        // The service becomes a foreground service only after preparation succeeded, and
        // navigation begins after that.
        startForegroundService(new Intent(this, DeliveryNavigationService.class));
        service.startNavi();
        started = true;
        List<LatLng> line = line(route);
        map.getMapAsync(ready -> {
            // The route is drawn once, blue and 8 wide, and the camera jumps to its first point at
            // zoom 17.
            ready.addPolyline(new PolylineOptions().addAll(line).color(0xff1268e5).width(8));
            ready.moveCamera(CameraUpdateFactory.newLatLngZoom(line.get(0), 17));
        });
        // Draws the first frame at once instead of waiting for the next service update.
        render();
    }

    private static List<LatLng> line(ZallenoRoute route) {
        List<LatLng> line = new ArrayList<>();
        for (ZallenoLatLng point : route.getGeometry()) {
            line.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        return line;
    }

    /** Follows the position again, north up or along the heading. */
    private void resume(boolean northUp) {
        this.northUp = northUp;
        hud.following(true);
        render();
    }

    /** Shows the whole route and stops following. */
    private void overview(int padding) {
        // A no-op until the service holds a route.
        if (service == null || service.getRoute() == null) return;
        hud.following(false);
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (LatLng point : line(service.getRoute())) bounds.include(point);
        map.getMapAsync(ready -> ready.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds.build(), padding)));
    }

    /**
     * Puts the arrow on the journey's position. While the HUD follows, the camera is kept on it,
     * turned to the heading unless north is up.
     */
    private void follow(ZallenoLatLng at, float heading) {
        LatLng position = new LatLng(at.getLatitude(), at.getLongitude());
        map.getMapAsync(ready -> {
            if (hud.isFollowing()) {
                // Only the bearing is steered: zoom is kept and tilt is 0. The bearing is 0 when
                // north is up or the heading is not finite.
                ready.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(position,
                        ready.getCameraPosition().zoom, 0,
                        northUp || !Float.isFinite(heading) ? 0 : heading)));
            }
            // The arrow is a view over the map, so it is centred on the projected screen point by
            // offsetting half its size.
            Point screen = ready.getProjection().toScreenLocation(position);
            indicator.setX(screen.x - indicator.getWidth() / 2f);
            indicator.setY(screen.y - indicator.getHeight() / 2f);
            // The arrow turns by heading minus camera bearing. With the camera turned to a heading
            // of 90 it points straight up; with north up it shows 90.
            indicator.heading(heading - ready.getCameraPosition().bearing);
            indicator.setVisibility(View.VISIBLE);
        });
    }

    private void render() {
        if (service == null || hud == null) return;
        // Without journey info, only the status line is shown.
        if (service.getInfo() == null) {
            hud.showStatus(service.getDisplayStatus(), false);
        } else {
            hud.render(service.getInfo(), service.getRoute(), service.isNavigating(),
                    service.getDisplayStatus());
            follow(service.getInfo().progress.getLocation(), (float) service.getAssistedBearing());
            // Arrival closes the page with the reason "arrived".
            if (service.getInfo().progress.hasArrived()) close("arrived");
        }
        // If navigation ends any other way after starting, the page closes as "stopped"; finishing
        // keeps this from repeating after an earlier close.
        if (started && !service.isNavigating() && !finishing) close("stopped");
    }

    /** Stops navigation, returns task id, revision and reason, and finishes the page. */
    private void close(String reason) {
        // The first reason wins; later calls from render or the buttons do nothing.
        if (finishing) return;
        finishing = true;
        // Navigation is stopped only if it is still running; the result set here is RESULT_OK, and
        // the reason tells how the page ended.
        if (service != null && service.isNavigating()) service.stopNavi();
        setResult(RESULT_OK, new Intent()
                .putExtra(ZallenoNaviPage.RESULT_TASK_ID, params.taskId)
                .putExtra(ZallenoNaviPage.RESULT_REVISION, params.revision)
                .putExtra(ZallenoNaviPage.RESULT_REASON, reason));
        finish();
    }

    @Override protected void onStart() { super.onStart(); map.onStart(); }

    @Override
    protected void onResume() {
        super.onResume();
        map.onResume();
        // Visibility is reported to the service on resume and pause, so it knows whether the page
        // is on screen.
        if (service != null) service.setHostVisible(true);
    }

    @Override
    protected void onPause() {
        if (service != null) service.setHostVisible(false);
        map.onPause();
        super.onPause();
    }

    @Override protected void onStop() { map.onStop(); super.onStop(); }

    @Override
    protected void onDestroy() {
        // A pending location request is closed, and the planner is shut down with interruption.
        if (fix != null) fix.close();
        planner.shutdownNow();
        if (service != null) {
            // Both listeners are removed before unbinding, so the service no longer calls into
            // this page.
            service.detachErrors(errors);
            service.detach(observer);
            service = null;
        }
        unbindService(connection);
        map.onDestroy();
        super.onDestroy();
    }
}
