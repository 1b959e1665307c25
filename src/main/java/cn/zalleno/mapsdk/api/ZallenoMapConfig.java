/*
 * Holds the map's startup settings, built once through the nested Builder and read-only
 * afterwards. The constructor copies builder state and also derives some values: languages are
 * normalized, the voice language falls back to the UI language, and a default center is converted
 * from WGS84 into the chosen coordinate system. The server URL comes from Android metadata unless
 * the builder overrides it. Calling build again gives a separate config that reflects the
 * builder's state at that moment.
 */
package cn.zalleno.mapsdk.api;

import android.content.Context;

import cn.zalleno.mapsdk.i18n.SdkLanguage;
import cn.zalleno.mapsdk.services.core.AndroidSdkClient;
import cn.zalleno.mapsdk.services.core.CoordinateConverter;
import cn.zalleno.mapsdk.services.core.CoordinateMode;

import java.util.Objects;

public final class ZallenoMapConfig {
    private final String viewportDisplayVersion;
    private final String serverBaseUrl;

    private ZallenoMapConfig(Builder builder) {
        coordinateSystem = builder.coordinateSystem;
        builtInControls = builder.builtInControls;
        hostControlsMapChrome = builder.hostControlsMapChrome;
        silentOfflinePreparation = builder.silentOfflinePreparation;
        offlineMap = builder.offlineMap;
        // Only the normalized form is stored, so getLanguage never returns the raw builder value.
        language = SdkLanguage.normalize(builder.language);
        // With no voice language set, the UI language is used. For example, with the defaults both
        // become the normalized form of "zh-CN".
        voiceLanguage = SdkLanguage.normalize(builder.voiceLanguage == null ? builder.language : builder.voiceLanguage);
        ZallenoLatLng center = builder.initialCenter;
        // Only the built-in default center is converted. It is given in WGS84, while a center
        // passed to initialCenter is kept exactly as given. Under the default WGS84 system nothing
        // is converted.
        if (!builder.explicitCenter && coordinateSystem != CoordinateMode.System.WGS84) {
            CoordinateConverter.Point point = new CoordinateMode(coordinateSystem).fromWgs84(center.getLatitude(), center.getLongitude());
            center = new ZallenoLatLng(point.latitude, point.longitude);
        }
        initialCenter = center;
        initialZoom = builder.initialZoom;
        voiceGuidanceEnabled = builder.voiceGuidanceEnabled;
        serverBaseUrl = builder.serverBaseUrl;
        viewportDisplayVersion = builder.viewportDisplayVersion;
    }

    private final CoordinateMode.System coordinateSystem;
    private final boolean builtInControls;
    private final boolean hostControlsMapChrome;
    private final boolean silentOfflinePreparation;
    private final boolean offlineMap;
    private final String language;
    private final String voiceLanguage;
    private final ZallenoLatLng initialCenter;
    private final double initialZoom;
    private final boolean voiceGuidanceEnabled;

    public CoordinateMode.System getCoordinateSystem() { return coordinateSystem; }
    public boolean hasBuiltInControls() { return builtInControls; }
    public boolean hostControlsMapChrome() { return hostControlsMapChrome; }
    public boolean isSilentOfflinePreparation() { return silentOfflinePreparation; }
    public boolean isOfflineMapEnabled() { return offlineMap; }
    public String getLanguage() { return language; }
    public String getVoiceLanguage() { return voiceLanguage; }
    /**
     * Derived on each call from the stored voice language through
     * SdkLanguage.effectiveVoiceLanguage; it is not cached.
     */
    public String getEffectiveVoiceLanguage() { return SdkLanguage.effectiveVoiceLanguage(voiceLanguage); }
    public ZallenoLatLng getInitialCenter() { return initialCenter; }
    public double getInitialZoom() { return initialZoom; }
    public boolean isVoiceGuidanceEnabled() { return voiceGuidanceEnabled; }
    public String getViewportDisplayVersion() { return viewportDisplayVersion; }
    public String getServerBaseUrl() { return serverBaseUrl; }

    public static final class Builder {
        /**
         * Reads the service URL through AndroidSdkClient.metadata under the
         * "cn.zalleno.maps.SERVICE_URL" key, with the literal URL passed as the fallback argument;
         * serverBaseUrl(...) can later override it.
         */
        public Builder(Context context) { serverBaseUrl = AndroidSdkClient.metadata(context, "cn.zalleno.maps.SERVICE_URL", "https://maps.example"); }
        private CoordinateMode.System coordinateSystem = CoordinateMode.System.WGS84;
        /**
         * Becomes true only through initialCenter(...), which decides whether the constructor
         * converts the default center.
         */
        private boolean explicitCenter;
        private boolean builtInControls = false;
        private boolean hostControlsMapChrome;
        private boolean silentOfflinePreparation = true;
        private boolean offlineMap = false;
        private String language = "zh-CN";
        private String voiceLanguage = null;
        /**
         * These default coordinates are WGS84 values; the constructor converts them when another
         * coordinate system is chosen.
         */
        private ZallenoLatLng initialCenter = new ZallenoLatLng(21.67623, 100.02228);
        private double initialZoom = 15d;
        private boolean voiceGuidanceEnabled = true;
        private String serverBaseUrl;

        /**
         * The empty string is the default and passes the viewportDisplayVersion check.
         */
        private String viewportDisplayVersion = "";
        /**
         * Null is rejected here, so the constructor can rely on a non-null system.
         */
        public Builder coordinateSystem(CoordinateMode.System value) { coordinateSystem = Objects.requireNonNull(value); return this; }
        public Builder builtInControls(boolean value) { builtInControls = value; return this; }
        public Builder hostControlsMapChrome(boolean value) { hostControlsMapChrome = value; return this; }
        public Builder silentOfflinePreparation(boolean value) { silentOfflinePreparation = value; return this; }
        public Builder offlineMap(boolean value) { offlineMap = value; return this; }
        public Builder voiceLanguage(String value) { voiceLanguage = value; return this; }
        public Builder language(String value) { language = value; return this; }
        /**
         * Marking the center as explicit stops the constructor from converting it.
         */
        public Builder initialCenter(ZallenoLatLng value) { initialCenter = Objects.requireNonNull(value); explicitCenter = true; return this; }
        public Builder initialZoom(double value) { initialZoom = value; return this; }
        public Builder voiceGuidanceEnabled(boolean value) { voiceGuidanceEnabled = value; return this; }
        public Builder serverBaseUrl(String value) { serverBaseUrl = value; return this; }
        public Builder viewportDisplayVersion(String value) {
            // Null is rejected, and the empty string is accepted. Any other value must be 1 to 80
            // letters, digits, underscores or hyphens: "v2_release" passes, while "v2.1" throws
            // because of the dot.
            if (value == null || (!value.isEmpty() && !value.matches("[a-zA-Z0-9_-]{1,80}")))
                throw new IllegalArgumentException("Invalid viewport publication");
            viewportDisplayVersion = value; return this;
        }
        public ZallenoMapConfig build() { return new ZallenoMapConfig(this); }
    }
}
