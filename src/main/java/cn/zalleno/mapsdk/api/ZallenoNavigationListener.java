/*
 * Navigation callbacks, each an empty default; onProgress comes in two overloads, one with a
 * separate location, remaining meters and instruction, and one taking a progress object.
 */
package cn.zalleno.mapsdk.api;

public interface ZallenoNavigationListener {
    default void onNavigationStateChanged(boolean active) {}

    default void onRouteReady(ZallenoRoute route) {}

    default void onProgress(ZallenoLatLng location, double remainingMeters, String instruction) {}

    default void onProgress(ZallenoNavigationProgress progress) {}

    default void onRerouting() {}

    default void onArrival() {}

    default void onError(int code, String message) {}
}
