package org.maplibre.android.annotations;

import android.view.View;
import android.view.ViewGroup;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

/**
 * Stand-in for MapLibre's marker, whose real info window inflates MapLibre's own resources. The
 * info window here is the map's InfoWindowAdapter view, added to the map view.
 */
public class Marker extends Annotation {
    private LatLng position;
    private String snippet;
    private Icon icon;
    private String title;
    private View infoWindow;

    Marker() {}

    public Marker(BaseMarkerOptions options) {
        this(options.position, options.icon, options.title, options.snippet);
    }

    Marker(LatLng position, Icon icon, String title, String snippet) {
        this.position = position;
        this.icon = icon;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public Icon getIcon() { return icon; }

    public void setPosition(LatLng value) { position = value; update(); }
    public void setSnippet(String value) { snippet = value; update(); }
    public void setTitle(String value) { title = value; update(); }
    public void setIcon(Icon value) { icon = value; update(); }

    private void update() {
        if (getMapLibreMap() != null) getMapLibreMap().updateMarker(this);
    }

    public boolean isInfoWindowShown() { return infoWindow != null; }

    public InfoWindow showInfoWindow(MapLibreMap map, MapView view) {
        hideInfoWindow();
        MapLibreMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View content = adapter == null ? null : adapter.getInfoWindow(this);
        if (content != null) {
            content.setOnClickListener(v -> {
                MapLibreMap.OnInfoWindowClickListener listener = map.getOnInfoWindowClickListener();
                if (listener != null) listener.onInfoWindowClick(this);
            });
            view.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            infoWindow = content;
        }
        // Always returns null, unlike MapLibre, which returns the InfoWindow it opens; without an
        // adapter view nothing is shown, where MapLibre falls back to its default
        // title-and-snippet window.
        return null;
    }

    public void hideInfoWindow() {
        if (infoWindow != null && infoWindow.getParent() instanceof ViewGroup) {
            ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
        }
        infoWindow = null;
    }
}
