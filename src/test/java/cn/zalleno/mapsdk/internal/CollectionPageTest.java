/*
 * Drives CollectionPage in its POI, PLAN and BUILDING modes against the stub service's collection
 * backend, working the page only through its view tree. The helpers walk the tree (all), match
 * shown texts (withText), click through to clickable ancestors (click), send finger gestures (tap)
 * and reach the latest dialog (dialogView). The shared listener stores save results and planned
 * routes for the tests to await. setUp installs the key store and the stub and signs out. tearDown
 * destroys the page so its workers stop. The last test uses CollectionDraftStore directly to check
 * that a draft whose write fails can still be read.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.zalleno.mapsdk.StubService;
import cn.zalleno.mapsdk.TestKeyStore;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The field data collection page on the stub service's collection backend. */
@RunWith(RobolectricTestRunner.class)
public class CollectionPageTest {
    private Activity host;
    private String url;
    /**
     * Holds the service's result for a save, not the submission the page sent.
     */
    private final AtomicReference<JSONObject> saved = new AtomicReference<>();
    private final AtomicReference<ZallenoRoute> planned = new AtomicReference<>();

    /**
     * Shared by every test except the rename test, which wraps it to catch a different callback.
     */
    private final CollectionPage.Listener listener = new CollectionPage.Listener() {
        // Sets a minimal style, a background plus a fill layer on an empty GeoJSON buildings
        // source, and runs ready only after that style has loaded; the page waits for that call
        // before its map is usable.
        @Override public void prepareMap(MapLibreMap map, Runnable ready) {
            // The host's style: a background and the basemap's building layer.
            map.setStyle(new Style.Builder().fromJson("""
                    {"version": 8, "sources": {"buildings": {"type": "geojson",
                     "data": {"type": "FeatureCollection", "features": []}}},
                     "layers": [{"id": "background", "type": "background"},
                      {"id": "building-fill", "type": "fill", "source": "buildings"}]}
                    """),
                    style -> ready.run());
        }
        // Closing and the save callback without arguments are not checked, so both are left empty.
        @Override public void onClose() { }
        @Override public void onSaved() { }
        @Override public void onSaved(JSONObject submission, JSONObject result) { saved.set(result); }
        @Override public void onPlan(ZallenoRoute route) { planned.set(route); }
    };

    @Before
    public void setUp() throws Exception {
        TestKeyStore.install();
        // The URL the stub returns is the base address for every client and page in the test.
        url = StubService.install(StubService.KEY);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Start signed out: a refused sign-in clears any session an earlier test left.
        CollectionClient.authenticate(url, "surveyor", "wrong password");
        // The refused request is expected to throw and the exception is swallowed; join makes sure
        // it has finished before any page opens.
        Thread signOut = new Thread(() -> {
            try { CollectionClient.request(url, "/options", null); } catch (Exception expected) { }
        });
        signOut.start();
        signOut.join();
    }

    /** Stops the page's workers, so they don't sign the next test out. */
    @After
    public void tearDown() {
        // Only a CollectionPage set as content is destroyed; tests that never open a page leave
        // nothing to stop.
        View page = ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        if (page instanceof CollectionPage) ((CollectionPage) page).destroy();
    }

    /**
     * Calls start before resume, the same order as the rename test, then waits so the page's first
     * loading can run.
     */
    private CollectionPage open(CollectionPage.Mode mode) throws Exception {
        CollectionPage page = new CollectionPage(host, mode, url, new ZallenoLatLng(21.676, 100.022), listener);
        host.setContentView(page);
        page.start();
        page.resume();
        StubService.await(() -> true, 500);
        return page;
    }

    /**
     * Collects the root and all its descendants depth first, parents before children; the text
     * searches depend on this order.
     */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** Clicks the view, or the nearest ancestor that takes clicks. */
    static void click(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
    }

    /**
     * Matches the whole text exactly and skips views that are not shown; it returns null when
     * nothing matches, which lets callers pass it straight to await as a condition still waiting.
     */
    static View withText(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        }
        return null;
    }

    /** A finger tap on the page's map at the given point of the view. */
    static void tap(CollectionPage page, float x, float y) throws Exception {
        // The map is the page's first child; down and up at the same point 50 ms apart make a
        // short tap and not a long press.
        View map = page.getChildAt(0);
        long now = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        StubService.await(() -> true, 400);
    }

    /** A small picture as the host's photo picker would hand it over. */
    static byte[] jpeg() {
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff6d4c41);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Signs in through the page's survey sign-in dialog. */
    static void signIn() throws Exception {
        // The sign-in dialog is taken as the latest dialog, and its first two text fields, in tree
        // order, as user name and password.
        View login = dialogView();
        List<EditText> fields = new ArrayList<>();
        for (View v : all(login)) if (v instanceof EditText) fields.add((EditText) v);
        fields.get(0).setText("surveyor");
        fields.get(1).setText("town-survey");
        // A try that fails (a late 401 from an earlier request can drop the new credential) is made again.
        StubService.await(() -> {
            if (!ShadowDialog.getLatestDialog().isShowing()) return true;
            View submit = withText(login, "Sign in");
            if (submit != null && submit.isEnabled()) click(submit);
            return null;
        }, 200);
    }

    /**
     * Returns null for a dialog that is missing or hidden, so waits can use it to tell whether one
     * is open.
     */
    static View dialogView() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    @Test
    public void aPlaceIsCollectedInThreeLanguagesWithAPhotoAndListedInTheRecords() throws Exception {
        CollectionPage page = open(CollectionPage.Mode.POI);
        assertNotNull(withText(page, "Map survey"));
        tap(page, 160, 150);
        // Without a session this first Confirm opens the sign-in dialog instead of the form, hence
        // the second Confirm after signing in.
        click(withText(page, "Confirm"));
        StubService.await(() -> true, 500);
        // Without a session the page asks for the survey sign-in first.
        signIn();
        click(withText(page, "Confirm"));
        StubService.await(() -> true, 500);
        String[][] names = {{"中文", "河畔书店"}, {"English", "Riverside Books"}, {"မြန်မာ", "မြစ်ကမ်းစာအုပ်ဆိုင်"}};
        for (String[] name : names) {
            click(withText(page, name[0]));
            // After each language tab is chosen, every shown text field receives that language's
            // name.
            for (View v : all(page)) if (v instanceof EditText && v.isShown()) ((EditText) v).setText(name[1]);
        }
        // The type picker is only opened once its types have loaded, while "Loading types…" is no
        // longer shown.
        StubService.await(() -> withText(page, "Loading types…") == null ? true : null, 200);
        click(withText(page, "Place type"));
        StubService.await(() -> true, 200);
        click(withText(dialogView(), "咖啡馆"));
        StubService.await(() -> true, 200);
        // A photo from the host's picker.
        android.net.Uri photo = android.net.Uri.parse("content://host.photos/1");
        byte[] picture = jpeg();
        // The content resolver serves the JPEG bytes for this URI, standing in for the host's
        // photo picker.
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(photo, () -> new java.io.ByteArrayInputStream(picture));
        page.addPhotoUris(List.of(photo));
        // The counter reads "1 / 9" once the photo has been imported.
        StubService.await(() -> withText(page, "1 / 9"), 200);
        click(withText(page, "Save place"));
        StubService.await(() -> true, 200);
        // The second Save confirms in a dialog; only then does onSaved deliver the service's
        // receipt.
        click(withText(dialogView(), "Save"));
        JSONObject receipt = StubService.await(saved::get, 200);
        assertTrue(receipt.getLong("id") > 0);
        // The record is listed on the records page.
        click(withText(page, "Me"));
        StubService.await(() -> withText(page, "河畔书店"), 200);
        // The records page lists the saved name and a total of one record.
        assertNotNull(withText(page, "1 in all"));
    }

    @Test
    public void aRefusedSessionAsksForSignInAndTheFormRefusesABlankNameAndAnOversizePhoto() throws Exception {
        // A stored credential that the service answers with 401.
        CollectionClient.authenticate(url, "surveyor", "wrong password");
        // The stored credential is refused, so opening the page brings up the sign-in dialog
        // without any tap.
        CollectionPage page = open(CollectionPage.Mode.POI);
        StubService.await(() -> dialogView() != null && withText(dialogView(), "Sign in") != null ? true : null, 200);
        // The page's other requests with the refused credential finish first.
        Thread.sleep(1_000);
        StubService.await(() -> true, 200);
        signIn();
        tap(page, 160, 150);
        click(withText(page, "Confirm"));
        // Saving with a blank name must be refused at the form, before any request.
        click(StubService.await(() -> withText(page, "Save place"), 200));
        EditText name = null;
        // The loop keeps the last shown text field, taken here as the name field.
        for (View v : all(page)) if (v instanceof EditText && v.isShown()) name = (EditText) v;
        assertEquals("Enter a name", String.valueOf(name.getError()));
        // A picture past the 25 MiB import limit is not added.
        android.net.Uri photo = android.net.Uri.parse("content://host.photos/2");
        // The stream is a valid JPEG followed by 26 MiB of zeros, which is past the 25 MiB limit.
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new java.io.SequenceInputStream(new java.io.ByteArrayInputStream(jpeg()),
                        new java.io.ByteArrayInputStream(new byte[26 * 1024 * 1024])));
        page.addPhotoUris(List.of(photo));
        StubService.await(() -> ShadowToast.getLatestToast(), 200);
        // The toast reports the refusal and the counter stays at "0 / 9".
        assertNotNull(withText(page, "0 / 9"));
    }

    @Test
    public void planModeHandsThePlannedRouteToTheHost() throws Exception {
        CollectionPage page = open(CollectionPage.Mode.PLAN);
        // Two taps at different points become the two vertices of the planned route.
        tap(page, 100, 150);
        tap(page, 220, 150);
        click(withText(page, "Create route"));
        StubService.await(() -> true, 200);
        // The first Create route opens a confirmation dialog, and its own Create route button
        // hands the route to onPlan.
        click(withText(dialogView(), "Create route"));
        ZallenoRoute route = StubService.await(planned::get);
        assertEquals(2, route.getGeometry().size());
    }

    @Test
    public void anExistingPlaceIsRenamed() throws Exception {
        // Signing in first means no sign-in dialog gets in the way of the edit dialog.
        CollectionClient.authenticate(url, "surveyor", "town-survey");
        AtomicReference<JSONObject> changed = new AtomicReference<>();
        CollectionPage page = new CollectionPage(host, CollectionPage.Mode.POI, url, new ZallenoLatLng(21.676, 100.022),
                new CollectionPage.Listener() {
                    // Reuses the shared style set-up; the listener records only onPoiChanged, the
                    // callback a rename reports through.
                    @Override public void prepareMap(MapLibreMap map, Runnable ready) { listener.prepareMap(map, ready); }
                    @Override public void onClose() { }
                    @Override public void onSaved() { }
                    @Override public void onPlan(ZallenoRoute route) { }
                    @Override public void onPoiChanged(JSONObject result) { changed.set(result); }
                });
        host.setContentView(page);
        page.start();
        page.resume();
        // Opens the editor for place 107 at that position, without any tap on the map.
        page.editExistingPoi(107, new ZallenoLatLng(21.6762, 100.0243));
        // The name field opens once the place has loaded.
        StubService.await(() -> {
            // The name field stays disabled until the place has loaded, so the wait ends on the
            // first enabled text field in the dialog.
            if (dialogView() != null) for (View v : all(dialogView())) if (v instanceof EditText && v.isEnabled()) return true;
            return null;
        }, 200);
        View edit = dialogView();
        for (View v : all(edit)) if (v instanceof EditText) ((EditText) v).setText("河畔咖啡馆");
        click(withText(edit, "Save"));
        // The service's result for the change carries the new name.
        assertEquals("河畔咖啡馆", StubService.await(changed::get).getString("name"));
    }

    @Test
    public void aBuildingIsVerifiedOnSite() throws Exception {
        CollectionClient.authenticate(url, "surveyor", "town-survey");
        CollectionPage page = open(CollectionPage.Mode.BUILDING);
        AtomicReference<MapLibreMap> engine = new AtomicReference<>();
        ((org.maplibre.android.maps.MapView) page.getChildAt(0)).getMapAsync(engine::set);
        // Long-press the central market hall.
        StubService.await(() -> true, 2_000);
        android.graphics.PointF at = engine.get().getProjection()
                .toScreenLocation(new org.maplibre.android.geometry.LatLng(21.67645, 100.02265));
        View map = page.getChildAt(0);
        // Pressed again until the buildings around have loaded and the editor has the building.
        StubService.await(() -> {
            if (dialogView() != null) return withText(dialogView(), "Save verification") != null ? true : null;
            long now = android.os.SystemClock.uptimeMillis();
            map.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, at.x, at.y, 0));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
            map.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 1_000, android.view.MotionEvent.ACTION_UP, at.x, at.y, 0));
            return null;
        }, 200);
        click(withText(dialogView(), "Save verification"));
        // The dialog closes once the service has stored the verification.
        StubService.await(() -> dialogView() == null ? true : null, 200);
        AtomicReference<JSONObject> stored = new AtomicReference<>();
        // The inspection for building 201 is read back from the service on a separate thread, and
        // the wait picks it up through the atomic holder.
        new Thread(() -> {
            try { stored.set(CollectionClient.request(url, "/buildings/201/inspection", null)); } catch (Exception e) { }
        }).start();
        JSONObject inspection = StubService.await(stored::get).getJSONObject("inspection");
        // A first verification is stored as revision 1 in the VERIFIED state.
        assertEquals(1, inspection.getInt("revision"));
        assertEquals("VERIFIED", inspection.getString("state"));
    }

    @Test
    public void aDraftThatCannotBeWrittenStaysReadable() throws Exception {
        // A plain file as the parent directory makes the draft's write fail.
        File blocked = new File(host.getCacheDir(), "blocked");
        assertTrue(blocked.createNewFile());
        // The draft's parent path is the plain file created above, so the directory for the draft
        // cannot exist.
        CollectionDraftStore draft = new CollectionDraftStore(new File(blocked, "draft.json"));
        draft.write("{\"name\":\"集市\"}".getBytes(StandardCharsets.UTF_8));
        // Drafts are written in order on one thread, so once a later draft is on disk the failed
        // write has settled.
        File later = new File(host.getCacheDir(), "later.json");
        new CollectionDraftStore(later).write(new byte[] {'{', '}'});
        StubService.await(() -> later.exists() ? true : null);
        // The content written before the failed write must still read back whole.
        assertEquals("{\"name\":\"集市\"}", new String(draft.readFully(), StandardCharsets.UTF_8));
    }
}
