package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.maplibre.android.MapLibre;
import org.maplibre.android.exceptions.MapLibreConfigurationException;
import org.maplibre.android.camera.CameraPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MapLibre's native map view, which cannot load its renderer on a JVM. onCreate posts
 * the map's creation on the main looper; ready callbacks then run in registration order, and later
 * ones at once. Idle listeners hear of every change a renderer would draw. Touches become taps,
 * long presses and pans of the map.
 */
public class MapView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final List<OnDidBecomeIdleListener> idleListeners = new ArrayList<>();
    private MapLibreMap map;
    private boolean destroyed;
    private boolean idlePosted;

    public interface OnDidBecomeIdleListener {
        void onDidBecomeIdle();
    }

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!MapLibre.hasInstance()) throw new MapLibreConfigurationException();
    }

    /**
     * The options are ignored here, unlike the real view, which applies settings such as texture
     * mode, logo and attribution from them.
     */
    public MapView(Context context, MapLibreMapOptions options) {
        this(context, (AttributeSet) null);
    }

    /**
     * Pinch zoom, rotation, tilt, double-tap zoom and fling are not recognised here, though the
     * real map handles them by gesture.
     */
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onDown(MotionEvent e) { return true; }

        @Override public boolean onSingleTapConfirmed(MotionEvent e) {
            if (map != null) map.onTap(new PointF(e.getX(), e.getY()));
            return true;
        }

        @Override public void onLongPress(MotionEvent e) {
            if (map != null) map.onLongPress(new PointF(e.getX(), e.getY()));
        }

        @Override public boolean onScroll(MotionEvent first, MotionEvent e, float dx, float dy) {
            if (map != null && map.getUiSettings().isScrollGesturesEnabled()) map.pan(dx, dy);
            return true;
        }
    });

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public void onCreate(Bundle savedInstanceState) {
        CameraPosition saved = savedInstanceState == null ? null
                : savedInstanceState.getParcelable("maplibre_cameraPosition");
        main.post(() -> {
            if (destroyed) return;
            map = new MapLibreMap(this);
            if (saved != null) map.setCameraPosition(saved);
            List<OnMapReadyCallback> ready = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : ready) callback.onMapReady(map);
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (destroyed) return;
        if (map != null) callback.onMapReady(map);
        else pending.add(callback);
    }

    /**
     * These lifecycle calls do nothing in this stub, whereas the real view starts, pauses and
     * stops its renderer and frees memory on onLowMemory.
     */
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) outState.putParcelable("maplibre_cameraPosition", map.getCameraPosition());
    }

    public void onDestroy() {
        destroyed = true;
        pending.clear();
        idleListeners.clear();
        main.removeCallbacksAndMessages(null);
        if (map != null) map.destroy();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void addOnDidBecomeIdleListener(OnDidBecomeIdleListener listener) {
        idleListeners.add(listener);
    }

    public void removeOnDidBecomeIdleListener(OnDidBecomeIdleListener listener) {
        idleListeners.remove(listener);
    }

    /** Coalesces one idle notification after a change a renderer would draw. */
    void invalidateRender() {
        if (idlePosted || destroyed) return;
        idlePosted = true;
        main.post(() -> {
            idlePosted = false;
            if (destroyed) return;
            for (OnDidBecomeIdleListener listener : new ArrayList<>(idleListeners)) listener.onDidBecomeIdle();
        });
    }

    Handler handler() {
        return main;
    }
}
