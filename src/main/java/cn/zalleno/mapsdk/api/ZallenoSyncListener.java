/*
 * Sync callbacks with empty defaults; a failure reports whether cached data is still in use.
 */
package cn.zalleno.mapsdk.api;

public interface ZallenoSyncListener {
    default void onSyncStarted() {}

    default void onSyncCompleted(ZallenoMapPackageResult result) {}

    default void onSyncFailed(String message, boolean usingCachedData) {}
}
