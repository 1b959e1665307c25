/*
 * Attaches a reverse-geocoded address to fixes, reusing the last result while it is under a minute
 * old and within 30 m of the fix. request starts at most one asynchronous lookup at a time, at
 * least 30 s apart and further delayed by any retry-after hint from a failure. An epoch counter,
 * bumped by each lookup and by cancel, lets the listener ignore superseded answers. Success and
 * error both reach the caller through the Callback.
 */
package cn.zalleno.mapsdk.location;

import android.os.SystemClock;

import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.core.SdkException;
import cn.zalleno.mapsdk.services.geocoder.GeocodeSearch;
import cn.zalleno.mapsdk.services.geocoder.RegeocodeAddress;
import cn.zalleno.mapsdk.services.geocoder.RegeocodeQuery;

final class LocationAddressSession {
    interface Factory { GeocodeSearch create(); }
    interface Callback { void address(ZallenoLocation decoratedFix); }

    private final Factory factory;
    private GeocodeSearch search;
    private ZallenoLocation cached;
    private long cachedAt;
    private long next;
    private long epoch;
    private boolean pending;

    LocationAddressSession(Factory factory) { this.factory = factory; }

    ZallenoLocation decorate(ZallenoLocation fix) {
        if (cached == null
                || SystemClock.elapsedRealtime() - cachedAt > 60_000
                || !(distance(cached, fix) <= 30)) {
            return fix.withAddress(null, null, "pending");
        }
        return fix.withAddress(cached.getRegeocodeAddress(), null, cached.getAddressStatus());
    }

    /** Starts a lookup only when no cached address applies, none is in flight and the retry delay has passed. */
    void request(ZallenoLocation fix, Callback callback) {
        ZallenoLocation current = decorate(fix);
        // Only a pending result needs a lookup. A cached address, a lookup in flight or an
        // unexpired delay all return without calling back.
        if (!"pending".equals(current.getAddressStatus())
                || pending || SystemClock.elapsedRealtime() < next) return;
        final long current_epoch = ++epoch;
        pending = true;
        // The 30 s gap is set before the query, so a later failure can only push it further out.
        next = SystemClock.elapsedRealtime() + 30_000;
        try {
            if (search == null) search = factory.create();
            search.setOnGeocodeSearchListener((result, code) -> {
                // This answer belongs to an older epoch that a newer lookup or cancel has
                // superseded, so neither pending nor the callback is touched.
                if (current_epoch != epoch) return;
                pending = false;
                ZallenoLocation decorated;
                if (code == 1000 && result != null) {
                    RegeocodeAddress address = result.getRegeocodeAddress();
                    decorated = fix.withAddress(address, null,
                            address.isMatched() ? "complete" : "no_data");
                    cached = decorated;
                    cachedAt = SystemClock.elapsedRealtime();
                } else {
                    SdkException error = search.getLastError();
                    if (error == null) {
                        error = new SdkException(2005,
                                "ADDRESS_ERROR", "Address lookup failed", "");
                    }
                    long retry = error.getRetryAfterMillis();
                    if (retry >= 0) {
                        // The saturating add keeps a huge retry hint from overflowing. For
                        // example, now=5000 and retry=Long.MAX_VALUE give Long.MAX_VALUE rather
                        // than a negative time.
                        next = Math.max(next, saturatedAdd(SystemClock.elapsedRealtime(), retry));
                    }
                    decorated = fix.withAddress(null, error, "error");
                }
                callback.address(decorated);
            });
            search.getFromLocationAsyn(new RegeocodeQuery(
                    new LatLonPoint(fix.getLatitude(), fix.getLongitude()),
                    1000.0f, "gps"));
        } catch (RuntimeException error) {
            // Creating the search or sending the query failed. Clearing pending lets a later
            // request try again once the 30 s gap passes.
            pending = false;
            callback.address(fix.withAddress(null, new SdkException(
                    2003, "ADDRESS_NOT_INITIALIZED",
                    "Address service unavailable; configure the SDK client and placeSearch permission", ""), "error"));
        }
    }

    private static long saturatedAdd(long left, long right) {
        return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
    }

    private static double distance(ZallenoLocation first, ZallenoLocation second) {
        double latitude = Math.toRadians(second.getLatitude() - first.getLatitude());
        double longitude = Math.toRadians(second.getLongitude() - first.getLongitude());
        double value = Math.pow(Math.sin(latitude / 2), 2)
                + Math.cos(Math.toRadians(first.getLatitude()))
                * Math.cos(Math.toRadians(second.getLatitude()))
                * Math.pow(Math.sin(longitude / 2), 2);
        // This is the haversine distance in metres, using Earth's diameter (twice a 6371 km
        // radius). min(1, value) keeps rounding from pushing asin outside its domain.
        return 12_742_000 * Math.asin(Math.sqrt(Math.min(1, value)));
    }

    void cancel() { epoch++; pending = false; if (search != null) search.cancel(); }
    void destroy() { cancel(); cached = null; if (search != null) search.destroy(); search = null; }
}
