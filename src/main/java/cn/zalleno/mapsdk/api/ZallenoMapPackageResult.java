/*
 * Holds the immutable result of a map package sync: counts of roads, POIs and buildings, a
 * generation timestamp kept as a string, and the attribution texts.
 */
package cn.zalleno.mapsdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ZallenoMapPackageResult {
    private final int roadCount;
    private final int poiCount;
    private final int buildingCount;
    private final String generatedAt;
    private final List<String> attributions;

    public ZallenoMapPackageResult(int roadCount, int poiCount, String generatedAt, List<String> attributions) {
        // Older four-argument form that records a building count of 0.
        this(roadCount, poiCount, 0, generatedAt, attributions);
    }

    public ZallenoMapPackageResult(int roadCount, int poiCount, int buildingCount, String generatedAt, List<String> attributions) {
        this.roadCount = roadCount;
        this.poiCount = poiCount;
        this.buildingCount = buildingCount;
        this.generatedAt = generatedAt;
        // The list is copied and wrapped as unmodifiable, so the caller cannot change it
        // afterward. A null list throws NullPointerException.
        this.attributions = Collections.unmodifiableList(new ArrayList<>(attributions));
    }

    public int getRoadCount() { return roadCount; }
    public int getPoiCount() { return poiCount; }
    public int getBuildingCount() { return buildingCount; }
    public String getGeneratedAt() { return generatedAt; }
    public List<String> getAttributions() { return attributions; }
}
