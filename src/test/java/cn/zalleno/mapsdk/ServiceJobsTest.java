/*
 * Drives the SDK's service calls against the stub service: start-up and capability read, refusal
 * of an unknown or rate-limited key, geocoding both ways, input tips, drive and walk routes,
 * refused inputs, and raw features. setUp installs the test key before each test, and some tests
 * reinitialize with their own URL or language. Blocking calls run on their own threads; every
 * result lands in an AtomicReference, and StubService.await runs the main looper until it is set
 * or 20 seconds pass.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkCapabilities;
import cn.zalleno.mapsdk.services.core.SdkException;
import cn.zalleno.mapsdk.services.geocoder.GeocodeAddress;
import cn.zalleno.mapsdk.services.geocoder.GeocodeQuery;
import cn.zalleno.mapsdk.services.geocoder.GeocodeSearch;
import cn.zalleno.mapsdk.services.geocoder.RegeocodeAddress;
import cn.zalleno.mapsdk.services.geocoder.RegeocodeQuery;
import cn.zalleno.mapsdk.services.inputtips.Inputtips;
import cn.zalleno.mapsdk.services.inputtips.InputtipsQuery;
import cn.zalleno.mapsdk.services.inputtips.Tip;
import cn.zalleno.mapsdk.services.map.MapDataService;
import cn.zalleno.mapsdk.services.route.DrivePath;
import cn.zalleno.mapsdk.services.route.DriveRouteResult;
import cn.zalleno.mapsdk.services.route.RouteResult;
import cn.zalleno.mapsdk.services.route.RouteSearch;
import cn.zalleno.mapsdk.services.route.WalkPath;
import cn.zalleno.mapsdk.services.route.WalkRouteResult;

import cn.zalleno.stub.server.StubServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service jobs through the stub service: start and sign-in, search, routes, raw features. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from fresh manifest metadata and a destroyed
        // initializer.
        StubService.install(StubService.KEY);
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeFromManifestSignsInAndReadsCapabilities() throws Exception {
        // Key, service URL and dataset id come from the metadata that install wrote.
        MapsInitializer.initialize(context);
        AtomicReference<SdkCapabilities> result = new AtomicReference<>();
        // Only the value is kept, so an error leaves result null and the test fails by timeout.
        MapsInitializer.getCapabilities(context, (value, error) -> result.set(value));
        SdkCapabilities capabilities = StubService.await(result::get);
        assertTrue(capabilities.supports("navigation"));
        assertEquals("town-2026-12", capabilities.getDatasetVersion());
        assertEquals("WGS84", capabilities.getCoordinateSystem());
    }

    @Test
    public void unknownKeyIsRefusedAsAnAuthorizationError() throws Exception {
        // Reinstalling replaces the key in the metadata and resets the initializer before the call
        // below.
        StubService.install("zk_not_listed");
        AtomicReference<SdkException> failure = new AtomicReference<>();
        MapsInitializer.getCapabilities(context, (value, error) -> failure.set(error));
        // The stub's refusal of the key surfaces as SDK error code 2002.
        assertEquals(2002, StubService.await(failure::get).getErrorCode());
    }

    @Test
    public void aRateLimitedKeyGetsTheServersRetryAfter() throws Exception {
        // A private server on port 0 gets a free port, so the limit set below does not touch the
        // shared stub.
        StubServer own = StubServer.start(0, new java.io.File("target/stub-server.p12"));
        // A limit of 0 for the key means the first request is refused.
        own.limit(StubService.KEY, 0);
        MapsInitializer.initialize(context, own.url(), "town", "zh-CN");
        AtomicReference<SdkException> failure = new AtomicReference<>();
        // A success leaves failure null, so this test then fails by timeout.
        new Thread(() -> {
            try { new GeocodeSearch(context).getFromLocationName(new GeocodeQuery("中心市场", "")); }
            catch (SdkException e) { failure.set(e); }
        }).start();
        SdkException refused = StubService.await(failure::get);
        // The server is closed as soon as the refusal is in hand, before the assertions.
        own.close();
        assertEquals(429, refused.getHttpStatus());
        // The retry delay from the server must be above 0 and at most 60 000 ms.
        assertTrue(refused.getRetryAfterMillis() > 0 && refused.getRetryAfterMillis() <= 60_000);
    }

    @Test
    public void geocodeFindsAPlaceAndReverseGeocodeNamesTheStreet() throws Exception {
        GeocodeSearch search = new GeocodeSearch(context);
        AtomicReference<List<GeocodeAddress>> forward = new AtomicReference<>();
        new Thread(() -> {
            try { forward.set(search.getFromLocationName(new GeocodeQuery("中心市场", ""))); }
            catch (SdkException e) { throw new AssertionError(e); }
        }).start();
        // Only the first match is checked: its formatted address must end with the query text.
        GeocodeAddress market = StubService.await(forward::get).get(0);
        assertTrue(market.getFormatAddress().endsWith("中心市场"));
        assertEquals(21.6764, market.getLatLonPoint().getLatitude(), 1e-6);

        AtomicReference<RegeocodeAddress> reverse = new AtomicReference<>();
        new Thread(() -> {
            // The lookup radius is 200 and the point is given as a GPS coordinate.
            try { reverse.set(search.getFromLocation(new RegeocodeQuery(new LatLonPoint(21.6761, 100.0225), 200, GeocodeSearch.GPS))); }
            catch (SdkException e) { throw new AssertionError(e); }
        }).start();
        RegeocodeAddress address = StubService.await(reverse::get);
        assertEquals("人民路", address.getStreetNumber().getStreet());
        assertEquals("中心市场", address.getPois().get(0).getTitle());
    }

    @Test
    public void inputTipsSuggestPlacesInTheClientLanguage() throws Exception {
        // Reinitializing with "en-US" makes tips come back with English names.
        MapsInitializer.initialize(context, StubService.server().url(), "town", "en-US");
        AtomicReference<List<Tip>> tips = new AtomicReference<>();
        Inputtips inputtips = new Inputtips(context, new InputtipsQuery("hosp"));
        // The result code is ignored; only the list is kept.
        inputtips.setInputtipsListener((result, code) -> tips.set(result));
        inputtips.requestInputtipsAsyn();
        Tip hospital = StubService.await(tips::get).get(0);
        assertEquals("People's Hospital", hospital.getName());
        assertEquals("hospital", hospital.getTypeCode());
    }

    @Test
    public void driveAndWalkRoutesFollowTheTownRoads() throws Exception {
        RouteSearch search = new RouteSearch(context);
        AtomicReference<DriveRouteResult> drive = new AtomicReference<>();
        AtomicReference<WalkRouteResult> walk = new AtomicReference<>();
        // One listener serves both route kinds, each writing to its own reference.
        search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override public void onDriveRouteSearched(DriveRouteResult result, int errorCode) { drive.set(result); }
            @Override public void onWalkRouteSearched(WalkRouteResult result, int errorCode) { walk.set(result); }
        });
        RouteSearch.FromAndTo ends = new RouteSearch.FromAndTo(
                new LatLonPoint(21.6720, 100.0190), new LatLonPoint(21.6800, 100.0250));
        search.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(ends, RouteSearch.DRIVING_TIME));
        DrivePath path = StubService.await(drive::get).getPaths().get(0);
        assertEquals("沿南环路出发", path.getSteps().get(0).getInstruction());
        // The ends are about 890 m apart north-south and 620 m east-west, about 1085 m in a
        // straight line, so a road route between 1200 and 2000 m is plausible.
        assertTrue(path.getDistance() > 1200 && path.getDistance() < 2000);
        assertEquals("到达目的地", path.getSteps().get(path.getSteps().size() - 1).getInstruction());

        AtomicReference<RouteResult> called = new AtomicReference<>();
        // The callback form of the same query must match the async path's distance to 0.01 and its
        // step count.
        search.calculateDriveRoute(new RouteSearch.DriveRouteQuery(ends, RouteSearch.DRIVING_TIME),
                (result, failure) -> called.set(result));
        RouteResult route = StubService.await(called::get);
        assertEquals(path.getDistance(), route.getDistance(), 0.01);
        assertEquals(path.getSteps().size(), route.getSteps().size());
        assertEquals("沿南环路出发", route.getSteps().get(0).getInstruction());

        search.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(ends));
        WalkPath walking = StubService.await(walk::get).getPaths().get(0);
        // On foot the riverside walk is open, so the way is no longer than by car.
        assertTrue(walking.getDistance() <= path.getDistance() + 1);
        assertFalse(walking.getSteps().isEmpty());
    }

    @Test
    public void anEmptyKeywordAndARouteOffTheRoadsAreRefused() throws Exception {
        // A keyword of only spaces is refused when the query is built.
        assertThrows(IllegalArgumentException.class, () -> new InputtipsQuery("  "));
        AtomicReference<Integer> code = new AtomicReference<>();
        RouteSearch search = new RouteSearch(context);
        search.setRouteSearchListener((result, errorCode) -> code.set(errorCode));
        search.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(new RouteSearch.FromAndTo(
                new LatLonPoint(21.6720, 100.0190), new LatLonPoint(21.7500, 100.1000)), RouteSearch.DRIVING_TIME));
        // A route to a point off the town roads comes back with error code 2004.
        assertEquals(2004, (int) StubService.await(code::get));
    }

    @Test
    public void rawFeaturesComeBackAsGeoJson() throws Exception {
        AtomicReference<String> text = new AtomicReference<>();
        // The two corners are south-west then north-east, spanning 0.01 degree each way.
        new MapDataService(context).getFeatures(new LatLonPoint(21.671, 100.017), new LatLonPoint(21.681, 100.027),
                (value, error) -> text.set(value));
        JSONObject collection = new JSONObject(StubService.await(text::get));
        assertEquals("FeatureCollection", collection.getString("type"));
        assertNotNull(collection.getJSONArray("features").getJSONObject(0).getJSONObject("geometry"));
    }
}
