/*
 * Drives a walking navigator against the stub service that setUp installs before each test.
 * Listener callbacks only store their latest value in atomic fields, and the tests poll those
 * fields through StubService.await, with the supplier returning null while the awaited state is
 * not yet there. The first test plans a route and feeds a stale fix and then fresh fixes taken
 * from the route's polyline. It expects accepted progress and then arrival. The second test hands
 * the navigator a route found by RouteSearch, walks away from it until a replan is requested, and
 * then expects error 2004 for a destination off the map.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import cn.zalleno.mapsdk.navi.services.WalkingNavi;
import cn.zalleno.routing.WalkingProgress;
import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;
import cn.zalleno.mapsdk.services.route.RouteSearch;
import cn.zalleno.mapsdk.services.route.WalkPath;
import cn.zalleno.mapsdk.services.route.WalkRouteResult;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Walking navigation on the town's streets and footpaths. */
@RunWith(RobolectricTestRunner.class)
public class WalkingNavigationTest {
    /**
     * Atomic holders let callbacks that may run off the test thread publish to the test; each
     * keeps only the most recent value.
     */
    private final AtomicReference<WalkRouteResult> route = new AtomicReference<>();
    private final AtomicReference<SdkException> failure = new AtomicReference<>();
    private final AtomicReference<WalkingProgress.Update> update = new AtomicReference<>();
    /**
     * Flags are only ever set to true, never reset, so within one test they record whether the
     * event happened at all.
     */
    private final AtomicBoolean recalculate = new AtomicBoolean();
    private final AtomicBoolean arrived = new AtomicBoolean();
    private SdkClient client;

    /**
     * The listener records and does nothing else; every check on what it received is made in the
     * tests.
     */
    private final WalkingNavi.Listener listener = new WalkingNavi.Listener() {
        @Override public void onCalculateRouteSuccess(WalkRouteResult value) { route.set(value); }
        @Override public void onCalculateRouteFailure(SdkException error) { failure.set(error); }
        @Override public void onNaviInfoUpdate(WalkingProgress.Update value) { update.set(value); }
        @Override public void onRecalculateRequested() { recalculate.set(true); }
        @Override public void onArriveDestination() { arrived.set(true); }
    };

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so each test gets a fresh stub and a fresh client, while JUnit's
        // new instance per test gives fresh listener fields.
        StubService.install(StubService.KEY);
        client = MapsInitializer.getClient(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a fix stamped with the current time, 5 m accuracy and 1.4 m/s speed; callers that
     * need an old fix move its time back afterwards.
     */
    private static Location fix(LatLonPoint point) {
        Location location = new Location("gps");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        location.setAccuracy(5);
        location.setSpeed(1.4f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Walks the fixes in real time, half a second apart. */
    private void walk(WalkingNavi navi, List<LatLonPoint> points) throws Exception {
        // Each fix waits 500 ms before it is sent and is followed by an await, so the fixes arrive
        // spaced in time and the navigator gets a turn to handle each one.
        for (LatLonPoint point : points) {
            Thread.sleep(500);
            navi.updateLocation(fix(point));
            StubService.await(() -> true, 500);
        }
    }

    @Test
    public void aWalkAlongTheRiversideFollowsCuesToArrival() throws Exception {
        WalkingNavi navi = new WalkingNavi(RuntimeEnvironment.getApplication(), client);
        navi.setListener(listener);
        // From People's Road up the riverside walk to the hotel.
        navi.calculateWalkRoute(new LatLonPoint(21.6760, 100.0230), new LatLonPoint(21.6800, 100.0235));
        // The first path of the result is the one the test follows, and its polyline supplies the
        // walked points.
        WalkPath path = StubService.await(route::get).getPaths().get(0);
        assertTrue(path.getSteps().get(0).getInstruction().startsWith("沿"));
        navi.startNavi();
        List<LatLonPoint> line = path.getPolyline();
        // A fix already 20 s old is no progress.
        Location stale = fix(line.get(1));
        // Moves the fix 20 000 ms into the past, so only its time separates it from a good fix.
        stale.setTime(System.currentTimeMillis() - 20_000);
        navi.updateLocation(stale);
        Thread.sleep(500);
        StubService.await(() -> true, 500);
        // Passes when no update came at all, or when the update that came was not accepted.
        assertTrue(update.get() == null || !update.get().accepted);
        walk(navi, List.of(line.get(0), line.get(1)));
        // Progress shows as a remaining distance below the whole path's length; until then the
        // supplier yields null and the wait goes on.
        WalkingProgress.Update progress = StubService.await(
                () -> update.get() != null && update.get().remainingMeters < path.getDistance() ? update.get() : null);
        assertTrue(progress.accepted && progress.reliable);
        // Jumping to the last polyline vertex is what should trigger onArriveDestination.
        walk(navi, List.of(line.get(line.size() - 1)));
        StubService.await(() -> arrived.get() ? true : null);
        navi.close();
    }

    @Test
    public void leavingTheRouteReplansAndAPreparedRouteCanBeUsed() throws Exception {
        // Kept apart from the route field, so that route only ever holds results the navigator
        // computed itself.
        AtomicReference<WalkRouteResult> searched = new AtomicReference<>();
        RouteSearch search = new RouteSearch(client);
        search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override public void onDriveRouteSearched(cn.zalleno.mapsdk.services.route.DriveRouteResult r, int c) { }
            @Override public void onWalkRouteSearched(WalkRouteResult result, int code) { searched.set(result); }
        });
        search.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(new RouteSearch.FromAndTo(
                new LatLonPoint(21.6720, 100.0190), new LatLonPoint(21.6760, 100.0210))));
        WalkingNavi navi = new WalkingNavi(RuntimeEnvironment.getApplication(), client);
        navi.setListener(listener);
        // The navigator gets the searched route without calculating one, so route stays null until
        // it replans.
        navi.setPreparedRoute(StubService.await(searched::get));
        navi.setVoiceLanguage("en-US");
        navi.startNavi();
        LatLonPoint away = new LatLonPoint(21.6735, 100.0230);
        // The first fix lies next to the start; the four repeated fixes at the away point keep the
        // walker off the route.
        walk(navi, List.of(new LatLonPoint(21.6720, 100.0191), away, away, away, away));
        StubService.await(() -> recalculate.get() ? true : null);
        // A non-null route here can only come from onCalculateRouteSuccess after the replan, since
        // the prepared route never went through the listener.
        assertNotNull(StubService.await(route::get));
        navi.stopNavi();

        // No walking route off the map.
        navi.calculateWalkRoute(new LatLonPoint(21.6720, 100.0190), new LatLonPoint(21.7500, 100.1000));
        // The failure arrives through onCalculateRouteFailure as an SdkException carrying code
        // 2004.
        assertEquals(2004, StubService.await(failure::get).getErrorCode());
        navi.close();
        // No test step reached the end of a route in this test, so the arrival flag must still be
        // false.
        assertFalse(arrived.get());
    }
}
