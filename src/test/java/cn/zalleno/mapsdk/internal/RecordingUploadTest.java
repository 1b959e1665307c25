/*
 * Drives road recording and navigation-track recording under Robolectric against the stub service
 * installed before each test, and uses StubService.await to check the status each queued upload
 * reaches. The road test starts RoadRecordingService through the intent its begin call leaves
 * behind, feeds it fixes and finishes it. It expects the upload queue to report pending with a job
 * scheduled, then runs RoadUploadJob by hand under a wrong sign-in and then the right one. The
 * receipt test calls RoadUploadQueue.validateReceipt directly. The navigation test records a short
 * journey with NavigationTrackRecorder, runs its upload job and waits for its track files to be
 * gone.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import cn.zalleno.mapsdk.StubService;
import cn.zalleno.mapsdk.TestKeyStore;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Road recording and navigation-track recording, with their queued uploads to the stub service. */
@RunWith(RobolectricTestRunner.class)
public class RecordingUploadTest {
    private Application app;
    /**
     * The stub service's address, used both as the road's upload server and as the sign-in address
     * for CollectionClient.
     */
    private String url;

    /**
     * Runs before each test, so every test installs the key store and the stub again.
     */
    @Before
    public void setUp() throws Exception {
        TestKeyStore.install();
        url = StubService.install(StubService.KEY);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only longitude and accuracy vary, and each fix is stamped with the current wall clock, so
     * the sleeps between calls space the fixes in time. At this latitude 0.0001 degrees of
     * longitude is about 10.3 m.
     */
    private static ZallenoLocationSample sample(double longitude, float accuracy) {
        return new ZallenoLocationSample(new ZallenoLatLng(21.6720, longitude), accuracy, 8f, 90f, System.currentTimeMillis());
    }

    @Test
    public void aRecordedRoadIsQueuedAndUploadedByItsJob() throws Exception {
        ServiceController<RoadRecordingService> controller = Robolectric.buildService(RoadRecordingService.class).create();
        RoadRecordingService service = controller.get();
        // The request id is the key the upload queue's status is read by below.
        String id = UUID.randomUUID().toString();
        service.begin(new JSONObject().put("requestId", id).put("name", "南环路复测")
                .put("selectedCategory", "residential").put("travelMode", "driving").put("uploadServer", url));
        // begin is expected to have asked for the service to be started; Robolectric only records
        // that intent, so it is taken from the shadow application and delivered by hand through
        // startCommand.
        Intent start = shadowOf(app).getNextStartedService();
        controller.withIntent(start).startCommand(0, 1);
        assertTrue(service.isRecording());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // A fix too inaccurate to be a point, then three good ones a second apart.
        service.accept(sample(100.0180, 60));
        for (int i = 1; i <= 3; i++) {
            Thread.sleep(900);
            service.accept(sample(100.0180 + i * 0.0001, 5));
        }
        // Only the three 5 m fixes, about 10 m and 0.9 s apart, are expected to become points.
        assertEquals(3, service.points().size());
        service.finishRecording("录制完成");
        // The check gives true once the queue reports the upload pending, and null before then.
        StubService.await(() -> "pending".equals(RoadUploadQueue.status(app, id)) ? true : null);
        // Queuing is expected to have scheduled a job with the platform JobScheduler.
        assertFalse(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        // With a wrong sign-in the upload is refused and kept.
        CollectionClient.authenticate(url, "surveyor", "wrong password");
        // The upload job is built directly and onStartJob is called by hand with null parameters;
        // the same instance runs both attempts.
        RoadUploadJob job = Robolectric.buildService(RoadUploadJob.class).create().get();
        job.onStartJob(null);
        StubService.await(() -> "login-required".equals(RoadUploadQueue.status(app, id)) ? true : null);
        // After the right sign-in, the record kept as login-required must go through on the next
        // run and end as stored.
        CollectionClient.authenticate(url, "surveyor", "town-survey");
        job.onStartJob(null);
        StubService.await(() -> "stored".equals(RoadUploadQueue.status(app, id)) ? true : null);
    }

    @Test
    public void aReceiptForAnotherSubmissionIsRefused() throws Exception {
        JSONObject body = new JSONObject().put("requestId", UUID.randomUUID().toString());
        // The receipt names a different requestId than the body sent, so validation must throw
        // IOException.
        assertThrows(IOException.class, () -> RoadUploadQueue.validateReceipt(body,
                new JSONObject().put("kind", "road").put("id", JSONObject.NULL).put("state", "received")
                        .put("requestId", UUID.randomUUID().toString())));
        // A road receipt with a numeric id and no requestId is expected to pass without throwing.
        RoadUploadQueue.validateReceipt(body, new JSONObject().put("kind", "road").put("id", 5001));
    }

    @Test
    public void aNavigationTrackIsSealedAndUploadedWhenTheJourneyEnds() throws Exception {
        // The two points differ by 0.0020 degrees of longitude, about 207 m at this latitude, the
        // length given to the first step and to the route.
        List<ZallenoLatLng> line = List.of(new ZallenoLatLng(21.6720, 100.0180), new ZallenoLatLng(21.6720, 100.0200));
        ZallenoRoute route = new ZallenoRoute(line, List.of(new ZallenoRouteStep("沿南环路出发", 207, 0),
                new ZallenoRouteStep("到达目的地", 0, 1)), 207, 25);
        NavigationTrackRecorder recorder = new NavigationTrackRecorder(app, url);
        recorder.start("南环路", route);
        // Three fixes 0.0004 degrees (about 41 m) and 0.5 s apart, the last at 100.0192, short of
        // the route's end.
        for (int i = 1; i <= 3; i++) {
            Thread.sleep(500);
            recorder.accept(sample(100.0180 + i * 0.0004, 5), route);
        }
        recorder.finish("arrived");
        File tracks = new File(app.getFilesDir(), "navigation-tracks");
        // The upload job runs once by hand; the wait below then needs every track file ending in
        // .pending or .record gone from the directory.
        Robolectric.buildService(NavigationTrackUploadJob.class).create().get().onStartJob(null);
        StubService.await(() -> {
            // listFiles gives null while the directory does not exist, which counts as not done
            // yet, as does any file still ending in .pending or .record.
            File[] pending = tracks.listFiles((dir, name) -> name.endsWith(".pending") || name.endsWith(".record"));
            return pending != null && pending.length == 0 ? true : null;
        }, 100);
    }
}
