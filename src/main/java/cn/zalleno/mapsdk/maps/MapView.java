package cn.zalleno.mapsdk.maps;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cn.zalleno.mapsdk.maps.internal.HostTheme;
import cn.zalleno.mapsdk.maps.internal.MapCopyrightView;
import cn.zalleno.mapsdk.maps.internal.MapSurface;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.services.core.CoordinateConverter;
import cn.zalleno.mapsdk.services.core.CoordinateMode;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;
import cn.zalleno.mapsdk.services.map.RouteDetailCorridor;
import cn.zalleno.mapsdk.services.map.ViewportLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;

/**
 * SDK 地图视图。
 * <p><b>生命周期（必须严格转发）：</b>{@link #onCreate(Bundle)} →
 * {@link #onStart()} → {@link #onResume()} → {@link #onPause()} →
 * {@link #onStop()} → {@link #onDestroy()}；后台内存紧张 →
 * {@link #onLowMemory()}；配置变化 → {@link #onConfigurationChanged}。
 */
public class MapView extends FrameLayout {

    /**
     * Receives the wrapper map once the style has loaded; callbacks registered earlier wait in
     * callbacks and run in registration order.
     */
    public interface OnMapReadyCallback {
        void onMapReady(ZallenoMap map);
    }

    /** 地图加载流程回调。 */
    public interface OnMapLoadListener {
        /** 开始向在线服务请求当前视野数据。 */
        default void onLoading() {
        }

        /** 道路骨架已显示。 */
        default void onRoadsLoaded() {
        }

        /** 当前视野完整数据已经就绪并显示。 */
        void onMapLoaded();

        /** 在线数据加载失败。 */
        void onMapLoadError(SdkException error);
    }

    /** MapLibre 内部地图 View。 */
    private final org.maplibre.android.maps.MapView view;
    /**
     * Always present over the map; its language follows the service client and its theme follows
     * the host configuration.
     */
    private final MapCopyrightView copyright;
    /**
     * Null until attachLoader creates one; closed and nulled when auto-load is disabled, the
     * client changes or the view is destroyed.
     */
    private ViewportLoader loader;
    private RouteDetailCorridor detailCorridor;
    private SdkClient onlineClient;
    private boolean online;
    private MapLibreMap engine;
    /**
     * Replaced with a new empty array whenever the client changes or the view is destroyed.
     */
    private JSONArray retainedDetails = new JSONArray();
    private ZallenoMap map;
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private ZallenoMapOptions options;
    private OnMapLoadListener loadListener;
    /**
     * Last geometry object handed to displayData; completion callbacks compare against it by
     * identity to tell whether they are still current.
     */
    private JSONObject lastData;
    private boolean lastComplete;
    /**
     * Generation counter captured as a ticket by displayData; any cancelling operation increments
     * it so a roads frame posted for an older generation is ignored.
     */
    private long dataEpoch;
    private final Handler viewportMain = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so preparations never run concurrently; the factory lowers the
     * thread's priority to background before running each task.
     */
    private final ExecutorService viewportWorker = Executors.newSingleThreadExecutor(r -> new Thread(() -> {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        r.run();
    }, "ZallenoMapPrepare"));
    /**
     * Runs preparations on the worker, delivers results by posting to the main handler, and is
     * given PlaceLabels.Prepared::close as the close action for prepared results.
     */
    private final MapDataWork<PlaceLabels.Prepared> viewportWork = new MapDataWork<>(viewportWorker,
            viewportMain::post,
            PlaceLabels.Prepared::close);
    private boolean created;
    private boolean destroyed;
    private boolean resumed;
    private boolean gestureMotion;
    /**
     * Ends gesture deferral; reposted 120 ms after each gesture camera move, so it fires only once
     * movement pauses.
     */
    private final Runnable settleViewport = () -> deferViewport(false);

    /**
     * Passing the current corridor is a no-op; otherwise current preparation is invalidated and
     * lastData cleared, so the next loader result is prepared from scratch.
     */
    public void setDetailCorridor(RouteDetailCorridor corridor) {
        check();
        if (detailCorridor == corridor) {
            return;
        }
        detailCorridor = corridor;
        dataEpoch++;
        viewportWork.cancel();
        lastData = null;
        if (map != null) {
            map.cancelRegionData();
        }
        if (loader != null) {
            loader.setDetailCorridor(corridor);
        }
    }

    /**
     * True while a user gesture moves the camera: pauses preparation and map data, and defers
     * loader details only when complete region geometry is already shown. Any pending settle run
     * is cancelled either way.
     */
    private void deferViewport(boolean value) {
        gestureMotion = value;
        viewportMain.removeCallbacks(settleViewport);
        viewportWork.pause(value);
        if (map != null) {
            map.deferMapData(value);
        }
        if (loader != null) {
            loader.setDetailsDeferred(value && map != null && map.hasCompleteRegionGeometry());
        }
    }
    /**
     * Ignored unless a gesture started the move. Each call pushes the settle run back; moves at 0,
     * 50 and 100 ms settle at 220 ms if nothing follows.
     */
    private void cameraMotion() {
        if (!gestureMotion) {
            return;
        }
        if (loader != null && map != null && map.hasCompleteRegionGeometry()) {
            loader.setDetailsDeferred(true);
        }
        viewportMain.removeCallbacks(settleViewport);
        viewportMain.postDelayed(settleViewport, 120L);
    }
    /**
     * Re-showing the same object keeps a pending completion (true || false stays true), so a theme
     * refresh after onComplete still reports onMapLoaded; a new object takes its own flag.
     */
    private void displayData(JSONObject data, boolean complete) {
        lastComplete = lastData == data ? lastComplete || complete : complete;
        lastData = data;
        // Captured so the early roads frame can check that no cancel happened in between.
        long ticket = dataEpoch;
        // The early geometry is posted to the main thread and applied only while still resumed, in
        // the same generation, for the latest data and before region labels exist.
        viewportWork.submit(map.prepareRegionData(data, viewportWorker, json ->
                viewportMain.post(() -> {
                    if (!destroyed && resumed && dataEpoch == ticket
                            && lastData == data && map != null
                            && !map.hasRegionLabels()) {
                        // onRoadsLoaded fires only for the frame that creates the first region
                        // frame, not on later updates.
                        boolean first = !map.hasRegionFrame();
                        map.applyInitialRegionGeometry(json, complete);
                        if (first && loadListener != null) {
                            loadListener.onRoadsLoaded();
                        }
                    }
                })), geometry -> map.applyRegionData(geometry, () -> {
            if (lastData == data && lastComplete) {
                lastComplete = false;
                if (loadListener != null) {
                    loadListener.onMapLoaded();
                }
            }
        }, () -> {
            if (lastData == data) {
                displayData(data, complete);
            }
        }), error -> {
            if (loadListener != null) {
                loadListener.onMapLoadError(new SdkException(
                        2005, "INVALID_RESPONSE",
                        error.getMessage(), ""));
            }
        });
    }

    /** 注册地图加载流程监听。 */
    public void setOnMapLoadListener(OnMapLoadListener listener) {
        check();
        loadListener = listener;
    }

    /** 为当前 MapView 显式设置服务凭据方案；不调用时使用初始化器中的默认方案。 */
    public void setServiceClient(SdkClient client) {
        check();
        dataEpoch++;
        viewportWork.cancel();
        lastData = null;
        if (map != null) {
            map.cancelRegionData();
            map.setMapDataThemeRefresh(null);
        }
        Objects.requireNonNull(client);
        // Example: created with no client (WGS84), then given a client in another system, this
        // throws; the same system is accepted.
        if (created && client.getCoordinateMode().system
                != (onlineClient == null
                ? CoordinateMode.System.WGS84 : onlineClient.getCoordinateMode().system)) {
            throw new IllegalStateException("Set coordinate mode before onCreate");
        }
        if (map != null) {
            map.setCoordinateMode(client.getCoordinateMode());
        }
        // The old loader is closed so attachLoader below builds a new one bound to the new client.
        if (loader != null) {
            loader.close();
            loader = null;
        }
        retainedDetails = new JSONArray();
        if (map != null) {
            // Clears the displayed data with an empty FeatureCollection before the new client's
            // data arrives.
            map.setMapData("{\"type\":\"FeatureCollection\",\"features\":[]}");
        }
        onlineClient = Objects.requireNonNull(client);
        copyright.setLanguage(client.getLanguage());
        if (map != null) {
            map.getUiSettings().setLanguage(client.getLanguage());
        }
        // Setting a client turns automatic loading on even if it was disabled earlier.
        online = true;
        attachLoader();
    }

    /** 关闭或开启自动拉取。 */
    public void setAutoLoadEnabled(boolean enabled) {
        // Disabling drops lastData and the theme-refresh hook along with the loader; enabling
        // rebuilds the loader and shows lastData again.
        check();
        dataEpoch++;
        viewportWork.cancel();
        if (map != null) {
            map.cancelRegionData();
        }
        online = enabled;
        if (!enabled) {
            lastData = null;
            if (map != null) {
                map.setMapDataThemeRefresh(null);
            }
        }
        if (!enabled) {
            if (loader != null) {
                loader.close();
            }
            loader = null;
        } else {
            // Falls back to the initializer's client when none was set explicitly.
            if (onlineClient == null) {
                onlineClient = MapsInitializer.getClient(getContext());
            }
            copyright.setLanguage(onlineClient.getLanguage());
            attachLoader();
            // The cancel above dropped any in-flight preparation, so the last data is prepared
            // again.
            if (map != null && lastData != null && resumed) {
                displayData(lastData, lastComplete);
            }
        }
    }

    /** 设置必需版权字样位置，只允许左下或右下。 */
    public void setCopyrightPosition(int gravity) {
        check();
        // Only these exact values pass; START or END based gravities are distinct constants and
        // are rejected.
        if (gravity != (Gravity.BOTTOM | Gravity.LEFT)
                && gravity != (Gravity.BOTTOM | Gravity.RIGHT)) {
            throw new IllegalArgumentException("Copyright position must be bottom-left or bottom-right");
        }
        LayoutParams params = (LayoutParams) copyright.getLayoutParams();
        params.gravity = gravity;
        copyright.setLayoutParams(params);
    }

    /** 重新请求当前视野数据。 */
    public void refreshMap() {
        // No-op while there is no loader, i.e. auto-load is off or the map is not ready.
        check();
        if (loader != null) {
            loader.refresh();
        }
    }

    /**
     * Needs auto-load on, a ready map and no existing loader, so repeated calls create at most one
     * loader.
     */
    private void attachLoader() {
        if (!online || map == null || loader != null) {
            return;
        }
        loader = new ViewportLoader(getContext(), onlineClient,
                ViewportLoader.Format.REGION, new ViewportLoader.Listener() {
            @Override
            public void onLoading() {
                if (loadListener != null) {
                    loadListener.onLoading();
                }
            }

            @Override
            public void onRoads(JSONObject data) {
                // onRoadsLoaded is reported when the first region frame is applied in displayData.
            }

            @Override
            public void onProgress(JSONObject geometry) {
                displayData(geometry, false);
            }

            @Override
            public void onComplete(JSONObject geometry) {
                displayData(geometry, true);
            }

            @Override
            public void onError(SdkException e) {
                if (loadListener != null) {
                    loadListener.onMapLoadError(e);
                }
            }
        });
        loader.setDetailCorridor(detailCorridor);
        // A theme change re-prepares lastData with complete=false; the same-object rule in
        // displayData keeps an earlier completion pending.
        map.setMapDataThemeRefresh(() -> {
            if (lastData != null && resumed) {
                displayData(lastData, false);
            }
        });
        // A loader created mid-gesture starts with details deferred like the rest of the view.
        loader.setDetailsDeferred(gestureMotion);
        // Started only when resumed; otherwise onResume starts it.
        if (resumed) {
            loader.start();
        }
        requestViewport();
    }

    private void requestViewport() {
        // Needs a loader, a ready engine and a laid-out view with non-zero size.
        if (loader == null || engine == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        LatLngBounds b = engine.getProjection().getVisibleRegion().latLngBounds;
        try {
            // Zoom is truncated, then clamped to 8..22: 5.7 becomes 8, 14.9 becomes 14, 23.2
            // becomes 22.
            loader.load(b.getLonWest(), b.getLatSouth(),
                    b.getLonEast(), b.getLatNorth(),
                    Math.max(8, Math.min(22, (int) engine.getCameraPosition().zoom)));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from load is reported as SdkException 2003
            // INVALID_VIEWPORT instead of propagating.
            if (loadListener != null) {
                loadListener.onMapLoadError(new SdkException(
                        2003, "INVALID_VIEWPORT",
                        e.getMessage(), ""));
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (map != null) {
            map.refreshHostTheme();
        } else {
            copyright.applyTheme(HostTheme.isNight(getContext()));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // Posted so the request runs after layout completes; the destroyed check covers a post
            // that runs after onDestroy.
            post(() -> {
                if (!destroyed) {
                    requestViewport();
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event first reaches the wrapper map, whether or not it takes the drag.
        if (map != null) {
            map.dispatchTouch(ev);
        }
        // ZallenoMap 接管拖动时，向内部地图 View 发送取消事件。
        if (map != null && map.drag(ev)) {
            // The cancel is a copy of the event so the original stays unmodified, and the copy is
            // recycled after dispatch.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            view.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, ZallenoMapOptions options) {
        this(context, (AttributeSet) null);
        // Options are applied only after the style loads, in onCreate.
        this.options = java.util.Objects.requireNonNull(options).copy();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MapLibre is initialised before the surface is created.
        MapLibre.getInstance(context);
        view = new MapSurface(context);
        addView(view, new LayoutParams(-1, -1));
        // Automatic loading is on from construction only when the initializer is already set up;
        // otherwise it stays off until a client is set or auto-load is enabled.
        if (MapsInitializer.isInitialized()) {
            online = true;
            onlineClient = MapsInitializer.getClient(context);
        }
        String language = onlineClient == null
                ? hostLanguage(context) : onlineClient.getLanguage();
        copyright = new MapCopyrightView(context, language);
        // 8 dp margin converted to pixels; at density 2.75 it is 22 px.
        int margin = Math.round(8f * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        params.setMargins(margin, margin, margin, margin);
        addView(copyright, params);
    }

    /** 取宿主当前配置的首选语言标签。 */
    private static String hostLanguage(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = config.getLocales().isEmpty()
                    ? null : config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
        return locale == null ? null : locale.toLanguageTag();
    }

    /**
     * Shared guard for public calls: main thread only, and never after onDestroy.
     */
    private void check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Call on the main thread");
        }
        if (destroyed) {
            throw new IllegalStateException("Map destroyed");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // Saved state must record the same coordinate system as now; a bundle without the key is
        // treated as WGS84.
        check();
        if (created) {
            throw new IllegalStateException("onCreate already called");
        }
        String mode = onlineClient == null
                ? CoordinateMode.System.WGS84.name()
                : onlineClient.getCoordinateMode().system.name();
        if (savedInstanceState != null
                && !mode.equals(savedInstanceState.getString(
                "zalleno.coordinateSystem",
                CoordinateMode.System.WGS84.name()))) {
            throw new IllegalStateException("Saved map uses another coordinate mode");
        }
        created = true;
        view.onCreate(savedInstanceState);
        // Both the map and style callbacks check destroyed, since either may complete after
        // onDestroy.
        view.getMapAsync(nativeMap -> {
            if (destroyed) {
                return;
            }
            nativeMap.setStyle(new Style.Builder().fromJson(STYLE), style -> {
                if (destroyed) {
                    return;
                }
                // engine and map are set only here, so requestViewport and attachLoader do nothing
                // until the style has loaded.
                engine = nativeMap;
                map = new ZallenoMap(nativeMap, view, this, copyright);
                if (onlineClient != null) {
                    map.setCoordinateMode(onlineClient.getCoordinateMode());
                    map.getUiSettings().setLanguage(onlineClient.getLanguage());
                }
                map.setLocationResumed(resumed);
                // Only API gesture moves start deferral; any other move reason clears it.
                nativeMap.addOnCameraMoveStartedListener(reason -> {
                    if (!destroyed) {
                        deferViewport(reason
                                == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE);
                        cameraMotion();
                    }
                });
                nativeMap.addOnCameraMoveListener(this::cameraMotion);
                // Idle ends deferral and requests data for the settled bounds.
                nativeMap.addOnCameraIdleListener(() -> {
                    if (destroyed) {
                        return;
                    }
                    deferViewport(false);
                    requestViewport();
                });
                // The default camera is set only on a fresh create; restored state keeps its saved
                // camera.
                if (savedInstanceState == null) {
                    // 默认初始视野，坐标按当前坐标模式换算。
                    CoordinateMode coordinateMode = onlineClient == null
                            ? new CoordinateMode(CoordinateMode.System.WGS84)
                            : onlineClient.getCoordinateMode();
                    CoordinateConverter.Point point = coordinateMode.fromWgs84(
                            21.67623, 100.02228);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(point.latitude, point.longitude), 15f));
                }
                // The flag tells the options whether state was restored.
                if (options != null) {
                    options.apply(map, savedInstanceState != null);
                }
                attachLoader();
                // Iterates a snapshot after clearing, and stops if a callback destroys the view.
                ArrayList<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
                callbacks.clear();
                for (OnMapReadyCallback callback : ready) {
                    if (destroyed) {
                        return;
                    }
                    callback.onMapReady(map);
                }
            });
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Runs the callback immediately when the map is ready, otherwise queues it for onCreate.
        check();
        Objects.requireNonNull(callback);
        if (map != null) {
            callback.onMapReady(map);
        } else {
            callbacks.add(callback);
        }
    }

    /** 返回已就绪的地图；尚未就绪时返回 null。 */
    public ZallenoMap getMap() {
        check();
        return map;
    }

    public void onStart() {
        check();
        view.onStart();
    }

    /**
     * Restarts the loader and re-requests the viewport; lastData is prepared again because onPause
     * cancelled its preparation.
     */
    public void onResume() {
        check();
        resumed = true;
        view.onResume();
        if (map != null) {
            map.setLocationResumed(true);
        }
        if (loader != null) {
            loader.start();
            requestViewport();
        }
        if (map != null && lastData != null) {
            displayData(lastData, lastComplete);
        }
    }

    public void onPause() {
        // Bumping the epoch makes any posted roads frame stale; gesture deferral is cleared so a
        // pause mid-gesture does not leave data paused.
        check();
        resumed = false;
        dataEpoch++;
        viewportWork.cancel();
        if (map != null) {
            map.cancelRegionData();
        }
        deferViewport(false);
        if (map != null) {
            map.setLocationResumed(false);
        }
        if (loader != null) {
            loader.stop();
        }
        view.onPause();
    }

    public void onStop() {
        check();
        view.onStop();
    }

    public void onSaveInstanceState(Bundle outState) {
        check();
        // Stores the coordinate system name that onCreate checks on restore.
        outState.putString("zalleno.coordinateSystem",
                onlineClient == null
                        ? CoordinateMode.System.WGS84.name()
                        : onlineClient.getCoordinateMode().system.name());
        view.onSaveInstanceState(outState);
    }

    public void onLowMemory() {
        check();
        view.onLowMemory();
    }

    public void onDestroy() {
        // Returns before check so a second call does not throw.
        if (destroyed) {
            return;
        }
        check();
        // Pending work is closed and queued main-thread posts removed before the worker is shut
        // down, so no result is applied during teardown.
        dataEpoch++;
        viewportWork.close();
        viewportMain.removeCallbacksAndMessages(null);
        viewportWorker.shutdownNow();
        if (loader != null) {
            loader.close();
            loader = null;
        }
        retainedDetails = new JSONArray();
        if (map != null) {
            map.destroy();
        }
        // Set after the wrapper is destroyed; callbacks already queued are dropped without being
        // called.
        destroyed = true;
        callbacks.clear();
        view.onDestroy();
        map = null;
    }

    /**
     * Inline style with one empty GeoJSON source that all layers filter by their kind property.
     * Icons and labels take their image names from zallenoIcon and zallenoLabel, and opacity from
     * displayOpacity, defaulting to 1. Label sort key is 100 minus priority (default 40), and
     * lower keys are placed first, so priority 70 (key 30) wins over an unprioritised label (key
     * 60).
     */
    private static final String STYLE = "{\"version\":8,\"sources\":{\"zalleno-data\":{\"type\":\"geojson\",\"maxzoom\":22,\"tolerance\":0,\"data\":{\"type\":\"FeatureCollection\",\"features\":[]}}},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#edf0f2\"}},{\"id\":\"water-fill\",\"type\":\"fill\",\"source\":\"zalleno-data\",\"filter\":[\"all\",[\"==\",\"kind\",\"water\"],[\"==\",\"$type\",\"Polygon\"]],\"paint\":{\"fill-color\":\"#b4dce9\",\"fill-outline-color\":\"#8fc6d9\"}},{\"id\":\"water-line\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"all\",[\"==\",\"kind\",\"water\"],[\"==\",\"$type\",\"LineString\"]],\"paint\":{\"line-color\":\"#8dc9df\",\"line-width\":3}},{\"id\":\"buildings\",\"type\":\"fill\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"building\"],\"paint\":{\"fill-color\":\"#e2e7eb\",\"fill-outline-color\":\"#d8dfe4\"}},{\"id\":\"roads-casing\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"road\"],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\"paint\":{\"line-color\":\"#ccd4da\",\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],12,1.5,15,5.5,18,12]}},{\"id\":\"roads\",\"type\":\"line\",\"source\":\"zalleno-data\",\"filter\":[\"==\",\"kind\",\"road\"],\"layout\":{\"line-cap\":\"round\",\"line-join\":\"round\"},\"paint\":{\"line-color\":[\"match\",[\"get\",\"class\"],\"primary\",\"#ffffff\",\"secondary\",\"#ffffff\",\"#ffffff\"],\"line-width\":[\"interpolate\",[\"linear\"],[\"zoom\"],12,0.8,15,3.5,18,9]}},{\"id\":\"place-icons\",\"type\":\"symbol\",\"source\":\"zalleno-data\",\"filter\":[\"has\",\"zallenoIcon\"],\"layout\":{\"icon-image\":\"{zallenoIcon}\",\"icon-size\":0.8,\"icon-allow-overlap\":false,\"icon-padding\":4},\"paint\":{\"icon-opacity\":[\"coalesce\",[\"get\",\"displayOpacity\"],1]}},{\"id\":\"poi-labels\",\"type\":\"symbol\",\"source\":\"zalleno-data\",\"minzoom\":8,\"filter\":[\"has\",\"zallenoLabel\"],\"layout\":{\"icon-image\":\"{zallenoLabel}\",\"icon-anchor\":\"center\",\"icon-offset\":[0,0],\"icon-padding\":4,\"icon-allow-overlap\":false,\"symbol-sort-key\":[\"-\",100,[\"coalesce\",[\"get\",\"priority\"],40]]},\"paint\":{\"icon-opacity\":[\"coalesce\",[\"get\",\"displayOpacity\"],1]}}]}";
}
