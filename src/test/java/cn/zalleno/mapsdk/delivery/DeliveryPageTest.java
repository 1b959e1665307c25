/*
 * Exercises the delivery navigation page that ZallenoNaviPage launches from DeliveryNaviParams.
 * Robolectric does not start or bind components by itself, so the test builds
 * DeliveryNavigationService by hand, registers it for binding, and forwards any service start the
 * page issues. It feeds simulated fixes from the host's LocationManager until the service goes
 * foreground and has navigation info. It then checks the HUD cue, that the camera follows
 * progress, the zoom control, and the result the page returns on exit. Finally it launches the
 * page again with parameters that the service's held revision must refuse, and checks that an
 * unsupported vehicle type is refused when the intent is built.
 */
package cn.zalleno.mapsdk.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import cn.zalleno.mapsdk.StubService;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.maps.AMapUtils;
import cn.zalleno.mapsdk.maps.MapView;
import cn.zalleno.mapsdk.maps.ZallenoMap;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.services.core.MapsInitializer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The delivery navigation page that ZallenoNaviPage starts. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryPageTest {
    /**
     * Only the vehicle, the revision and the destination latitude vary; the task id stays fixed,
     * so two calls with the same revision and different latitudes describe different tasks under
     * one revision.
     */
    private static DeliveryNaviParams params(DeliveryVehicleType vehicle, long revision, double latitude) {
        return DeliveryNaviParams.builder().taskId("task-17").revision(revision).destinationName("金孔雀酒店")
                .destination(DeliveryPoint.wgs84(latitude, 100.0244)).vehicleType(vehicle).language("zh-CN").build();
    }

    /** A fresh fix at the bus station, from the host's location service. */
    private static void fix(LocationManager locations) {
        shadowOf(locations).simulateLocation(StubService.fix(21.6724, 100.0224, 6));
    }

    @Test
    public void thePagePlansStartsNavigationAndReturnsTheTaskOnExit() throws Exception {
        StubService.install(StubService.KEY);
        Application app = RuntimeEnvironment.getApplication();
        MapsInitializer.initialize(app);
        LocationManager locations = StubService.locationHost();
        // The system binds the page to its navigation service.
        ServiceController<DeliveryNavigationService> service = Robolectric.buildService(DeliveryNavigationService.class).create();
        Intent bind = new Intent(app, DeliveryNavigationService.class);
        // Registers the binder, so a bindService for this intent from the page connects to this
        // very service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, DeliveryNavigationService.class), service.get().onBind(bind));

        AtomicReference<String> error = new AtomicReference<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The error callback keeps only the code, which the waits below check.
        ZallenoNaviPage.getInstance().showRouteActivity(host, params(DeliveryVehicleType.CAR, 2, 21.6796), (code, message) -> error.set(code));
        // The intent showRouteActivity started is taken off the host's queue and launched by hand,
        // because Robolectric records started activities without running them.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<DeliveryNavigationActivity> page = Robolectric.buildActivity(DeliveryNavigationActivity.class, intent).setup();
        // Each pass fails at once if the page reported an error, sends another fix, and forwards a
        // pending service start that has an action to startCommand; the wait ends when the service
        // is in the foreground.
        StubService.await(() -> {
            if (error.get() != null) throw new AssertionError(error.get());
            fix(locations);
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null && start.getAction() != null) service.withIntent(start).startCommand(0, 1);
            return service.get().isForeground() ? true : null;
        }, 100);
        assertEquals("task-17", service.get().getDeliveryParams().taskId);
        assertEquals(null, error.get());

        // The HUD is found among the page root's direct children; see find.
        DeliveryNavigationHud hud = find(page.get(), DeliveryNavigationHud.class);
        // The journey's first cue: the bus station lies off the road where the route starts.
        StubService.await(() -> {
            fix(locations);
            return service.get().getInfo() != null ? true : null;
        }, 100);
        assertEquals("请先到导航起始位置", hud.instruction.getText().toString());
        assertEquals(View.VISIBLE, find(page.get(), DeliveryPositionIndicator.class).getVisibility());
        // Half way along the route, the camera has moved on with the journey.
        ZallenoMap map = find(page.get(), MapView.class).getMap();
        List<ZallenoLatLng> route = service.get().getRoute().getGeometry();
        // Takes the middle vertex by index, for example index 20 of 41 points, which keeps the fix
        // on the route and away from its start.
        ZallenoLatLng along = route.get(route.size() / 2);
        // Fixes are sent at that vertex until the camera target lies more than 100 m from the
        // route's first point.
        StubService.await(() -> {
            shadowOf(locations).simulateLocation(StubService.fix(along.getLatitude(), along.getLongitude(), 6));
            return AMapUtils.calculateLineDistance(map.getCameraPosition().target, new LatLng(
                    route.get(0).getLatitude(), route.get(0).getLongitude())) > 100 ? true : null;
        }, 100);
        ZallenoLatLng at = service.get().getInfo().progress.getLocation();
        // The camera target must match the location in the service's current progress, not the raw
        // fix.
        assertEquals(at.getLatitude(), map.getCameraPosition().target.latitude, 1e-6);
        float zoom = map.getCameraPosition().zoom;
        hud.mapControls.zoomIn.performClick();
        // One zoom-in click raises the zoom by exactly one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 1e-3);
        // Exit finishes the page with RESULT_OK, puts the task id and the reason "exit" in the
        // result intent, and leaves the service not navigating.
        hud.exit.performClick();
        ShadowActivity shadow = shadowOf(page.get());
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("task-17", shadow.getResultIntent().getStringExtra(ZallenoNaviPage.RESULT_TASK_ID));
        assertEquals("exit", shadow.getResultIntent().getStringExtra(ZallenoNaviPage.RESULT_REASON));
        assertTrue(!service.get().isNavigating());

        // The service still holds revision 2: an older one, and another task under the same one, are refused.
        DeliveryNaviParams[] refused = {params(DeliveryVehicleType.CAR, 1, 21.6796), params(DeliveryVehicleType.CAR, 2, 21.6800)};
        // Revision 1 is older than the held revision 2, so it is expected to be stale; the second
        // entry reuses revision 2 with another destination, so it is expected to conflict.
        for (DeliveryNaviParams other : refused) {
            error.set(null);
            Robolectric.buildActivity(DeliveryNavigationActivity.class,
                    ZallenoNaviPage.getInstance().createIntent(app, other, (code, message) -> error.set(code))).setup();
            // The supplier returns the error code once the callback has set it, and sends another
            // fix on each pass until then.
            StubService.await(() -> {
                fix(locations);
                return error.get();
            }, 100);
            assertEquals(other.revision == 1 ? "STALE_TASK_REVISION" : "TASK_REVISION_CONFLICT", error.get());
        }
    }

    /**
     * Searches only the direct children of the content view's first child, and throws when no
     * child has the wanted class, so a view nested deeper is never found.
     */
    private static <T extends View> T find(Activity page, Class<T> type) {
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        }
        throw new AssertionError("No " + type.getSimpleName() + " on the page");
    }

    @Test
    public void aVehicleNotYetOpenIsRefused() {
        // The vehicle check happens when the intent is built, so no activity starts and no stub
        // service is needed.
        assertThrows(IllegalArgumentException.class,
                () -> ZallenoNaviPage.getInstance().createIntent(RuntimeEnvironment.getApplication(), params(DeliveryVehicleType.MOTORCYCLE, 2, 21.6796)));
    }
}
