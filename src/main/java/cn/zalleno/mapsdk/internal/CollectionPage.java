/*
 * Hosts a full-screen map workspace for capturing a point of interest, a building, a driven or
 * walked road, or an ordered planning route; the Mode chosen at construction decides which form
 * rows, buttons and map handlers exist. Map taps, location readings and form edits all change one
 * shared set of fields: points, picked, the raw samples, and the confirmed, recording, review and
 * saving flags. render() then pushes that state into GeoJSON sources, updateActions() recomputes
 * every label, enabled state and visibility, and persist() schedules a debounced JSON draft so a
 * closed or killed page can be restored. Submissions are built by payload(), frozen in
 * pendingSubmission and sent on a single worker thread, and the draft is deleted only after the
 * server answers or a receipt check finds the earlier request. Road recording is handed to a bound
 * background service whose observer feeds syncRecording, and finished tracks are stored on the
 * device and queued for upload.
 */
package cn.zalleno.mapsdk.internal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.TextViewCompat;

import cn.zalleno.mapsdk.R;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.location.ZallenoLocationClient;
import cn.zalleno.mapsdk.maps.internal.MapSurface;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Every callback that comes back from the map, the executors or a posted Runnable checks disposed
 * before touching views, because destroy() can run while network, disk or map work is still
 * pending. Network calls run on worker, and disk and photo work on fileWorker. Each is a single
 * thread, so its tasks run in submission order, and results return to the UI thread through main.
 */
public final class CollectionPage extends FrameLayout {

    /**
     * Fixed for the page's lifetime; a mode change goes through the listener, so nothing here
     * rebuilds the layout for another mode.
     */
    private final Mode mode;
    /**
     * Passed unchanged to each CollectionClient call, to the photo view and to the map layers, and
     * stored in road payloads under uploadServer so a queued recording keeps its target.
     */
    private final String server;
    @androidx.annotation.NonNull private final Listener listener;
    @androidx.annotation.NonNull private final MapSurface mapView;
    /**
     * Overlay above the map view that is bound to the map once it loads and unbound in destroy();
     * host icons and recent features reach it through registerRecentIcon and
     * showRecentCollections.
     */
    @androidx.annotation.NonNull private final cn.zalleno.mapsdk.internal.RecentCollectionLabelView recentLabels;
    private MapLibreMap map;
    /**
     * Created inside the prepareMap callback, so it is null until the style is ready and stays
     * null outside BUILDING mode; every use is null-checked.
     */
    private BuildingInspectionLayer buildingInspections;
    /**
     * Same lifecycle as buildingInspections, but created only in POI mode.
     */
    private PoiCollectionLayer poiEditing;
    /**
     * An id waiting for poiEditing to exist. editExistingPoi and the prepareMap callback each open
     * it and reset it to 0, which means nothing is pending.
     */
    private long requestedPoi;

    public enum Mode {
        POI,
        ROAD,
        BUILDING,
        PLAN
    }

    /**
     * Moves the camera to center at zoom 18 and opens the POI editor for id. If the map or its POI
     * layer is not ready yet, the id waits in requestedPoi and the prepareMap callback opens it.
     * Each call queues a new map callback, so the last call's camera and id win.
     */
    public void editExistingPoi(long id, ZallenoLatLng center) {
        requestedPoi = id;
        mapView.getMapAsync(value -> {
            if (disposed) {
                return;
            }
            value.setCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(center.getLatitude(), center.getLongitude())).zoom(18).build());
            // Marks the camera as placed so the first accepted location reading in accept() does
            // not re-center away from the POI being edited.
            centered = true;
            if (poiEditing != null) {
                poiEditing.open(requestedPoi);
                requestedPoi = 0;
            }
        });
    }
    /**
     * Full-size overlay that carries all chrome. Its padding follows the safe insets, so the map
     * view underneath still draws edge to edge behind the system bars.
     */
    @androidx.annotation.NonNull private final FrameLayout controls;
    /**
     * First holds the inner form, then is reassigned to the whole work panel; every later
     * visibility change, animation and height read uses the work panel.
     */
    private View bottomPanel;
    /**
     * Road-only views that updateActions toggles. The shield blocks touches while a recording is
     * locked, fields is the scrolling form (set in every mode), tools is the button row and
     * storage the local recordings row.
     */
    @androidx.annotation.Nullable private View recordingShield;
    @androidx.annotation.Nullable private View recordingFields;
    @androidx.annotation.Nullable private View recordingTools;
    @androidx.annotation.Nullable private View recordingStorage;
    @androidx.annotation.Nullable private RecordingSlideUnlock slideUnlock;
    @androidx.annotation.Nullable private Button driveMode;
    @androidx.annotation.Nullable private Button walkMode;
    /**
     * Either "driving" or "walking". It picks the default category and speed in chooseTravelMode,
     * the button highlight, the public-access wording and the provenance tag in payload(), and it
     * is restored from the draft.
     */
    private String travelMode = "driving";
    /**
     * Cached by the window insets listener and read later by the form's height cap and by the
     * compass margins, which the map callback reapplies once the map loads.
     */
    private int safeTop;
    private int safeLeft;
    private int safeBottom;
    private TextView pageTitle;
    @androidx.annotation.Nullable private CollectionNavigationTab myTab;
    /**
     * Incremented for each region-language request, so a slower, older response cannot overwrite
     * the language chosen by a newer one.
     */
    private int languageRequest;
    @androidx.annotation.NonNull private final TextView status;
    @androidx.annotation.NonNull private final EditText name;
    /**
     * Wraps the name field and owns the per-language names; emptiness checks, locking, drafts and
     * the payload all go through it rather than the raw EditText.
     */
    private CollectionNameInput multilingualName;
    /**
     * Non-null only while the records page covers the workspace; applySelectionSheet keeps the
     * bottom panel hidden for as long as it is set.
     */
    private CollectionRecordsPage myPage;
    @androidx.annotation.NonNull private final Spinner category;
    @androidx.annotation.NonNull private final CheckBox oneWay;
    @androidx.annotation.NonNull private final CheckBox isolated;
    @androidx.annotation.NonNull private final CheckBox confidential;
    @androidx.annotation.Nullable private CheckBox publicAccess;
    @androidx.annotation.NonNull private final EditText speed;
    @androidx.annotation.NonNull private final EditText levels;
    /**
     * One draft file per mode under the app's files directory, so each mode resumes its own
     * unfinished capture.
     */
    @androidx.annotation.NonNull private final CollectionDraftStore draft;
    /**
     * Whether the imagery layer is shown; it also selects the attribution text and is handed to
     * the host on mode switches.
     */
    private boolean satellite;
    @androidx.annotation.Nullable private View modeDock;
    @androidx.annotation.Nullable private Button imageryButton;
    /**
     * Set in the constructor so restoreWorkspace can refresh the attribution chip after changing
     * satellite from outside.
     */
    @androidx.annotation.Nullable private Runnable refreshAttribution;

    /**
     * Set in the constructor; recomputes where the zoom column sits relative to the bottom sheet
     * and reruns after layout changes and sheet changes.
     */
    @androidx.annotation.Nullable private Runnable repositionMapTools;

    /**
     * selectionSheet decides whether the bottom panel is shown at all; sheetExpanded applies only
     * to POI and BUILDING and chooses between the compact peek row and the full form.
     */
    private boolean selectionSheet;
    private boolean sheetExpanded;
    /**
     * The peek views exist only in point modes; applySelectionSheet reads them only after checking
     * pointCollection() and peekPanel.
     */
    @androidx.annotation.Nullable private View peekPanel;
    @androidx.annotation.Nullable private View sheetHeading;
    @androidx.annotation.Nullable private View sheetFooter;
    @androidx.annotation.Nullable private TextView peekTitle;
    @androidx.annotation.Nullable private TextView peekCoordinate;
    @androidx.annotation.Nullable private Button peekConfirm;
    @androidx.annotation.Nullable private CollectionPhotosView photosView;

    /**
     * Every dialog the page opens is added here so destroy() can dismiss them; entries are never
     * removed, so dismissed dialogs stay in the list too.
     */
    @androidx.annotation.NonNull private final List<Dialog> workspaceDialogs = new ArrayList<>();
    /**
     * NaN means not yet set for the current recording. followRecording seeds the bearing from the
     * camera and the zoom from its first target, and resetRecordingCamera returns both to NaN.
     */
    private double recordingBearing = Double.NaN;
    private double recordingZoom = Double.NaN;
    /**
     * Uptime of the last recording camera move, used to allow at most one move per 450 ms; 0 lets
     * the next move through.
     */
    private long lastCameraUpdate;
    /**
     * main delivers worker results back to the UI thread and also runs the debounced draft flush.
     */
    @androidx.annotation.NonNull private final Handler main = new Handler(Looper.getMainLooper());
    @androidx.annotation.NonNull private final ExecutorService worker = Executors.newSingleThreadExecutor();
    @androidx.annotation.NonNull private final ExecutorService fileWorker = Executors.newSingleThreadExecutor();
    /**
     * latestFix is the newest reading that passed every check in accept() with accuracy up to 100
     * m. coarseFix is the newest reading rejected only for being less accurate; it is used just to
     * center the map and report accuracy while waiting.
     */
    @androidx.annotation.Nullable private ZallenoLocationSample latestFix;
    @androidx.annotation.Nullable private ZallenoLocationSample coarseFix;
    /**
     * Set when locate() finds no fresh reading; the next accurate reading in accept() completes
     * the request, and replaceOnLocate decides whether an already picked position may be replaced.
     */
    private boolean locateRequested;
    private boolean replaceOnLocate;
    /**
     * Set after options load or a login succeeds; updateAccountIcon clears it whenever the client
     * has no session, and resume() uses it to decide whether to re-check a shared login.
     */
    private boolean accountVerified;
    @androidx.annotation.Nullable private ImageButton accountEntry;

    /**
     * The shape being built: road trace points, ordered plan route points, or building corners
     * while drawing an outline. Map taps, accepted recording readings and syncRecording write it.
     */
    @androidx.annotation.NonNull private final List<ZallenoLatLng> points = new ArrayList<>();
    /**
     * Every reading kept during a recording, including ones not promoted to points; payload()
     * stores them as samples, and saving needs at least two.
     */
    @androidx.annotation.NonNull private final List<ZallenoLocationSample> raw = new ArrayList<>();
    /**
     * Holds the reading that set picked, one element after pickCurrent. It is not final because
     * restoreDraft replaces the list object.
     */
    @androidx.annotation.NonNull private List<ZallenoLocationSample> stableFixes = new ArrayList<>();
    /**
     * Parallel to categoryLabels and to the spinner's positions. Index 0 is always the empty value
     * paired with the prompt label, so selectedCategory() returns "" until a real choice is made.
     */
    @androidx.annotation.NonNull private final List<String> categoryValues = new ArrayList<>();
    @androidx.annotation.NonNull private final List<String> categoryLabels = new ArrayList<>();
    /**
     * Starts with no catalog and is replaced after each options load, then pushed into the POI and
     * building layers.
     */
    @androidx.annotation.NonNull private CategoryDisplayRules displayCategoryRules = new CategoryDisplayRules(null);
    @androidx.annotation.Nullable private Dialog categoryDialog;
    /**
     * primary runs proceed() and adjust runs adjust(); updateActions rewrites their labels and
     * enabled states after every change.
     */
    @androidx.annotation.NonNull private final Button primary;
    @androidx.annotation.NonNull private final Button adjust;
    @androidx.annotation.Nullable private Button localRoads;
    @androidx.annotation.Nullable private Button uploadRoad;
    /**
     * ROAD mode's own location client. Its readings go to accept(), and it is stopped whenever the
     * service is recording.
     */
    @androidx.annotation.Nullable private ZallenoLocationClient recordingLocation;
    /**
     * Set when the service binds and cleared when it disconnects; every road method that needs it
     * checks for null first.
     */
    @androidx.annotation.Nullable private RoadRecordingService recordingService;
    /**
     * True only if bindService reported success, so destroy() unbinds only a binding that exists.
     */
    private boolean recordingBound;
    /**
     * Passes service updates to syncRecording; registered on connect and detached in destroy().
     */
    @androidx.annotation.NonNull private final RoadRecordingService.Observer recordingObserver =
            CollectionPage.this::syncRecording;
    /**
     * On connect the service receives the current UI language and this page's observer; on
     * disconnect only the reference is dropped.
     */
    @androidx.annotation.NonNull private final ServiceConnection recordingConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            recordingService = ((RoadRecordingService.LocalBinder) binder).service();
            recordingService.setDisplayLanguage(SdkUiText.language(getContext()));
            recordingService.observe(recordingObserver);
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            recordingService = null;
        }
    };
    /**
     * Identity of one capture: sent with the submission, used for photo uploads and the receipt
     * lookup, and compared with the service's recording id in syncRecording. It is replaced on
     * restore, on restart of a road, and when the service reports another recording.
     */
    @androidx.annotation.NonNull private String requestId = UUID.randomUUID().toString();
    /**
     * Group, segment number and gap seconds come from the service metadata or the draft, and
     * payload() copies them only when a group id exists.
     */
    @androidx.annotation.Nullable private String recordingGroupId;
    private int recordingSegment = 1;
    private long recordingGapSeconds;
    /**
     * Category to select once options arrive, and the value selectedCategory() returns while the
     * spinner has no real options.
     */
    @androidx.annotation.Nullable private String restoredCategory;
    /**
     * current is the location of the latest accepted reading, picked the chosen capture position
     * (the road start in ROAD), and lastAccepted the last reading promoted into points during a
     * recording.
     */
    @androidx.annotation.Nullable private ZallenoLatLng current;
    @androidx.annotation.Nullable private ZallenoLatLng picked;
    @androidx.annotation.Nullable private ZallenoLocationSample lastAccepted;
    /**
     * manual means the position came from a map tap rather than a reading, and it stops automatic
     * picking and first-reading centering; editing is the POI/building adjust state that waits for
     * a tap.
     */
    private boolean manual;
    private boolean editing;
    /**
     * confirmed is set by proceed() once a picked point is accepted; it lets point modes expand
     * the full form and save.
     */
    private boolean confirmed;
    /**
     * recording mirrors the recording state; recordingLocked hides most controls until the
     * slide-to-unlock view clears it.
     */
    private boolean recording;
    private boolean recordingLocked;
    /**
     * review means a road recording has ended and can be saved on the device or uploaded;
     * payload() writes review as true while still recording, so a restored draft never resumes as
     * a live recording.
     */
    private boolean review;
    private boolean saving;
    /**
     * ready becomes true only after the page's sources and layers are in the style, and render()
     * does nothing before it.
     */
    private boolean ready;
    private boolean disposed;
    /**
     * Guards so the map view gets exactly one onStart and one onResume per cycle even if the host
     * calls start() or resume() again.
     */
    private boolean started;
    private boolean resumed;
    private boolean centered;
    /**
     * True while recoverSubmission asks the server whether a pending submission already arrived;
     * it blocks saving and proceeding.
     */
    private boolean checkingSubmission;
    /**
     * Set when the page closes during a save; late save callbacks then return before touching
     * state, so the draft written before closing stays on disk.
     */
    private boolean leaving;
    /**
     * True between persist() scheduling flushDraft and the flush running, which folds bursts of
     * edits into one write.
     */
    private boolean draftDirty;
    /**
     * The flag is cleared first so edits made during the write schedule a new flush.
     */
    @androidx.annotation.NonNull private final Runnable flushDraft = () -> {
        draftDirty = false;
        writeDraft();
    };
    /**
     * "POINT" marks a building position only; "POLYGON" and "RECTANGLE" build an outline from
     * points. Any other value read from a draft is handled like an outline mode by the comparisons
     * against "POINT".
     */
    @androidx.annotation.NonNull private String buildingDrawMode = "POINT";
    private boolean drawingBuilding;
    @androidx.annotation.Nullable private TextView buildingHint;
    /**
     * Once a save succeeds, writeDraft() stops writing, so later lifecycle calls cannot recreate
     * the deleted draft.
     */
    private boolean submitted;
    private boolean optionsLoading;
    /**
     * loginDialog is also compared by identity in worker callbacks to drop results meant for a
     * dialog that has since closed.
     */
    private boolean loginShowing;
    @androidx.annotation.Nullable private AlertDialog loginDialog;
    /**
     * The exact body of a submission that was built and may have reached the server. While set,
     * edits lock, primary resends it unchanged, and the draft keeps it so a restart can retry or
     * check the same request.
     */
    @androidx.annotation.Nullable private JSONObject pendingSubmission;
    /**
     * This mode's catalog entries, passed to the category picker and used to resolve display
     * labels.
     */
    @androidx.annotation.Nullable private JSONArray categoryCatalog;

    /**
     * Callbacks to the embedding host. Only prepareMap, onClose, the one-argument onSaved and
     * onPlan must be implemented; the rest default to doing nothing or to an empty or negative
     * answer.
     */
    public interface Listener {
        /**
         * The host must call ready after it has set up the style, because the callback adds this
         * page's sources and layers to map.getStyle().
         */
        void prepareMap(@androidx.annotation.NonNull MapLibreMap map, @androidx.annotation.NonNull Runnable ready);
        void onClose();

        default void onSwitchMode(@androidx.annotation.NonNull Mode mode,
                                  @androidx.annotation.Nullable CameraPosition camera,
                                  boolean satellite, boolean records) {
        }
        default String buildingActionLabel() { return null; }
        default void onBuildingAction(long id) { }
        default void onPoiChanged(@androidx.annotation.Nullable JSONObject result) { }
        /**
         * Default is an empty JSON array string.
         */
        default String collectionReceipts() { return "[]"; }
        default boolean onChoosePhotos() { return false; }
        void onSaved();
        /**
         * save() calls this two-argument form; its default forwards to onSaved(), which
         * recoverSubmission calls directly because it has no fresh response.
         */
        default void onSaved(@androidx.annotation.NonNull JSONObject submission,
                             @androidx.annotation.NonNull JSONObject result) {
            onSaved();
        }
        /**
         * Returning true means the host showed its own map information, and the built-in
         * attribution dialog is skipped.
         */
        default boolean onMapInformationRequested(boolean satellite) { return false; }
        default List<String> getMapAttributions() { return Collections.emptyList(); }
        /**
         * Called when a plan with at least two points is confirmed; the draft is deleted just
         * before.
         */
        void onPlan(@androidx.annotation.NonNull ZallenoRoute route);
    }

    /**
     * Builds the whole view tree in code, restores this mode's draft, starts the asynchronous map
     * load, wires listeners and, in ROAD mode, binds the recording service, then calls start() and
     * resume() itself. restoreDraft must run before selectionSheet and updateActions read the
     * restored flags, and the map handlers act only after the style is ready.
     */
    public CollectionPage(@androidx.annotation.NonNull Context context,
                          @androidx.annotation.NonNull Mode mode,
                          @androidx.annotation.NonNull String server,
                          @androidx.annotation.NonNull ZallenoLatLng initialCenter,
                          @androidx.annotation.NonNull Listener listener) {
        super(context);
        // Runs before anything below checks for a session.
        CollectionClient.initialize(context);
        this.mode = mode;
        this.server = server;
        this.listener = listener;
        setTag("zx-collection-page");
        satellite = false;
        setBackgroundColor(0xfff2f8fc);
        setClickable(true);
        setElevation(dp(30));
        // For example, ROAD mode reads and writes "collection-ROAD.json".
        draft = new CollectionDraftStore(new File(context.getFilesDir(), "collection-" + mode.name() + ".json"));

        mapView = new MapSurface(context);
        // No saved state is passed, so the camera and content come from initialCenter and the
        // draft instead.
        mapView.onCreate(null);
        addView(mapView, new LayoutParams(-1, -1));
        recentLabels = new cn.zalleno.mapsdk.internal.RecentCollectionLabelView(context);
        addView(recentLabels, new LayoutParams(-1, -1));

        // White strip behind the status bar; its height follows the top inset.
        final View statusBackground = new View(context);
        statusBackground.setBackgroundColor(0xffffffff);
        // Starts with height 0 at the top (48 is Gravity.TOP); the insets listener sets the real
        // height.
        final LayoutParams statusParams = new LayoutParams(-1, 0, 48);
        addView(statusBackground, statusParams);

        controls = new FrameLayout(context);
        addView(controls, new LayoutParams(-1, -1));
        // The keyboard inset counts only while the window has focus, so the controls rise above
        // the keyboard only then; onWindowFocusChanged requests insets again to refresh that
        // choice.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            int type = WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout();
            if (hasWindowFocus()) {
                type |= WindowInsetsCompat.Type.ime();
            }
            final Insets safe = insets.getInsets(type);
            controls.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            safeTop = safe.top;
            safeLeft = safe.left;
            safeBottom = safe.bottom;
            statusParams.height = safe.top;
            statusBackground.setLayoutParams(statusParams);
            // Places the compass below the header using the same insets; the map callback repeats
            // this because the map may not exist yet here.
            if (map != null) {
                map.getUiSettings().setCompassMargins(
                        safeLeft + dp(16), safeTop + dp(70), 0, 0);
            }
            return insets;
        });
        // Request insets again once the view is attached.
        post(() -> ViewCompat.requestApplyInsets(this));

        final LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12), 0, dp(16), 0);
        header.setBackgroundColor(0xffffffff);

        final ImageButton back = new ImageButton(context);
        back.setImageDrawable(CollectionUi.icon(context, "left", 0xff24364b, 22));
        back.setContentDescription(tr("返回"));
        back.setPadding(dp(12), dp(12), dp(12), dp(12));
        back.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x1825364a),
                new InsetDrawable(round(0xfff2f5f9, 18), dp(4)), null));
        back.setOnClickListener(v -> requestClose());
        back.setTag("collection-back");
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));

        pageTitle = new TextView(context);
        pageTitle.setText(mode == Mode.PLAN ? tr("逐点规划") : tr("地图采集"));
        pageTitle.setTextSize(18);
        pageTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        pageTitle.setTextColor(0xff25364a);
        pageTitle.setMaxLines(1);
        pageTitle.setEllipsize(TextUtils.TruncateAt.END);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                pageTitle, 13, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        final LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(8);
        header.addView(pageTitle, titleParams);

        final FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(-1, dp(56));
        headerParams.gravity = Gravity.TOP;
        controls.addView(header, headerParams);

        final LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        bottomPanel = panel;
        panel.setPadding(dp(16), dp(4), dp(16), dp(4));
        panel.setBackgroundColor(0xffffffff);

        final TextView section = new TextView(context);
        section.setText(mode == Mode.POI ? tr("地点信息")
                : mode == Mode.ROAD ? tr("道路信息")
                : mode == Mode.BUILDING ? tr("建筑信息") : tr("规划线路"));
        section.setGravity(Gravity.CENTER_VERTICAL);
        section.setTextSize(15); section.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        section.setTextColor(0xff23354b);
        // Only ROAD offers the driving/walking choice; driveMode and walkMode stay null in other
        // modes, which updateTravelModeButtons checks.
        if (mode == Mode.ROAD) {
            final LinearLayout modes = new LinearLayout(context);
            modes.setPadding(0, dp(6), 0, dp(8));
            driveMode = button(tr("驾车线路"), v -> chooseTravelMode("driving"));
            walkMode = button(tr("步行线路"), v -> chooseTravelMode("walking"));
            styleSecondary(driveMode, R.drawable.ic_record_drive);
            styleSecondary(walkMode, R.drawable.ic_record_walk);
            driveMode.setTag("collection-mode-driving");
            walkMode.setTag("collection-mode-walking");
            modes.addView(driveMode, new LinearLayout.LayoutParams(0, dp(44), 1));
            final LinearLayout.LayoutParams walkParams =
                    new LinearLayout.LayoutParams(0, dp(44), 1);
            walkParams.leftMargin = dp(8);
            modes.addView(walkMode, walkParams);
            panel.addView(modes);
        }

        name = new EditText(context);
        name.setSingleLine(true);
        name.setTextSize(15);
        name.setTextColor(0xff23354b);
        name.setHintTextColor(0xff929fae);
        name.setHint(mode == Mode.POI ? tr("输入地点名称")
                : mode == Mode.BUILDING ? tr("输入建筑名称") : tr("输入道路名称"));
        name.setBackgroundColor(0);
        name.setPadding(dp(8), 0, dp(12), 0);
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        multilingualName = new CollectionNameInput(context, name);
        multilingualName.setLabel(mode == Mode.POI ? tr("地点名称")
                : mode == Mode.BUILDING ? tr("建筑名称") : tr("道路名称"));
        final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, dp(80));
        nameParams.topMargin = 0;
        panel.addView(multilingualName, nameParams);

        // Tapping the field never opens the built-in dropdown. Without a session it shows the
        // login, with no loaded values it retries loading, and otherwise it shows the searchable
        // picker. Returning true tells the framework the click was handled.
        category = new Spinner(context, Spinner.MODE_DROPDOWN) {
            @Override public boolean performClick() {
                if (!CollectionClient.hasSession(server)) {
                    showCollectionLogin();
                } else if (categoryValues.isEmpty()) {
                    loadOptions();
                } else {
                    showCategoryPicker();
                }
                return true;
            }
        };
        category.setTag("collection-category-select");
        category.setBackgroundColor(0);
        category.setAdapter(optionAdapter(Collections.singletonList(tr("正在加载类型…"))));
        final LinearLayout categoryField = fieldRow(mode == Mode.POI ? tr("地点类型")
                : mode == Mode.BUILDING ? tr("建筑类型") : tr("道路类型"), category);
        final LinearLayout.LayoutParams categoryParams =
                new LinearLayout.LayoutParams(-1, dp(44));
        categoryParams.topMargin = dp(8);
        panel.addView(categoryField, categoryParams);
        if (mode == Mode.POI || mode == Mode.BUILDING) {
            // requestId is given as a supplier so photo uploads read the id current at that
            // moment, which restoreDraft may already have replaced. Photo changes persist the
            // draft and refresh the buttons so the busy state shows.
            photosView = new CollectionPhotosView(context, server, () -> requestId,
                    () -> {
                        if (!listener.onChoosePhotos()) {
                            Toast.makeText(context, tr("暂时无法选择照片"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    },
                    () -> { persist(); updateActions(); }, fileWorker);
            LinearLayout.LayoutParams photosParams =
                    new LinearLayout.LayoutParams(-1, -2);
            photosParams.topMargin = dp(8);
            panel.addView(photosView, photosParams);
        }

        oneWay = new CheckBox(context);
        oneWay.setText(tr("沿采集方向单行"));
        oneWay.setContentDescription(tr("单行道路，按采集行驶方向通行"));
        isolated = new CheckBox(context);
        isolated.setText(tr("有隔离栏，禁止就近跨线连接"));
        confidential = new CheckBox(context);
        confidential.setText(tr("保密建筑（默认公开）"));
        speed = new EditText(context);
        speed.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Three digits at most; save() later requires 5 to 120 km/h for roads and 1 to 200 levels
        // for buildings.
        speed.setSingleLine(true); speed.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3)});
        speed.setText("30");
        levels = new EditText(context);
        levels.setInputType(InputType.TYPE_CLASS_NUMBER);
        levels.setSingleLine(true);
        levels.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        levels.setHint(tr("选填"));

        for (final CheckBox option : Arrays.asList(oneWay, isolated, confidential)) {
            option.setTextSize(13);
            option.setTextColor(0xff506780);
            option.setButtonTintList(ColorStateList.valueOf(0xff1268e5));
            option.setMinHeight(dp(48));
        }
        for (final EditText input : Arrays.asList(speed, levels)) {
            input.setTextSize(15);
            input.setTextColor(0xff23354b);
            input.setPadding(dp(8), 0, dp(12), 0);
            input.setBackgroundColor(0);
        }

        // The expandable details exist only for ROAD (barrier and speed) and BUILDING (levels and
        // confidentiality); POI and PLAN get neither.
        if (mode == Mode.ROAD || mode == Mode.BUILDING) {
            final LinearLayout details = new LinearLayout(context);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setVisibility(View.GONE);
            if (mode == Mode.ROAD) {
                details.addView(isolated);
                final LinearLayout.LayoutParams speedFieldParams =
                        new LinearLayout.LayoutParams(-1, dp(48));
                details.addView(fieldRow(tr("速度 km/h"), speed), speedFieldParams);
            } else {
                final LinearLayout.LayoutParams levelFieldParams =
                        new LinearLayout.LayoutParams(-1, dp(48));
                details.addView(fieldRow(tr("建筑楼层"), levels), levelFieldParams);
                details.addView(confidential);
            }

            final LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            if (mode == Mode.ROAD) {
                row.addView(oneWay, new LinearLayout.LayoutParams(0, dp(48), 1));
            } else {
                final TextView levelHint = new TextView(context);
                levelHint.setText(tr("楼层与可见性"));
                levelHint.setTextColor(0xff74849a);
                levelHint.setTextSize(12);
                final LinearLayout.LayoutParams hintParams =
                        new LinearLayout.LayoutParams(0, dp(48), 1);
                row.addView(levelHint, hintParams);
                levelHint.setGravity(Gravity.CENTER_VERTICAL);
            }
            final Button more = button(tr("更多属性 ˅"), null);
            more.setTextSize(12);
            more.setTextColor(0xff5e7390);
            more.setContentDescription(tr("展开更多采集属性"));
            more.setOnClickListener(v -> {
                // The details start GONE, so the first tap opens them; label and description
                // always change together.
                final boolean open = details.getVisibility() != View.VISIBLE;
                details.setVisibility(open ? View.VISIBLE : View.GONE);
                more.setText(open ? tr("收起属性 ˄") : tr("更多属性 ˅"));
                more.setContentDescription(open
                        ? tr("收起更多采集属性") : tr("展开更多采集属性"));
            });
            final LinearLayout.LayoutParams moreParams =
                    new LinearLayout.LayoutParams(dp(96), dp(48));
            row.addView(more, moreParams);
            panel.addView(row);
            panel.addView(details);
        }

        status = new TextView(context);
        status.setTextSize(11);
        status.setTextColor(0xff61738a);
        status.setLineSpacing(dp(1), 1f);
        status.setPadding(0, dp(2), 0, dp(2));
        status.setBackgroundColor(0);
        status.setGravity(Gravity.CENTER_VERTICAL);
        final LinearLayout.LayoutParams statusLineParams = new LinearLayout.LayoutParams(-1, -2);
        statusLineParams.topMargin = dp(4); status.setMaxLines(2);

        final LinearLayout tools = new LinearLayout(context);
        recordingTools = tools;
        // The same button means undo in BUILDING and PLAN, restart in ROAD and map correction in
        // POI; updateActions later rewrites this text from state.
        adjust = button(mode == Mode.POI ? tr("地图校正")
                : mode == Mode.ROAD ? tr("重新采集")
                : tr("撤销上一点"), v -> adjust());
        final Button locate = button(tr("定位到我"), v -> locate());
        styleSecondary(adjust, R.drawable.ic_menu_plan);
        styleSecondary(locate, R.drawable.ic_menu_place);
        adjust.setSingleLine(true);
        adjust.setTextSize(12);
        adjust.setCompoundDrawables(null, null, null, null);
        adjust.setPadding(dp(6), 0, dp(6), 0);
        tools.addView(adjust, new LinearLayout.LayoutParams(0, dp(44), 1));
        if (mode == Mode.POI || mode == Mode.BUILDING) {
            // Point captures show adjustment only after a position is picked.
            adjust.setVisibility(View.GONE);
        }
        locate.setText("");
        locate.setContentDescription(tr("定位到我"));
        locate.setCompoundDrawables(null, null, null, null);
        // mutate() gives this button its own drawable instance, so the tint does not change other
        // users of the same resource.
        final Drawable locationIcon = UiIcons.resource(context, R.drawable.ic_map_locate).mutate();
        locationIcon.setTint(0xff6b829e);
        final InsetDrawable crispLocation = new InsetDrawable(locationIcon, dp(13));
        final LayerDrawable locationBackground = new LayerDrawable(new Drawable[]{
                round(0xfff5f7fa, 14), crispLocation});
        locate.setBackground(locationBackground);
        final LinearLayout.LayoutParams locateParams =
                new LinearLayout.LayoutParams(dp(48), dp(48));
        locateParams.leftMargin = dp(6);
        final LinearLayout zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.setBackground(round(0xffffffff, 13));
        zoomControls.setElevation(dp(2));
        zoomControls.setPadding(0, 0, 0, 0);
        zoomControls.addView(locate, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The zoom buttons do nothing until the map has loaded.
        final Button zoomIn = button("+", v -> {
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
        zoomIn.setContentDescription(tr("放大地图"));
        zoomIn.setTextSize(25);
        zoomControls.addView(zoomIn, new LinearLayout.LayoutParams(dp(44), dp(44)));
        final Button zoomOut = button("−", v -> {
            if (map != null) {
                map.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
        zoomOut.setContentDescription(tr("缩小地图"));
        zoomOut.setTextSize(25);
        zoomControls.addView(zoomOut, new LinearLayout.LayoutParams(dp(44), dp(44)));
        final FrameLayout.LayoutParams locateControlParams =
                new FrameLayout.LayoutParams(dp(44), -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        locateControlParams.rightMargin = dp(12);
        controls.addView(zoomControls, locateControlParams);

        final LinearLayout.LayoutParams toolsParams =
                new LinearLayout.LayoutParams(-1, dp(44));
        toolsParams.topMargin = dp(6);
        // The empty text is filled by updateActions before the page is shown.
        primary = button("", v -> proceed());
        CollectionUi.button(primary, true);
        primary.setTextSize(14); primary.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Order matters: StateListDrawable uses the first matching entry, and the empty state set
        // matches everything, so the disabled entry must come first.
        final StateListDrawable primaryBackground = new StateListDrawable();
        primaryBackground.addState(new int[]{-android.R.attr.state_enabled}, round(0xffe8eef6, 12));
        primaryBackground.addState(new int[]{}, round(0xff246fe5, 12));
        primary.setBackground(primaryBackground);
        primary.setBackgroundTintList(null);
        primary.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xff8b9bb0, 0xffffffff}));
        primary.setSingleLine(true);
        primary.setPadding(dp(6), 0, dp(6), 0);
        final LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp(44), 1.35f);
        confirmParams.leftMargin = dp(6);
        tools.addView(primary, confirmParams);

        final LinearLayout workPanel = new LinearLayout(context);
        workPanel.setOrientation(LinearLayout.VERTICAL);
        workPanel.setBackground(CollectionUi.sheetSurface(context, 0xffffffff));
        workPanel.setClipToOutline(true);
        workPanel.setElevation(0);
        final CollectionPage pagePanel = this;
        // Caps the form's height so the sheet leaves map visible. At density 2 in POI mode on a
        // 2000 px page with insets 60 and 40: available = max(320, 2000-60-40-300) = 1600 and
        // limit = min(680, 1600-340) = 680. On a 900 px page available is 500, limit = min(680,
        // 160) = 160, then max(112, 160) = 160.
        final ScrollView panelScroll = new ScrollView(context) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                final int pageHeight = pagePanel.getHeight() > 0
                        ? pagePanel.getHeight() : getResources().getDisplayMetrics().heightPixels;
                final int available = Math.max(dp(160), pageHeight - safeTop - safeBottom
                        - dp(mode == Mode.PLAN ? 70 : 150));
                final int limit = Math.min(dp(340), available - dp(170));
                final int boundedHeight = Math.max(dp(56), limit);
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(boundedHeight, MeasureSpec.AT_MOST));
            }
        };
        // Places the zoom column just above the sheet. At density 1 with a sheet top of 600 and
        // padding 24, panelTop = 564; 564-148 ≥ 132, so all three buttons show at top = max(148,
        // 432) = 432. With panelTop 250 the zoom buttons hide and the 44 px locate button sits at
        // 206; with panelTop 180 it would need 192 > 180, so the column hides.
        repositionMapTools = () -> {
            final boolean open = workPanel.getVisibility() == View.VISIBLE;
            final int panelTop = open
                    ? workPanel.getTop() - controls.getPaddingTop() - dp(12)
                    : Integer.MAX_VALUE;
            final boolean expanded = !open || panelTop - dp(148) >= dp(132);
            zoomIn.setVisibility(expanded ? View.VISIBLE : View.GONE);
            zoomOut.setVisibility(expanded ? View.VISIBLE : View.GONE);
            final int controlHeight = dp(expanded ? 132 : 44);
            final int top = open ? Math.max(dp(148), panelTop - controlHeight) : dp(152);
            zoomControls.setVisibility(!open || top + controlHeight <= panelTop
                    ? View.VISIBLE : View.GONE);
            // Layout params are reassigned only when they change, because this runs from
            // layout-change listeners and an unconditional setLayoutParams would request yet
            // another layout each time.
            if (locateControlParams.gravity != (Gravity.RIGHT | Gravity.TOP)
                    || locateControlParams.topMargin != top) {
                locateControlParams.gravity = Gravity.RIGHT | Gravity.TOP;
                locateControlParams.topMargin = top;
                zoomControls.setLayoutParams(locateControlParams);
            }
        };
        // Both the sheet and the controls frame rerun the placement, covering sheet size changes
        // and inset padding changes.
        workPanel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oR, oB) ->
                repositionMapTools.run());
        controls.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oR, oB) ->
                repositionMapTools.run());
        recordingFields = panelScroll;
        panelScroll.setFillViewport(false);
        // Keep the scrollbar visible so every field remains reachable.
        panelScroll.setVerticalScrollBarEnabled(true);
        panelScroll.addView(panel);
        // From here on, bottomPanel means the whole sheet: handle, form and footer.
        bottomPanel = workPanel;
        final LinearLayout handle = new LinearLayout(context);
        handle.setGravity(Gravity.CENTER_VERTICAL);
        handle.setPadding(dp(16), 0, dp(8), 0);
        sheetHeading = handle;
        handle.setTag("collection-sheet-handle");
        // The handle and the peek row share the same swipe logic; outside point modes the listener
        // returns false and the handle behaves normally.
        handle.setOnTouchListener(sheetGesture());
        handle.addView(section, new LinearLayout.LayoutParams(0, dp(44), 1));
        final ImageButton minimize = CollectionUi.iconButton(
                context, "down", tr("收起信息  ˅"));
        minimize.setOnClickListener(v -> collapseSelectionSheet());
        handle.addView(minimize, new LinearLayout.LayoutParams(dp(44), dp(44)));
        workPanel.addView(handle);
        workPanel.addView(panelScroll, new LinearLayout.LayoutParams(-1, -2));
        final LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(16), 0, dp(16), dp(10));
        footer.addView(status, statusLineParams);
        footer.addView(tools, toolsParams);
        workPanel.addView(footer);
        sheetFooter = footer;
        // Point modes get a compact peek row at index 0, above the handle; applySelectionSheet
        // shows either it or the full form, never both.
        if (pointCollection()) {
            final LinearLayout peek = new LinearLayout(context);
            peek.setOrientation(LinearLayout.VERTICAL);
            peek.setPadding(dp(14), dp(6), dp(14), dp(10));
            peek.setTag("collection-point-peek");
            peekPanel = peek;
            peek.setOnTouchListener(sheetGesture());
            final View grabber = new View(context);
            grabber.setBackground(round(0xffd5dfed, 2));
            final LinearLayout.LayoutParams grabberParams =
                    new LinearLayout.LayoutParams(dp(34), dp(4));
            grabberParams.gravity = Gravity.CENTER_HORIZONTAL;
            grabberParams.bottomMargin = dp(8);
            peek.addView(grabber, grabberParams);
            final LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            final ImageView marker = new ImageView(context);
            marker.setImageDrawable(CollectionUi.icon(context, "pin", 0xff246fe5, 22));
            row.addView(marker, new LinearLayout.LayoutParams(dp(28), dp(28)));
            final LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(LinearLayout.VERTICAL);
            peekTitle = CollectionUi.text(context, tr("已选择位置"), 14, 0xff24364b, true);
            peekCoordinate = CollectionUi.text(context, "", 11, 0xff748398, false);
            copy.addView(peekTitle);
            final LinearLayout.LayoutParams coordinateParams =
                    new LinearLayout.LayoutParams(-1, -2);
            coordinateParams.topMargin = dp(4);
            copy.addView(peekCoordinate, coordinateParams);
            final LinearLayout.LayoutParams copyParams =
                    new LinearLayout.LayoutParams(0, -2, 1);
            copyParams.leftMargin = dp(8);
            row.addView(copy, copyParams);
            // Before confirmation this runs the confirm step in proceed(); afterwards it only
            // reopens the full form.
            peekConfirm = button(tr("确认"), v -> {
                if (confirmed) {
                    expandSelectionSheet();
                } else {
                    proceed();
                }
            });
            CollectionUi.button(peekConfirm, true);
            peekConfirm.setTag("collection-confirm-point");
            final LinearLayout.LayoutParams confirmButtonParams =
                    new LinearLayout.LayoutParams(dp(96), dp(42));
            confirmButtonParams.leftMargin = dp(8);
            row.addView(peekConfirm, confirmButtonParams);
            peek.addView(row, new LinearLayout.LayoutParams(-1, dp(52)));
            workPanel.addView(peek, 0);
        }
        // ROAD adds local storage actions, an auto-upload toggle stored through the upload queue,
        // a public access checkbox that is part of the draft, and the slide-to-unlock control that
        // clears recordingLocked.
        if (mode == Mode.ROAD) {
            final LinearLayout localRow = new LinearLayout(context);
            final LinearLayout localActions = new LinearLayout(context);
            localActions.setOrientation(LinearLayout.VERTICAL);
            recordingStorage = localActions;
            footer.addView(localActions);
            localRoads = button(tr("已录线路"), v -> showLocalRoads());
            uploadRoad = button(tr("联网后上传"), v -> uploadRoad());
            localRow.addView(localRoads, new LinearLayout.LayoutParams(0, dp(44), 1));
            localRow.addView(uploadRoad,
                    new LinearLayout.LayoutParams(0, dp(44), 1));
            localActions.addView(localRow);
            final CheckBox autoUpload = new CheckBox(context);
            autoUpload.setText(tr("保存后自动上传"));
            autoUpload.setTextSize(12);
            autoUpload.setChecked(RoadUploadQueue.enabled(context));
            autoUpload.setOnCheckedChangeListener(
                    (v, checked) -> RoadUploadQueue.enabled(context, checked));
            panel.addView(autoUpload);
            publicAccess = new CheckBox(context);
            publicAccess.setText(tr("已确认车辆可公开通行"));
            publicAccess.setTextSize(12);
            publicAccess.setOnCheckedChangeListener((v, checked) -> persist());
            publicAccess.setMinHeight(dp(44));
            publicAccess.setMaxLines(3);
            panel.addView(publicAccess);
            slideUnlock = new RecordingSlideUnlock(context, () -> {
                recordingLocked = false;
                updateActions();
            });
            slideUnlock.setTag("recording-slide-unlock");
            final LinearLayout.LayoutParams unlockParams =
                    new LinearLayout.LayoutParams(-1, dp(52));
            unlockParams.topMargin = dp(8);
            footer.addView(slideUnlock, unlockParams);
        }
        final FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(-1, -2);
        panelParams.gravity = Gravity.BOTTOM;
        // Leaves 56 dp for the mode dock; PLAN has no dock and sits on the bottom edge.
        panelParams.setMargins(0, 0, 0, dp(mode == Mode.PLAN ? 0 : 56));
        controls.addView(workPanel, panelParams);

        if (mode != Mode.PLAN) {
            final LinearLayout dock = new LinearLayout(context);
            modeDock = dock;
            dock.setTag("collection-mode-dock");
            dock.setGravity(Gravity.CENTER);
            dock.setBackground(CollectionUi.surface(context, 0xffffffff, 0, 0xffeaf0f6));
            dock.setElevation(0);
            dock.setPadding(dp(4), 0, dp(4), 0);
            // Only the three capture modes appear in the dock; PLAN pages have no dock.
            final Mode[] dockModes = new Mode[]{Mode.POI, Mode.BUILDING, Mode.ROAD};
            final String[] dockLabels = new String[]{"地点", "建筑", "线路"};
            final int[] dockIcons = new int[]{
                    R.drawable.ic_menu_place, R.drawable.ic_menu_building, R.drawable.ic_menu_survey};
            for (int i = 0; i < dockModes.length; i++) {
                final Mode target = dockModes[i];
                final CollectionNavigationTab tab = menuTab(dockLabels[i], dockIcons[i]);
                tab.setTag("collection-tab-" + target.name());
                tab.update(target == mode);
                // Tapping the active tab reopens the sheet when there is something to show,
                // otherwise shows a hint; tapping another tab goes through switchMode, which can
                // refuse while saving or locked.
                tab.setOnClickListener(v -> {
                    hideMyPage();
                    if (target == mode) {
                        if (mode == Mode.ROAD || manual || confirmed) {
                            setSelectionSheet(true);
                        } else {
                            Toast.makeText(getContext(), tr("点击地图选择地点或建筑"),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        switchMode(target, false);
                    }
                });
                dock.addView(tab, new LinearLayout.LayoutParams(0, dp(56), 1f));
            }
            myTab = menuTab("我的", R.drawable.ic_collection_records);
            myTab.setTag("collection-tab-MY");
            myTab.setOnClickListener(v -> showRecords());
            dock.addView(myTab, new LinearLayout.LayoutParams(0, dp(56), 1f));
            final FrameLayout.LayoutParams modeParams =
                    new FrameLayout.LayoutParams(-1, dp(56), Gravity.BOTTOM);
            controls.addView(dock, modeParams);
            updateMenuSelection(false);
        }

        // A clickable full-screen view that swallows touches to the map and to the controls added
        // before it while a recording is locked; the sheet is then brought to the front so the
        // slide unlock in its footer stays reachable.
        recordingShield = new View(context);
        recordingShield.setClickable(true);
        recordingShield.setVisibility(View.GONE);
        controls.addView(recordingShield, new LayoutParams(-1, -1));
        workPanel.bringToFront();

        if (mode == Mode.PLAN) {
            // Planning hides the name and category rows.
            multilingualName.setVisibility(View.GONE); categoryField.setVisibility(View.GONE);
            status.setText(tr("按通行方向逐点点击地图，按顺序连线；确认前请检查连线是否可通行"));
        } else if (mode == Mode.BUILDING) {
            status.setText(tr("长按建筑编辑名称、类型或标错；点击画建筑可绘制矩形或多边形。"));
        } else {
            status.setText(tr("正在获取当前位置，也可直接点击地图选择")
                    + (mode == Mode.ROAD ? tr("起点") : tr("位置")));
        }
        final TextView attribution = new TextView(context);
        attribution.setTextSize(11);
        attribution.setTextColor(0xff46615b);
        attribution.setGravity(Gravity.CENTER);
        attribution.setPadding(dp(8), dp(5), dp(8), dp(5));
        attribution.setBackground(round(0xddffffff, 12));
        attribution.setElevation(dp(3));
        attribution.setContentDescription(tr("地图来源与许可"));
        // Attribution follows the host's current sources and the imagery mode.
        final Runnable refreshRooftopSource = () -> {
            final String text = MapAttributionPresentation.compact(
                    listener.getMapAttributions(), satellite);
            attribution.setText(text.isEmpty() ? "ⓘ" : text + "  ⓘ");
            attribution.setVisibility(satellite
                            || !listener.getMapAttributions().isEmpty()
                            ? View.VISIBLE : View.GONE);
        };
        refreshAttribution = refreshRooftopSource;
        refreshRooftopSource.run();
        // The host gets the first chance; only if it returns false does the page show its own
        // details dialog.
        attribution.setOnClickListener(attributionView -> {
            if (listener.onMapInformationRequested(satellite)) {
                return;
            }
            workspaceDialogs.add(CollectionUi.sheetBuilder(context)
                    .setTitle(tr("地图来源与许可"))
                    .setMessage(MapAttributionPresentation.details(
                            listener.getMapAttributions(), satellite))
                    .setPositiveButton(tr("知道了"), null)
                    .show());
        });
        final FrameLayout.LayoutParams attributionParams =
                new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        attributionParams.topMargin = dp(116);
        attributionParams.leftMargin = dp(12);
        attributionParams.rightMargin = dp(12);
        controls.addView(attribution, attributionParams);

        // Ignored until ready, because before then the style may lack the imagery layer that the
        // presentation toggles.
        final Button imagery = button("", v -> {
            if (!ready) return;
            satellite = !satellite;
            CollectionMapPresentation.apply(map.getStyle(), satellite);
            refreshRooftopSource.run();
            updateImageryControl();
        });
        imageryButton = imagery;
        CollectionUi.button(imagery, false);
        updateImageryControl();
        imagery.setElevation(dp(2));
        final FrameLayout.LayoutParams imageryParams =
                new FrameLayout.LayoutParams(dp(44), dp(40), Gravity.TOP | Gravity.RIGHT);
        imageryParams.topMargin = dp(70);
        imageryParams.rightMargin = dp(12);
        controls.addView(imagery, imageryParams);

        // Restoring here fills the fields and flags before selectionSheet and updateActions read
        // them; loadRegionLanguage then does nothing if a name was restored.
        restoreDraft();
        loadRegionLanguage(initialCenter);
        // The sheet opens at once for ROAD and PLAN, and whenever the restored draft already has a
        // chosen, confirmed, reviewed or pending capture, unless an outline is mid-drawing.
        selectionSheet = !drawingBuilding
                && (mode == Mode.ROAD || mode == Mode.PLAN || manual || confirmed || review
                || pendingSubmission != null);
        updateActions();
        if (mode == Mode.BUILDING) {
            final LinearLayout draw = new LinearLayout(context);
            draw.setBackground(round(0xffffffff, 16));
            draw.setElevation(dp(3));
            // Choosing a shape resets the current capture: which 0 gives POLYGON, 1 RECTANGLE and
            // 2 POINT, and only the first two enter drawing mode. manual is set so incoming
            // readings do not auto-pick a position over the drawing.
            draw.addView(button(tr("画建筑"), v -> {
                if (saving || pendingSubmission != null) return;
                workspaceDialogs.add(CollectionUi.sheetBuilder(context).setTitle(tr("绘制建筑轮廓"))
                        .setItems(new String[]{tr("多边形：依次点击拐角"), tr("矩形：点击两个对角"), tr("仅标记位置")}, (dialog, which) -> {
                            buildingDrawMode = which == 0 ? "POLYGON" : which == 1 ? "RECTANGLE" : "POINT";
                            drawingBuilding = which != 2;
                            points.clear();
                            picked = null;
                            manual = true;
                            confirmed = false;
                            setSelectionSheet(false);
                            status.setText(tr(which == 0 ? "依次点击建筑拐角，完成后点结束绘制"
                                    : which == 1 ? "点击建筑两个对角，完成后点结束绘制"
                                    : "点击地图标记建筑位置"));
                            render();
                            updateActions();
                            persist();
                        }).show());
            }));
            draw.addView(button(tr("撤销点"), v -> undoBuildingPoint()));
            // buildingOutline() checks the corners; on an IllegalArgumentException drawing stays
            // on and the message goes to both the status line and the hint.
            draw.addView(button(tr("结束绘制"), v -> {
                if (saving || pendingSubmission != null) return;
                try {
                    buildingOutline();
                    drawingBuilding = false;
                    setSelectionSheet(true);
                    status.setText(tr("轮廓已绘制，请填写建筑名称和类型并确认保存"));
                    render();
                    updateActions();
                    persist();
                } catch (IllegalArgumentException error) {
                    status.setText(SdkUiText.error(getContext(), error));
                    if (buildingHint != null) {
                        buildingHint.setText(SdkUiText.error(getContext(), error));
                    }
                }
            }));
            final FrameLayout.LayoutParams drawParams = new FrameLayout.LayoutParams(-2, dp(44), Gravity.TOP | Gravity.LEFT);
            drawParams.topMargin = dp(152); drawParams.leftMargin = dp(12);
            controls.addView(draw, drawParams);

            buildingHint = new TextView(context);
            buildingHint.setTextSize(12);
            buildingHint.setTextColor(0xff365678);
            buildingHint.setPadding(dp(10), dp(6), dp(10), dp(6));
            buildingHint.setBackground(round(0xeeffffff, 10));
            buildingHint.setVisibility(View.GONE);
            final FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
            hintParams.topMargin = dp(202); hintParams.leftMargin = dp(12); hintParams.rightMargin = dp(12);
            controls.addView(buildingHint, hintParams);
        }

        // Everything that needs the map waits for this callback, and nothing happens if the page
        // was destroyed meanwhile.
        mapView.getMapAsync(value -> {
            if (disposed) return;
            map = value; recentLabels.bind(map);
            map.getUiSettings().setLogoEnabled(false);
            map.getUiSettings().setAttributionEnabled(false);
            map.getUiSettings().setCompassMargins(
                    safeLeft + dp(16), safeTop + dp(70), 0, 0);
            map.setCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(initialCenter.getLatitude(), initialCenter.getLongitude()))
                    .zoom(MapDisplayPolicy.defaultMapZoom(initialCenter.getLatitude())).build());
            // Runs after the host has prepared the style. It adds a hidden imagery raster layer,
            // below "building-fill" when that layer exists, then five empty GeoJSON sources and
            // their layers; later layers draw on top, so the live dot and markers sit above the
            // trace and the area fill.
            listener.prepareMap(map, () -> {
                if (disposed) return; final Style style = map.getStyle();
                final TileSet imageryTiles = new TileSet("2.2.0",
                        "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}");
                imageryTiles.setMaxZoom(19f);
                imageryTiles.setAttribution("Esri, Maxar, Earthstar Geographics");
                // 256 is the tile size in pixels.
                style.addSource(new RasterSource("collection-imagery", imageryTiles, 256));
                final RasterLayer imageryLayer = new RasterLayer("collection-imagery", "collection-imagery")
                        .withProperties(PropertyFactory.visibility(Property.NONE));
                if (style.getLayer("building-fill") != null) style.addLayerBelow(imageryLayer, "building-fill");
                else style.addLayer(imageryLayer);
                style.addSource(new GeoJsonSource("collection-trace", FeatureCollection.fromFeatures(new Feature[0])));
                style.addSource(new GeoJsonSource("collection-points", FeatureCollection.fromFeatures(new Feature[0])));
                style.addSource(new GeoJsonSource("collection-live", FeatureCollection.fromFeatures(new Feature[0])));
                style.addSource(new GeoJsonSource("collection-edit", FeatureCollection.fromFeatures(new Feature[0])));
                style.addSource(new GeoJsonSource("collection-area", FeatureCollection.fromFeatures(new Feature[0])));
                style.addLayer(new FillLayer("collection-area-fill", "collection-area")
                        .withProperties(PropertyFactory.fillColor("#1268e5"),
                                PropertyFactory.fillOpacity(0.07f)));
                style.addLayer(new LineLayer("collection-trace-line", "collection-trace")
                        .withProperties(PropertyFactory.lineColor("#1268e5"),
                                PropertyFactory.lineWidth(mode == Mode.BUILDING ? 1.5f : 4f),
                                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                                PropertyFactory.lineCap(Property.LINE_CAP_ROUND)));
                style.addLayer(new CircleLayer("collection-location", "collection-live")
                        .withProperties(PropertyFactory.circleColor("#1268e5"),
                                PropertyFactory.circleRadius(6f),
                                PropertyFactory.circleStrokeColor("#ffffff"),
                                PropertyFactory.circleStrokeWidth(2f)));
                style.addLayer(new CircleLayer("collection-picked", "collection-points")
                        .withProperties(PropertyFactory.circleColor("#f15b56"),
                                PropertyFactory.circleRadius(6f),
                                PropertyFactory.circleStrokeColor("#ffffff"),
                                PropertyFactory.circleStrokeWidth(1.5f)));
                style.addLayer(new CircleLayer("collection-edit-point", "collection-edit")
                        .withProperties(PropertyFactory.circleColor("#ffffff"),
                                PropertyFactory.circleRadius(4.5f),
                                PropertyFactory.circleStrokeColor("#e88a28"),
                                PropertyFactory.circleStrokeWidth(1.5f)));
                // ready is set only after every source and layer exists, so render() and the
                // imagery toggle never look up a missing layer.
                CollectionMapPresentation.apply(style, satellite);
                ready = true;
                render();
                if (mode == Mode.BUILDING) {
                    buildingInspections = new BuildingInspectionLayer(getContext(), server, map,
                            text -> status.setText(tr(text)),
                            listener.buildingActionLabel(), listener::onBuildingAction);
                    buildingInspections.setCategoryRules(displayCategoryRules);
                }
                if (mode == Mode.POI) {
                    poiEditing = new PoiCollectionLayer(getContext(), server, map,
                            text -> status.setText(tr(text)), listener::onPoiChanged);
                    poiEditing.setCategoryRules(displayCategoryRules);
                    // Opens an id that was requested before the layer existed.
                    if (requestedPoi > 0) {
                        poiEditing.open(requestedPoi);
                        requestedPoi = 0;
                    }
                    status.setText(tr("长按地点可编辑或删除，单击空白处新增地点"));
                }
            });
            // Long press matters only in BUILDING and POI; it is consumed but ignored while
            // saving, while a submission is pending or while an outline is being drawn, and
            // otherwise goes to the editing layer.
            map.addOnMapLongClickListener(point -> {
                if (mode != Mode.BUILDING && mode != Mode.POI) return false; if (saving || pendingSubmission != null || drawingBuilding) return true;
                if (mode == Mode.POI) return poiEditing != null && poiEditing.edit(point);
                return buildingInspections != null && buildingInspections.edit(point);
            });
            // Single-tap dispatch. In POI mode the editing layer gets the first chance; otherwise
            // the tap becomes a position, an outline corner or a route point depending on mode and
            // state. Taps are always consumed, and every branch that reaches the end opens the
            // sheet, renders and persists.
            map.addOnMapClickListener(point -> {
                if (saving) return true;
                if (mode == Mode.POI && poiEditing != null && poiEditing.singleTap(point)) return true;
                locateRequested = false;
                final ZallenoLatLng selected = new ZallenoLatLng(point.getLatitude(), point.getLongitude());
                if (mode == Mode.BUILDING) {
                    if (pendingSubmission != null) return true;
                    if (drawingBuilding) {
                        addBuildingPoint(selected);
                        return true;
                    }
                    // With an outline already started, tapping the map only reopens the sheet
                    // instead of moving anything.
                    if (!"POINT".equals(buildingDrawMode) && !points.isEmpty()) {
                        setSelectionSheet(true);
                        return true;
                    }
                    // A tap on an existing building opens that building for inspection instead of
                    // marking a new position.
                    if (buildingInspections != null && buildingInspections.select(point)) {
                        setSelectionSheet(false);
                        buildingInspections.edit(point);
                        return true;
                    }
                    picked = selected; points.clear();
                    confirmed = false;
                    manual = true; status.setText(tr("已标记建筑位置，请确认后保存；轮廓由后台补画"));
                } else if (mode == Mode.PLAN) {
                    // Taps within 1 m of the last route point are ignored; the status shows the
                    // count and the total length rounded to metres, so three points 120 m and 80 m
                    // apart report 200.
                    if (points.isEmpty() || OfflineRouter.distanceMeters(points.get(points.size() - 1), selected) > 1) points.add(selected); status.setText(tr("已选 ") + points.size() + tr(" 个路线点 · ") + Math.round(length(points)) + tr(" 米\n连线严格按选点顺序生成，请确认可通行"));
                } else if (mode == Mode.POI && pendingSubmission == null) {
                    picked = selected; manual = true; confirmed = false;
                    status.setText(tr("已手动校正标记，请确认位置后保存"));
                    locateRequested = false;
                } else if (mode == Mode.ROAD && !recording && !review
                        && pendingSubmission == null) {
                    picked = selected; manual = true;
                    stableFixes.clear(); locateRequested = false;
                    status.setText(tr("已选择道路起点，点击开始采集后沿道路行驶"));
                }
                setSelectionSheet(true);
                render(); updateActions(); persist(); return true;
            });
        });

        // A category change refreshes the buttons, so a roundabout forces one-way, and persists.
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                updateActions(); persist();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        for (final CheckBox option : Arrays.asList(oneWay, isolated, confidential)) {
            option.setOnCheckedChangeListener((v, checked) -> persist());
        }
        // Every keystroke in name, speed or levels schedules a debounced draft write.
        final TextWatcher draftWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { persist(); }
            @Override public void afterTextChanged(Editable s) { }
        };
        name.addTextChangedListener(draftWatcher);
        speed.addTextChangedListener(draftWatcher);
        levels.addTextChangedListener(draftWatcher);
        // Only readings with error code 0 become samples; NaN marks missing speed and bearing,
        // which accept() later replaces with 0.
        if (mode == Mode.ROAD) {
            recordingLocation = new ZallenoLocationClient(context);
            recordingLocation.setLocationListener(fix -> {
                if (fix.getErrorCode() == 0) {
                    accept(new ZallenoLocationSample(new ZallenoLatLng(fix.getLatitude(), fix.getLongitude()),
                            fix.getAccuracy(), fix.hasSpeed() ? fix.getSpeed() : Float.NaN,
                            fix.hasBearing() ? fix.getBearing() : Float.NaN, fix.getTime(),
                            fix.getSpeedAccuracy(), fix.getBearingAccuracy(), fix.isMock()));
                }
            });
            // Binding goes through the application context, and destroy() unbinds through the same
            // context when recordingBound is true.
            recordingBound = context.getApplicationContext().bindService(
                    new Intent(context, RoadRecordingService.class), recordingConnection,
                    Context.BIND_AUTO_CREATE);
        }
        start();
        resume();
        // PLAN needs no categories or login.
        if (mode == Mode.PLAN) {
            return;
        }
        // Posted so the first option load and any login prompt happen after the constructor
        // returns. ROAD never prompts for login here and loads options only with an existing
        // session; other modes prompt when there is none.
        post(() -> {
            if (disposed) return;
            if (mode == Mode.ROAD) {
                category.setAdapter(optionAdapter(Collections.singletonList(tr("上传时选择道路类型"))));
                if (CollectionClient.hasSession(server)) loadOptions();
            }
            else if (CollectionClient.hasSession(server)) loadOptions();
            else {
                category.setAdapter(optionAdapter(Collections.singletonList(tr("未登录，点击登录"))));
                showCollectionLogin();
            }
        });
    }

    /** Returns whether this page owns the given map. */
    public boolean ownsMap(@androidx.annotation.Nullable MapLibreMap value) {
        return !disposed && map == value;
    }

    /** Reapplies the imagery presentation to the current style. */
    public void applyMapPresentation() {
        if (ready) {
            CollectionMapPresentation.apply(map.getStyle(), satellite);
        }
    }

    /** Restores camera, imagery mode and, optionally, the recorded roads list. */
    public void restoreWorkspace(@androidx.annotation.Nullable CameraPosition camera,
                                 boolean imagery, boolean records) {
        satellite = imagery;
        if (refreshAttribution != null) refreshAttribution.run();
        updateImageryControl();
        mapView.getMapAsync(value -> {
            if (disposed) return;
            if (camera != null) {
                value.setCameraPosition(camera);
                centered = true;
            }
            if (ready) {
                CollectionMapPresentation.apply(value.getStyle(), satellite);
            }
        });
        if (records) post(this::showLocalRoads);
    }

    /**
     * POI and BUILDING share the position-confirmation flow, the peek row, the swipe gesture and
     * photos.
     */
    private boolean pointCollection() {
        return mode == Mode.POI || mode == Mode.BUILDING;
    }

    /**
     * True while the photo view still has work running; saving, switching modes and closing wait
     * on it.
     */
    private boolean photosBusy() {
        return photosView != null && photosView.isBusy();
    }

    /**
     * Ignored after destroy() and in ROAD and PLAN, which have no photo view.
     */
    public void addPhotoUris(@androidx.annotation.NonNull List<Uri> uris) {
        if (!disposed && photosView != null) {
            photosView.addUris(uris);
        }
    }

    /**
     * Each call returns a new listener with its own start position. A release more than 28 dp
     * below the press collapses the sheet, more than 28 dp above expands it when confirmed or
     * shows a hint, and a shorter movement acts as a tap that expands a collapsed, confirmed
     * sheet. In point modes it consumes every event, so the touched view gets no click.
     */
    @androidx.annotation.NonNull
    private View.OnTouchListener sheetGesture() {
        return new View.OnTouchListener() {
            float startY;
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (!pointCollection()) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    startY = event.getRawY();
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    final float deltaY = event.getRawY() - startY;
                    if (deltaY > dp(28)) collapseSelectionSheet();
                    else if (deltaY < -dp(28)) {
                        if (confirmed) expandSelectionSheet();
                        else Toast.makeText(getContext(), tr("请先确认位置"), Toast.LENGTH_SHORT).show();
                    } else if (!sheetExpanded && confirmed) expandSelectionSheet();
                    return true;
                }
                return true;
            }
        };
    }

    /**
     * Turns the flags into visibility. The sheet shows only while the records page is closed and
     * either selectionSheet or recording is set. In point modes the full form shows only when
     * sheetExpanded and the position is confirmed or pending; otherwise the peek row shows picked,
     * or current when nothing is picked.
     */
    private void applySelectionSheet(boolean animate) {
        if (bottomPanel == null) return;
        if (animate && pointCollection() && bottomPanel.isLaidOut()) {
            TransitionManager.beginDelayedTransition(controls,
                    new AutoTransition().setOrdering(TransitionSet.ORDERING_TOGETHER).setDuration(180));
        }
        final boolean visible = myPage == null && (selectionSheet || recording);
        bottomPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (pointCollection() && peekPanel != null) {
            final boolean expanded = sheetExpanded && (confirmed || pendingSubmission != null);
            peekPanel.setVisibility(expanded ? View.GONE : View.VISIBLE);
            recordingFields.setVisibility(expanded ? View.VISIBLE : View.GONE);
            sheetHeading.setVisibility(expanded ? View.VISIBLE : View.GONE);
            sheetFooter.setVisibility(expanded ? View.VISIBLE : View.GONE);
            peekTitle.setText(tr(confirmed ? "位置已确认" : "已选择位置"));
            final ZallenoLatLng location = picked != null ? picked : current;
            // For example 31.2304, 121.4737 shows as "31.23040, 121.47370"; Locale.US keeps the
            // decimal point whatever the device locale.
            peekCoordinate.setText(location == null ? tr("点击地图选择位置")
                    : String.format(Locale.US, "%.5f, %.5f", location.getLatitude(), location.getLongitude()));
            peekConfirm.setText(tr(confirmed ? "填写信息" : "确认"));
            peekConfirm.setEnabled(!saving && !photosBusy());
        }
        if (animate && visible) {
            bottomPanel.setTranslationY(dp(16));
            bottomPanel.animate().translationY(0f).setDuration(180).start();
        }
        // Posted so the map tools are placed after the new visibility has been laid out.
        if (repositionMapTools != null) post(repositionMapTools);
    }

    /**
     * Hiding always collapses the sheet, and in point modes so does showing an unconfirmed,
     * non-pending capture, because the full form needs a confirmed position. Showing also requests
     * the region's default name language for the chosen or current location.
     */
    private void setSelectionSheet(boolean visible) {
        selectionSheet = visible;
        if (!visible || (pointCollection() && !confirmed && pendingSubmission == null)) {
            sheetExpanded = false;
        }
        if (visible) {
            loadRegionLanguage(picked != null ? picked : current);
        }
        applySelectionSheet(true);
    }

    /**
     * In ROAD and PLAN this only shows the sheet; in point modes it refuses with a hint until the
     * position is confirmed or a submission is pending.
     */
    private void expandSelectionSheet() {
        if (!pointCollection()) {
            setSelectionSheet(true);
            return;
        }
        if (!confirmed && pendingSubmission == null) {
            Toast.makeText(getContext(), tr("请先确认位置"), Toast.LENGTH_SHORT).show();
            return;
        }
        sheetExpanded = true;
        selectionSheet = true;
        applySelectionSheet(true);
        persist();
    }

    /**
     * In point modes collapsing keeps the sheet as the peek row; focus is cleared and the keyboard
     * hidden so it does not stay over the map.
     */
    private void collapseSelectionSheet() {
        if (!pointCollection()) {
            setSelectionSheet(false);
            return;
        }
        sheetExpanded = false;
        selectionSheet = true;
        final View focused = findFocus();
        if (focused != null) focused.clearFocus();
        final InputMethodManager input = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
        applySelectionSheet(true);
        persist();
    }

    /**
     * Refused while saving, while photos are busy or while a recording is locked. Otherwise the
     * draft is written at once rather than debounced, because the host receives the camera and
     * imagery state right after and may replace this page.
     */
    private void switchMode(@androidx.annotation.NonNull Mode target, boolean records) {
        if (saving || photosBusy()) {
            Toast.makeText(getContext(), tr("正在保存，请稍候"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (recording && recordingLocked) {
            Toast.makeText(getContext(), tr("向右滑动，解锁操作"), Toast.LENGTH_SHORT).show();
            return;
        }
        writeDraft();
        listener.onSwitchMode(target, map == null ? null : map.getCameraPosition(),
                satellite, records);
    }

    /**
     * Rebuilds the icon-only imagery button each time; the selected state and tinted background
     * show that imagery is on.
     */
    private void updateImageryControl() {
        if (imageryButton == null) return;
        imageryButton.setText("");
        imageryButton.setContentDescription(satellite ? tr("普通图") : tr("卫星图"));
        imageryButton.setSelected(satellite);
        imageryButton.setBackground(round(satellite ? 0xffeaf2ff : 0xffffffff, 12));
        final Drawable icon = CollectionUi.icon(getContext(), "layers",
                satellite ? 0xff246fe5 : 0xff24364b, 20);
        icon.setBounds(0, 0, dp(20), dp(20));
        imageryButton.setCompoundDrawables(icon, null, null, null);
        imageryButton.setCompoundDrawablePadding(0);
        imageryButton.setPadding(dp(12), 0, dp(12), 0);
    }

    /**
     * Maps the dock's resource ids to named icons; any other id, including the records tab's,
     * becomes "records".
     */
    private CollectionNavigationTab menuTab(String labelText, int iconRes) {
        final String icon = iconRes == R.drawable.ic_menu_place ? "pin"
                : iconRes == R.drawable.ic_menu_building ? "building"
                : iconRes == R.drawable.ic_menu_survey ? "route" : "records";
        return new CollectionNavigationTab(getContext(), tr(labelText), icon);
    }

    /**
     * Casts every dock child to a tab, so the dock must only hold tabs. With myActive only the
     * records tab is highlighted; otherwise the tab whose tag names the current mode is.
     */
    private void updateMenuSelection(boolean myActive) {
        if (!(modeDock instanceof LinearLayout)) return;
        final LinearLayout dock = (LinearLayout) modeDock;
        for (int i = 0; i < dock.getChildCount(); i++) {
            final CollectionNavigationTab tab = (CollectionNavigationTab) dock.getChildAt(i);
            tab.update(myActive ? tab == myTab
                    : ("collection-tab-" + mode.name()).equals(tab.getTag()));
        }
    }

    /**
     * Closing the records page also refreshes the POI and building layers and restores the capture
     * title; applySelectionSheet sees myPage as null again on its next call.
     */
    private void hideMyPage() {
        if (myPage == null) return;
        myPage.close(); controls.removeView(myPage); myPage = null;
        if (poiEditing != null) poiEditing.refresh();
        if (buildingInspections != null) buildingInspections.refresh();
        pageTitle.setText(tr("地图采集"));
        updateMenuSelection(false);
    }

    /**
     * Refused while saving, recording or processing photos. The sheet's running transition and
     * offset are cleared before hiding it, so it is not left shifted when it returns. The records
     * page fills the space between header and dock; its callbacks close it and then either prompt
     * login, or open local roads, asking the host to switch to ROAD first when needed.
     */
    private void showRecords() {
        if (saving || recording || photosBusy()) {
            Toast.makeText(getContext(), tr("请先结束录制或等待保存完成"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (myPage != null) return;
        writeDraft();
        TransitionManager.endTransitions(controls);
        bottomPanel.animate().cancel(); bottomPanel.setTranslationY(0f);
        selectionSheet = false; sheetExpanded = false; applySelectionSheet(false);
        myPage = new CollectionRecordsPage(getContext(), server,
                () -> { hideMyPage(); showCollectionLogin(); },
                () -> { hideMyPage();
                    if (mode == Mode.ROAD) showLocalRoads();
                    else switchMode(Mode.ROAD, true); });
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        params.topMargin = dp(56); params.bottomMargin = dp(56); controls.addView(myPage, params);
        pageTitle.setText(tr("我的采集记录")); updateMenuSelection(true);
    }

    /**
     * Asks the server for the default name language at center on the worker thread. It is skipped
     * without a center, after destroy or once a name exists, and a response is applied only if it
     * is still the latest request and the name is still empty. Failures are ignored, and a
     * response without the key falls back to "zh-CN".
     */
    private void loadRegionLanguage(@androidx.annotation.Nullable final ZallenoLatLng center) {
        if (center == null || disposed || !multilingualName.empty()) return;
        final int request = ++languageRequest;
        worker.execute(() -> {
            try {
                final JSONObject response = CollectionClient.request(server,
                        "/region-language?latitude=" + center.getLatitude()
                                + "&longitude=" + center.getLongitude(), null);
                main.post(() -> {
                    if (!disposed && request == languageRequest && multilingualName.empty()) {
                        multilingualName.prefer(response.optString("defaultLanguage", "zh-CN"));
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Flat text button with no minimum size and no press elevation, so its layout params fully
     * control its size; click may be null and set later.
     */
    @androidx.annotation.NonNull
    private Button button(@androidx.annotation.NonNull String text, OnClickListener click) {
        final Button b = new Button(getContext()); b.setText(text); b.setAllCaps(false);
        b.setTextColor(0xff1268e5); b.setTextSize(14); b.setPadding(dp(4), 0, dp(4), 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setStateListAnimator(null);
        b.setBackgroundColor(0); b.setOnClickListener(click); return b;
    }

    @androidx.annotation.NonNull
    private LinearLayout fieldRow(@androidx.annotation.NonNull String labelText,
                                  @androidx.annotation.NonNull View field) {
        return CollectionUi.fieldRow(getContext(), labelText, field);
    }

    /**
     * Builds a fresh row on every call. The closed spinner shows position 0 without the "›" mark,
     * so a label "X  ›" reads "X", while the open list keeps it.
     */
    @androidx.annotation.NonNull
    private ArrayAdapter<String> optionAdapter(@androidx.annotation.NonNull List<String> options) {
        return new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, options) {
            @androidx.annotation.NonNull @Override public View getView(int position,
                                                                       @androidx.annotation.Nullable View view,
                                                                       @androidx.annotation.NonNull ViewGroup parent) {
                return item(position, false);
            }

            @androidx.annotation.NonNull @Override public View getDropDownView(int position,
                                                                               @androidx.annotation.Nullable View view,
                                                                               @androidx.annotation.NonNull ViewGroup parent) {
                return item(position, true);
            }

            @androidx.annotation.NonNull
            private View item(int position, boolean popup) {
                final TextView view = new TextView(getContext());
                String value = getItem(position);
                if (!popup && position == 0) {
                    value = value.replace("›", "").trim();
                }
                view.setText(value);
                view.setTextSize(14);
                view.setTextColor(0xff23354b);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setSingleLine(true);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setPadding(dp(8), 0, dp(8), 0);
                view.setMinHeight(dp(48));
                if (popup) view.setBackgroundColor(0xffffffff);
                return view;
            }
        };
    }

    /**
     * Secondary look: neutral text, a 16 dp tinted icon on the left, and no minimum height so the
     * 44 dp row decides the height.
     */
    private void styleSecondary(@androidx.annotation.NonNull Button b, int iconRes) {
        CollectionUi.button(b, false);
        b.setTextColor(0xff506780);
        b.setTextSize(13);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        final Drawable icon = UiIcons.resource(getContext(), iconRes).mutate();
        icon.setTint(0xff6b829e);
        icon.setBounds(0, 0, dp(16), dp(16));
        b.setCompoundDrawables(icon, null, null, null);
        b.setCompoundDrawablePadding(dp(6));
        b.setPadding(dp(18), 0, dp(14), 0);
    }

    /**
     * Host readings are ignored in ROAD, which gets readings from its own client and the service;
     * other modes route them through accept().
     */
    public void acceptHostLocation(@androidx.annotation.Nullable ZallenoLocationSample sample) {
        if (mode != Mode.ROAD) accept(sample);
    }

    /**
     * Entry point for every location reading. While the service records, the sample is forwarded
     * untouched; otherwise it passes range, freshness and ordering checks, is split into coarse
     * and accurate readings, and may center the map, auto-pick the position, finish a waiting
     * locate request or, during a local recording, extend the trace.
     */
    public void accept(@androidx.annotation.Nullable ZallenoLocationSample sample) {
        if (disposed || saving || sample == null || sample.getLocation() == null) return;
        if (mode == Mode.ROAD && recording && recordingService != null
                && recordingService.isRecording()) {
            // While the service records, it receives the fixes directly.
            recordingService.accept(sample);
            return;
        }
        // Rejects coordinates outside the valid range and accuracies that are not finite or not
        // within (0, 2000] metres.
        if (!Double.isFinite(sample.getLocation().getLatitude())
                || !Double.isFinite(sample.getLocation().getLongitude())
                || Math.abs(sample.getLocation().getLatitude()) > 90
                || Math.abs(sample.getLocation().getLongitude()) > 180
                || !Float.isFinite(sample.getAccuracyMeters())
                || sample.getAccuracyMeters() <= 0 || sample.getAccuracyMeters() > 2000) return;
        // Readings more than 10 s older or newer than the device clock are dropped, so a stale
        // cached position never becomes the capture point.
        if (Math.abs(System.currentTimeMillis() - sample.getRecordedAtMillis()) > 10_000) return;
        // Timestamps must strictly increase past the last accurate reading; equal or older ones
        // are repeats or out of order.
        if (latestFix != null && sample.getRecordedAtMillis() <= latestFix.getRecordedAtMillis()) return;
        // Over 100 m a reading is kept only as coarseFix; it can update the waiting message but
        // never sets current or picked.
        if (sample.getAccuracyMeters() > 100) {
            coarseFix = sample;
            if (locateRequested) {
                status.setText(tr("已收到位置，精度约 ") + Math.round(sample.getAccuracyMeters())
                        + tr(" 米，正在等待更准确定位；也可点击地图选点"));
            }
            return;
        }
        // The sample is rebuilt so speed and bearing are always finite: NaN becomes 0 and negative
        // speed becomes 0, which keeps followRecording's arithmetic finite.
        sample = new ZallenoLocationSample(sample.getLocation(), sample.getAccuracyMeters(),
                Float.isFinite(sample.getSpeedMetersPerSecond()) ? Math.max(0, sample.getSpeedMetersPerSecond()) : 0,
                Float.isFinite(sample.getBearingDegrees()) ? sample.getBearingDegrees() : 0,
                sample.getRecordedAtMillis(), sample.getSpeedAccuracyMetersPerSecond(),
                sample.getBearingAccuracyDegrees(), sample.getMock());
        latestFix = sample; current = sample.getLocation();
        boolean interactionChanged = false;
        // The first accurate reading after the map loads marks centering as done, and it moves the
        // camera only if there is no trace, no manual choice and nothing pending.
        if (!centered && map != null) {
            centered = true;
            if (points.isEmpty() && !manual && pendingSubmission == null) {
                center(picked != null ? picked : current);
            }
        }
        // Auto-picks the current position only while nothing was chosen, confirmed, edited,
        // recorded or submitted, so a tap or a confirmation is never overwritten by later
        // readings.
        if (mode != Mode.PLAN && !review && !recording && !manual && !confirmed
                && !editing && !hasPickedPosition() && pendingSubmission == null) {
            pickCurrent(); interactionChanged = true;
        }
        // Completes a locate() that was waiting; replaceOnLocate is read before the call, and the
        // reading just stored is fresh, so locate() takes its immediate branch.
        if (locateRequested) {
            final boolean replacePoint = replaceOnLocate;
            locateRequested = false;
            locate(replacePoint);
            interactionChanged = true;
        }

        // Local trace building when recording is on but the service is not recording itself. Each
        // sample newer than the last raw one is kept; a gap over 30 s only updates the status. A
        // sample joins points when its accuracy is at most 20 m and it is either the first, or at
        // least 800 ms and 1 m from the last accepted one at no more than 60 m/s: 25 m after 2 s
        // is 12.5 m/s and joins; 0.5 m after 1 s does not, but the camera still follows.
        if (recording) {
            if (!raw.isEmpty() && sample.getRecordedAtMillis() <= raw.get(raw.size() - 1).getRecordedAtMillis()) return;
            final long signalGap = raw.isEmpty()
                    ? 0L : sample.getRecordedAtMillis() - raw.get(raw.size() - 1).getRecordedAtMillis();
            raw.add(sample);
            final long elapsed = lastAccepted == null ? 0L : sample.getRecordedAtMillis() - lastAccepted.getRecordedAtMillis();
            if (signalGap > 30000) {
                status.setText(tr("GPS信号中断 · 等待可靠定位自动续录"));
                return;
            }
            if (sample.getAccuracyMeters() > 0 && sample.getAccuracyMeters() <= 20
                    && Float.isFinite(sample.getAccuracyMeters())) {
                final double distance = lastAccepted == null ? 0D : OfflineRouter.distanceMeters(lastAccepted.getLocation(), current);
                if (lastAccepted == null || (elapsed >= 800 && distance >= 1D && distance / (elapsed / 1000D) <= 60D)) {
                    points.add(current); lastAccepted = sample;
                    followRecording(sample);
                    status.setText(tr("正在录制 · ") + points.size() + tr(" 个有效点 · ")
                            + Math.round(length(points)) + tr(" 米\n原始定位 ")
                            + raw.size() + tr(" 次 · 到达终点后点结束采集"));
                } else if (distance < 1D && elapsed >= 800) followRecording(sample);
            }
            persist();
        }
        // Outside a recording, when nothing else changed, only the live dot is redrawn instead of
        // every source.
        if (!recording && !interactionChanged) {
            renderLivePosition();
        } else {
            render();
        }
        updateActions();
    }

    private boolean hasPickedPosition() { return picked != null; }

    private void updateAccountIcon() {
        if (accountEntry == null) return;
        if (!CollectionClient.hasSession(server)) accountVerified = false;
        UiIcons.set(accountEntry, accountVerified
                ? R.drawable.ic_collection_account_filled : R.drawable.ic_collection_account_outline);
        accountEntry.setContentDescription(accountVerified ? tr("采集账号已登录，点击切换账号") : tr("采集账号未登录，点击登录"));
    }

    /**
     * Needs latestFix non-null, which both callers ensure: accept() sets it first and locate()
     * checks it. Because the position now comes from a reading, manual, editing and confirmed are
     * cleared and stableFixes holds just that reading.
     */
    private void pickCurrent() {
        picked = current; manual = false; editing = false; confirmed = false;
        stableFixes.clear();
        stableFixes.add(latestFix);
        status.setText(tr("当前位置精度约 ") + Math.round(latestFix.getAccuracyMeters())
                + tr(" 米 · 可点击地图调整") + (mode == Mode.ROAD ? tr("起点") : tr("位置")));
        persist();
    }

    private void locate() { locate(false); }

    /**
     * With a reading under 10 s old it centers there and, in capture modes outside recording and
     * review, picks it when asked to reselect or when nothing is picked yet; outline-drawing
     * buildings are excluded. Otherwise it records the request for accept() and, if a fresh coarse
     * reading exists, centers on it meanwhile.
     */
    private void locate(boolean explicitReselect) {
        if (saving || pendingSubmission != null) return;
        if (latestFix != null && Math.abs(System.currentTimeMillis() - latestFix.getRecordedAtMillis()) <= 10_000) {
            locateRequested = false;
            center(current);
            if ((mode == Mode.POI || mode == Mode.BUILDING || mode == Mode.ROAD)
                    && !recording && !review
                    && (explicitReselect || !hasPickedPosition())
                    && (mode != Mode.BUILDING || "POINT".equals(buildingDrawMode))) {
                pickCurrent(); }
            persist(); render(); updateActions();
        } else {
            locateRequested = true;
            replaceOnLocate = explicitReselect;
            if (coarseFix != null && Math.abs(System.currentTimeMillis() - coarseFix.getRecordedAtMillis()) <= 10_000) {
                center(coarseFix.getLocation());
                status.setText(tr("已收到位置，精度约 ")
                        + Math.round(coarseFix.getAccuracyMeters())
                        + tr(" 米，正在等待更准确定位；也可点击地图选点"));
            } else {
                status.setText(tr("正在获取当前位置，也可直接点击地图选点"));
            }
        }
    }

    /**
     * Ignored once recording, reviewing or pending. Walking selects "footway" and 5 km/h, driving
     * "residential" and 30 km/h; the category applies now if options are loaded, otherwise through
     * restoredCategory when they arrive, and one-way is cleared.
     */
    private void chooseTravelMode(@androidx.annotation.NonNull String mode) {
        if (recording || review || pendingSubmission != null) return;
        travelMode = mode;
        restoredCategory = mode.equals("walking") ? "footway" : "residential";
        final int offset = categoryValues.indexOf(restoredCategory);
        if (offset >= 0) category.setSelection(offset);
        speed.setText(mode.equals("walking") ? "5" : "30");
        oneWay.setChecked(false); updateTravelModeButtons(); persist();
    }

    private void updateTravelModeButtons() {
        if (driveMode == null) return;
        for (final Button button : new Button[]{driveMode, walkMode}) {
            // Parses as (button == walkMode) == walking, so with "walking" the walk button is
            // selected and the drive button is not, and the reverse for driving.
            final boolean selected = button == walkMode == travelMode.equals("walking");
            button.setBackground(round(selected ? 0xffe5efff : 0xfff2f4f7, 12));
            button.setTextColor(selected ? 0xff1268e5 : 0xff63758b);
            button.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            button.setEnabled(!recording && !review && pendingSubmission == null);
        }
        if (publicAccess != null) publicAccess.setText(tr(
                travelMode.equals("walking")
                        ? "已确认行人可公开通行" : "已确认车辆可公开通行"));
    }

    /**
     * The checks run in priority order and each branch returns: resumable recording, road review,
     * login for point modes, retry of a pending submission, plan confirmation, outline check,
     * position confirmation, road start or stop, and finally the upload confirmation.
     */
    private void proceed() {
        if (saving || checkingSubmission || (recording && recordingLocked)) return;
        // A recording the service can resume takes precedence over every other road action; it is
        // locked again before resuming.
        if (mode == Mode.ROAD && recordingService != null && recordingService.canResume()) {
            try {
                recordingLocked = true;
                recordingService.resumeRecording(); syncRecording(recordingService);
            } catch (Exception error) {
                status.setText(tr("无法开始录制：") + SdkUiText.error(getContext(), error));
            }
            return;
        }
        // After a recording ends, primary saves to the device; uploading goes through uploadRoad
        // instead.
        if (mode == Mode.ROAD && review) { saveRoadLocally(); return; }
        if (mode != Mode.PLAN && mode != Mode.ROAD && !recording && !CollectionClient.hasSession(server)) {
            status.setText(tr("请先登录Sukha 账号，当前内容会保留")); showCollectionLogin(); return;
        }
        // An already frozen submission is resent as it is, not rebuilt from the form.
        if (pendingSubmission != null) {
            save(); return;
        }
        // Needs at least two points; the dialog's positive action deletes the draft before handing
        // the route to the host.
        if (mode == Mode.PLAN) {
            if (points.size() < 2) {
                status.setText(tr("请在地图上至少选择两个路线点"));
                return;
            }
            workspaceDialogs.add(CollectionUi.sheetBuilder(getContext()).setTitle(tr("确认规划线路"))
                    .setMessage(tr("共 ") + points.size() + tr(" 个路线点，约 ")
                            + Math.round(length(points))
                            + tr(" 米。将按这些点的顺序生成导航线路。"))
                    .setNegativeButton(tr("继续编辑"), null)
                    .setPositiveButton(tr("生成线路"), (dialog, which) -> {
                        draft.delete();
                        listener.onPlan(CollectionGeometry.plannedRoute(points));
                    }).show());
            return;
        }
        // Outline buildings are checked first; a valid outline ends drawing mode before the
        // position confirmation below.
        if (mode == Mode.BUILDING && !"POINT".equals(buildingDrawMode)) {
            try {
                buildingOutline();
            } catch (IllegalArgumentException error) {
                status.setText(SdkUiText.error(getContext(), error));
                return;
            }
            drawingBuilding = false;
            render();
        }
        // First step in point modes: a picked position is marked confirmed and the full form
        // opens, so the next press reaches confirmUpload.
        if ((mode == Mode.POI || mode == Mode.BUILDING) && !confirmed) {
            if (!hasPickedPosition()) {
                status.setText(tr("请点击地图选择位置，或点击定位按钮"));
                return;
            }
            confirmed = true;
            editing = false;
            status.setText(tr("位置已确认，请核对名称、类型后保存入库"));
            expandSelectionSheet();
            updateActions();
            persist();
            return;
        }
        // Without a recording this starts one from the picked point; during a recording it asks
        // whether to stop, and stopping turns on review and frames the trace.
        if (mode == Mode.ROAD && !review) {
            if (!recording) {
                if (!hasPickedPosition()) {
                    status.setText(tr("请点击地图选择起点，或点击定位按钮"));
                    return;
                }
                if (recordingService == null) {
                    status.setText(tr("录制服务正在准备，请稍后重试"));
                    return;
                }
                // State is set before begin() because payload() reads it. The service then starts
                // from a record containing the picked start point and empty samples. If begin()
                // throws, only the recording and lock flags are rolled back.
                recording = true; recordingLocked = true; recordingGroupId = null;
                recordingSegment = 1; recordingGapSeconds = 0;
                points.clear(); raw.clear(); points.add(picked); lastAccepted = null;
                recordingBearing = Double.NaN;
                recordingZoom = Double.NaN; lastCameraUpdate = 0; followRecording(lastAccepted);
                status.setText(tr("录制已开始，地图将朝前跟随并自动绘制轨迹"));
                try { recordingService.begin(payload()); }
                catch (Exception error) {
                    recording = false; recordingLocked = false;
                    status.setText(tr("无法开始录制：") + SdkUiText.error(getContext(), error));
                }
            } else {
                // Stopping also resets the recording camera, so the map is upright and unpadded
                // before fit() frames the trace.
                workspaceDialogs.add(CollectionUi.sheetBuilder(getContext())
                        .setTitle(tr("确认结束本次录制？")).setMessage(tr("轨迹会保留在手机，确认后自动加入上传队列。"))
                        .setNegativeButton(tr("继续录制"), null)
                        .setPositiveButton(tr("结束录制"), (dialog, which) -> {
                            if (recordingService != null) {
                                recordingService.finishRecording(tr("录制已结束，已保存到手机"));
                            }
                            recording = false; recordingLocked = false; review = true;
                            resetRecordingCamera(); updateActions(); persist(); fit();
                        }).show());
            }
            updateActions(); render(); persist(); return;
        }
        confirmUpload();
    }

    /**
     * Uploads a reviewed road: the draft is written first, a missing session opens the login, a
     * pending submission is resent, and otherwise the normal confirmation runs.
     */
    private void uploadRoad() {
        if (saving || recording || !review) return;
        writeDraft();
        if (!CollectionClient.hasSession(server)) {
            status.setText(tr("录制内容已保留，上传前请联网登录"));
            showCollectionLogin(); return;
        }
        if (pendingSubmission != null) {
            save(); return;
        }
        confirmUpload();
    }

    /**
     * Checks run in order and the first failure stops: roads need two points and two raw samples,
     * every mode needs a name, missing options trigger a reload, and an unselected category opens
     * the picker. Only then does a dialog ask for confirmation before save().
     */
    private void confirmUpload() {
        if (mode == Mode.ROAD && (points.size() < 2 || raw.size() < 2)) {
            status.setText(tr("道路至少需要两个有效轨迹样本，请继续采集或重新采集")); return;
        }
        if (multilingualName.empty()) { name.setError(tr("请填写名称")); return; }
        if (categoryValues.isEmpty()) {
            status.setText(tr("正在重新加载分类，请稍候再保存")); loadOptions(); return;
        }
        // The placeholder at index 0 maps to "", so an untouched spinner also opens the picker.
        if (selectedCategory() == null || selectedCategory().isEmpty()) {
            showCategoryPicker(); return;
        }
        workspaceDialogs.add(CollectionUi.sheetBuilder(getContext())
                .setTitle(mode == Mode.POI ? tr("确认录入地点")
                        : mode == Mode.BUILDING ? tr("确认录入建筑") : tr("确认录入道路"))
                .setMessage(tr("名称：") + multilingualName.primaryName()
                        + tr("\n类型：") + category.getSelectedItem()
                        + tr("\n确认后保存到地图后台，原始采集记录会同时保留。"))
                .setNegativeButton(tr("继续检查"), null)
                .setPositiveButton(tr("确认保存"), (dialog, which) -> save()).show());
    }

    /**
     * Dispatch for the secondary button. With a pending point submission it checks whether the
     * earlier save arrived; otherwise it undoes an outline corner, re-locks a running recording,
     * offers to finish a resumable one, undoes a plan point, toggles POI/building adjustment, or
     * offers to restart a road.
     */
    private void adjust() {
        if (pointCollection() && pendingSubmission != null) {
            recoverSubmission();
            return;
        }
        if (saving || pendingSubmission != null) return;
        if (mode == Mode.BUILDING && !"POINT".equals(buildingDrawMode)) {
            undoBuildingPoint();
            return;
        }
        if (recording) {
            recordingLocked = true; updateActions();
            return;
        }
        if (mode == Mode.ROAD && recordingService != null && recordingService.canResume()) {
            workspaceDialogs.add(CollectionUi.sheetBuilder(getContext()).setTitle(tr("确认结束本次录制？"))
                    .setNegativeButton(tr("继续录制"), null)
                    .setPositiveButton(tr("结束录制"), (dialog, which) ->
                            recordingService.finishRecording(tr("录制已结束，已保存到手机")))
                    .show());
            return;
        }
        if (mode == Mode.PLAN) {
            if (!points.isEmpty()) points.remove(points.size() - 1);
            confirmed = false;
            status.setText(tr("已选 ") + points.size() + tr(" 个")
                    + (mode == Mode.BUILDING ? tr("轮廓节点") : tr("路线点")));
        } else if (mode == Mode.POI || mode == Mode.BUILDING) {
            // The first press enters adjust mode and waits for a map tap; when already adjusting
            // or manually placed, it returns to the current location with reselection allowed.
            if (!editing && !manual) { editing = true; confirmed = false; status.setText(tr("点击地图调整红色标记，再点击确认位置")); }
            else locate(true);
        } else {
            // Restarting clears the track and the pick, resets the camera and takes a new
            // requestId so the next recording and upload do not share the old id; locate() then
            // looks for a new start point.
            workspaceDialogs.add(CollectionUi.sheetBuilder(getContext()).setTitle(tr("重新采集？"))
                    .setMessage(tr("当前草稿轨迹将清空，重新选择道路起点。"))
                    .setNegativeButton(tr("保留"), null)
                    .setPositiveButton(tr("重新采集"), (dialog, which) -> {
                        resetRecordingCamera();
                        points.clear(); raw.clear(); stableFixes.clear();
                        picked = null; lastAccepted = null; recording = false;
                        review = false; manual = false;
                        requestId = UUID.randomUUID().toString(); locate(); render();
                        updateActions(); persist();
                    }).show());
        }
        // The dialog branches render, update and persist again when their positive action runs.
        render(); updateActions(); persist();
    }

    /**
     * Recomputes every control from the flags; call it after any state change. Early returns set
     * the priority: a resumable road recording, then busy photos, then saving, then a pending
     * submission, and only otherwise the normal labels.
     */
    private void updateActions() {
        if (multilingualName != null) {
            multilingualName.lock(saving || pendingSubmission != null || recording);
        }
        applySelectionSheet(false);
        if (photosView != null) {
            photosView.lock(saving || pendingSubmission != null);
        }
        if (modeDock != null) {
            modeDock.setVisibility(recording && recordingLocked ? View.GONE : View.VISIBLE);
        }
        updateAccountIcon();
        if (mode == Mode.ROAD && slideUnlock != null) {
            final boolean locked = recording && recordingLocked;
            slideUnlock.setVisibility(locked ? View.VISIBLE : View.GONE);
            recordingShield.setVisibility(locked ? View.VISIBLE : View.GONE);
            recordingFields.setVisibility(recording ? View.GONE : View.VISIBLE);
            recordingStorage.setVisibility(recording ? View.GONE : View.VISIBLE);
            recordingTools.setVisibility(locked ? View.GONE : View.VISIBLE);
            updateTravelModeButtons();
        }
        if (localRoads != null) {
            localRoads.setEnabled(!saving && !recording);
        }
        if (uploadRoad != null) {
            uploadRoad.setEnabled(!saving && !recording && review);
        }
        // While the service holds a resumable recording, only continue and finish are offered and
        // the form and storage buttons are disabled; localRoads and uploadRoad exist here because
        // recordingService is set only in ROAD.
        final boolean recoverableRoad = mode == Mode.ROAD
                && recordingService != null && recordingService.canResume();
        if (recoverableRoad) {
            // A resumable recording offers only continue or finish.
            primary.setText(tr("继续录制"));
            primary.setEnabled(true);
            adjust.setText(tr("结束录制"));
            adjust.setEnabled(true);
            name.setEnabled(false);
            category.setEnabled(false);
            localRoads.setEnabled(false);
            uploadRoad.setEnabled(false);
            updateTravelModeButtons();
            return;
        }
        // Freezes the attribute inputs while anything is saving, pending or recording.
        final boolean locked = saving || pendingSubmission != null || recording;
        if (publicAccess != null) publicAccess.setEnabled(!locked);
        oneWay.setEnabled(!locked); isolated.setEnabled(!locked);
        speed.setEnabled(!locked); levels.setEnabled(!locked);
        confidential.setEnabled(!locked);
        // A roundabout forces one-way on and disables the checkbox; save() also writes oneWay true
        // for roundabouts.
        if (mode == Mode.ROAD && "roundabout".equals(selectedCategory())) {
            // Roundabouts are always one-way.
            oneWay.setChecked(true);
            oneWay.setEnabled(false);
        }
        // Busy photos disable primary and show progress; the other buttons keep their previous
        // states.
        if (photosBusy()) {
            primary.setText(tr("正在处理照片…"));
            primary.setEnabled(false);
            return;
        }
        if (saving) {
            primary.setText(tr("正在保存…"));
            primary.setEnabled(false);
            adjust.setEnabled(false);
            name.setEnabled(false);
            category.setEnabled(false);
            return;
        }
        adjust.setEnabled(!recordingLocked);
        if (mode == Mode.ROAD) adjust.setText(recording ? tr("锁定操作") : tr("重新采集"));
        name.setEnabled(!recording); category.setEnabled(!recording);
        if (mode == Mode.POI || mode == Mode.BUILDING) {
            // Point modes show the adjust button only once a position exists.
            adjust.setVisibility(picked == null ? View.GONE : View.VISIBLE);
        }
        if (mode == Mode.POI) {
            adjust.setText(editing || manual ? tr("使用定位") : tr("地图校正"));
        }
        if (mode == Mode.BUILDING) {
            adjust.setText("POINT".equals(buildingDrawMode) ? (editing || manual ? tr("使用定位") : tr("地图校正")) : tr("撤销上一点"));
        }
        // A pending submission turns primary into a resend (labelled as saving to the device in
        // ROAD) and adjust into continue editing, which only point modes can use; a receipt check
        // disables both.
        if (pendingSubmission != null) {
            primary.setText(checkingSubmission ? tr("正在核对保存结果…")
                    : mode == Mode.ROAD ? tr("保存到手机") : tr("重试保存"));
            primary.setEnabled(!checkingSubmission);
            primary.setAlpha(1f);
            adjust.setText(tr("继续编辑"));
            adjust.setEnabled(pointCollection() && !checkingSubmission);
            name.setEnabled(false); category.setEnabled(false);
            return;
        }
        primary.setText(mode == Mode.BUILDING ? (confirmed ? tr("保存建筑") : tr("确认位置"))
                : mode == Mode.PLAN ? tr("生成路线")
                : mode == Mode.POI ? (confirmed ? tr("保存地点") : tr("确认位置"))
                : review ? tr("保存到手机") : recording ? tr("结束采集") : tr("开始采集"));
        if (mode == Mode.ROAD && recordingService != null && recordingService.canResume()) {
            primary.setText(tr("继续录制"));
        }
        primary.setEnabled(true); primary.setAlpha(1f);
    }

    /**
     * Loads categories on the worker thread and rebuilds the spinner on the main thread;
     * optionsLoading lets only one load run at a time. The response also supplies the display
     * rules passed to the map layers.
     */
    private void loadOptions() {
        if (disposed || optionsLoading) return;
        optionsLoading = true;
        category.setAdapter(optionAdapter(Collections.singletonList(tr("正在加载类型…"))));
        worker.execute(() -> {
            try {
                final JSONObject payload = CollectionClient.options(getContext(), server);
                main.post(() -> {
                    if (disposed) return;
                    optionsLoading = false;
                    accountVerified = CollectionClient.hasSession(server);
                    updateAccountIcon();
                    try {
                        final List<String> labels = new ArrayList<>();
                        // The placeholder label and the empty value are added together, keeping
                        // categoryValues aligned with spinner positions.
                        categoryValues.clear(); labels.add(tr("搜索或选择分类  ›"));
                        categoryValues.add("");
                        final JSONObject catalog =
                                payload.optJSONObject("categoryCatalog");
                        displayCategoryRules = new CategoryDisplayRules(catalog);
                        if (poiEditing != null) {
                            poiEditing.setCategoryRules(displayCategoryRules);
                        }
                        if (buildingInspections != null) {
                            buildingInspections.setCategoryRules(displayCategoryRules);
                        }
                        categoryCatalog = catalog == null ? null
                                : catalog.optJSONArray(mode == Mode.POI ? "poi"
                                : mode == Mode.ROAD ? "road" : "building");
                        // POI categories arrive as plain strings used as both value and fallback
                        // label; road and building types arrive as objects with value and label.
                        // The display label comes from the catalog entry when found, otherwise the
                        // fallback.
                        final JSONArray categories = payload.getJSONArray(mode == Mode.POI ? "poiCategories"
                                : mode == Mode.BUILDING ? "buildingTypes" : "roadTypes");
                        for (int i = 0; i < categories.length(); i++) {
                            final String value = mode == Mode.POI ? categories.getString(i)
                                    : categories.getJSONObject(i).getString("value");
                            categoryValues.add(value);
                            final String fallback = mode == Mode.POI
                                    ? value : categories.getJSONObject(i).getString("label");
                            labels.add(CategoryMetadata.label(getContext(),
                                    CategoryMetadata.find(categoryCatalog, value), fallback));
                        }
                        // A list holding only the placeholder counts as failure and falls into the
                        // catch below.
                        if (labels.size() == 1) throw new IllegalStateException(tr("没有可用分类"));
                        categoryLabels.clear();
                        categoryLabels.addAll(labels);
                        final ArrayAdapter<String> adapter = optionAdapter(labels);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        category.setAdapter(adapter);
                        // Reselects the restored or travel-mode category if the server still
                        // offers it.
                        if (restoredCategory != null && categoryValues.contains(restoredCategory)) {
                            category.setSelection(categoryValues.indexOf(restoredCategory));
                        }
                        updateActions();
                    } catch (Exception error) { showOptionsUnavailable(); }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (disposed) return;
                    showOptionsUnavailable();
                    // An authentication failure outside ROAD marks the spinner for login and opens
                    // the local login dialog unless a shared login is used.
                    if (mode != Mode.ROAD
                            && error instanceof CollectionClient.AuthenticationRequired) {
                        category.setAdapter(optionAdapter(
                                Collections.singletonList(tr("未登录，点击登录"))));
                        if (!CollectionClient.usesCommonLogin()) {
                            showCollectionLogin();
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing while saving, without loaded values or while the picker is already open; a
     * choice updates the spinner and restoredCategory so it survives a reload.
     */
    private void showCategoryPicker() {
        if (disposed || saving || categoryValues.isEmpty()
                || (categoryDialog != null && categoryDialog.isShowing())) return;
        categoryDialog = CategoryPicker.show(getContext(), mode.name(), categoryCatalog,
                categoryValues, categoryLabels, selectedCategory(), value -> {
                    if (disposed) return;
                    category.setSelection(categoryValues.indexOf(value));
                    restoredCategory = value;
                    updateActions(); persist();
                });
    }

    /**
     * With a shared login the host's login is opened and nothing else happens. Otherwise only one
     * dialog exists at a time, and if the page is not attached yet it tries again on the next
     * frame.
     */
    private void showCollectionLogin() {
        if (disposed) return;
        if (CollectionClient.usesCommonLogin()) {
            CollectionClient.openCommonLogin(getContext());
            return;
        }
        if (loginDialog != null && loginDialog.isShowing()) return;
        if (!isAttachedToWindow()) {
            post(() -> { if (!disposed && isAttachedToWindow()) showCollectionLogin(); });
            return;
        }
        loginShowing = true;
        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(12));
        content.setBackground(CollectionUi.sheetSurface(getContext(), 0xffffffff));

        final TextView title = new TextView(getContext());
        title.setText(tr("采集登录"));
        title.setTextSize(18); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(0xff25364a); content.addView(title);
        final TextView note = new TextView(getContext());
        note.setText(tr("使用管理员分配的独立采集账号"));
        note.setTextColor(0xff78899c);
        note.setTextSize(13);
        final LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteParams.topMargin = dp(8); noteParams.bottomMargin = dp(20);
        content.addView(note, noteParams);

        final EditText user = loginInput(tr("采集账号"), false);
        final EditText secret = loginInput(tr("登录密码"), true);
        content.addView(user, new LinearLayout.LayoutParams(-1, dp(50)));
        final LinearLayout.LayoutParams secretParams = new LinearLayout.LayoutParams(-1, dp(50));
        secretParams.topMargin = dp(12);
        content.addView(secret, secretParams);

        final TextView error = new TextView(getContext());
        error.setTextColor(0xffd45454); error.setTextSize(12); error.setVisibility(View.GONE);
        final LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(-1, -2);
        errorParams.topMargin = dp(10); content.addView(error, errorParams);

        final LinearLayout actions = new LinearLayout(getContext());
        final Button cancel = button(tr("暂不登录"), v -> {
            if (loginDialog != null) loginDialog.dismiss();
        });
        cancel.setBackground(round(0xfff1f4f8, 22)); cancel.setTextColor(0xff63768d);
        final Button submit = button(tr("登录"), null);
        submit.setBackground(round(0xff1268e5, 22)); submit.setTextColor(0xffffffff);
        submit.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(46), 1));
        final LinearLayout.LayoutParams submitParams =
                new LinearLayout.LayoutParams(0, dp(46), 1);
        submitParams.leftMargin = dp(12); actions.addView(submit, submitParams);
        final LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = dp(22); content.addView(actions, actionParams);

        final ScrollView scroll = new ScrollView(getContext()); scroll.setFillViewport(true);
        scroll.addView(content);
        final AlertDialog dialog = CollectionUi.sheetBuilder(getContext())
                .setView(scroll).create(); loginDialog = dialog;
        dialog.setOnDismissListener(ignored -> { loginShowing = false; loginDialog = null; });
        // Checks that both fields are filled, passes the credentials to the client, then verifies
        // them by loading options on the worker thread; success remembers the server, dismisses
        // the dialog and reloads options. Results are dropped if the page was destroyed or this
        // dialog is no longer the current one.
        submit.setOnClickListener(view -> {
            if (user.getText().toString().trim().isEmpty()) { user.setError(tr("请输入采集账号")); return; }
            if (secret.getText().length() == 0) { secret.setError(tr("请输入密码")); return; }
            CollectionClient.authenticate(server, user.getText().toString().trim(),
                    secret.getText().toString());
            submit.setEnabled(false); submit.setText(tr("登录中…")); error.setVisibility(View.GONE);
            worker.execute(() -> {
                try {
                    CollectionClient.options(getContext(), server);
                    CollectionClient.remember(server); main.post(() -> {
                        if (disposed || loginDialog != dialog) return;
                        accountVerified = true; updateAccountIcon();
                        dialog.dismiss(); loadOptions();
                    });
                } catch (Exception loginError) {
                    main.post(() -> {
                        if (disposed || loginDialog != dialog) return;
                        updateAccountIcon();
                        submit.setEnabled(true); submit.setText(tr("登录"));
                        error.setVisibility(View.VISIBLE);
                        // An authentication failure and any other failure show different messages;
                        // the entered text stays for another attempt.
                        error.setText(loginError instanceof CollectionClient.AuthenticationRequired
                                ? tr("账号或密码不正确，或账号已停用") : tr("暂时无法连接，请稍后重试"));
                    });
                }
            });
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(
                    android.R.color.transparent);
            CollectionUi.bottomSheet(dialog, -2);
            dialog.getWindow().setDimAmount(0.28f);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Password fields are masked; the account field uses the visible-password variation.
     */
    @androidx.annotation.NonNull
    private EditText loginInput(@androidx.annotation.NonNull String hint, boolean password) {
        final EditText input = new EditText(getContext());
        input.setSingleLine(true); input.setTextSize(15); input.setTextColor(0xff25364a);
        input.setHintTextColor(0xff95a1b0); input.setHint(hint);
        input.setPadding(dp(16), 0, dp(16), 0);
        input.setBackground(round(0xfff3f6fa, 14));
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
        return input;
    }

    /**
     * Clearing categoryValues makes the next spinner tap call loadOptions again.
     */
    private void showOptionsUnavailable() {
        updateAccountIcon(); optionsLoading = false; categoryValues.clear();
        category.setAdapter(optionAdapter(Collections.singletonList(tr("加载失败，点击重试"))));
    }

    /**
     * Stores a reviewed road on the device, then queues it for upload. Fewer than two points or
     * raw samples keeps the draft and stops, and an empty name gets a time-based default. The body
     * is built before saving is set, so a payload error leaves saving false.
     */
    private void saveRoadLocally() {
        if (saving) return;
        if (points.size() < 2 || raw.size() < 2) {
            status.setText(tr("至少需要两个有效GPS样本，当前草稿已保留")); writeDraft(); return;
        }
        if (multilingualName.empty()) {
            name.setText(tr("线路 ") + new SimpleDateFormat("MM-dd HH:mm",
                    Locale.CHINA).format(new Date()));
        }
        try {
            final JSONObject body = payload();
            saving = true; writeDraft(); updateActions();
            fileWorker.execute(() -> {
                try {
                    new LocalRoadRecordings(getContext()).save(body);
                    // A failed enqueue is only logged; the local copy already exists, so the save
                    // still counts as done.
                    try { RoadUploadQueue.enqueue(getContext(), server, body); }
                    catch (Exception uploadError) {
                        Log.w("RoadUpload",
                                "Local recording retained; upload needs review",
                                uploadError);
                    }
                    main.post(() -> {
                        if (disposed) return;
                        saving = false; submitted = true;
                        // The pending flush is cancelled before deleting so it cannot rewrite the
                        // draft, and submitted blocks any later writeDraft.
                        main.removeCallbacks(flushDraft); draftDirty = false; draft.delete();
                        Toast.makeText(getContext(),
                                tr("线路已保存在手机") + " · "
                                        + RoadUploadQueue.label(getContext(), body.optString("requestId")),
                                Toast.LENGTH_LONG).show();
                        listener.onClose();
                    });
                } catch (Exception error) {
                    main.post(() -> {
                        if (disposed) return; saving = false;
                        status.setText(tr("本机保存失败，草稿仍保留：") + SdkUiText.error(getContext(), error));
                        updateActions();
                    });
                }
            });
        } catch (Exception error) {
            status.setText(tr("请检查线路内容：") + SdkUiText.error(getContext(), error));
        }
    }

    /**
     * Reads the saved recordings on the file thread and lists each with its name, queue label and
     * any recorded gap; choosing one loads it into the workspace.
     */
    private void showLocalRoads() {
        if (saving || recording) return;
        fileWorker.execute(() -> {
            try {
                final List<JSONObject> values = new LocalRoadRecordings(getContext()).list();
                main.post(() -> {
                    if (disposed) return;
                    if (values.isEmpty()) {
                        Toast.makeText(getContext(), tr("还没有保存在手机中的线路"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    final String[] names = new String[values.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = values.get(i).optString("name", tr("未命名线路")) + " · "
                                + RoadUploadQueue.label(getContext(), values.get(i).optString("requestId"))
                                + (values.get(i).optLong("recordingGapSeconds", 0) > 0
                                ? tr("（此前缺失 ") + values.get(i).optLong("recordingGapSeconds") + tr(" 秒）") : "");
                    }
                    workspaceDialogs.add(CollectionUi.sheetBuilder(getContext())
                            .setTitle(tr("已录线路 · 保存在此手机")).setItems(names, (dialog, which) -> {
                                // Opening writes the chosen recording over the draft file, with
                                // any frozen queued submission injected as pendingSubmission, and
                                // reads it back through restoreDraft. The lists and flags are
                                // cleared first because restoreDraft appends points and samples
                                // and leaves picked unchanged when the file has none.
                                final Runnable open = () -> {
                                    main.removeCallbacks(flushDraft);
                                    draftDirty = false;
                                    final JSONObject queued = RoadUploadQueue.frozen(getContext(),
                                            values.get(which).optString("requestId"));
                                    try {
                                        if (queued != null) {
                                            values.get(which).put("pendingSubmission", queued);
                                        } else {
                                            values.get(which).remove("pendingSubmission");
                                        }
                                    } catch (JSONException ignored) {
                                    }
                                    draft.write(values.get(which).toString()
                                            .getBytes(StandardCharsets.UTF_8));
                                    points.clear(); raw.clear(); stableFixes.clear(); picked = null;
                                    lastAccepted = null; pendingSubmission = null;
                                    recording = false; review = false;
                                    restoreDraft(); render(); updateActions(); fit();
                                    // After a successful restore requestId holds the opened
                                    // recording's id, so the queue's last error for it is shown.
                                    final String error = RoadUploadQueue.error(getContext(), requestId);
                                    if (!error.isEmpty()) {
                                        status.setText(RoadUploadQueue.label(getContext(), requestId)
                                                + " · " + error);
                                    }
                                    if (CollectionClient.hasSession(server)) loadOptions();
                                };
                                // If a trace is open, replacing it needs confirmation.
                                if (!points.isEmpty()) {
                                    workspaceDialogs.add(CollectionUi.sheetBuilder(getContext())
                                            .setTitle(tr("打开已录线路？"))
                                            .setMessage(tr("打开后将替换当前编辑草稿。未保存的轨迹请先保存到手机。"))
                                            .setNegativeButton(tr("返回保存"), null)
                                            .setPositiveButton(tr("打开"),
                                                    (confirmDialog, ignored) -> open.run())
                                            .show());
                                } else {
                                    open.run();
                                }
                            }).setNegativeButton(tr("关闭"), null).show());
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!disposed) status.setText(tr("无法读取已录线路：") + SdkUiText.error(getContext(), error));
                });
            }
        });
    }

    /**
     * Builds the submission once, freezes it in pendingSubmission, then sends it on the worker
     * thread; later retries reuse the frozen body. Errors before sending are reported by the outer
     * catch with saving still false.
     */
    private void save() {
        if (saving || checkingSubmission || photosBusy()) return;
        try {
            // Without a pending body, point modes need a confirmed picked position and ROAD needs
            // a finished recording.
            if (pendingSubmission == null
                    && ((mode == Mode.POI && (!confirmed || picked == null))
                    || (mode == Mode.BUILDING && (!confirmed || picked == null))
                    || (mode == Mode.ROAD && !review))) {
                throw new IllegalArgumentException(tr("请先确认采集结果"));
            }
            if (pendingSubmission == null) {
                final JSONObject body = payload();
                // Roads need a speed of 5 to 120 km/h; buildings need levels of 1 to 200 when
                // given.
                if (mode == Mode.ROAD && (body.optInt("speedKph") < 5
                        || body.optInt("speedKph") > 120)) {
                    throw new IllegalArgumentException(tr("速度应为 5 至 120 公里/小时"));
                }
                if (mode == Mode.BUILDING && !body.isNull("levels")
                        && (body.optInt("levels") < 1 || body.optInt("levels") > 200)) {
                    throw new IllegalArgumentException(tr("楼层应为 1 至 200，或留空"));
                }
                body.put("confirmed", true);
                body.put("kind", mode == Mode.POI ? "poi"
                        : mode == Mode.BUILDING ? "building" : "road");
                body.put("category", selectedCategory());
                // For roads roadClass comes from the payload's selectedCategory, which is
                // "footway" for walking whatever the spinner shows.
                body.put("roadClass", mode == Mode.ROAD ? body.optString("selectedCategory") : selectedCategory());
                // Outline buildings send the checked ring, point modes a single point, and roads
                // the smoothed trace.
                List<ZallenoLatLng> shape = mode == Mode.BUILDING && !"POINT".equals(buildingDrawMode) ? buildingOutline()
                        : mode == Mode.POI || mode == Mode.BUILDING ? Collections.singletonList(picked)
                        : CollectionGeometry.smooth(points);
                // A roundabout must end within 15 m of its start and have at least four points;
                // the last point is snapped onto the first to close the ring, the ring without the
                // repeated point goes through the outline check, and one-way is forced.
                if (mode == Mode.ROAD && "roundabout".equals(selectedCategory())) {
                    if (OfflineRouter.distanceMeters(shape.get(0), shape.get(shape.size() - 1)) > 15) {
                        throw new IllegalArgumentException(
                                tr("环岛需沿环线录制一圈，回到起点附近再结束"));
                    }
                    if (shape.size() < 4) {
                        throw new IllegalArgumentException(tr("环岛轮廓点不足，请完整录制一圈"));
                    }
                    shape.set(shape.size() - 1, shape.get(0));
                    CollectionGeometry.buildingOutline(shape.subList(0, shape.size() - 1));
                    body.put("oneWay", true);
                }
                body.put("buildingClass", selectedCategory());
                body.put("points", coordinates(shape));
                body.put("fixes", samples(stableFixes));
                body.put("samples", samples(raw));
                // From here on retries send this object rather than re-reading the form.
                pendingSubmission = body;
            }
            // ROAD passes the body through the upload queue, whose returned object replaces
            // pendingSubmission.
            if (mode == Mode.ROAD) {
                pendingSubmission = RoadUploadQueue.claim(getContext(), server, pendingSubmission);
            }
            final JSONObject body = pendingSubmission;
            // Local photo paths and sheet state belong to the draft only.
            body.remove("localPhotos");
            body.remove("sheetExpanded");
            // Photos and requestId are captured on the main thread so the worker uses consistent
            // values.
            final JSONArray pendingPhotos =
                    photosView == null ? new JSONArray() : photosView.snapshot();
            final String pendingRequestId = requestId;
            saving = true; writeDraft(); updateActions();
            worker.execute(() -> {
                // Stays false until the request is about to go out; a failure before then, such as
                // a photo upload error, means the server never saw this body.
                boolean submissionSent = false;
                try {
                    // Photos upload only when the body has no photos entry yet. A retry after a
                    // failed request therefore reuses the uploaded references. They are added to
                    // pendingSubmission on the main thread before the draft is rewritten, and the
                    // request sends a copy that carries them.
                    JSONObject sent = body;
                    if (pendingPhotos.length() > 0 && !body.has("photos")) {
                        final Object uploaded = CollectionPhotoDraft.upload(getContext(),
                                server, pendingRequestId, pendingPhotos);
                        sent = new JSONObject(body.toString()).put("photos", uploaded);
                        main.post(() -> {
                            try { body.put("photos", uploaded); } catch (JSONException ignored) { }
                            if (!disposed) writeDraft();
                        });
                    }
                    submissionSent = true;
                    final JSONObject response = CollectionClient.request(server, "", sent);
                    if (mode == Mode.ROAD) {
                        RoadUploadQueue.acknowledge(getContext(), sent, response);
                    }
                    // On success the pending flush is cancelled and the draft deleted; a page that
                    // is closing or destroyed skips this, so the draft written before closing
                    // stays on disk.
                    main.post(() -> { if (disposed || leaving) return; saving = false; submitted = true;
                        main.removeCallbacks(flushDraft); draftDirty = false; draft.delete();
                        if (photosView != null) photosView.clearAfterSaved();
                        listener.onSaved(body, response); });
                } catch (Exception error) {
                    // Unsent bodies and rejections that allow editing drop pendingSubmission, so
                    // the next save rebuilds from the form; any other failure keeps it so a retry
                    // sends the same request id. Rejections that allow editing also release the
                    // uploaded photo references while still on the worker thread.
                    final boolean releaseUnsentPhotos = !submissionSent;
                    if (error instanceof CollectionClient.RejectedSubmission
                            && ((CollectionClient.RejectedSubmission) error).allowsDraftEditing()) {
                        CollectionPhotoDraft.forgetUploads(getContext(), server,
                                pendingRequestId, pendingPhotos);
                    }
                    main.post(() -> { if (disposed || leaving) return; saving = false;
                        if (releaseUnsentPhotos || error instanceof CollectionClient.RejectedSubmission
                                && ((CollectionClient.RejectedSubmission) error).allowsDraftEditing()) {
                            pendingSubmission = null;
                        }
                        // Point modes reopen the full form so the message and the retry button are
                        // visible.
                        if (pointCollection()) {
                            sheetExpanded = true;
                            selectionSheet = true;
                        }
                        status.setText(tr("保存未完成，草稿已保留。")
                                + (error instanceof CollectionClient.AuthenticationRequired
                                ? tr("请重新登录Sukha 账号") : SdkUiText.error(getContext(), error))
                                + (pendingSubmission != null && pointCollection()
                                ? "\n" + tr("可重试保存，或点继续编辑核对后修改。") : ""));
                        writeDraft(); updateActions();
                        if (error instanceof CollectionClient.AuthenticationRequired) showCollectionLogin(); });
                }
            });
        } catch (Exception error) {
            saving = false; updateActions(); status.setText(tr("请检查采集数据：") + SdkUiText.error(getContext(), error));
        }
    }

    /**
     * For a pending point submission, asks the server for a receipt with the same requestId. A
     * matching receipt completes the save as if it had just succeeded; a 404 rejection means it
     * never arrived, so the draft becomes editable again; anything else keeps the pending body.
     * Results are ignored if pendingSubmission changed meanwhile.
     */
    private void recoverSubmission() {
        if (!pointCollection() || saving || checkingSubmission || pendingSubmission == null) return;
        final JSONObject submission = pendingSubmission;
        checkingSubmission = true;
        status.setText(tr("正在核对保存结果…"));
        updateActions();
        worker.execute(() -> {
            try {
                final JSONObject receipt = CollectionClient.request(server,
                        "/mine/" + Uri.encode(submission.getString("requestId")), null);
                // A receipt for a different id is treated as a failure rather than success.
                if (!submission.getString("requestId").equals(receipt.optString("requestId"))) {
                    throw new IOException(tr("采集回执不匹配，请重试核对"));
                }
                main.post(() -> {
                    if (disposed || leaving || pendingSubmission != submission) return;
                    checkingSubmission = false;
                    saving = false;
                    submitted = true;
                    main.removeCallbacks(flushDraft);
                    draftDirty = false;
                    draft.delete();
                    if (photosView != null) photosView.clearAfterSaved();
                    Toast.makeText(getContext(), tr("上次提交已保存，可在我的采集记录中修改。"),
                            Toast.LENGTH_LONG).show();
                    listener.onSaved();
                });
            } catch (Exception error) {
                final boolean rejected = error instanceof CollectionClient.RejectedSubmission
                        && ((CollectionClient.RejectedSubmission) error).status == 404;
                main.post(() -> {
                    if (disposed || leaving || pendingSubmission != submission) return;
                    checkingSubmission = false;
                    saving = false;
                    if (rejected) {
                        pendingSubmission = null;
                        status.setText(tr("草稿已恢复，可继续修改后保存。"));
                    } else {
                        status.setText(tr("暂时无法核对，请重试保存或返回；草稿已保留。"));
                        if (error instanceof CollectionClient.AuthenticationRequired) showCollectionLogin();
                    }
                    writeDraft();
                    updateActions();
                });
            }
        });
    }

    /**
     * Returns the value at the spinner position, "" for the placeholder, and restoredCategory when
     * there are no options or no selection.
     */
    @androidx.annotation.Nullable
    private String selectedCategory() {
        final int position = category.getSelectedItemPosition();
        return position >= 0 && position < categoryValues.size()
                ? categoryValues.get(position) : restoredCategory;
    }

    public void registerRecentIcon(
            @androidx.annotation.NonNull String category,
            @androidx.annotation.NonNull Bitmap icon) {
        recentLabels.registerIcon(category, icon);
    }

    /**
     * In POI mode features whose captureKind is "poi" are removed before display; other modes show
     * every feature, and a collection without a feature list passes through unfiltered.
     */
    public void showRecentCollections(@androidx.annotation.NonNull FeatureCollection collections) {
        if (mode == Mode.POI && collections.features() != null) {
            collections = FeatureCollection.fromFeatures(collections.features().stream()
                    .filter(f -> !"poi".equals(f.getStringProperty("captureKind")))
                    .collect(Collectors.toList()));
        }
        recentLabels.update(collections);
    }

    /**
     * Taps within 0.1 m of the previous corner are ignored. A rectangle keeps its first corner and
     * replaces the second, so a third tap moves the opposite corner. At 500 corners further taps
     * are refused, and picked always follows the first corner.
     */
    private void addBuildingPoint(@androidx.annotation.NonNull ZallenoLatLng selected) {
        if (saving || pendingSubmission != null) return;
        if (!points.isEmpty()
                && OfflineRouter.distanceMeters(points.get(points.size() - 1), selected) < 0.1) {
            return;
        }
        if ("RECTANGLE".equals(buildingDrawMode) && points.size() == 2) {
            points.remove(1);
        }
        if (points.size() >= 500) {
            if (buildingHint != null) buildingHint.setText(tr("建筑轮廓需要 3 至 500 个节点"));
            return;
        }
        points.add(selected);
        picked = points.get(0);
        confirmed = false;
        manual = true;
        locateRequested = false;
        render();
        updateActions();
        persist();
    }

    /**
     * Removes the last corner and returns to drawing with the sheet hidden; picked follows the new
     * first corner or becomes null.
     */
    private void undoBuildingPoint() {
        if (saving || pendingSubmission != null || points.isEmpty()
                || "POINT".equals(buildingDrawMode)) {
            return;
        }
        points.remove(points.size() - 1);
        picked = points.isEmpty() ? null : points.get(0);
        confirmed = false;
        manual = true;
        drawingBuilding = true;
        locateRequested = false;
        setSelectionSheet(false);
        render();
        updateActions();
        persist();
    }

    /**
     * Throws in POINT mode. A rectangle from two opposite corners is expanded from their latitudes
     * and longitudes: (10, 20) and (11, 21) give (10, 20), (10, 21), (11, 21), (11, 20). The
     * result goes through CollectionGeometry.buildingOutline, and callers catch
     * IllegalArgumentException from either step.
     */
    @androidx.annotation.NonNull
    private List<ZallenoLatLng> buildingOutline() {
        if ("POINT".equals(buildingDrawMode)) {
            throw new IllegalArgumentException(tr("请先选择画建筑"));
        }
        List<ZallenoLatLng> shape = new ArrayList<>(points);
        if ("RECTANGLE".equals(buildingDrawMode)) {
            if (points.size() != 2) {
                throw new IllegalArgumentException(tr("请点击矩形的两个对角"));
            }
            final ZallenoLatLng first = points.get(0);
            final ZallenoLatLng second = points.get(1);
            shape = Arrays.asList(first,
                    new ZallenoLatLng(first.getLatitude(), second.getLongitude()),
                    second,
                    new ZallenoLatLng(second.getLatitude(), first.getLongitude()));
        }
        return CollectionGeometry.buildingOutline(shape);
    }

    /**
     * Rebuilds every page source from state: the building hint, trace or outline, markers, area
     * fill, edit marker and live dot. Before ready only the hint updates.
     */
    private void render() {
        if (buildingHint != null) {
            buildingHint.setVisibility(drawingBuilding ? View.VISIBLE : View.GONE);
            buildingHint.setText(tr("已选 ") + points.size() + tr(" 个轮廓节点") + " · "
                    + tr("RECTANGLE".equals(buildingDrawMode) ? "点击两个对角" : "依次点击建筑拐角"));
        }
        if (!ready || map == null || map.getStyle() == null) return;
        // Roads draw the smoothed trace; other modes draw the points as tapped.
        List<ZallenoLatLng> selected = mode == Mode.ROAD ? CollectionGeometry.smooth(points)
                : new ArrayList<>(points);
        final List<Feature> areas = new ArrayList<>();
        if (mode == Mode.BUILDING && !"POINT".equals(buildingDrawMode)) {
            // A valid outline replaces the raw points for both the line and the area fill.
            try {
                selected = buildingOutline();
                final List<Point> ring = new ArrayList<>();
                for (final ZallenoLatLng value : selected) {
                    ring.add(Point.fromLngLat(value.getLongitude(), value.getLatitude()));
                }
                areas.add(Feature.fromGeometry(Polygon.fromLngLats(Collections.singletonList(ring))));
            } catch (IllegalArgumentException ignored) {
                // Invalid corners remain visible as vertices until the user fixes them.
            }
        }
        final List<Feature> trace = new ArrayList<>(), markers = new ArrayList<>();
        final List<Point> geometry = new ArrayList<>();
        for (final ZallenoLatLng value : selected) geometry.add(Point.fromLngLat(value.getLongitude(), value.getLatitude()));
        if (geometry.size() >= 2) trace.add(Feature.fromGeometry(LineString.fromLngLats(geometry)));
        // Outline buildings mark every corner, point modes the picked position, PLAN every route
        // point, roads the first and last trace points, or the picked start when there is no trace
        // yet.
        if (mode == Mode.BUILDING && !points.isEmpty()) {
            for (final ZallenoLatLng value : points) markers.add(feature(value));
        } else if ((mode == Mode.POI || mode == Mode.BUILDING) && picked != null) markers.add(feature(picked));
        else if (mode == Mode.PLAN) for (final ZallenoLatLng value : points) markers.add(feature(value));
        else if (!points.isEmpty()) { markers.add(feature(points.get(0))); markers.add(feature(points.get(points.size() - 1))); }
        else if (picked != null) markers.add(feature(picked));
        source("collection-trace", trace); source("collection-points", markers);
        // Outline drawing restyles the shared marker layer as small white vertices with a blue
        // ring; other modes use red markers, smaller in PLAN.
        final boolean drawMarkers = mode == Mode.BUILDING && !"POINT".equals(buildingDrawMode);
        final CircleLayer pickedLayer =
                (CircleLayer) map.getStyle().getLayer("collection-picked");
        pickedLayer.setProperties(
                PropertyFactory.circleRadius(
                        drawMarkers ? 3.5f : mode == Mode.PLAN ? 4f : 6f),
                PropertyFactory.circleColor(
                        drawMarkers ? "#ffffff" : "#f15b56"),
                PropertyFactory.circleStrokeColor(
                        drawMarkers ? "#1268e5" : "#ffffff"),
                PropertyFactory.circleStrokeWidth(drawMarkers ? 1.25f : 1.5f));
        source("collection-area", areas);
        // While drawing an outline, the last corner gets an extra highlight showing what undo
        // removes.
        source("collection-edit", drawMarkers && drawingBuilding && !points.isEmpty()
                ? Collections.singletonList(feature(points.get(points.size() - 1)))
                : Collections.emptyList());
        renderLivePosition();
    }

    /**
     * Updates only the live dot, clearing it while there is no accurate reading yet.
     */
    private void renderLivePosition() {
        if (!ready || map == null || map.getStyle() == null) return;
        source("collection-live", current == null ? Collections.emptyList()
                : Collections.singletonList(feature(current)));
    }

    /**
     * A missing source is skipped instead of failing.
     */
    private void source(@androidx.annotation.NonNull String id,
                        @androidx.annotation.NonNull List<Feature> features) {
        final GeoJsonSource source = (GeoJsonSource) map.getStyle().getSourceAs(id);
        if (source != null) source.setGeoJson(FeatureCollection.fromFeatures(features));
    }

    @androidx.annotation.NonNull
    private Feature feature(@androidx.annotation.NonNull ZallenoLatLng point) {
        return Feature.fromGeometry(Point.fromLngLat(
                point.getLongitude(), point.getLatitude()));
    }

    /**
     * Moves a tilted following camera at most once per 450 ms. The bearing turns 42% of the way
     * toward the reading's heading along the shorter side: from 350° toward 10°, delta = ((10 -
     * 350 + 540) % 360) - 180 = 20, giving 358.4°. Zoom eases 25% toward 19 minus speed/12, at
     * most 2.2 lower: at 12 m/s the target is 18, so from 19 the next zoom is 18.75.
     */
    private void followRecording(@androidx.annotation.Nullable ZallenoLocationSample sample) {
        if (!recording || map == null || sample == null) return;
        final long now = SystemClock.uptimeMillis();
        if (now - lastCameraUpdate < 450) return;
        lastCameraUpdate = now;
        final double speed = Math.max(0, sample.getSpeedMetersPerSecond());
        if (!Double.isFinite(recordingBearing)) {
            recordingBearing = map.getCameraPosition().bearing;
        }
        // Only moving fixes turn the camera; slow fixes keep the last bearing.
        if (speed >= 1.2) {
            final double delta = ((sample.getBearingDegrees() - recordingBearing + 540) % 360) - 180;
            recordingBearing = (recordingBearing + delta * 0.42 + 360) % 360;
        }
        // Zoom out gradually as speed rises.
        final double targetZoom = 19 - Math.min(2.2, speed / 12);
        recordingZoom = Double.isFinite(recordingZoom)
                ? recordingZoom + (targetZoom - recordingZoom) * 0.25 : targetZoom;

        // Reserve the bottom panel's height and push the focus point down by
        // about a quarter of the remaining map height.
        final int bottomReserve = bottomPanel.getHeight() + dp(20);
        final int topReserve = dp(70);
        final int usableHeight = Math.max(0, mapView.getHeight() - bottomReserve - topReserve);
        map.setPadding(dp(16), topReserve + Math.round(usableHeight * 0.24f),
                dp(16), bottomReserve);
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(sample.getLocation().getLatitude(), sample.getLocation().getLongitude()))
                .bearing(recordingBearing).zoom(recordingZoom).tilt(50).build()), 420);
    }

    /**
     * Stops running animations, drops the padding and returns tilt and bearing to 0 while keeping
     * target and zoom, then clears the smoothing state so the next recording starts fresh.
     */
    private void resetRecordingCamera() {
        if (map != null) {
            // Back to an upright map without the recording padding.
            map.cancelTransitions();
            map.setPadding(0, 0, 0, 0);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder(map.getCameraPosition())
                            .tilt(0).bearing(0).build()));
        }
        recordingBearing = Double.NaN;
        recordingZoom = Double.NaN;
        lastCameraUpdate = 0;
    }

    /**
     * Outside a recording, animates to the point at zoom 17.
     */
    private void center(@androidx.annotation.NonNull ZallenoLatLng value) {
        if (recording && lastAccepted != null) {
            // While recording, keep the recording camera.
            lastCameraUpdate = 0;
            followRecording(lastAccepted);
            return;
        }
        if (map != null) map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(value.getLatitude(), value.getLongitude()), 17));
    }

    /**
     * Frames all trace points with extra bottom room for the sheet's current height; fewer than
     * two points does nothing.
     */
    private void fit() {
        if (map == null || points.size() < 2) return;
        final List<LatLng> values = new ArrayList<>();
        for (final ZallenoLatLng point : points) values.add(new LatLng(point.getLatitude(), point.getLongitude()));
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().includes(values).build(), dp(35), dp(85), dp(35), bottomPanel.getHeight() + dp(25)));
    }

    /**
     * Sums the distances between consecutive points, so order matters; an empty or one-point list
     * gives 0.
     */
    private static double length(@androidx.annotation.NonNull List<ZallenoLatLng> values) {
        double result = 0;
        for (int i = 1; i < values.size(); i++) {
            result += OfflineRouter.distanceMeters(values.get(i - 1), values.get(i));
        }
        return result;
    }

    /**
     * One snapshot of the form and capture that serves both as the draft and as the base of a
     * submission; draft-only keys such as localPhotos and sheetExpanded are stripped in save(). A
     * provenance error in ROAD is rethrown as JSONException.
     */
    @androidx.annotation.NonNull private JSONObject payload() throws JSONException {
        final JSONObject body = new JSONObject();
        body.put("sheetExpanded",
                sheetExpanded);
        if (photosView != null) {
            body.put("localPhotos", photosView.snapshot());
        }
        body.put("requestId", requestId);
        body.put("name", multilingualName.primaryName());
        body.put("names", multilingualName.names())
                .put("defaultLanguage", multilingualName.primaryLanguage())
                .put("inputLanguage", multilingualName.activeLanguage());
        if (mode == Mode.BUILDING) {
            body.put("buildingDrawMode", buildingDrawMode)
                    .put("drawingBuilding", drawingBuilding);
        }
        if (publicAccess != null) {
            body.put("publicAccessConfirmed", publicAccess.isChecked());
        }
        if (mode == Mode.ROAD) {
            body.put("travelMode", travelMode);
            body.put("uploadServer", server);
            try { body.put("provenance", NavigationTrackRecorder.provenance(getContext(),
                    travelMode.equals("walking") ? "survey-walking" : "survey", raw)); }
            catch (Exception error) { throw new JSONException(SdkUiText.error(getContext(), error)); }
        }
        body.put("oneWay", oneWay.isChecked());
        body.put("isolated", isolated.isChecked());
        // An empty speed field is sent as 30; empty levels become JSON null, which save() treats
        // as not given.
        body.put("speedKph", speed.getText().length() == 0 ? 30 : Integer.parseInt(speed.getText().toString()));
        body.put("levels", levels.getText().length() == 0 ? JSONObject.NULL : Integer.parseInt(levels.getText().toString()));
        body.put("confidential", confidential.isChecked());
        // Walking always sends "footway"; otherwise the selected value, or "residential" for a
        // road and "" for other modes when nothing is chosen.
        body.put("selectedCategory", mode == Mode.ROAD && travelMode.equals("walking")
                ? "footway" : selectedCategory() != null && !selectedCategory().isEmpty()
                ? selectedCategory() : mode == Mode.ROAD ? "residential" : "");
        body.put("manuallyAdjusted", manual); body.put("confirmed", confirmed);
        if (mode == Mode.ROAD && recordingGroupId != null) {
            body.put("recordingGroupId", recordingGroupId)
                    .put("recordingSegment", recordingSegment)
                    .put("recordingGapSeconds", recordingGapSeconds);
        }
        // A live recording is stored as review, so a restored draft opens finished rather than
        // recording.
        body.put("review", review || recording);
        body.put("points", coordinates(points)); body.put("fixes", samples(stableFixes));
        body.put("samples", samples(raw));
        // The frozen submission is nested so a restart can resend or check the same request.
        if (pendingSubmission != null) body.put("pendingSubmission", pendingSubmission);
        if (picked != null) body.put("picked", coordinates(Collections.singletonList(picked)).getJSONObject(0));
        return body;
    }

    /**
     * Latitude/longitude objects in list order.
     */
    @androidx.annotation.NonNull private static JSONArray coordinates(@androidx.annotation.NonNull List<ZallenoLatLng> values) throws JSONException {
        final JSONArray result = new JSONArray();
        for (final ZallenoLatLng point : values) {
            result.put(new JSONObject().put("latitude", point.getLatitude()).put("longitude", point.getLongitude()));
        }
        return result;
    }

    /**
     * Serialises samples for drafts and submissions; speed and bearing accuracy are not written,
     * and mock is written as JSON null when unknown.
     */
    @androidx.annotation.NonNull private static JSONArray samples(@androidx.annotation.NonNull List<ZallenoLocationSample> values) throws JSONException {
        final JSONArray result = new JSONArray();
        for (final ZallenoLocationSample sample : values) result.put(new JSONObject()
                .put("latitude", sample.getLocation().getLatitude())
                .put("longitude", sample.getLocation().getLongitude())
                .put("accuracyMeters", sample.getAccuracyMeters())
                .put("speedMetersPerSecond", sample.getSpeedMetersPerSecond())
                .put("bearingDegrees", sample.getBearingDegrees())
                .put("recordedAtMillis", sample.getRecordedAtMillis())
                .put("mock", sample.getMock() == null
                        ? JSONObject.NULL : sample.getMock()));
        return result;
    }

    /**
     * Inverse of samples(); speed and bearing accuracy come back as NaN, and a null array gives an
     * empty list.
     */
    @androidx.annotation.NonNull private static List<ZallenoLocationSample> readSamples(
            @androidx.annotation.Nullable JSONArray values) throws JSONException {
        final List<ZallenoLocationSample> result = new ArrayList<>();
        if (values == null) return result;
        for (int i = 0; i < values.length(); i++) {
            final JSONObject value = values.getJSONObject(i);
            result.add(new ZallenoLocationSample(new ZallenoLatLng(value.getDouble("latitude"), value.getDouble("longitude")),
                    (float) value.getDouble("accuracyMeters"), (float) value.getDouble("speedMetersPerSecond"),
                    (float) value.getDouble("bearingDegrees"), value.getLong("recordedAtMillis"),
                    Float.NaN, Float.NaN,
                    value.has("mock") && !value.isNull("mock") ? value.getBoolean("mock") : null));
        }
        return result;
    }

    /**
     * Debounces draft writes: the first change schedules a write 500 ms later and changes before
     * it runs are included in that write. Edits at 0, 200 and 450 ms produce one write at 500 ms.
     */
    private void persist() {
        if (draftDirty) return;
        draftDirty = true;
        main.postDelayed(flushDraft, 500);
    }

    /**
     * Writes synchronously on the calling thread; skipped after destroy and after a successful
     * save so the deleted draft is not recreated. Failures are only logged.
     */
    private void writeDraft() {
        if (disposed || submitted) return;
        try {
            draft.write(payload().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            Log.w("ZallenoCollection", "Draft snapshot failed", error);
        }
    }

    /**
     * Reads this mode's draft into the fields. Points and raw samples are appended, so callers
     * that reload must clear them first. A missing file, unreadable JSON or a missing requestId
     * stop it silently, though the group, segment, gap and travel mode read before requestId are
     * already applied by then.
     */
    private void restoreDraft() {
        try {
            final JSONObject body = new JSONObject(new String(draft.readFully(), StandardCharsets.UTF_8));
            recordingGroupId = body.optString("recordingGroupId", null);
            recordingSegment = body.optInt("recordingSegment", 1);
            recordingGapSeconds = body.optLong("recordingGapSeconds", 0);
            // Without a stored travelMode, a "footway" category implies walking.
            travelMode = body.optString("travelMode",
                    "footway".equals(body.optString("selectedCategory"))
                            ? "walking" : "driving");
            requestId = body.getString("requestId");
            if (photosView != null) {
                photosView.restore(body.optJSONArray("localPhotos"));
            }
            // Without a stored value the sheet opens expanded when the capture was confirmed or
            // has a pending submission.
            sheetExpanded = body.optBoolean("sheetExpanded",
                    body.optBoolean("confirmed")
                            || body.has("pendingSubmission"));
            multilingualName.restore(body.optJSONObject("names"),
                    body.optString("defaultLanguage", "zh-CN"),
                    body.optString("inputLanguage", "zh-CN"), body.optString("name"));
            restoredCategory = body.optString("selectedCategory", null);
            pendingSubmission = body.optJSONObject("pendingSubmission");
            if (publicAccess != null) {
                publicAccess.setChecked(body.optBoolean("publicAccessConfirmed"));
            }
            oneWay.setChecked(body.optBoolean("oneWay")); isolated.setChecked(body.optBoolean("isolated"));
            speed.setText(String.valueOf(body.optInt("speedKph", 30)));
            levels.setText(body.isNull("levels") ? "" : body.optString("levels", ""));
            confidential.setChecked(body.optBoolean("confidential"));
            manual = body.optBoolean("manuallyAdjusted"); confirmed = body.optBoolean("confirmed");
            review = body.optBoolean("review");
            final JSONArray saved = body.optJSONArray("points");
            if (saved != null) for (int i = 0; i < saved.length(); i++) {
                final JSONObject point = saved.getJSONObject(i);
                points.add(new ZallenoLatLng(point.getDouble("latitude"), point.getDouble("longitude")));
            }
            final JSONObject savedPicked = body.optJSONObject("picked");
            if (savedPicked != null) picked = new ZallenoLatLng(savedPicked.getDouble("latitude"), savedPicked.getDouble("longitude"));
            buildingDrawMode = body.optString("buildingDrawMode", "POINT");
            drawingBuilding = body.optBoolean("drawingBuilding");
            // A BUILDING draft in POINT mode with stored points becomes one position at their
            // average, so (10, 20) and (12, 22) give (11, 21), and it needs confirming again.
            if (mode == Mode.BUILDING && "POINT".equals(buildingDrawMode) && pendingSubmission == null && !points.isEmpty()) {
                double lat = 0, lon = 0;
                for (final ZallenoLatLng point : points) { lat += point.getLatitude(); lon += point.getLongitude(); }
                picked = new ZallenoLatLng(lat / points.size(), lon / points.size()); points.clear();
                manual = true; confirmed = false;
            }
            stableFixes = readSamples(body.optJSONArray("fixes"));
            raw.addAll(readSamples(body.optJSONArray("samples")));
            status.setText(tr("已恢复上次草稿，请核对地图和填写内容后继续")
                    + (recordingGapSeconds > 0
                    ? tr("\n第") + recordingSegment + tr("段 · 此前缺失 ")
                    + recordingGapSeconds + tr(" 秒，未连接缺口") : ""));
        } catch (Exception unavailable) {
            // No readable draft; start fresh.
        }
    }

    /**
     * Close order: the records page closes first; a point-mode save in flight closes at once after
     * writing the draft, with leaving set so late callbacks skip; any other save or busy photos
     * block; an expanded sheet collapses; a locked recording must be unlocked; a running recording
     * continues in the service. Every path that closes writes the draft first.
     */
    public void requestClose() {
        if (myPage != null) { hideMyPage(); return; }
        if (pointCollection() && (saving || checkingSubmission)) {
            // Keep the snapshot and its request id while the save is still running.
            writeDraft();
            leaving = true;
            listener.onClose();
            return;
        }
        if (saving || photosBusy()) {
            status.setText(tr("正在保存，请稍候")); return;
        }
        if (pointCollection() && sheetExpanded) {
            collapseSelectionSheet();
            return;
        }
        if (recording && recordingLocked) {
            status.setText(tr("向右滑动，解锁操作"));
            return;
        }
        if (recording) {
            // Recording continues in the background service.
            writeDraft();
            Toast.makeText(getContext(), tr("录制在后台继续，可随时返回"), Toast.LENGTH_SHORT).show();
            listener.onClose();
            return;
        }
        writeDraft();
        listener.onClose();
    }

    /**
     * Focus changes whether the keyboard inset counts, so insets are requested again.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (controls != null) post(() -> ViewCompat.requestApplyInsets(this));
    }

    /**
     * Runs once per start; stop() clears the guard so the host can start again.
     */
    public void start() {
        if (!started) {
            mapView.onStart();
            started = true;
        }
    }

    /**
     * Runs once per resume. It re-checks a shared login, refreshes the map layers, resumes the map
     * view, re-locks a running recording, pulls the service state, and starts the page's own
     * location client only while not recording.
     */
    public void resume() {
        if (!resumed) {
            if (CollectionClient.usesCommonLogin() && !accountVerified && mode != Mode.PLAN) {
                // Recheck the shared login state.
                loadOptions();
            }
            if (poiEditing != null) poiEditing.refresh();
            if (buildingInspections != null) buildingInspections.refresh();
            mapView.onResume();
            resumed = true;
            if (recording) recordingLocked = true;
            if (recordingService != null) syncRecording(recordingService);
            if (recordingLocation != null && !recording) recordingLocation.startLocation();
        }
    }

    /**
     * Adopts the service's recording. Updates are ignored after destroy and while paused, and when
     * the service has no recording or an ended, non-resumable one with another id. A different id
     * loads the service metadata as the draft; points, samples and flags are then copied from the
     * service, a finished recording becomes review, and a frozen queued submission becomes
     * pending.
     */
    private void syncRecording(@androidx.annotation.NonNull RoadRecordingService service) {
        if (disposed || !resumed) return;
        if (service.recordingId() == null || (!service.isRecording()
                && !service.canResume()
                && !service.recordingId().equals(requestId))) {
            return;
        }
        // The metadata is written over the draft and restored, then requestId takes the service's
        // id even if restoring failed.
        if (!service.recordingId().equals(requestId)) {
            points.clear(); raw.clear();
            try {
                draft.write(service.metadata().getBytes(StandardCharsets.UTF_8));
                restoreDraft();
            } catch (Exception ignored) { }
            requestId = service.recordingId();
        }
        try {
            final JSONObject metadata = new JSONObject(service.metadata());
            recordingGroupId = metadata.optString("recordingGroupId", null);
            recordingSegment = metadata.optInt("recordingSegment", 1);
            recordingGapSeconds = metadata.optLong("recordingGapSeconds", 0);
        } catch (Exception ignored) { }
        points.clear(); points.addAll(service.points());
        raw.clear(); raw.addAll(service.samples());
        final boolean wasRecording = recording;
        recording = service.isRecording();
        // A recording that started since the last sync is locked; one already running keeps its
        // lock state.
        if (recording && !wasRecording) recordingLocked = true;
        review = !recording;
        if (!recording && !service.canResume()) {
            final JSONObject frozen = RoadUploadQueue.frozen(getContext(), requestId);
            if (frozen != null) pendingSubmission = frozen;
        }
        // The newest service sample becomes the current reading and the anchor for the following
        // camera.
        if (!raw.isEmpty()) {
            latestFix = raw.get(raw.size() - 1); current = latestFix.getLocation();
            lastAccepted = latestFix;
        }
        // While the service records it receives readings itself, so the page's client stops.
        if (recordingLocation != null && recording) recordingLocation.stopLocation();
        status.setText(tr(travelMode.equals("walking") ? "步行线路" : "驾车线路")
                + " · " + Math.round(length(points)) + tr(" 米") + "\n"
                + service.status()
                + (pendingSubmission != null
                ? " · " + RoadUploadQueue.label(getContext(), requestId) : ""));
        if (recording) followRecording(lastAccepted);
        else resetRecordingCamera();
        render(); updateActions(); persist();
    }

    /**
     * Writes the draft and stops the page's location client on every call; the map view pauses
     * only once per resume.
     */
    public void pause() {
        writeDraft();
        if (recordingLocation != null) recordingLocation.stopLocation();
        if (resumed) {
            mapView.onPause();
            resumed = false;
        }
    }

    /**
     * Runs once per start, and destroy() calls it too.
     */
    public void stop() {
        if (started) {
            mapView.onStop();
            started = false;
        }
    }

    /**
     * The photo view and records page are closed even after an earlier destroy; the rest runs
     * once. The draft is written before queued main-thread tasks are removed, and the executors
     * shut down last.
     */
    public void destroy() {
        if (photosView != null) photosView.close();
        if (myPage != null) { myPage.close(); myPage = null; }
        if (disposed) return;
        for (final Dialog dialog : workspaceDialogs) dialog.dismiss();
        if (poiEditing != null) poiEditing.close();
        if (buildingInspections != null) buildingInspections.close();
        writeDraft();
        if (recordingService != null) recordingService.detach(recordingObserver);
        if (recordingBound) {
            getContext().getApplicationContext().unbindService(recordingConnection);
            recordingBound = false;
        }
        if (recordingLocation != null) recordingLocation.stopLocation();
        // Removes every queued main-thread task, including a pending flushDraft; the draft was
        // already written above.
        main.removeCallbacksAndMessages(null);
        if (resumed) {
            mapView.onPause();
            resumed = false;
        }
        stop(); recentLabels.bind(null); mapView.onDestroy(); disposed = true;
        if (loginDialog != null) loginDialog.dismiss();
        if (categoryDialog != null) categoryDialog.dismiss();
        // Tasks already running may still finish and post results, and each posted result checks
        // disposed first.
        worker.shutdown(); fileWorker.shutdown();
    }

    /**
     * Every visible string goes through the SDK's text lookup, with the literal source text as the
     * key.
     */
    @androidx.annotation.NonNull private String tr(@androidx.annotation.NonNull String text) {
        return SdkUiText.text(getContext(), text);
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, dp(16) = 42.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Solid fill with a corner radius given in dp.
     */
    @androidx.annotation.NonNull
    private GradientDrawable round(int color, int radius) {
        final GradientDrawable result = new GradientDrawable();
        result.setColor(color); result.setCornerRadius(dp(radius)); return result;
    }
}
