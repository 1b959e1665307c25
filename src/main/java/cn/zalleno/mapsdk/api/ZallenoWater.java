/*
 * Holds a water feature: id, name, type, geometry stored as a string, a label anchor given as
 * separate latitude and longitude, an entrance point and display data. All of these are set once
 * in the constructor and returned unchanged by the getters.
 */
package cn.zalleno.mapsdk.api;

import cn.zalleno.mapstyle.FeatureDisplayPolicy;

import java.util.Map;

/**
 * Every field is final, and display is validated once here. Unlike ZallenoPoi and ZallenoBuilding,
 * there is no withDisplay to change it later.
 */
public final class ZallenoWater {
    private final long id;
    private final String name;
    private final String type;
    private final String geometry;
    private final double labelLatitude;
    private final double labelLongitude;
    private final ZallenoLatLng entrance;
    private final Map<String, Object> display;

    public ZallenoWater(long id, String name, String type, String geometry, double labelLatitude, double labelLongitude, ZallenoLatLng entrance, Map<String, ?> display) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.geometry = geometry;
        this.labelLatitude = labelLatitude;
        this.labelLongitude = labelLongitude;
        this.entrance = entrance;
        // Uses FeatureDisplayPolicy.validate, while ZallenoPoi and ZallenoBuilding call
        // validateDisplayData; the returned map is stored as is and returned by getDisplay.
        this.display = FeatureDisplayPolicy.validate(display);
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getType() { return type; }
    public String getGeometry() { return geometry; }
    public double getLabelLatitude() { return labelLatitude; }
    public double getLabelLongitude() { return labelLongitude; }
    public ZallenoLatLng getEntrance() { return entrance; }
    public Map<String, Object> getDisplay() { return display; }
}
