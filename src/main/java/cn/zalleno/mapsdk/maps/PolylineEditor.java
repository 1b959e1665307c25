/*
 * Ties the base path editor to one polyline, reading and writing its points through the Polyline
 * API and passing 2 to the base, the same two-point minimum that setPoints enforces.
 */
package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.model.LatLng;

import java.util.List;
import java.util.Objects;

/** Editor for the points of a polyline on this map. */
public final class PolylineEditor extends PathEditor {
    private final Polyline target;

    public PolylineEditor(ZallenoMap map, Polyline target) {
        // Validation runs inside the super argument because nothing may precede the base
        // constructor; a polyline from another map, or one already removed, is rejected.
        super(validate(map, target), 2);
        this.target = target;
    }

    private static ZallenoMap validate(ZallenoMap map, Polyline target) {
        Objects.requireNonNull(target);
        if (target.owner != map || target.removed) {
            throw new IllegalArgumentException("Polyline must belong to this map and be active");
        }
        return map;
    }

    public Polyline getTarget() {
        check();
        return target;
    }

    @Override protected List<LatLng> read() {
        return target.getPoints();
    }

    @Override protected void write(List<LatLng> points) {
        target.setPoints(points);
    }

    @Override protected boolean targetRemoved() {
        return target.removed;
    }
}
