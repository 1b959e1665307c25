/*
 * Drives the navigation client, the standalone navigator and the bound controller through whole
 * trips, with StubService installed under a key before anything starts. Listener callbacks only
 * store what they receive in the shared atomic fields, and the tests poll those fields with
 * StubService.await, where a null result means not yet. Location comes either from the built-in
 * emulator or from fixes pushed into Robolectric's LocationManager shadow. Each trip calculates a
 * route before it starts navigation. tearDown closes whichever client the most recent start call
 * created.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.NavigationCheckpoint;
import cn.zalleno.mapsdk.navi.NavigationSession;
import cn.zalleno.mapsdk.navi.ZallenoNavi;
import cn.zalleno.mapsdk.navi.services.NavigationClient;
import cn.zalleno.mapsdk.navi.services.NavigationController;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import cn.zalleno.mapsdk.navi.services.OnlineNavigationService;
import cn.zalleno.mapsdk.services.core.MapsInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

/** Driving navigation in the app on the town's roads. */
@RunWith(RobolectricTestRunner.class)
public class DrivingNavigationTest {
    private static final ZallenoLatLng BUS_STATION = new ZallenoLatLng(21.6722, 100.0204);
    private static final ZallenoLatLng HOTEL = new ZallenoLatLng(21.6800, 100.0245);
    private static final ZallenoLatLng MARKET = new ZallenoLatLng(21.6760, 100.0230);

    /**
     * Each slot is written by one listener callback below and read by the test's await polls;
     * atomics make a value written on another thread visible to the polling test.
     */
    private final AtomicReference<String> ready = new AtomicReference<>();
    private final AtomicReference<String> error = new AtomicReference<>();
    private final AtomicReference<ZallenoRoute> route = new AtomicReference<>();
    private final AtomicReference<String> failure = new AtomicReference<>();
    private final AtomicReference<NavigationSession.Info> info = new AtomicReference<>();
    private final AtomicBoolean arrived = new AtomicBoolean();
    private final AtomicBoolean recalculate = new AtomicBoolean();
    /**
     * Only speech diagnostics of type requested are collected, so the emulated trip can check that
     * at least one cue was asked for.
     */
    private final List<String> speech = new ArrayList<>();
    private NavigationClient client;

    /**
     * One listener shared by the client tests and by ZallenoNavi; it never asserts, so every check
     * stays in the test methods.
     */
    private final NavigationClient.Listener listener = new NavigationClient.Listener() {
        @Override public void onReady(String version) { ready.set(version); }
        @Override public void onError(String code, String message) { error.set(code); }
        @Override public void onCalculateRouteSuccess(ZallenoRoute value) { route.set(value); }
        @Override public void onCalculateRouteFailure(String reason) { failure.set(reason); }
        @Override public void onNaviInfoUpdate(NavigationSession.Info value) { info.set(value); }
        @Override public void onArriveDestination(NavigationSession.DestinationSide side) { arrived.set(true); }
        @Override public void onRecalculateRequested() { recalculate.set(true); }
        @Override public void onSpeechDiagnostic(String type, String text, int cueId, java.util.Map<String, Double> m) {
            if ("requested".equals(type)) speech.add(text);
        }
    };

    /**
     * The listener is set before initialize so the ready or error callback has somewhere to land;
     * the client is kept in the field for tearDown.
     */
    private NavigationClient start(String key) throws Exception {
        StubService.install(key);
        client = new NavigationClient(RuntimeEnvironment.getApplication());
        client.setNaviListener(listener);
        client.initialize();
        return client;
    }

    @After
    public void tearDown() {
        // Null when a test, such as the ZallenoNavi or controller one, never called start.
        if (client != null) client.close();
    }

    @Test
    public void emulatedTripFollowsTheRouteToArrival() throws Exception {
        start(StubService.KEY);
        // await blocks until onReady has filled the slot with the version the service reports.
        assertEquals("town-2026-12", StubService.await(ready::get));
        client.calculateDriveRoute(BUS_STATION, HOTEL);
        ZallenoRoute planned = StubService.await(route::get);
        // A trip from the bus station to the hotel must measure more than 800 m and carry at least
        // one step.
        assertTrue(planned.getDistanceMeters() > 800);
        assertFalse(planned.getSteps().isEmpty());
        // The emulator moves along the planned route by itself, so no fixes are fed in this test.
        client.setEmulatorNaviSpeed(120);
        client.startNavi(NavigationClient.EmulatorNaviMode);
        assertNotNull(StubService.await(info::get).progress.getInstruction());
        // Arrival only flips a boolean, so the poll maps false to null to keep waiting.
        StubService.await(() -> arrived.get() ? true : null, 500);
        assertFalse(speech.isEmpty());
        client.stopNavi();
    }

    @Test
    public void gpsTripAsksForANewRouteWhenTheCarLeavesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = StubService.locationHost();
        start(StubService.KEY);
        StubService.await(ready::get);
        client.startLocation();
        // The platform subscription starts on its own thread; fixes count once it is in place.
        StubService.await(() -> {
            // Each poll feeds the bus-station fix again until getLastKnownLocation is non-null,
            // which ends the wait.
            fix(locations, 21.6722, 100.0204);
            return client.getLastKnownLocation();
        }, 100);
        // The one-argument form needs a current fix as its origin; the refusal test shows it
        // throws IllegalStateException without one.
        client.calculateDriveRoute(MARKET);
        StubService.await(route::get);
        client.startNavi(NavigationClient.GPSNaviMode);
        assertTrue(client.isNavigating());
        // Drive west along the south ring road, away from the route, in real time.
        for (int i = 1; i <= 40 && !recalculate.get(); i++) {
            // The 250 ms pauses spread the fixes out in real time instead of sending them all at
            // once.
            Thread.sleep(250);
            // Latitude 21.6720 is about 22 m south of the start and each step moves 0.0001
            // degrees, about 10 m, further west, so at most 40 steps take the car roughly 400 m
            // off course; the loop ends early once recalculate is set.
            fix(locations, 21.6720, 100.0204 - i * 0.0001);
            StubService.await(() -> true, 250);
        }
        assertTrue(recalculate.get());
    }

    /** The point the given distance along the route. */
    private static ZallenoLatLng along(ZallenoRoute route, double meters) {
        // Walks the polyline segment by segment, subtracting each segment's length until the
        // remaining distance falls inside one, then interpolates linearly between its ends. For
        // example, with segments of 50 m and 20 m and 55 m asked, 5 m is left for the second
        // segment, f is 0.25 and the point lies a quarter of the way along it.
        List<ZallenoLatLng> points = route.getGeometry();
        for (int i = 1; i < points.size(); i++) {
            double length = cn.zalleno.mapsdk.internal.OfflineRouter.distanceMeters(points.get(i - 1), points.get(i));
            if (meters <= length) {
                double f = meters / length;
                return new ZallenoLatLng(points.get(i - 1).getLatitude() * (1 - f) + points.get(i).getLatitude() * f,
                        points.get(i - 1).getLongitude() * (1 - f) + points.get(i).getLongitude() * f);
            }
            meters -= length;
        }
        // A distance beyond the route's total length, or a single-point geometry, ends at the last
        // point.
        return points.get(points.size() - 1);
    }

    private static void fix(LocationManager locations, double latitude, double longitude) {
        // Every fix reports 5 m accuracy, a speed of 40 m/s and a bearing of 270, due west,
        // matching the westward drive; the shadow then delivers it to the active subscription.
        Location location = StubService.fix(latitude, longitude, 5);
        location.setSpeed(40);
        location.setBearing(270);
        shadowOf(locations).simulateLocation(location);
    }

    @Test
    public void refusalsNoCapabilityNoRouteAndNoFreshFix() throws Exception {
        // The map-only key makes initialize end in a CAPABILITY_DENIED error through onError
        // instead of onReady.
        start(StubService.MAP_ONLY_KEY);
        assertEquals("CAPABILITY_DENIED", StubService.await(error::get));
        // Closed here because the next start overwrites the client field, and tearDown only closes
        // the second client.
        client.close();

        start(StubService.KEY);
        StubService.await(ready::get);
        // No location has been started, so the origin-less call throws before any request is made.
        assertThrows(IllegalStateException.class, () -> client.calculateDriveRoute(HOTEL));
        // A destination several kilometres north-east of the town's points comes back as a reason
        // through onCalculateRouteFailure.
        client.calculateDriveRoute(BUS_STATION, new ZallenoLatLng(21.75, 100.10));
        assertNotNull(StubService.await(failure::get));
    }

    @Test
    public void zallenoNaviWithARouteProviderKeepsACheckpointAndReroutesAroundAClosure() throws Exception {
        StubService.install(StubService.KEY);
        // Routes come from the provider lambda, which hands origin, destination and heading to the
        // online service, so the navigator never routes by itself.
        OnlineNavigationService online = new OnlineNavigationService(MapsInitializer.getClient(RuntimeEnvironment.getApplication()));
        ZallenoNavi navi = new ZallenoNavi(RuntimeEnvironment.getApplication());
        navi.setNaviListener(listener);
        navi.setRouteProvider((from, to, heading) -> online.calculate(from, to, heading, "TIME", null, null));
        navi.calculateDriveRoute(BUS_STATION, MARKET);
        ZallenoRoute planned = StubService.await(route::get);
        navi.startNavi();
        // Six samples at 55, 70, up to 130 m along the planned route, 250 ms apart, with 5 m
        // accuracy, speed 15 and a NaN bearing, give the navigator steady progress on the route.
        for (int i = 1; i <= 6; i++) {
            Thread.sleep(250);
            navi.updateNaviLocation(new ZallenoLocationSample(along(planned, 40 + i * 15), 5f, 15f, Float.NaN,
                    System.currentTimeMillis()));
            StubService.await(() -> true, 250);
        }
        // await keeps polling until the navigator has taken a checkpoint.
        NavigationCheckpoint checkpoint = StubService.await(navi::checkpoint);
        assertTrue(checkpoint.toString(), checkpoint != null);
        // Clearing the slot makes the next await wait for the rerouted plan instead of returning
        // the first one.
        route.set(null);
        // avoidClosedRoad sets the blocked state that isRoadBlocked reports and leads to a fresh
        // route through onCalculateRouteSuccess.
        navi.avoidClosedRoad();
        assertTrue(navi.isRoadBlocked());
        assertNotNull(StubService.await(route::get));
        navi.stopNavi();
        // The checkpoint saved during the drive is restored after stopNavi and before close.
        navi.restoreCheckpoint(checkpoint);
        navi.close();
    }

    @Test
    public void theControllerHandsAGpsJourneyToTheBackgroundService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = StubService.locationHost();
        StubService.install(StubService.KEY);
        // The system binds the controller to the navigation service.
        ServiceController<NavigationForegroundService> service = Robolectric.buildService(NavigationForegroundService.class).create();
        // The binder from onBind is registered with the application shadow for this intent, so a
        // bindService call the controller makes for it is answered by this service.
        Intent bind = new Intent(app, NavigationForegroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, NavigationForegroundService.class), service.get().onBind(bind));
        NavigationController controller = new NavigationController(app);
        AtomicBoolean serviceReady = new AtomicBoolean();
        // The controller listener needs only these three callbacks; the route lands in the same
        // slot the client tests use.
        controller.setNaviListener(new NavigationController.Listener() {
            @Override public void onServiceReady() { serviceReady.set(true); }
            @Override public void onReady(String version) { ready.set(version); }
            @Override public void onCalculateRouteSuccess(ZallenoRoute value) { route.set(value); }
        });
        controller.initialize();
        StubService.await(ready::get);
        // By the time onReady has fired, onServiceReady must already have fired.
        assertTrue(serviceReady.get());
        controller.startLocation();
        // Each poll feeds the start fix and, until a request is accepted, retries the route;
        // tryRoute's null keeps the wait going, and Boolean.TRUE covers a route that has already
        // arrived.
        StubService.await(() -> {
            fix(locations, 21.6722, 100.0204);
            return route.get() == null ? tryRoute(controller) : Boolean.TRUE;
        }, 100);
        StubService.await(route::get);
        controller.startNavi(NavigationClient.GPSNaviMode);
        // The system delivers the service's own start request.
        Intent start = shadowOf(app).getNextStartedService();
        while (start.getAction() == null) start = shadowOf(app).getNextStartedService();
        // startCommand runs the service with that intent, after which it must be in the foreground
        // and hold the controller's route.
        service.withIntent(start).startCommand(0, 1);
        assertTrue(service.get().isForeground());
        assertEquals(route.get(), service.get().getRoute());
        // Stopping through the controller must reach the service, which then reports it is no
        // longer navigating.
        controller.stopNavi();
        assertFalse(service.get().isNavigating());
        controller.close();
    }

    /** Asks for a route once the controller has a fresh fix; null until then. */
    private Boolean tryRoute(NavigationController controller) {
        // Only IllegalStateException, the refusal for a missing fix, is caught; any other failure
        // propagates out of the poll.
        try {
            controller.calculateDriveRoute(MARKET, "中心市场");
            return true;
        } catch (IllegalStateException noFixYet) {
            return null;
        }
    }
}
