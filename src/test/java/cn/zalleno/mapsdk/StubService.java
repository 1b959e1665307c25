package cn.zalleno.mapsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.os.Looper;

import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.stub.server.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Test host setup: the stub service on localhost and the app identity its key table lists. */
public final class StubService {
    public static final String KEY = "zk_test_town";
    public static final String MAP_ONLY_KEY = "zk_map_only";
    private static StubServer server;

    private StubService() {}

    public static synchronized StubServer server() throws Exception {
        if (server == null) server = StubServer.start(0, new File("target/stub-server.p12"));
        return server;
    }

    /** Trusts the stub's certificate and gives the app the key, service URL and signer. */
    public static String install(String apiKey) throws Exception {
        StubServer stub = server();
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.clientContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle meta = new Bundle();
        meta.putString("cn.zalleno.maps.API_KEY", apiKey);
        meta.putString("cn.zalleno.maps.SERVICE_URL", stub.url());
        meta.putString("cn.zalleno.maps.DATASET_ID", "town");
        info.applicationInfo.metaData = meta;
        Signature signature = new Signature("zalleno-town-test-signature".getBytes(StandardCharsets.US_ASCII));
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {signature});
        info.signingInfo = signing;
        info.signatures = new Signature[] {signature};
        MapsInitializer.destroy();
        return stub.url();
    }

    /** The host's location service: permission granted and GPS on. */
    public static android.location.LocationManager locationHost() throws Exception {
        // The delivery location hub is one per process, but each test has a new application.
        java.lang.reflect.Field hub = Class.forName("cn.zalleno.mapsdk.delivery.DeliveryLocationHub").getDeclaredField("instance");
        hub.setAccessible(true);
        hub.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager locations = app.getSystemService(android.location.LocationManager.class);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    /** A GPS fix at the point, taken now by both clocks. */
    public static android.location.Location fix(double latitude, double longitude, float accuracy) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Files below the folder, at any depth. */
    public static int files(File dir) {
        File[] files = dir.listFiles();
        int count = 0;
        if (files != null) for (File f : files) count += f.isFile() ? 1 : files(f);
        return count;
    }

    /** Runs the main looper until the value is there, for callbacks posted from SDK workers. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        return await(value, 16);
    }

    /** As await, advancing the main looper's clock by stepMillis each round (one frame by default). */
    public static <T> T await(Supplier<T> value, long stepMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            T current = value.get();
            if (current != null) return current;
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out waiting for the SDK");
    }
}
