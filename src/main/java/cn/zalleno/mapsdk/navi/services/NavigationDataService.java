/*
 * Checks on a background task whether the service lists the navigation capability. If it does, it
 * hands back a `Dataset` holding the dataset version. The `Dataset` then installs an engine route
 * provider that plans each route online through `OnlineNavigationService`.
 */
package cn.zalleno.mapsdk.navi.services;

import cn.zalleno.mapsdk.navi.ZallenoNavi;
import cn.zalleno.mapsdk.services.core.AsyncService;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;

import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks the navigation capability and supplies online route planning. */
public final class NavigationDataService extends AsyncService {
    /**
     * Holds the version and the SDK client that the route provider needs.
     */
    public static final class Dataset {
        public final String version;

        private final SdkClient client;

        private Dataset(String version, SdkClient client) {
            this.version = version;
            this.client = client;
        }

        public void configure(ZallenoNavi navi) {
            navi.setRouteProvider(createRouteProvider());
        }

        /**
         * One `OnlineNavigationService` is shared by every call to this provider. Each request
         * uses `TIME` cost and passes null for both final options.
         */
        public ZallenoNavi.RouteProvider createRouteProvider() {
            OnlineNavigationService routes = new OnlineNavigationService(client);
            return (origin, destination, initialBearingDegrees) -> routes.calculate(origin,
                    destination, initialBearingDegrees, "TIME", null, null);
        }

        @Deprecated
        public int getRoadCount() {
            return 0;
        }
    }

    public NavigationDataService(SdkClient client) {
        super(client);
    }

    public void load(SdkClient.Callback<Dataset> callback) {
        submit(request -> {
            // Runs inside the submitted task with the request handle, and reads the capability
            // list from the bootstrap response.
            JSONObject bootstrap = client.request("bootstrap", Collections.emptyMap(), null, request);
            JSONArray capabilities = bootstrap.getJSONArray("capabilities");
            boolean navigation = false;
            for (int index = 0; index < capabilities.length(); index++) {
                if ("navigation".equals(capabilities.getString(index))) navigation = true;
            }
            // A missing capability throws `SdkException` code 2002 (`CAPABILITY_DENIED`) from
            // inside the task.
            if (!navigation) {
                throw new SdkException(2002, "CAPABILITY_DENIED",
                        "Navigation permission required", "");
            }
            return new Dataset(client.datasetVersion(request), client);
        }, Objects.requireNonNull(callback));
    }
}
