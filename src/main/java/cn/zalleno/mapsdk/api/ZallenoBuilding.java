/*
 * Holds one building's id, name, class, level count and outline points, plus two settings that
 * stay changeable after construction: display data and a manual-verification flag. The point list
 * is copied when the object is built, so later edits to the caller's list do not reach it.
 * withDisplay and withManuallyVerified change this same instance and return it for chaining, so
 * every holder of the reference sees the change.
 */
package cn.zalleno.mapsdk.api;

import cn.zalleno.mapstyle.FeatureDisplayPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ZallenoBuilding {
    /**
     * display starts as an empty map until withDisplay runs, and manuallyVerified starts false;
     * fieldVerified is fixed at construction and is returned by both isLabelVerified and
     * isFieldVerified.
     */
    private final long id; private final String name; private final String buildingClass; private final Integer levels; private final List<ZallenoLatLng> points; private Map<String, Object> display = Collections.emptyMap(); private final boolean fieldVerified; private boolean manuallyVerified; public boolean isManuallyVerified() { return manuallyVerified; } public ZallenoBuilding withManuallyVerified(boolean value) { manuallyVerified = value; return this; } public boolean isLabelVerified() { return fieldVerified; }
    public ZallenoBuilding(long id, String name, String buildingClass, Integer levels, List<ZallenoLatLng> points) {
        // Delegates with fieldVerified set to false.
        this(id, name, buildingClass, levels, points, false);
    }
    /**
     * A null points list throws NullPointerException when it is copied into the ArrayList.
     */
    public ZallenoBuilding(long id, String name, String buildingClass, Integer levels, List<ZallenoLatLng> points, boolean fieldVerified) { this.fieldVerified = fieldVerified; this.id = id; this.name = name; this.buildingClass = buildingClass; this.levels = levels; this.points = Collections.unmodifiableList(new ArrayList<>(points)); }
    public long getId() { return id; }
    public String getName() { return name; }
    public String getBuildingClass() { return buildingClass; }
    public Integer getLevels() { return levels; }
    /**
     * withDisplay replaces display with whatever FeatureDisplayPolicy.validateDisplayData returns
     * for the given settings.
     */
    public List<ZallenoLatLng> getPoints() { return points; } public Map<String, Object> getDisplay() { return display; } public ZallenoBuilding withDisplay(Map<String, ?> settings) { this.display = FeatureDisplayPolicy.validateDisplayData(settings); return this; } public boolean isFieldVerified() { return fieldVerified; }
}
