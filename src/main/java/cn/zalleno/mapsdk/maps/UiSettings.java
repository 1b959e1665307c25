/*
 * Exposes the map's on-screen controls as settings. Gesture and compass flags pass straight
 * through to the MapLibre UI settings, while the scale, zoom and my-location views are overlay
 * views. Those views are shown or hidden by visibility and placed by editing their FrameLayout
 * parameters. Every public method calls owner.check() before acting; the package-private
 * applyTheme does not, and it recolours the overlays for day or night.
 */
package cn.zalleno.mapsdk.maps;

import android.content.res.ColorStateList;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.maps.internal.MapCopyrightView;
import cn.zalleno.mapsdk.maps.internal.MapScaleView;

import java.util.Objects;

public final class UiSettings {
    private final ZallenoMap owner;
    private final org.maplibre.android.maps.UiSettings nativeUi;
    private final View scale;
    private final View zoom;
    private final View location;
    private final MapCopyrightView copyright;
    /**
     * Only the value 1 changes the zoom control's placement (right, vertically centred); every
     * other valid value puts it at the bottom right. The number is kept here because the gravity
     * alone cannot return it.
     */
    private int zoomPosition = 2;

    UiSettings(ZallenoMap owner, org.maplibre.android.maps.UiSettings ui, View scale, View zoom, View location, MapCopyrightView copyright) {
        this.owner = owner;
        nativeUi = ui;
        this.scale = scale;
        this.zoom = zoom;
        this.location = location;
        this.copyright = copyright;
    }

    public void setLanguage(String language) {
        owner.check();
        ((MapScaleView) scale).setLanguage(language);
        copyright.setLanguage(language);
    }

    void applyTheme(boolean night) {
        // Unlike setLanguage, theming tolerates a scale view of another type by skipping it.
        if (scale instanceof MapScaleView) ((MapScaleView) scale).setNight(night);
        copyright.applyTheme(night);
        tintControls(zoom, night);
        tintControls(location, night);
    }

    /**
     * Walks the view tree depth first. Each TextView gets a text colour and a background tint, and
     * each ViewGroup recurses into its children, so buttons nested inside containers are tinted
     * too.
     */
    private void tintControls(View view, boolean night) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(night ? 0xffe9f1f8 : 0xff243c50);
            view.setBackgroundTintList(ColorStateList.valueOf(night ? 0xff203445 : 0xfff8fbff));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tintControls(((ViewGroup) view).getChildAt(i), night);
            }
        }
    }

    /**
     * The view's visibility is the only stored state. GONE also frees its layout space, and the
     * getter reports any state other than VISIBLE as disabled.
     */
    public void setMyLocationButtonEnabled(boolean value) { owner.check(); location.setVisibility(value ? View.VISIBLE : View.GONE); }
    public boolean isMyLocationButtonEnabled() { owner.check(); return location.getVisibility() == View.VISIBLE; }

    public void setZoomPosition(int position) {
        owner.check();
        // Validation runs before anything is stored, so a rejected position leaves the field and
        // layout unchanged.
        ZallenoMapOptions.validateZoomPosition(position);
        zoomPosition = position;
        // Requires the zoom view to sit in a FrameLayout; other parameter types fail this cast.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) zoom.getLayoutParams();
        params.gravity = Gravity.RIGHT | (position == 1
                ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM);
        zoom.setLayoutParams(params);
    }

    public int getZoomPosition() {
        owner.check();
        return zoomPosition;
    }

    public void setScaleControlsPosition(Point point) {
        owner.check();
        Objects.requireNonNull(point);
        // The point becomes top-left margins, so it is measured from the container's top-left
        // corner.
        if (point.x < 0 || point.y < 0) throw new IllegalArgumentException("Nonnegative screen coordinates required");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scale.getLayoutParams();
        // Replacing the gravity makes the margins count from the top-left. The right and bottom
        // margins are reset to 0.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins(point.x, point.y, 0, 0);
        scale.setLayoutParams(params);
    }

    public void setCompassEnabled(boolean value) { owner.check(); nativeUi.setCompassEnabled(value); }
    public boolean isCompassEnabled() { owner.check(); return nativeUi.isCompassEnabled(); }
    public void setCompassMargins(int left, int top, int right, int bottom) { owner.check(); nativeUi.setCompassMargins(left, top, right, bottom); }
    public void setScaleControlsEnabled(boolean value) { owner.check(); scale.setVisibility(value ? View.VISIBLE : View.GONE); }
    public boolean isScaleControlsEnabled() { owner.check(); return scale.getVisibility() == View.VISIBLE; }
    public void setZoomControlsEnabled(boolean value) { owner.check(); zoom.setVisibility(value ? View.VISIBLE : View.GONE); }
    public boolean isZoomControlsEnabled() { owner.check(); return zoom.getVisibility() == View.VISIBLE; }
    public void setScrollGesturesEnabled(boolean value) { owner.check(); nativeUi.setScrollGesturesEnabled(value); }
    public boolean isScrollGesturesEnabled() { owner.check(); return nativeUi.isScrollGesturesEnabled(); }
    public void setZoomGesturesEnabled(boolean value) { owner.check(); nativeUi.setZoomGesturesEnabled(value); }
    public boolean isZoomGesturesEnabled() { owner.check(); return nativeUi.isZoomGesturesEnabled(); }
    public void setRotateGesturesEnabled(boolean value) { owner.check(); nativeUi.setRotateGesturesEnabled(value); }
    public boolean isRotateGesturesEnabled() { owner.check(); return nativeUi.isRotateGesturesEnabled(); }
    public void setTiltGesturesEnabled(boolean value) { owner.check(); nativeUi.setTiltGesturesEnabled(value); }
    public boolean isTiltGesturesEnabled() { owner.check(); return nativeUi.isTiltGesturesEnabled(); }
    /**
     * Has no matching getter; the individual getters report the result.
     */
    public void setAllGesturesEnabled(boolean value) { owner.check(); nativeUi.setAllGesturesEnabled(value); }

    /**
     * Applies one margin set to the scale and zoom views only. It overwrites any offset set by
     * setScaleControlsPosition but keeps each view's gravity.
     */
    public void setControlMargins(int left, int top, int right, int bottom) {
        owner.check();
        if (left < 0 || top < 0 || right < 0 || bottom < 0) {
            throw new IllegalArgumentException("Nonnegative margins required");
        }
        for (View view : new View[]{scale, zoom}) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(left, top, right, bottom);
            view.setLayoutParams(params);
        }
    }
}
