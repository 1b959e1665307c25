/*
 * Builds OpenAPI request URLs and checks which paths and place ids the SDK may call. Every URL
 * carries the API version, dataset id, SDK version and platform as fixed query parameters.
 */
package cn.zalleno.mapsdk.services.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SdkProtocol {
    public static final String API_VERSION = "v1";
    public static final String SDK_VERSION = "0.1.0-alpha.39";
    public static final String PLATFORM = "android";

    private SdkProtocol() {
    }

    static boolean supportsPath(String path) {
        // A path passes if it exactly matches one of the listed endpoints, or if it is "places/"
        // followed by an id that supportsPlaceId accepts. For example, "places/water-42" strips to
        // "water-42", which matches.
        return path != null && (path.matches("(?:authorization|bootstrap|maps/(?:features|region)|navigation/(driving|traffic|offline-graph)|geocode/(?:regeo|geo)|places/(?:search|suggest)|routes/(?:driving|walking))") || path.startsWith("places/") && supportsPlaceId(path.substring(7)));
    }

    public static boolean supportsPlaceId(String id) {
        return id != null && id.matches("(?:(?:building|water)-)?[0-9]+|area-[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}|[A-Za-z0-9_-]{1,64}:(?:poi|building|water):[0-9]+");
    }

    static String endpoint(String base, String path, String datasetId) {
        // Trailing slashes on base are stripped so the join never doubles them. Only datasetId is
        // URL-encoded; path is inserted as given.
        return base.replaceAll("/+$", "") + "/openapi/" + API_VERSION + "/" + path
                + "?datasetId=" + encode(datasetId)
                + "&sdkVersion=" + SDK_VERSION
                + "&sdkPlatform=" + PLATFORM;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            throw new AssertionError(impossible);
        }
    }
}
