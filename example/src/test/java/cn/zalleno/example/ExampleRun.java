/*
 * Drives ExampleActivity end to end under Robolectric. First, HTTPS in the JVM is made to trust
 * the certificates of a PKCS12 keystore, and the app package is given a signing certificate. Next,
 * the activity is built and the main looper is stepped until the map reports it has loaded or a
 * minute has passed. Finally, the MapLibre map inside the SDK view is read back, and the named
 * features of its data source are grouped by kind and printed.
 */
package cn.zalleno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Runs the example app under Robolectric, the Android host here, against the stand-in service
 * that example/run.sh starts, and prints what the SDK put on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void showTheTown() throws Exception {
        hostSetup();
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        // A 60-second wall-clock deadline; the loop ends earlier as soon as the load listener has
        // set the flag.
        long end = System.currentTimeMillis() + 60_000;
        while (!app.get().isMapLoaded() && System.currentTimeMillis() < end) {
            // Advances the paused main looper by one 16 ms frame so posted callbacks run; the
            // short sleep gives work on other threads time to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        if (!app.get().isMapLoaded()) throw new AssertionError("The map did not load");
        AtomicReference<MapLibreMap> engine = new AtomicReference<>();
        ((org.maplibre.android.maps.MapView) ((ViewGroup) app.get().getMap()).getChildAt(0)).getMapAsync(engine::set);
        // TreeMap and TreeSet keep kinds and names sorted and merge duplicate names, so the
        // printout has a stable order.
        Map<String, TreeSet<String>> shown = new TreeMap<>();
        for (Feature feature : ((GeoJsonSource) engine.get().getStyle().getSource("zalleno-data")).querySourceFeatures(null)) {
            // Features with no name or an empty name are skipped; a feature with no kind is listed
            // under "feature".
            if (!feature.hasProperty("name") || feature.getStringProperty("name").isEmpty()) continue;
            String kind = feature.hasProperty("kind") ? feature.getStringProperty("kind") : "feature";
            shown.computeIfAbsent(kind, k -> new TreeSet<>()).add(feature.getStringProperty("name"));
        }
        System.out.println("The example app's map of the town, loaded from the service:");
        shown.forEach((kind, names) -> System.out.println("  " + kind + ": " + String.join(", ", names)));
        // Runs the rest of the lifecycle so the activity forwards pause, stop and destroy to the
        // map view.
        app.pause().stop().destroy();
    }

    /** The host's part: trusting the service's certificate and the app's signing certificate. */
    private static void hostSetup() throws Exception {
        // The keystore path and password come from the system properties example.keystore and
        // example.storepass; if either is missing, setup fails with a NullPointerException.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("example.keystore"))) {
            store.load(input, System.getProperty("example.storepass").toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trust.getTrustManagers(), null);
        // Sets the process-wide default for HttpsURLConnection, so connections opened afterwards
        // without their own factory trust only the certificates in this keystore.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        Application application = RuntimeEnvironment.getApplication();
        // Edits Robolectric's package record for the app in place, so later package-manager
        // queries report this signing certificate.
        PackageInfo info = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
        Signature signature = new Signature("zalleno-town-test-signature".getBytes(StandardCharsets.US_ASCII));
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {signature});
        info.signingInfo = signing;
    }
}
