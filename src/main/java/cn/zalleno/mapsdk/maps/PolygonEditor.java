/*
 * Adapts PathEditor to a Polygon, reading and writing its vertices. The ring is treated as closed,
 * so one midpoint handle joins the last vertex to the first, and removal stops at three vertices.
 */
package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.model.LatLng;

import java.util.List;
import java.util.Objects;

public final class PolygonEditor extends PathEditor {
    private final Polygon target;

    public PolygonEditor(ZallenoMap map,Polygon polygon) {
        super(validate(map,polygon),3);
        this.target=polygon;
    }

    /**
     * Runs inside the super call, so a foreign or removed polygon is rejected before the editor
     * registers with the map.
     */
    private static ZallenoMap validate(ZallenoMap map,Polygon polygon){
        Objects.requireNonNull(polygon);
        if(polygon.owner!=map||polygon.removed) {
            throw new IllegalArgumentException("Polygon must belong to this map and be active");
        }
        return map;
    }

    public Polygon getTarget(){
        this.check();
        return target;
    }

    @Override
    protected boolean closedPath(){return true;}
    @Override
    protected List<LatLng> read() {
        return target.getPoints();
    }
    @Override
    protected void write(List<LatLng> points){
        target.setPoints(points);
    }
    @Override
    protected boolean targetRemoved(){
        return target.removed;
    }
}
