/*
 * Copies a map configuration into a Bundle and rebuilds one from it, so save and restore must use
 * the same key strings.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.os.Bundle;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoMapConfig;
import cn.zalleno.mapsdk.services.core.CoordinateMode;

public final class MapConfigState {
    private MapConfigState() { }

    /**
     * Stores the initial center as separate latitude and longitude doubles and the coordinate
     * system as its enum name.
     */
    public static Bundle save(ZallenoMapConfig config) {
        var bundle = new Bundle();
        bundle.putString("coordinateSystem", config.getCoordinateSystem().name());
        bundle.putBoolean("controls", config.hasBuiltInControls());
        bundle.putBoolean("hostControlsMapChrome", config.hostControlsMapChrome());
        bundle.putBoolean("silentOfflinePreparation", config.isSilentOfflinePreparation());
        bundle.putBoolean("offlineMap", config.isOfflineMapEnabled());
        bundle.putString("language", config.getLanguage());
        bundle.putString("voiceLanguage", config.getVoiceLanguage());
        bundle.putDouble("latitude", config.getInitialCenter().getLatitude());
        bundle.putDouble("longitude", config.getInitialCenter().getLongitude());
        bundle.putDouble("zoom", config.getInitialZoom());
        bundle.putBoolean("voice", config.isVoiceGuidanceEnabled());
        bundle.putString("server", config.getServerBaseUrl());
        bundle.putString("viewportDisplayVersion", config.getViewportDisplayVersion());
        return bundle;
    }

    /**
     * A null bundle yields the builder's defaults. A missing key either keeps the builder default
     * (where containsKey is checked) or takes the fallback shown: WGS84, silent offline
     * preparation on, offline map and host-controlled chrome off, empty viewport version. The
     * stored system name has to match a CoordinateMode.System constant, or valueOf throws.
     */
    public static ZallenoMapConfig restore(Context context, Bundle bundle) {
        var builder = new ZallenoMapConfig.Builder(context);
        if (bundle == null) return builder.build();
        builder.coordinateSystem(CoordinateMode.System.valueOf(
                bundle.getString("coordinateSystem", "WGS84")));
        if (bundle.containsKey("controls")) {
            builder.builtInControls(bundle.getBoolean("controls"));
        }
        builder.hostControlsMapChrome(bundle.getBoolean("hostControlsMapChrome"));
        builder.silentOfflinePreparation(
                bundle.getBoolean("silentOfflinePreparation", true));
        builder.offlineMap(bundle.getBoolean("offlineMap"));
        // Passed through even when the key is absent, in which case it is null.
        builder.voiceLanguage(bundle.getString("voiceLanguage"));
        if (bundle.containsKey("language")) {
            builder.language(bundle.getString("language"));
        }
        // The center is set only when both halves are present.
        if (bundle.containsKey("latitude") && bundle.containsKey("longitude")) {
            builder.initialCenter(new ZallenoLatLng(
                    bundle.getDouble("latitude"), bundle.getDouble("longitude")));
        }
        if (bundle.containsKey("zoom")) builder.initialZoom(bundle.getDouble("zoom"));
        if (bundle.containsKey("voice")) {
            builder.voiceGuidanceEnabled(bundle.getBoolean("voice"));
        }
        builder.viewportDisplayVersion(bundle.getString("viewportDisplayVersion", ""));
        if (bundle.containsKey("server")) {
            builder.serverBaseUrl(bundle.getString("server"));
        }
        return builder.build();
    }
}
