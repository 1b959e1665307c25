/*
 * Wraps a native MapLibre marker and keeps its own copy of every property, so getters answer from
 * these fields and setters push changes to the native marker only while the marker is visible.
 * nativeOptions builds native options from the stored state. Every public call except remove and
 * destroy goes through check, which checks the owning map and then rejects a removed marker. The
 * drawn bitmap, held in appearance, comes either from the icon or from a snapshot of the content
 * view, and rotation is applied through the owner's markerIcon. An optional MarkerLabel follows
 * the marker and is refreshed by updateLabel after each change to visibility, icon, content, angle
 * or position.
 */
package cn.zalleno.mapsdk.maps;

import android.view.View;

import cn.zalleno.mapsdk.maps.model.BitmapDescriptor;
import cn.zalleno.mapsdk.maps.model.BitmapDescriptorFactory;
import cn.zalleno.mapsdk.maps.model.LatLng;
import cn.zalleno.mapsdk.maps.model.MarkerLabelOptions;
import cn.zalleno.mapsdk.maps.model.MarkerOptions;

import java.util.Objects;

public final class Marker {
    final ZallenoMap owner;
    org.maplibre.android.annotations.Marker nativeMarker;
    /**
     * These flags are package-visible so MarkerLabel can read removed and visible directly,
     * without going through check, which would throw on a removed marker.
     */
    boolean visible = true, removed, draggable, infoWindowEnabled = true;
    private final String id;
    private LatLng position;
    private String title, snippet;
    private Object object;
    /**
     * icon is the last descriptor set explicitly, and is null when the marker was built from a
     * content view. appearance is what is actually drawn: either icon or a bitmap made from
     * content.
     */
    private BitmapDescriptor icon, appearance;
    private View content;
    private float angle;
    private MarkerLabelOptions label;
    private MarkerLabel labelOverlay;

    public void setLabel(MarkerLabelOptions value) {
        check();
        // Both the options copy and the new label are built before the old label is removed, so if
        // building the new label throws, the old label and its options stay in place. A null value
        // just removes the current label.
        MarkerLabelOptions copy = value == null ? null : new MarkerLabelOptions(value);
        MarkerLabel next = copy == null ? null : new MarkerLabel(this, copy);
        if (labelOverlay != null) labelOverlay.remove();
        label = copy;
        labelOverlay = next;
    }
    /**
     * Returns a copy, so callers cannot change the stored options.
     */
    public MarkerLabelOptions getLabel() { check(); return label == null ? null : new MarkerLabelOptions(label); }
    void updateLabel() { if (labelOverlay != null) labelOverlay.update(); }

    Marker(ZallenoMap map, org.maplibre.android.annotations.Marker value, MarkerOptions options, BitmapDescriptor appearance) {
        owner = map;
        nativeMarker = value;
        // Fixed at construction from the native id; for example, native id 7 gives "marker7".
        id = "marker" + value.getId();
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        content = options.getContent();
        // With a content view the icon is left null, matching getIcon, which reports no icon while
        // a view is set.
        icon = content == null ? options.getIcon() : null;
        this.appearance = appearance;
        angle = options.getRotateAngle();
        draggable = options.isDraggable();
        infoWindowEnabled = options.isInfoWindowEnable();
    }
    private void check() {
        owner.check();
        if (removed) throw new IllegalStateException("Marker removed");
    }
    org.maplibre.android.annotations.MarkerOptions nativeOptions() {
        org.maplibre.android.annotations.MarkerOptions out = new org.maplibre.android.annotations.MarkerOptions()
                .position(new org.maplibre.android.geometry.LatLng(position.latitude, position.longitude)).title(title)
                .snippet(snippet);
        // With no appearance and no rotation the native default icon is kept; otherwise the owner
        // builds a rotated icon from appearance.
        if (appearance != null || angle != 0) out.icon(owner.markerIcon(appearance, angle));
        return out;
    }

    public String getId() { check(); return id; }
    public MarkerOptions getOptions() { check();
        // Built from the current fields. The icon comes through getIcon, so it is null while a
        // content view is set.
        return new MarkerOptions().position(position).rotateAngle(angle).title(title).snippet(snippet)
                .icon(getIcon()).content(content).label(label).draggable(draggable).visible(visible).infoWindowEnable(infoWindowEnabled);
    }
    public void setObject(Object value) { check(); object = value; }
    public Object getObject() { check(); return object; }
    public void setVisible(boolean value) {
        check();
        if (visible == value) return;
        // The owner is told before the flag changes, so if it throws the marker keeps its old
        // state. The label is then shown or hidden to match.
        owner.setMarkerVisible(this, value);
        visible = value;
        updateLabel();
    }
    public boolean isVisible() { check(); return visible; }
    public void setInfoWindowEnable(boolean value) { check(); infoWindowEnabled = value; if (!value) hideInfoWindow(); }
    public boolean isInfoWindowEnable() { check(); return infoWindowEnabled; }
    public void setDraggable(boolean value) { check(); draggable = value; }
    public boolean isDraggable() { check(); return draggable; }
    public void setIcon(BitmapDescriptor value) { check(); Objects.requireNonNull(value);
        // While the marker is hidden the native icon is not touched, and nativeOptions later
        // builds it from appearance. Setting an icon drops any content view.
        if (visible) nativeMarker.setIcon(owner.markerIcon(value, angle));
        icon = value;
        appearance = value;
        content = null;
        updateLabel();
    }
    public BitmapDescriptor getIcon() { check(); return content == null ? icon : null; }
    /**
     * A null view falls back to the last icon. A non-null view takes its place, so getIcon is null
     * while it is set, and the icon is kept for a later null view.
     */
    public void setContent(View value) { check(); BitmapDescriptor next = value == null ? icon : BitmapDescriptorFactory.fromView(value);
        if (visible) nativeMarker.setIcon(owner.markerIcon(next, angle));
        content = value;
        appearance = next;
        updateLabel();
    }
    public View getContent() { check(); return content; }
    public void setRotateAngle(float value) { check(); if (!Float.isFinite(value)) throw new IllegalArgumentException("Finite angle required");
        // Normalises into [0, 360). For -90: -90 % 360 = -90, plus 360 is 270, and 270 % 360 =
        // 270. For 725 the result is 5. Non-finite values are rejected above because % would give
        // NaN. An unchanged angle returns without rebuilding the icon.
        value = ((value % 360) + 360) % 360;
        if (value == angle) return;
        angle = value;
        if (visible) nativeMarker.setIcon(owner.markerIcon(appearance, angle));
        updateLabel();
    }
    public float getRotateAngle() { check(); return angle; }
    public void setSnippet(String value) { check(); snippet = value; if (visible) nativeMarker.setSnippet(value); }
    public String getSnippet() { check(); return snippet; }
    public void showInfoWindow() { check(); if (visible && infoWindowEnabled) owner.showInfo(this); }
    public void hideInfoWindow() { check(); nativeMarker.hideInfoWindow(); }
    /**
     * A hidden marker reports false, whatever the native marker says.
     */
    public boolean isInfoWindowShown() { check(); return visible && nativeMarker.isInfoWindowShown(); }
    public LatLng getPosition() { check(); return position; }
    public void setPosition(LatLng value) { check(); Objects.requireNonNull(value); position = value;
        if (visible) nativeMarker.setPosition(new org.maplibre.android.geometry.LatLng(value.latitude, value.longitude));
        updateLabel();
    }
    public void setTitle(String value) { check(); title = value; if (visible) nativeMarker.setTitle(value); }
    public String getTitle() { check(); return title; }
    /**
     * Uses only the owner's check, so a second call on a removed marker returns quietly instead of
     * throwing. The owner removes the marker before the flag is set; after that the label and the
     * held references are dropped.
     */
    public void remove() { owner.check(); if (removed) return; owner.remove(this); removed = true;
        if (labelOverlay != null) labelOverlay.remove(); labelOverlay = null; label = null;
        object = null; icon = null; appearance = null; content = null;
    }
    public void destroy() { remove(); }
}
