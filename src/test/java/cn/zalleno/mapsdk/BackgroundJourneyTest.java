/*
 * Exercises the background driving journey of the navigation foreground service against a stub
 * server. setUp installs the stub, plans a route from FROM to TO on a worker thread and records
 * the pinned dataset version. Each test then goes through start, which prepares the service online
 * with that route and delivers its start intent. The tests feed location samples through
 * acceptLocation and check the notification card, traffic events, arrival, stopping, capability
 * revocation, offline rerouting from cached graph cells, the digest check on those cells and the
 * resuming of an interrupted journey.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.services.InterruptedNavigation;
import cn.zalleno.mapsdk.navi.services.NavigationCacheFiles;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;
import cn.zalleno.mapsdk.navi.services.NavigationView;
import cn.zalleno.mapsdk.navi.services.OfflineGraphCache;
import cn.zalleno.mapsdk.navi.services.OnlineNavigationService;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.stub.server.StubServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The background driving journey in NavigationForegroundService. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJourneyTest {
    // West to east along People's Road, past the construction between the third and fifth nodes.
    private static final ZallenoLatLng FROM = new ZallenoLatLng(21.6760, 100.0185);
    private static final ZallenoLatLng TO = new ZallenoLatLng(21.6760, 100.0255);
    private Application app;
    private String url;
    private ZallenoRoute route;
    private String version;

    @Before
    public void setUp() throws Exception {
        // This base URL is what start passes to prepareOnline; tests with their own server replace
        // it before calling start.
        url = StubService.install(StubService.KEY);
        app = RuntimeEnvironment.getApplication();
        StubService.locationHost();
        SdkClient client = MapsInitializer.getClient(app);
        AtomicReference<ZallenoRoute> planned = new AtomicReference<>();
        // The route is calculated off the test thread, and await polls planned::get until it
        // yields a value.
        new Thread(() -> planned.set(new OnlineNavigationService(client).calculate(FROM, TO, null, "TIME", null, null))).start();
        route = StubService.await(planned::get);
        // Passed to prepareOnline and to OfflineGraphCache so that both work against the dataset
        // the route was planned on.
        version = client.getPinnedDatasetVersion();
    }

    /** Prepares and starts a journey, delivering the start intent as the system would. */
    private NavigationForegroundService start(ServiceController<NavigationForegroundService> controller) throws Exception {
        NavigationForegroundService service = controller.get();
        // Reads the current url and route fields, so a test that reassigns them before calling
        // start changes what the journey is prepared with.
        service.prepareOnline(url, "town", route, TO, "东环路口", sample(FROM, 0), "TIME", null, version);
        service.startNavi();
        // Robolectric only records the service start that startNavi requests, so the test takes
        // that intent and runs it as start command 1.
        Intent start = shadowOf(app).getNextStartedService();
        controller.withIntent(start).startCommand(0, 1);

        return service;
    }

    private static ZallenoLocationSample sample(ZallenoLatLng at, int second) {
        // Heads due east (bearing 90), the direction of the route from FROM to TO.
        return sample(at, 90f);
    }

    private static ZallenoLocationSample sample(ZallenoLatLng at, float bearing) {
        // Stamped with the current time so the sample counts as fresh when it is handled.
        return new ZallenoLocationSample(at, 5f, 12f, bearing, System.currentTimeMillis());
    }

    private static String text(Notification notification) {
        // Joins title and text so that two cards can be compared as one string.
        return notification.extras.getString(Notification.EXTRA_TITLE) + " " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void journeyRunsInTheForegroundWithALiveCardUntilArrival() throws Exception {
        ServiceController<NavigationForegroundService> controller =
                Robolectric.buildService(NavigationForegroundService.class).create();
        NavigationForegroundService service = start(controller);
        // The first card is captured right after start, for comparison with the card after the
        // walk east.
        assertTrue(service.isForeground());
        Notification first = shadowOf(service).getLastForegroundNotification();
        assertNotNull(first);
        List<ZallenoLatLng> path = route.getGeometry();
        for (int i = 1; i <= 8; i++) {
            Thread.sleep(300);
            // Each step moves a tenth of the 0.0070° span from FROM to TO; the last fix, i = 8, is
            // at longitude 100.0241, 80 % of the way.
            double f = i / 10.0;
            service.acceptLocation(sample(new ZallenoLatLng(21.6760, 100.0185 + f * 0.0070), i));
            StubService.await(() -> true, 1_000);
        }
        // Reads the card posted under id 4817 after the fixes; its text must have changed.
        Notification later = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(4817);
        assertNotEquals(text(first), text(later));
        // Traffic events may arrive after the fixes, so await polls until at least one is present.
        StubService.await(() -> service.getTrafficEvents().length() > 0 ? true : null, 1_000);
        assertEquals("CONSTRUCTION", service.getTrafficEvents().getJSONObject(0).getString("kind"));
        // Up to six fixes at the route's last geometry point, stopping early once navigation ends;
        // arrival must end the journey within them.
        for (int i = 1; i <= 6 && service.isNavigating(); i++) {
            Thread.sleep(300);
            service.acceptLocation(sample(path.get(path.size() - 1), 20 + i));
            StubService.await(() -> true, 1_000);
        }
        assertFalse(service.isNavigating());
        controller.destroy();
    }

    @Test
    public void stopActionEndsTheJourneyAndTheStatusViewFollowsIt() throws Exception {
        ServiceController<NavigationForegroundService> controller =
                Robolectric.buildService(NavigationForegroundService.class).create();
        NavigationForegroundService service = start(controller);
        // A host activity shows a NavigationView bound to the service; child 0 is the status text
        // and child 1 the button, which is enabled while a journey runs.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        NavigationView view = new NavigationView(host);
        host.setContentView(view);
        view.setNavigationService(service);
        assertTrue(((Button) view.getChildAt(1)).isEnabled());
        assertFalse(((TextView) view.getChildAt(0)).getText().toString().isEmpty());
        // The stop action is delivered as start command 2, after the journey's own start command
        // 1.
        controller.withIntent(new Intent(app, NavigationForegroundService.class)
                .setAction(NavigationForegroundService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(service.isNavigating());
        assertFalse(service.isForeground());
        // The view follows the ended journey without the test touching it.
        assertFalse(((Button) view.getChildAt(1)).isEnabled());
        controller.destroy();
    }

    @Test
    public void aCapabilityRevokedDuringTheJourneyEndsIt() throws Exception {
        // A separate stub server that the test controls, so it can revoke a capability and shut
        // the server down.
        StubServer own = StubServer.start(0, new java.io.File("target/stub-server.p12"));
        url = own.url();
        ServiceController<NavigationForegroundService> controller =
                Robolectric.buildService(NavigationForegroundService.class).create();
        NavigationForegroundService service = start(controller);
        assertTrue(service.isNavigating());
        // Revoking navigation for the key must end the journey and drop the foreground state.
        own.revoke(StubService.KEY, "navigation");
        // The lease is checked again within a minute.
        StubService.await(() -> service.isNavigating() ? null : true, 1_000);
        assertFalse(service.isForeground());
        own.close();
        controller.destroy();
    }

    @Test
    public void offlinePreparationCachesTheCorridorAndGraphAndRoutesWithoutTheService() throws Exception {
        TestKeyStore.install();
        StubServer own = StubServer.start(0, new java.io.File("target/stub-server.p12"));
        url = own.url();
        ServiceController<NavigationForegroundService> controller =
                Robolectric.buildService(NavigationForegroundService.class).create();
        NavigationForegroundService service = start(controller);
        // Waits until the graph cells have stopped arriving.
        int[] seen = {-1, 0};
        // seen[0] holds the last graph file count and seen[1] the number of polls in a row that
        // saw the same nonzero count; counts 3, 5, 5 give seen[1] values 0, 0, 1. The wait ends
        // after 40 stable polls, once at least one corridor file is also cached.
        StubService.await(() -> {
            int graph = StubService.files(new java.io.File(app.getFilesDir(), "offline-routing-graphs"));
            seen[1] = graph > 0 && graph == seen[0] ? seen[1] + 1 : 0;
            seen[0] = graph;
            return seen[1] >= 40 && StubService.files(new java.io.File(app.getFilesDir(), "route-corridors")) > 0 ? true : null;
        }, 100);
        // With the server closed, any reroute can only come from the cached graph.
        own.close();
        ZallenoRoute before = service.getRoute();
        // Leave the route northwards up Central Street; the reroute comes from the cached graph.
        for (int i = 1; i <= 80 && service.getRoute() == before; i++) {
            Thread.sleep(250);
            // Latitude rises from 21.6763 by 0.0001° per fix and holds at 21.6792 from the 30th
            // fix on, with bearing 0; the loop stops when the route object changes or after 80
            // fixes.
            service.acceptLocation(sample(new ZallenoLatLng(21.6762 + Math.min(i, 30) * 0.0001, 100.0220), 0f));
            StubService.await(() -> true, 500);

        }
        // A different route must now be active.
        assertNotEquals(before, service.getRoute());
        controller.destroy();
    }

    @Test
    public void aGraphCellWhoseDigestDoesNotMatchIsNotUsed() throws Exception {
        TestKeyStore.install();
        OfflineGraphCache cache = new OfflineGraphCache(app, url, "town", version, route);
        SdkClient client = MapsInitializer.getClient(app);
        AtomicReference<Boolean> done = new AtomicReference<>();
        // done becomes true on success or false on any exception, and await waits for either.
        new Thread(() -> {
            try { cache.download(client, (count, total) -> { }); done.set(true); } catch (Exception e) { done.set(false); }
        }).start();
        assertTrue(StubService.await(done::get));
        // After a full download, every cell counts as completed.
        assertEquals(cache.total(), cache.completed());
        // Takes the first regular file under the graph directory and writes its envelope back with
        // a replaced sha256 field, leaving the rest of the envelope as it was.
        java.io.File cell = java.nio.file.Files.walk(new java.io.File(app.getFilesDir(), "offline-routing-graphs").toPath())
                .filter(java.nio.file.Files::isRegularFile).findFirst().get().toFile();
        org.json.JSONObject envelope = new org.json.JSONObject(new String(NavigationCacheFiles.read(app, cell), "UTF-8"));
        NavigationCacheFiles.write(app, cell, envelope.put("sha256", "0".repeat(64)).toString().getBytes("UTF-8"));
        // That one cell no longer counts as completed, and load refuses the cache.
        assertEquals(cache.total() - 1, cache.completed());
        assertThrows(Exception.class, cache::load);
    }

    @Test
    public void anInterruptedJourneyResumesOnTheSameRoute() throws Exception {
        TestKeyStore.install();
        ServiceController<NavigationForegroundService> controller =
                Robolectric.buildService(NavigationForegroundService.class).create();
        NavigationForegroundService service = start(controller);
        // Six fixes east in 0.0005° steps end at longitude 100.0215, so the journey has made
        // progress when the service is destroyed.
        for (int i = 1; i <= 6; i++) {
            Thread.sleep(300);
            service.acceptLocation(sample(new ZallenoLatLng(21.6760, 100.0185 + i * 0.0005), i));
            StubService.await(() -> true, 2_000);
        }
        // The process dies with the journey running.
        controller.destroy();
        // await polls until a saved journey for this url and region appears; a different region
        // name finds none.
        InterruptedNavigation.Journey journey = StubService.await(() -> InterruptedNavigation.load(app, url, "town"));
        List<ZallenoLatLng> saved = journey.prepared.route.getGeometry();
        assertEquals(route.getGeometry().get(route.getGeometry().size() - 1), saved.get(saved.size() - 1));
        assertEquals(null, InterruptedNavigation.load(app, url, "another-town"));
        // Resumed in a new service on the saved route.
        route = journey.prepared.route;
        // route now holds the saved route, so start prepares the new service with it; the
        // checkpoint is restored before start runs.
        ServiceController<NavigationForegroundService> again =
                Robolectric.buildService(NavigationForegroundService.class).create();
        again.get().restoreCheckpoint(journey.checkpoint);
        NavigationForegroundService resumed = start(again);
        // The resumed journey must use exactly the saved geometry.
        assertEquals(saved, resumed.getRoute().getGeometry());
        again.destroy();
    }
}
