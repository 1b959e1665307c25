/*
 * Hosts one map view in a plain activity. The SDK is initialised from the activity before the view
 * is built. A load listener records success in a flag and logs failures. Each lifecycle callback
 * the activity overrides is forwarded to the view, so it can start, pause, save and release its
 * rendering along with the page.
 */
package cn.zalleno.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.zalleno.mapsdk.maps.MapView;
import cn.zalleno.mapsdk.maps.ZallenoMapView;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkException;

/** A host app's map screen: initialises the SDK from the manifest and shows its map. */
public class ExampleActivity extends Activity {
    private MapView map;
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the map view is created, so the SDK is already set up from this context when
        // the view is built.
        MapsInitializer.initialize(this);
        map = new ZallenoMapView(this);
        map.setOnMapLoadListener(new MapView.OnMapLoadListener() {
            @Override public void onMapLoaded() { loaded = true; }
            @Override public void onMapLoadError(SdkException error) { Log.e("Example", "Map failed", error); }
        });
        setContentView(map);
        // Forwarded only after the listener is attached, so the view's first load already has a
        // listener to report to.
        map.onCreate(savedInstanceState);
    }

    public MapView getMap() { return map; }

    public boolean isMapLoaded() { return loaded; }

    @Override protected void onStart() { super.onStart(); map.onStart(); }
    @Override protected void onResume() { super.onResume(); map.onResume(); }
    /**
     * Pause and stop reach the view before the superclass, the reverse of the order used for start
     * and resume.
     */
    @Override protected void onPause() { map.onPause(); super.onPause(); }
    @Override protected void onStop() { map.onStop(); super.onStop(); }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        map.onSaveInstanceState(outState);
    }

    @Override protected void onDestroy() { map.onDestroy(); super.onDestroy(); }
}
