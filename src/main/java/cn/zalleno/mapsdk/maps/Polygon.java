/*
 * Wraps a MapLibre polygon annotation owned by one ZallenoMap and converts points between model
 * and MapLibre types. Visibility is emulated by painting fill and stroke transparent. The
 * requested colours stay in fields, so getters and a later setVisible(true) return them unchanged.
 * Every method checks the owning map, and all except remove throw once the polygon has been
 * removed.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Color;

import cn.zalleno.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    final ZallenoMap owner;
    final org.maplibre.android.annotations.Polygon nativePolygon;
    boolean removed;
    private boolean visible = true;
    private int fillColor;
    private int strokeColor;
    private Object object;

    Polygon(ZallenoMap owner, org.maplibre.android.annotations.Polygon polygon) {
        this.owner = owner;
        this.nativePolygon = polygon;
        // Initial colours are taken from the native polygon so that showing a hidden polygon has
        // values to restore.
        this.fillColor = polygon.getFillColor();
        this.strokeColor = polygon.getStrokeColor();
    }

    private void check(){
        this.owner.check();
        if(removed) throw new IllegalStateException("Polygon removed");
    }
    public String getId(){
        this.check();
        return "polygon"+nativePolygon.getId();
    }

    public List<LatLng> getPoints(){
        this.check();
        // A new list is built on each call, so callers such as PolygonEditor can modify it without
        // affecting the polygon.
        List<LatLng> points = new ArrayList<>();
        for(org.maplibre.android.geometry.LatLng point:nativePolygon.getPoints()){
            points.add(new LatLng(point.getLatitude(),point.getLongitude()));
        }
        return points;
    }
    public void setFillColor(int color){
        this.check();
        this.fillColor=color;
        // While the polygon is hidden the colour is only stored, and the native polygon stays
        // transparent.
        nativePolygon.setFillColor(visible?color:Color.TRANSPARENT);
    }

    public int getFillColor(){
        this.check();
        return fillColor;
    }

    public void setStrokeColor(int color){
        this.check();
        this.strokeColor=color;
        nativePolygon.setStrokeColor(visible?color:Color.TRANSPARENT);
    }

    public int getStrokeColor(){
        this.check();
        return strokeColor;
    }

    public void setVisible(boolean visible){
        this.check();
        this.visible=visible;
        nativePolygon.setFillColor(visible?fillColor:Color.TRANSPARENT);
        nativePolygon.setStrokeColor(visible?strokeColor:Color.TRANSPARENT);
    }

    public boolean isVisible(){
        this.check();
        return this.visible;
    }

    public void setObject(Object object){
        this.check();
        this.object = object;
    }
    public Object getObject(){
        this.check();
        return object;
    }
    public boolean contains(LatLng point){
        this.check();
        return MapUtils.contains(point,this.getPoints());
    }

    public void setPoints(List<LatLng> points){
        this.owner.check();
        if(removed) throw new IllegalStateException("Polygon removed");
        // The size is validated before the native points change, so a short list leaves the shape
        // untouched.
        if(points.size()<3) throw new IllegalArgumentException("Polygon needs three points");
        nativePolygon.setPoints(ZallenoMap.points(points));
    }

    public void remove(){
        this.owner.check();
        // Repeat calls do nothing. PolygonEditor reads the removed flag to stop editing.
        if(removed) return;
        removed=true;
        object = null;
        this.owner.remove(this);
    }
}
