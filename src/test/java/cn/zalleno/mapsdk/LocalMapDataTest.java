/*
 * Exercises local map storage with no map service: a drive survey filtered fix by fix and exported
 * as JSON, a map package file imported into MapDatabase and routed over by OfflineRouter, and an
 * online session whose inserts stay out of storage. Each test builds its own MapDatabase on the
 * Robolectric application. The last test compares two instances to show that places inserted in
 * the session are not seen by a new one.
 */
package cn.zalleno.mapsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoMapPackageResult;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoSurveyListener;
import cn.zalleno.mapsdk.api.ZallenoSurveyTrack;
import cn.zalleno.mapsdk.internal.DriveSurveyManager;
import cn.zalleno.mapsdk.internal.MapDatabase;
import cn.zalleno.mapsdk.internal.MapPackageImporter;
import cn.zalleno.mapsdk.internal.OfflineRouter;
import cn.zalleno.mapsdk.internal.SurveyPackageExporter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local map data: a drive survey with its export, and a map package imported for offline routing. */
@RunWith(RobolectricTestRunner.class)
public class LocalMapDataTest {
    @Test
    public void driveSurveyKeepsGoodFixesAndExportsTheTrack() throws Exception {
        MapDatabase database = new MapDatabase(RuntimeEnvironment.getApplication());
        // The manager records into the database; start must come before accept, and finish ends
        // the survey.
        DriveSurveyManager survey = new DriveSurveyManager(database);
        List<String> rejected = new ArrayList<>();
        survey.start("南环路复核", new ZallenoSurveyListener() {
            @Override public void onSampleRejected(String reason) { rejected.add(reason); }
        });
        // A fixed base time in milliseconds; only the one-second gaps between samples matter.
        long t = 1_700_000_000_000L;
        assertTrue(survey.accept(new ZallenoLocationSample(new ZallenoLatLng(21.6720, 100.0180), 5f, 10f, 90f, t)));
        // Too inaccurate, and a jump no car makes in a second.
        assertFalse(survey.accept(new ZallenoLocationSample(new ZallenoLatLng(21.6720, 100.0182), 30f, 10f, 90f, t + 1_000)));
        // 0.0020 degrees of longitude at this latitude is about 207 m in one second.
        assertFalse(survey.accept(new ZallenoLocationSample(new ZallenoLatLng(21.6720, 100.0200), 5f, 10f, 90f, t + 1_000)));
        // Same timestamp as the refused samples but only about 10 m from the first fix, so it is
        // kept; the refused jump did not become the reference point, or this would be 196 m away.
        assertTrue(survey.accept(new ZallenoLocationSample(new ZallenoLatLng(21.6720, 100.0181), 5f, 10f, 90f, t + 1_000)));
        assertTrue(survey.accept(new ZallenoLocationSample(new ZallenoLatLng(21.6720, 100.0182), 5f, 10f, 90f, t + 2_000)));
        assertEquals(2, rejected.size());
        ZallenoSurveyTrack track = survey.finish();
        assertEquals(3, track.getSamples().size());
        // Each kept step is 0.0001 degrees of longitude, about 10.35 m here, so the two steps give
        // about 20.7 m.
        assertEquals(20.7, track.getDistanceMeters(), 0.5);
        // Once finished, there is no survey left to finish.
        assertThrows(IllegalStateException.class, survey::finish);
        File export = new File(RuntimeEnvironment.getApplication().getCacheDir(), "survey.json");
        // The exported JSON must carry the survey name given to start.
        SurveyPackageExporter.write(track, export);
        JSONObject written = new JSONObject(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8));
        assertTrue(written.toString().contains("南环路复核"));
    }

    @Test
    public void aMapPackageFillsTheDatabaseAndFeedsOfflineRouting() throws Exception {
        // Three two-way roads trace the south, east and north sides of a block with no road on the
        // west side; only road 1 carries navigation rules, stored as a JSON string inside the
        // JSON.
        String json = """
                {"generatedAt": "2026-12-01T00:00:00Z", "attributions": ["test package"],
                 "roads": [
                  {"id": 1, "name": "南街", "roadClass": "residential", "oneWay": false, "speedKph": 30,
                   "navigationRules": "{\\"noUTurn\\":true}",
                   "points": [{"latitude": 21.670, "longitude": 100.010}, {"latitude": 21.670, "longitude": 100.012}]},
                  {"id": 2, "name": "东街", "roadClass": "residential", "oneWay": false, "speedKph": 30,
                   "points": [{"latitude": 21.670, "longitude": 100.012}, {"latitude": 21.672, "longitude": 100.012}]},
                  {"id": 3, "name": "北街", "roadClass": "residential", "oneWay": false, "speedKph": 30,
                   "points": [{"latitude": 21.672, "longitude": 100.012}, {"latitude": 21.672, "longitude": 100.010}]}],
                 "pois": [{"id": 7, "name": "邮局", "latitude": 21.6705, "longitude": 100.0111, "category": "post_office"}],
                 "buildings": [{"id": 9, "name": "邮局大楼", "points": [{"latitude": 21.6706, "longitude": 100.0110},
                   {"latitude": 21.6706, "longitude": 100.0113}, {"latitude": 21.6708, "longitude": 100.0113}]}]}
                """;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "town.zmap.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        MapDatabase database = new MapDatabase(RuntimeEnvironment.getApplication());
        // The result counts the roads and places the import took in.
        ZallenoMapPackageResult result = MapPackageImporter.importFile(database, file);
        assertEquals(3, result.getRoadCount());
        assertEquals(1, result.getPoiCount());
        // searchPois finds the place from just the first character of its name.
        assertEquals("邮局", database.searchPois("邮").get(0).getName());
        // Road 1 comes first and is the only one with rules, so this checks that its rule string
        // was parsed.
        assertTrue(database.getRoads().get(0).getNavigationRules().hasRestrictions());
        ZallenoRoute route = new OfflineRouter(database.getRoads())
                .route(new ZallenoLatLng(21.670, 100.010), new ZallenoLatLng(21.672, 100.010));
        // Round three sides of the block: 207 m, 222 m and 207 m.
        assertEquals(636, route.getDistanceMeters(), 2);

        // Overwriting the file with a truncated document makes the same import throw IOException.
        Files.write(file.toPath(), "{\"roads\":".getBytes(StandardCharsets.UTF_8));
        assertThrows(IOException.class, () -> MapPackageImporter.importFile(database, file));
    }

    @Test
    public void anOnlineSessionKeepsNewPlacesInMemoryAndLeavesTheOfflineDataAlone() {
        MapDatabase database = new MapDatabase(RuntimeEnvironment.getApplication());
        // In an online session insertPoi returns an id that getPois on the same instance reports.
        database.beginOnlineSession();
        long id = database.insertPoi("集市", "marketplace", new ZallenoLatLng(21.671, 100.011));
        assertEquals(id, database.getPois().get(0).getId());
        // A fresh MapDatabase on the same application sees no places, so the insert lived only in
        // the first instance's memory.
        assertTrue(new MapDatabase(RuntimeEnvironment.getApplication()).getPois().isEmpty());
    }
}
