/*
 * Keeps one process-wide SdkClient together with a signature of the configuration that built it,
 * all guarded by the class lock. The overloads funnel into the five-argument initialize,
 * defaulting language to null and the coordinate system to WGS84, while the no-argument form reads
 * manifest metadata. getClient creates the client on first use, getCapabilities sends a bootstrap
 * request through it, and destroy releases it so a different configuration can be set.
 */
package cn.zalleno.mapsdk.services.core;

import android.content.Context;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

import java.util.Collections;
import java.util.Objects;

/**
 * Android bootstrap for the shared default client.
 * Manifest metadata values take precedence over the default service URL and dataset ID.
 */
public final class MapsInitializer {
    private static SdkClient client;
    private static String signature;

    private MapsInitializer() {}

    public static synchronized void initialize(Context context) {
        initialize(context, AndroidSdkClient.metadata(context, "cn.zalleno.maps.SERVICE_URL", "https://map.example"),
                AndroidSdkClient.metadata(context, "cn.zalleno.maps.DATASET_ID", "town"));
    }

    public static synchronized void initialize(Context context, String baseUrl, String datasetId) {
        initialize(context, baseUrl, datasetId, null);
    }

    public static synchronized void initialize(Context context, String baseUrl, String datasetId,
            String language) {
        initialize(context, baseUrl, datasetId, language, CoordinateMode.System.WGS84);
    }

    public static synchronized void initialize(Context context, String baseUrl, String datasetId,
            String language, CoordinateMode.System coordinateSystem) {
        // Trailing slashes are stripped and the language normalized, so equivalent settings give
        // the same signature, such as a base URL with or without a final "/".
        String next = context.getApplicationContext().getPackageName() + "\n"
                + baseUrl.replaceAll("/+$", "") + "\n" + datasetId + "\n"
                + SdkLanguage.normalize(language) + "\n" + Objects.requireNonNull(coordinateSystem).name();
        // Repeating the same configuration is a no-op; any other one is refused while a client
        // exists.
        if (client != null) {
            if (next.equals(signature)) return;
            throw new IllegalStateException("Default SDK already initialized for another configuration; inject a separate SdkClient");
        }
        client = AndroidSdkClient.create(context.getApplicationContext(), baseUrl, datasetId, language,
                coordinateSystem);
        signature = next;
    }

    public static synchronized boolean isInitialized() { return client != null; }

    /** Returns a lazily-created client using the metadata or default service URL and dataset ID. */
    public static synchronized SdkClient getClient(Context context) {
        if (client == null) initialize(context);
        return client;
    }

    /** Fetches the server's dataset, language, and capability summary. */
    public static SdkClient.Request getCapabilities(Context context,
            SdkClient.Callback<SdkCapabilities> callback) {
        SdkClient current = getClient(context);
        // The one instance fetched above serves both the bootstrap request and its execution.
        return current.execute(request -> new SdkCapabilities(
                current.request("bootstrap", Collections.emptyMap(), null, request)),
                callback);
    }

    public static synchronized void destroy() {
        // Clearing the signature too lets the next initialize accept any configuration.
        if (client != null) client.close();
        client = null;
        signature = null;
    }
}
