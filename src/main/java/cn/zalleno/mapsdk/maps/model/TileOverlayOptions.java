/*
 * Configures a tile overlay with a provider, visibility defaulting to true and a z-index
 * defaulting to 0.
 */
package cn.zalleno.mapsdk.maps.model;

import java.util.Objects;

/**
 * TileOverlay 配置
 */
public final class TileOverlayOptions {

    /**
     * Stays null until tileProvider() is called, so the getter can return null.
     */
    private TileProvider tileProvider;
    private boolean visible = true;
    private float zIndex = 0;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.tileProvider = Objects.requireNonNull(provider);
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        // Rejects NaN and infinities; negative values are accepted.
        if (!Float.isFinite(zIndex)) throw new IllegalArgumentException("Finite zIndex required");
        this.zIndex = zIndex;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }
}
