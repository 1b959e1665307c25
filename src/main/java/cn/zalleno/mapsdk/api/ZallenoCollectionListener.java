/*
 * Callbacks for collection events on buildings, POIs, roads and coordinates; each method has an
 * empty default, so implementers override only what they use.
 */
package cn.zalleno.mapsdk.api;

public interface ZallenoCollectionListener {
    default String buildingActionLabel() {
        return null;
    }

    default void onBuildingAction(long buildingId) {}

    default void onPoiSaved(ZallenoPoi poi) {}

    default void onRoadSaved(ZallenoRoad road) {}

    default void onCoordinateCollected(ZallenoLatLng location) {}

    default void onCollectionError(String message) {}
}
