/*
 * Immutable holder filled by the package-private constructor. Each getter returns its field
 * exactly as passed, so the "" for type and address comes from whoever builds the Tip.
 */
package cn.zalleno.mapsdk.services.inputtips;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

/** One suggestion of places/suggest. Type and address are "" when the service sent none. */
public final class Tip {
    private final String id;
    private final String name;
    private final String type;
    private final String address;
    private final LatLonPoint point;

    /**
     * Arguments are stored as given, with no null or range checks here.
     */
    Tip(String id, String name, String type, String address, LatLonPoint point) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.address = address;
        this.point = point;
    }

    public String getPoiID() { return id; }
    public String getName() { return name; }
    public String getTypeCode() { return type; }
    public String getAddress() { return address; }
    public LatLonPoint getPoint() { return point; }
}
