/*
 * Checks that an off-screen snapshot renders a bitmap of the requested size from region data, and
 * that a failed data load delivers a null frame and detaches the snapshot from its parent.
 * region() fetches two layers from the stub service on a worker thread and merges them into one
 * JSON object. Each test passes that object, or a failed future, to capture, which hands a frame
 * to a callback. StubService.await then runs the main looper until the callback has stored a
 * value.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.HashMap;
import java.util.Map;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An off-screen snapshot of part of the town, drawn from region data. */
@RunWith(RobolectricTestRunner.class)
public class MapSnapshotTest {
    /** Region data for the town centre, through the SDK client, for the roads and details layers. */
    private static JSONObject region() throws Exception {
        // install points the SDK at the stub service with the test key and destroys any earlier
        // MapsInitializer state, so the client fetched next is built from the fresh metadata.
        StubService.install(StubService.KEY);
        SdkClient client = MapsInitializer.getClient(RuntimeEnvironment.getApplication());
        AtomicReference<JSONObject> data = new AtomicReference<>();
        // The blocking call runs off the test thread, so the test thread stays free to run the
        // main looper in await while the request is in flight.
        new Thread(() -> {
            try {
                data.set(client.callBlocking(request -> {
                    Map<String, String> query = new HashMap<>();
                    query.put("bbox", "100.019,21.673,100.025,21.679");
                    query.put("zoom", "16");
                    query.put("version", client.datasetVersion(request));
                    query.put("layer", "roads");
                    JSONObject roads = client.request("maps/region", query, null, request);
                    // The same query map is reused and only "layer" changes, so both requests
                    // share the bbox, zoom and dataset version.
                    query.put("layer", "details");
                    JSONObject details = client.request("maps/region", query, null, request);
                    // Each of the three keys from the details response is written into the roads
                    // object, replacing any same-named entry; JSONObject.get throws if details
                    // lacks one of them.
                    for (String key : new String[] {"pois", "buildings", "areas"}) roads.put(key, details.get(key));
                    return roads;
                }));
            } catch (Exception e) {
                // This throw happens on the worker thread and never reaches the test thread; data
                // stays null and await fails after its 20-second timeout.
                throw new IllegalStateException(e);
            }
        }).start();
        return StubService.await(data::get);
    }

    @Test
    public void snapshotDrawsTheBasemapAtTheRequestedSize() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        host.setContentView(parent);
        ZallenoMapSnapshot snapshot = new ZallenoMapSnapshot(parent, 300, 200);
        AtomicReference<ZallenoMapSnapshot.Frame> frame = new AtomicReference<>();
        // The centre is the middle of the requested bbox: (21.673 + 21.679) / 2 = 21.676 and
        // (100.019 + 100.025) / 2 = 100.022, at the same zoom 16.
        snapshot.capture(CompletableFuture.completedFuture(region()), 21.676, 100.022, 16, "zh-CN", false,
                Executors.newSingleThreadExecutor(), frame::set);
        // Each await round advances the looper clock by 50 ms instead of the default 16 ms frame.
        ZallenoMapSnapshot.Frame result = StubService.await(frame::get, 50);
        assertEquals(300, result.image.getWidth());
        assertEquals(200, result.image.getHeight());
        assertTrue(result.pixelsPerFiftyMeters > 0);
        snapshot.close();
    }

    @Test
    public void aFailedRegionLoadHandsBackNoFrame() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        host.setContentView(parent);
        ZallenoMapSnapshot snapshot = new ZallenoMapSnapshot(parent, 300, 200);
        AtomicReference<Boolean> delivered = new AtomicReference<>();
        // The callback stores whether the frame was null, so delivered becomes non-null on any
        // delivery but true only for a null frame.
        snapshot.capture(CompletableFuture.failedFuture(new java.io.IOException("offline")), 21.676, 100.022, 16,
                "zh-CN", false, Executors.newSingleThreadExecutor(), frame -> delivered.set(frame == null));
        assertTrue(StubService.await(delivered::get, 50));
        // The snapshot closed itself and left the parent.
        assertEquals(0, parent.getChildCount());
    }
}
