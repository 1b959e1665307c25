/*
 * Wraps a native MapLibre polyline so callers work with the SDK's own LatLng type. Every public
 * call first runs the owner's check, then throws IllegalStateException if the line was removed.
 * Hiding is emulated: the chosen color is kept in a field, and Color.TRANSPARENT is pushed to the
 * native line while it is hidden, so both the color and visibility setters write the native color
 * from that pair. A user object can be attached and is dropped on removal.
 */
package cn.zalleno.mapsdk.maps;

import android.graphics.Color;

import cn.zalleno.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Map polyline overlay. */

public final class Polyline {
    final ZallenoMap owner;
    final org.maplibre.android.annotations.Polyline nativeLine;
    /**
     * Set by remove; read by check() and by PolylineEditor before it accepts this line.
     */
    boolean removed;
    private boolean visible = true;
    private int color;
    private Object object;

    Polyline(ZallenoMap owner, org.maplibre.android.annotations.Polyline nativeLine) {
        this.owner = owner;
        this.nativeLine = nativeLine;
        this.color = nativeLine.getColor();
    }

    private void check() {
        owner.check();
        if (removed) throw new IllegalStateException("Polyline removed");
    }

    public String getId() {
        check();
        return "polyline" + nativeLine.getId();
    }

    public void setPoints(List<LatLng> points) {
        check();
        if (points.size() < 2) throw new IllegalArgumentException("Polyline needs two points");
        nativeLine.setPoints(ZallenoMap.points(points));
    }

    public List<LatLng> getPoints() {
        check();
        // A fresh list is built on each call, so changing it does not move the line; pass the
        // edited list to setPoints to apply it.
        List<LatLng> result = new ArrayList<>();
        for (org.maplibre.android.geometry.LatLng point : nativeLine.getPoints()) {
            result.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        return result;
    }

    public void setColor(int color) {
        check();
        this.color = color;
        // While hidden the new color is only stored: setColor(RED) after setVisible(false) keeps
        // the line transparent until setVisible(true) shows it in red.
        nativeLine.setColor(visible ? color : Color.TRANSPARENT);
    }

    public int getColor() {
        check();
        return color;
    }

    public void setWidth(float width) {
        check();
        if (!Float.isFinite(width) || width <= 0f) {
            throw new IllegalArgumentException("Positive width required");
        }
        nativeLine.setWidth(width);
    }

    public float getWidth() {
        check();
        return nativeLine.getWidth();
    }

    public void setVisible(boolean visible) {
        check();
        this.visible = visible;
        nativeLine.setColor(visible ? color : Color.TRANSPARENT);
    }

    public boolean isVisible() {
        check();
        return visible;
    }

    public void setObject(Object data) {
        check();
        object = data;
    }

    public Object getObject() {
        check();
        return object;
    }

    public void remove() {
        // Checks only the map, not removed, so a second call returns quietly instead of throwing.
        owner.check();
        if (removed) return;
        removed = true;
        object = null;
        owner.remove(this);
    }
}
