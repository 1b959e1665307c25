package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Stand-in for MapLibre's raster layer (native in the real map). */
public class RasterLayer extends Layer {
    public RasterLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public RasterLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public RasterLayer withFilter(Expression value) {
        filter = value;
        return this;
    }

    public RasterLayer withSourceLayer(String value) {
        sourceLayer = value;
        return this;
    }
}
