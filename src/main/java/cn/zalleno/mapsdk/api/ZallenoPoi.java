/*
 * Describes one point of interest with a fixed id, name, category, location and optional building.
 * Several settings can be changed later through with-methods that modify this instance and return
 * it: display data, search labels, a public place id, a navigable flag and a vehicle entrance.
 * String settings are stored as "" instead of null, so the getters and isMapArea can call String
 * methods on them.
 */
package cn.zalleno.mapsdk.api;

import cn.zalleno.mapstyle.FeatureDisplayPolicy;

import java.util.Collections;
import java.util.Map;

public final class ZallenoPoi {
    private final long id;
    private final String name;
    private final String category;
    private final ZallenoLatLng location;
    private final ZallenoBuilding building;
    /**
     * Stays an empty map until withDisplay stores the result of
     * FeatureDisplayPolicy.validateDisplayData.
     */
    private Map<String, Object> display = Collections.emptyMap();


    public Map<String, Object> getDisplay() { return display; }
    public ZallenoPoi withDisplay(Map<String, ?> settings) {
        this.display = FeatureDisplayPolicy.validateDisplayData(settings);
        return this;
    }

    private ZallenoLatLng vehicleEntrance;
    private Long entranceRoadId;
    /**
     * POIs are navigable unless withNavigable(false) is called.
     */
    private boolean navigable = true;
    private String publicPlaceId = "";
    private String searchLabel = "";
    private String searchAreaLabel = "";
    public ZallenoPoi withSearchLabel(String value) {
        // Null is stored as "", which makes getSearchLabel fall back to the name.
        this.searchLabel = value == null ? "" : value;
        return this;
    }
    /**
     * Returns the name when no search label is set. For example, a POI named "Library" with no
     * search label is searched as "Library".
     */
    public String getSearchLabel() { return searchLabel.isEmpty() ? name : searchLabel; }
    public String getSearchAreaLabel() { return searchAreaLabel; }
    public ZallenoPoi withSearchAreaLabel(String value) {
        this.searchAreaLabel = value == null ? "" : value;
        return this;
    }
    public ZallenoPoi withPublicPlaceId(String value) { this.publicPlaceId = value == null ? "" : value; return this; }
    public String getPublicPlaceId() { return publicPlaceId; }
    /**
     * True only for public place ids starting with "area-"; the default "" gives false.
     */
    public boolean isMapArea() { return publicPlaceId.startsWith("area-"); }
    public boolean isNavigable() { return navigable; }
    public ZallenoPoi withNavigable(boolean value) { this.navigable = value; return this; }
    /**
     * The entrance and its road id are replaced together; passing a null entrance makes
     * getNavigationLocation return the plain location again.
     */
    public ZallenoPoi withVehicleEntrance(ZallenoLatLng entrance, Long entranceRoadId) {
        this.vehicleEntrance = entrance;
        this.entranceRoadId = entranceRoadId;
        return this;
    }

    public ZallenoLatLng getVehicleEntrance() { return vehicleEntrance; }
    public Long getEntranceRoadId() { return entranceRoadId; }
    public ZallenoLatLng getNavigationLocation() {
        // Routes to the vehicle entrance when one is set, and otherwise to the POI's own location.
        return vehicleEntrance == null ? location : vehicleEntrance;
    }

    public ZallenoPoi(long id, String name, String category, ZallenoLatLng location) {
        this(id, name, category, location, null);
    }

    public ZallenoPoi(long id, String name, String category, ZallenoLatLng location, ZallenoBuilding building) {
        // A null name becomes "", and a null category becomes a fixed default category, so both
        // getters never return null.
        this.id = id; this.name = name == null ? "" : name; this.category = category == null ? "其他" : category;
        this.location = location; this.building = building;
    }
    public long getId() { return id; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public ZallenoLatLng getLocation() { return location; }
    public ZallenoBuilding getBuilding() { return building; }
}
