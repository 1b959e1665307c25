/*
 * Runs the map features on a MapView in a Robolectric activity and checks what reaches the
 * MapLibre map inside it. setUp installs StubService, initialises the SDK and sets a fresh MapView
 * as content; start drives its lifecycle and returns the ZallenoMap, and engine reaches the
 * MapLibre map so assertions read the rendered state. tearDown undoes that lifecycle after each
 * test. Two tests start their own StubServer: one revokes the map capability to force a load
 * error, the other fills the offline cache and reads it back after the server is closed.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.widget.TextView;

import cn.zalleno.mapsdk.maps.CameraUpdateFactory;
import cn.zalleno.mapsdk.maps.ClusterItem;
import cn.zalleno.mapsdk.maps.ClusterOverlay;
import cn.zalleno.mapsdk.maps.MapView;
import cn.zalleno.mapsdk.maps.MouseTool;
import cn.zalleno.mapsdk.maps.ZallenoMap;
import cn.zalleno.mapsdk.maps.model.ArcOptions;
import cn.zalleno.mapsdk.maps.model.BitmapDescriptorFactory;
import cn.zalleno.mapsdk.maps.model.CircleOptions;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.MarkerOptions;
import cn.zalleno.mapsdk.maps.model.MyLocationStyle;
import cn.zalleno.mapsdk.maps.model.PolygonOptions;
import cn.zalleno.mapsdk.maps.model.PolylineOptions;
import cn.zalleno.mapsdk.services.core.AndroidSdkClient;
import cn.zalleno.mapsdk.services.core.CoordinateMode;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.map.ViewportLoader;
import cn.zalleno.stub.server.StubServer;
import cn.zalleno.mapsdk.services.core.SdkException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The map jobs on the renderer stand-in: the online map, overlays and camera, drawing tools, my location. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    private ActivityController<Activity> host;
    private MapView view;

    @Before
    public void setUp() throws Exception {
        StubService.install(StubService.KEY);
        host = Robolectric.buildActivity(Activity.class).setup();
        MapsInitializer.initialize(host.get());
        view = new MapView(host.get());
        // The view is set as the activity's content so it sits in a real layout, as the screenshot
        // width check relies on.
        host.get().setContentView(view);
    }

    @After
    public void tearDown() {
        // Undoes the lifecycle in reverse of start: pause, stop, destroy.
        view.onPause();
        view.onStop();
        view.onDestroy();
    }

    private ZallenoMap start(AtomicBoolean loaded) throws Exception {
        // The load listener goes in before onCreate so it is in place when loading begins; any
        // load error fails the test.
        view.setOnMapLoadListener(new MapView.OnMapLoadListener() {
            @Override public void onMapLoaded() { loaded.set(true); }
            @Override public void onMapLoadError(SdkException error) { throw new AssertionError(error); }
        });
        view.onCreate(null);
        view.onStart();
        view.onResume();
        AtomicReference<ZallenoMap> map = new AtomicReference<>();
        // getMapAsync hands the map back through a callback, which the await below waits for.
        view.getMapAsync(map::set);
        return StubService.await(map::get);
    }

    private MapLibreMap engine() throws Exception {
        AtomicReference<MapLibreMap> engine = new AtomicReference<>();
        ((org.maplibre.android.maps.MapView) view.getChildAt(0)).getMapAsync(engine::set);
        return StubService.await(engine::get);
    }

    @Test
    public void refusalsAnOutOfRangePointADeniedMapAndACallAfterDestroy() throws Exception {
        // Latitude 91 lies outside -90 to 90, so the constructor refuses it.
        assertThrows(IllegalArgumentException.class, () -> new LatLng(91, 100.02));
        StubServer own = StubServer.start(0, new java.io.File("target/stub-server.p12"));
        // With the map capability revoked for the test key, the next map load ends in
        // CAPABILITY_DENIED.
        own.revoke(StubService.KEY, "map");
        // The SDK is torn down and re-initialised against this server's URL, so the new MapView
        // loads from it.
        MapsInitializer.destroy();
        MapsInitializer.initialize(host.get(), own.url(), "town", "zh-CN");
        view = new MapView(host.get());
        host.get().setContentView(view);
        AtomicReference<SdkException> error = new AtomicReference<>();
        view.setOnMapLoadListener(new MapView.OnMapLoadListener() {
            @Override public void onMapLoaded() { }
            @Override public void onMapLoadError(SdkException value) { error.set(value); }
        });
        view.onCreate(null);
        view.onStart();
        view.onResume();
        assertEquals("CAPABILITY_DENIED", StubService.await(error::get).getCode());
        own.close();
        // tearDown destroys the view; a getMapAsync after that throws IllegalStateException.
        tearDown();
        assertThrows(IllegalStateException.class, () -> view.getMapAsync(map -> { }));
        // A fresh view for @After, whose tearDown would otherwise run the lifecycle again on the
        // destroyed one.
        view = new MapView(host.get());
    }

    @Test
    public void onlineMapDrawsTheTownRoadsAndPlaces() throws Exception {
        AtomicBoolean loaded = new AtomicBoolean();
        start(loaded);
        // The map must finish loading before its source data is queried.
        StubService.await(() -> loaded.get() ? true : null);
        List<String> names = new ArrayList<>();
        // Collects the name of each feature in the zalleno-data source; a road name and a place
        // name must both appear.
        for (Feature feature : ((GeoJsonSource) engine().getStyle().getSource("zalleno-data")).querySourceFeatures(null)) {
            if (feature.hasProperty("name")) names.add(feature.getStringProperty("name"));
        }
        assertTrue(names.toString(), names.contains("人民路"));
        assertTrue(names.toString(), names.contains("中心市场"));
    }

    @Test
    public void overlaysAndCameraReachTheRenderer() throws Exception {
        ZallenoMap map = start(new AtomicBoolean());
        TextView label = new TextView(host.get());
        label.setText("市场");
        // The marker icon is rendered from a TextView; its title is what the renderer's first
        // marker must report.
        map.addMarker(new MarkerOptions().position(new LatLng(21.6764, 100.0226))
                .icon(BitmapDescriptorFactory.fromView(label)).title("Central Market"));
        map.addPolyline(new PolylineOptions().add(new LatLng(21.672, 100.018), new LatLng(21.680, 100.026)));
        map.addCircle(new CircleOptions().center(new LatLng(21.676, 100.022)).radius(100));
        map.addArc(new ArcOptions().point(new LatLng(21.672, 100.018), new LatLng(21.677, 100.021),
                new LatLng(21.672, 100.026)));
        // The zoom is polled until it reaches 17 before the renderer's camera target is read.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(21.678, 100.024), 17));
        StubService.await(() -> Math.abs(map.getCameraPosition().zoom - 17) < 1e-6 ? true : null);
        MapLibreMap engine = engine();
        assertEquals(21.678, engine.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals("Central Market", engine.getMarkers().get(0).getTitle());
        // The line, the circle's outline and the arc are polylines; the circle's fill is a polygon.
        assertEquals(3, engine.getPolylines().size());
        assertEquals(1, engine.getPolygons().size());
        AtomicReference<Bitmap> shot = new AtomicReference<>();
        // The screenshot arrives through a callback and must be as wide as the view.
        map.getMapScreenShot(shot::set);
        assertEquals(view.getWidth(), StubService.await(shot::get).getWidth());
    }

    @Test
    public void drawingAPolygonAndClusteringPoints() throws Exception {
        ZallenoMap map = start(new AtomicBoolean());
        MouseTool tool = new MouseTool(map);
        AtomicReference<Object> drawn = new AtomicReference<>();
        tool.setOnDrawListener(drawn::set);
        // Starts polygon mode; each addPoint adds a vertex.
        tool.polygon(new PolygonOptions());
        tool.addPoint(new LatLng(21.674, 100.020));
        tool.addPoint(new LatLng(21.674, 100.024));
        tool.addPoint(new LatLng(21.678, 100.022));
        // A repeat of the previous point is not added, so three vertices remain.
        tool.addPoint(new LatLng(21.678, 100.022));
        assertEquals(3, tool.getPoints().size());
        // finish passes the drawn Polygon to the draw listener.
        tool.finish();
        assertTrue(drawn.get() instanceof cn.zalleno.mapsdk.maps.Polygon);

        List<ClusterItem> items = new ArrayList<>();
        // Five points 0.00001 degrees apart, about 1 m each, lie close together; point is a new
        // variable each pass because the lambda cannot capture the changing i.
        for (int i = 0; i < 5; i++) {
            LatLng point = new LatLng(21.6760 + i * 0.00001, 100.0220);
            items.add(() -> point);
        }
        // This sixth point is about 260 m east of the others, far enough to stand apart.
        items.add(() -> new LatLng(21.6765, 100.0245));
        ClusterOverlay clusters = new ClusterOverlay(map, items, 60, host.get());
        // Clustering is polled until exactly two clusters appear; getCount still counts all six
        // items.
        StubService.await(() -> clusters.getClustersCount() == 2 ? true : null);
        assertEquals(6, clusters.getCount());
    }

    @Test
    public void myLocationShowsTheDotAndCentresOnTheFirstFix() throws Exception {
        ZallenoMap map = start(new AtomicBoolean());
        // The style is set before setMyLocationEnabled so the first fix is handled under it.
        map.setMyLocationStyle(new MyLocationStyle().myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE));
        map.setMyLocationEnabled(true);
        Location fix = new Location("gps");
        fix.setLatitude(21.6790);
        fix.setLongitude(100.0250);
        fix.setAccuracy(12);
        // updateMyLocation takes the fix directly, with no location client involved.
        map.updateMyLocation(fix);
        StubService.await(() -> Math.abs(map.getCameraPosition().target.latitude - 21.679) < 1e-6 ? true : null);
        assertEquals(21.679, map.getMyLocation().getLatitude(), 1e-9);
        // The dot is a marker and the accuracy a circle (its fill polygon).
        assertEquals(1, engine().getMarkers().size());
        assertEquals(1, engine().getPolygons().size());
    }


    @Test
    public void theOfflineMapCacheServesTheLastViewWithoutTheService() throws Exception {
        android.app.Application app = host.get().getApplication();
        // The host's network: connected, with internet.
        android.net.ConnectivityManager connectivity = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        org.robolectric.Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Sets these capabilities on the active network so the loader sees a validated internet
        // connection.
        org.robolectric.Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // A server of this test's own, closed before the offline half so that half cannot reach
        // it.
        StubServer own = StubServer.start(0, new java.io.File("target/stub-server.p12"));
        AtomicReference<JSONObject> complete = new AtomicReference<>();
        AtomicReference<JSONObject> startup = new AtomicReference<>();
        ViewportLoader.Listener listener = new ViewportLoader.Listener() {
            @Override public void onRoads(JSONObject roads) { }
            @Override public void onComplete(JSONObject details) { complete.set(details); }
            @Override public void onOfflineStartup(JSONObject details, double[] viewport) { startup.set(details); }
            @Override public void onError(SdkException error) { }
        };
        // A WGS84 client in region format; the listener records only the complete response and the
        // offline startup data.
        ViewportLoader online = new ViewportLoader(app, AndroidSdkClient.create(app, own.url(), "town", null,
                CoordinateMode.System.WGS84), ViewportLoader.Format.REGION, listener, true);
        online.start();
        // A viewport given longitude first, about 620 m wide and 670 m tall, at zoom 15.
        online.load(100.019, 21.673, 100.025, 21.679, 15);
        StubService.await(complete::get);
        java.io.File store = new java.io.File(app.getNoBackupFilesDir(), "offline-map");
        // Waits until the loader has written at least one file under offline-map in the no-backup
        // directory.
        StubService.await(() -> StubService.files(store) > 0 ? true : null);
        // Both are closed, so the second loader below has only the cached files.
        online.close();
        own.close();

        ViewportLoader offline = new ViewportLoader(app, AndroidSdkClient.create(app, own.url(), "town", null,
                CoordinateMode.System.WGS84), ViewportLoader.Format.REGION, listener, true);
        // restoreOfflineStartup reports the cached view through onOfflineStartup; the restored
        // data must include a road name from the online load.
        offline.restoreOfflineStartup();
        JSONObject restored = StubService.await(startup::get);
        assertTrue(restored.toString().contains("人民路"));
        offline.close();
    }
}
