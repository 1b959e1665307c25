package cn.zalleno.mapsdk.location;

/** Where ZallenoLocationClient gets its fixes. start replaces a running session; stop is idempotent. */
public interface LocationSource {
    void start(ZallenoLocationClientOption options, Listener listener);

    void stop();

    interface Listener {
        void onLocationChanged(ZallenoLocation location);
    }
}
