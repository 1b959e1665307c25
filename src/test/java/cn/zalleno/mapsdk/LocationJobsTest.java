/*
 * Covers ZallenoLocationClient and the delivery client on fixes pushed into Robolectric's
 * LocationManager shadow. setUp installs StubService, initialises the SDK and enables the GPS
 * provider; grant adds location permissions only when a test calls it, so the first request can
 * meet a refusal. feed keeps pushing one fix until a callback fills the given slot. Delivery
 * measurements, the view that shows them, an accuracy refusal and foreground tracking through
 * DeliveryLocationService run in that order on one client.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;

import cn.zalleno.mapsdk.delivery.DeliveryError;
import cn.zalleno.mapsdk.delivery.DeliveryLocationClient;
import cn.zalleno.mapsdk.delivery.DeliveryLocationOptions;
import cn.zalleno.mapsdk.delivery.DeliveryLocationResult;
import cn.zalleno.mapsdk.delivery.DeliveryLocationService;
import cn.zalleno.mapsdk.delivery.DeliveryLocationView;
import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.location.ZallenoLocation;
import cn.zalleno.mapsdk.location.ZallenoLocationClient;
import cn.zalleno.mapsdk.location.ZallenoLocationClientOption;
import cn.zalleno.mapsdk.services.core.MapsInitializer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device location and delivery location on Robolectric's location host. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private Application app;
    private LocationManager locations;

    @Before
    public void setUp() throws Exception {
        StubService.install(StubService.KEY);
        app = RuntimeEnvironment.getApplication();
        MapsInitializer.initialize(app);
        locations = app.getSystemService(LocationManager.class);
        // Enabled here so the GPS provider is available to every subscription in the tests.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void grant() {
        // Both fine and coarse location are granted; the first test shows a request without them
        // ends in error code 1.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void fix(double latitude, double longitude, float accuracy) {
        shadowOf(locations).simulateLocation(StubService.fix(latitude, longitude, accuracy));
    }

    /** Feeds the fix until the subscription, which starts on its own thread, has taken one. */
    private <T> T feed(double latitude, double longitude, float accuracy, AtomicReference<T> result) throws Exception {
        return StubService.await(() -> {
            // Only feeds while the slot is empty, so once a result arrives no further fix is
            // pushed; the returned value ends the wait.
            if (result.get() == null) fix(latitude, longitude, accuracy);
            return result.get();
        }, 100);
    }

    @Test
    public void deviceLocationGivesFixesWithTheirAddressAndReportsItsErrors() throws Exception {
        ZallenoLocationClient client = new ZallenoLocationClient(app);
        AtomicReference<ZallenoLocation> result = new AtomicReference<>();
        client.setLocationListener(result::set);
        // A once-only request with a 3,000 ms timeout, started before grant, so it fails on
        // permission.
        client.setLocationOption(new ZallenoLocationClientOption().setOnceLocation(true).setLocationTimeout(3_000));
        client.startLocation();
        // Without permission the host refuses.
        assertEquals(1, StubService.await(result::get).getErrorCode());

        grant();
        // Clearing the slot lets feed wait for the first fix of the new, permitted request.
        result.set(null);
        AtomicReference<ZallenoLocation> address = new AtomicReference<>();
        client.setAddressListener(address::set);
        // Repeating updates every 1,000 ms, with the address delivered through the separate
        // address listener.
        client.setLocationOption(new ZallenoLocationClientOption().setInterval(1_000).setNeedAddress(true));
        client.startLocation();
        ZallenoLocation first = feed(21.6761, 100.0225, 8, result);
        assertEquals(21.6761, first.getLatitude(), 1e-9);
        // The street name comes from the reverse geocode that setNeedAddress asks for.
        assertEquals("人民路", StubService.await(address::get).getRegeocodeAddress().getStreetNumber().getStreet());
        result.set(null);
        // A little more than one 1,000 ms interval passes before the second fix is fed.
        Thread.sleep(1_100);
        assertEquals(21.6790, feed(21.6790, 100.0245, 6, result).getLatitude(), 1e-9);
        assertNotNull(client.getLastKnownLocation());
        client.stopLocation();

        // With no fix at all a single request times out.
        result.set(null);
        // No fix is fed for this request, and the test expects error code 3 after the timeout.
        client.setLocationOption(new ZallenoLocationClientOption().setOnceLocation(true).setLocationTimeout(3_000));
        client.startLocation();
        assertEquals(3, StubService.await(result::get, 250).getErrorCode());
        // onDestroy is the final call; the client is not used after it.
        client.onDestroy();
    }

    private static String texts(android.view.View view) {
        // A TextView gives its text; a group joins its children's texts with newlines, depth
        // first; any other view gives an empty string.
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void deliveryLocationMeasuresTheEntranceAndTracksInTheForeground() throws Exception {
        grant();
        DeliveryLocationClient client = new DeliveryLocationClient(app);
        AtomicReference<DeliveryLocationResult> measured = new AtomicReference<>();
        AtomicReference<DeliveryError> refused = new AtomicReference<>();
        // The callback receives a result or an error; both are stored, and feed waits on the
        // result.
        client.measureDistanceTo(DeliveryPoint.wgs84(21.6764, 100.0226), (value, error) -> {
            measured.set(value);
            refused.set(error);
        });
        // The fix is 0.0004 degrees of latitude south of the point, and 0.0004 times about 111,200
        // m per degree is about 44.5 m.
        DeliveryLocationResult result = feed(21.6760, 100.0226, 10, measured);
        // About 44 m due south of the market entrance.
        assertEquals(44.5, result.straightLineDistanceMeters, 1.5);

        // The delivery location view shows a measurement it starts.
        DeliveryLocationView view = new DeliveryLocationView(app);
        // bind ties the view to the same client and target point; locate then starts a measurement
        // through it.
        view.bind(client, DeliveryPoint.wgs84(21.6764, 100.0226));
        AtomicReference<DeliveryLocationResult> shown = new AtomicReference<>();
        view.setResultListener((value, error) -> shown.set(value));
        view.locate();
        feed(21.6761, 100.0226, 8, shown);
        // The fix sits 0.0003 degrees south, about 33 m, so the view must show that rounded number
        // followed by the unit text.
        assertTrue(texts(view).contains(Math.round(shown.get().straightLineDistanceMeters) + " 米"));

        // A fix worse than the accuracy limit is refused.
        refused.set(null);
        // Every fix fed below reports 40 m accuracy; the loop stops as soon as an error arrives or
        // after 10 fixes, each moved 0.00001 degrees north of the last.
        client.getCurrentLocation(new DeliveryLocationOptions(0, 2_000, 20), (value, error) -> refused.set(error));
        for (int i = 0; i < 10 && refused.get() == null; i++) {
            Thread.sleep(100);
            fix(21.6761 + i * 0.00001, 100.0226, 40);
            StubService.await(() -> true, 300);
        }
        assertEquals("LOCATION_ACCURACY", StubService.await(refused::get, 300).code);

        // Tracking runs in the foreground service until its notification's stop action.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<ZallenoLocation> tracked = new AtomicReference<>();
        client.startLocation(host, tracked::set);
        // startLocation with an activity asks the system to start DeliveryLocationService; the
        // intent is taken from the application shadow and run by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeliveryLocationService.class.getName(), started.getComponent().getClassName());
        // create and startCommand run the service with the captured intent, after which it must
        // hold a foreground notification.
        DeliveryLocationService service = Robolectric.buildService(DeliveryLocationService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        feed(21.6770, 100.0230, 6, tracked);
        // Cleared so the next wait sees only what arrives after the stop action.
        tracked.set(null);
        // A second instance receives the stop action; the tracking listener must then get a
        // location with error code 5.
        Robolectric.buildService(DeliveryLocationService.class, new Intent(app, DeliveryLocationService.class)
                .setAction("zalleno.delivery.STOP_TRACKING")).create().startCommand(0, 2);
        assertEquals(5, StubService.await(() -> tracked.get() != null && tracked.get().getErrorCode() == 5 ? tracked.get() : null).getErrorCode());
        client.close();
    }
}
