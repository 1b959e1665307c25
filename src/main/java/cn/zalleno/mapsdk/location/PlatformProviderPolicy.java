/*
 * Lists the platform providers to request. There are none without any location permission, and gps
 * only with fine permission and GPS enabled in options; network and fused follow their option
 * flags.
 */
package cn.zalleno.mapsdk.location;

import java.util.ArrayList;
import java.util.List;

final class PlatformProviderPolicy {
    static List<String> requested(ZallenoLocationClientOption options,
                                  boolean fine, boolean coarse) {
        final List<String> providers = new ArrayList<>();
        if (!fine && !coarse) return providers;
        if (fine && options.useGps()) providers.add("gps");
        if (options.isNetworkLocationEnabled()) providers.add("network");
        if (options.isSystemFusedLocationEnabled()) {
            providers.add("fused");
        }
        return providers;
    }
}
