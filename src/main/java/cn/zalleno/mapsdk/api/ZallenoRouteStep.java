/*
 * Immutable route step with instruction text, distance and an index into the route geometry, where
 * -1 means no index. The straight-announcement flag has three states: it is null until
 * withStraightNotice returns a classified copy, and the original step is left unchanged.
 */
package cn.zalleno.mapsdk.api;

public final class ZallenoRouteStep {
    private final String instruction;
    private final double distanceMeters;
    private final int geometryIndex;
    /** 是否播报直行，null 表示未分类 */
    private final Boolean straightNotice;

    public ZallenoRouteStep(String instruction, double distanceMeters) {
        this(instruction, distanceMeters, -1);
    }

    public ZallenoRouteStep(String instruction, double distanceMeters, int geometryIndex) { this(instruction, distanceMeters, geometryIndex, null); }
    private ZallenoRouteStep(String instruction, double distanceMeters, int geometryIndex, Boolean straightNotice) {
        this.straightNotice = straightNotice;
        this.instruction = instruction;
        this.distanceMeters = distanceMeters;
        this.geometryIndex = geometryIndex;
    }
    public ZallenoRouteStep withStraightNotice(boolean shouldAnnounce) { return new ZallenoRouteStep(instruction, distanceMeters, geometryIndex, shouldAnnounce); }
    /**
     * Unclassified steps default to announcing, so only an explicit false suppresses the
     * straight-ahead notice.
     */
    public boolean shouldAnnounceStraight() { return straightNotice == null || straightNotice; }
    public boolean hasStraightClassification() { return straightNotice != null; }


    public String getInstruction() { return instruction; }
    public double getDistanceMeters() { return distanceMeters; }
    public int getGeometryIndex() { return geometryIndex; }
}
