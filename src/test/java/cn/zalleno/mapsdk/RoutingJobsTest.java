/*
 * Tests offline route calculation over host-supplied roads, both through ZallenoNavi with its
 * listener and directly through OfflineRouter. square builds four roads around the corners A, B, C
 * and D, taking the south road as an argument so each test can change it. navigate hands the roads
 * to a new navi, asks for a drive route from A to C, waits with StubService.await until the
 * listener stores the route, and closes the navi. passes tells whether a route goes through a
 * point by checking its geometry vertices.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.OfflineRouter;
import cn.zalleno.mapsdk.navi.ZallenoNavi;
import cn.zalleno.routing.TravelTimeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Offline route calculation over road data given by the host. */
@RunWith(RobolectricTestRunner.class)
public class RoutingJobsTest {
    /**
     * B and C share a longitude and A and B share a latitude, so the corners form a square about
     * 207 m east-west and 222 m north-south.
     */
    private static final ZallenoLatLng A = new ZallenoLatLng(21.670, 100.010);
    private static final ZallenoLatLng B = new ZallenoLatLng(21.670, 100.012);
    private static final ZallenoLatLng C = new ZallenoLatLng(21.672, 100.012);
    private static final ZallenoLatLng D = new ZallenoLatLng(21.672, 100.010);

    /**
     * Every road is typed "residential"; List.of copies the points into an unmodifiable list and
     * rejects null points.
     */
    private static ZallenoRoad road(long id, String name, boolean oneWay, double kph, ZallenoLatLng... points) {
        return new ZallenoRoad(id, name, "residential", oneWay, kph, List.of(points));
    }

    /** A square A-B-C-D; A to C goes by B or by D, both the same length. */
    private static List<ZallenoRoad> square(ZallenoRoad south) {
        List<ZallenoRoad> roads = new ArrayList<>();
        roads.add(south);
        // The west road runs at 25 km/h against 30 km/h for the others, so the route via D takes
        // longer than the route via B over about the same distance.
        roads.add(road(2, "东街", false, 30, B, C));
        roads.add(road(3, "北街", false, 30, C, D));
        roads.add(road(4, "西街", false, 25, D, A));
        return roads;
    }

    private static boolean passes(ZallenoRoute route, ZallenoLatLng point) {
        // Only vertices are compared, within 1 metre, so a route that crosses the point
        // mid-segment does not count.
        for (ZallenoLatLng p : route.getGeometry()) if (OfflineRouter.distanceMeters(p, point) < 1) return true;
        return false;
    }

    private static ZallenoRoute navigate(List<ZallenoRoad> roads) throws Exception {
        ZallenoNavi navi = new ZallenoNavi(RuntimeEnvironment.getApplication());
        AtomicReference<ZallenoRoute> route = new AtomicReference<>();
        navi.setNaviListener(new ZallenoNavi.Listener() {
            @Override public void onCalculateRouteSuccess(ZallenoRoute value) { route.set(value); }
            // A failure throws so that the reason text appears in the error instead of the route
            // simply staying null.
            @Override public void onCalculateRouteFailure(String reason) { throw new AssertionError(reason); }
        });
        navi.setRoadData(roads);
        navi.calculateDriveRoute(A, C);
        ZallenoRoute result = StubService.await(route::get);
        navi.close();
        return result;
    }

    @Test
    public void offlineRouteTakesTheQuickerSideAndAvoidsAOneWayRoad() throws Exception {
        // With every road two-way, A to C goes via B, and the length must equal A-B plus B-C
        // within 1 m.
        ZallenoRoute free = navigate(square(road(1, "南街", false, 30, A, B)));
        assertTrue(passes(free, B));
        assertEquals(OfflineRouter.distanceMeters(A, B) + OfflineRouter.distanceMeters(B, C), free.getDistanceMeters(), 1);
        assertTrue(free.getDurationSeconds() > 0);
        assertFalse(free.getSteps().isEmpty());

        // This south road is one-way from B to A, so A to B is closed and the route must go round
        // by D.
        ZallenoRoute oneWay = navigate(square(road(1, "南街", true, 30, B, A)));
        assertTrue(passes(oneWay, D));
        assertFalse(passes(oneWay, B));
    }

    @Test
    public void aForbiddenLeftTurnSendsTheRouteTheOtherWay() throws Exception {
        // The rule sits at B, for traffic heading east at bearing 90; coming from A and turning
        // north toward C is a left turn, so the route must go via D.
        ZallenoRoad south = road(1, "南街", false, 30, A, B).withNavigationRules(
                "{\"turns\":[{\"latitude\":21.670,\"longitude\":100.012,\"bearing\":90,\"type\":\"no_left_turn\"}]}");
        // Written out and read back, the rule still holds.
        ZallenoRoad copy = road(1, "南街", false, 30, A, B).withNavigationRules(south.getNavigationRules().toJson());
        ZallenoRoute route = navigate(square(copy));
        assertTrue(passes(route, D));
    }

    @Test
    public void timeAndDistancePreferencesChooseDifferentRoutes() {
        // e, f and g make a detour: A-e about 222 m, e-f 413 m, f-g 444 m and g-C 207 m, about
        // 1290 m at 80 km/h (about 58 s), against the alley's 430 m at 5 km/h (about 310 s).
        ZallenoLatLng e = new ZallenoLatLng(21.668, 100.010), f = new ZallenoLatLng(21.668, 100.014);
        ZallenoLatLng g = new ZallenoLatLng(21.672, 100.014);
        List<ZallenoRoad> roads = List.of(
                road(1, "小巷", false, 5, A, B), road(2, "小巷", false, 5, B, C),
                road(3, "快速路", false, 80, A, e), road(4, "快速路", false, 80, e, f),
                road(5, "快速路", false, 80, f, g), road(6, "快速路", false, 80, g, C));
        OfflineRouter router = new OfflineRouter(roads);
        // With the default preference the router takes the longer but quicker road through f.
        assertTrue(passes(router.route(A, C), f));
        router.setPreference(TravelTimeModel.Preference.DISTANCE);
        // Preferring distance switches the route to the 430 m alley through B.
        assertTrue(passes(router.route(A, C), B));
    }
}
