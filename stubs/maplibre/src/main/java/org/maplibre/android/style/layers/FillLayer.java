package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Stand-in for MapLibre's fill layer (native in the real map). */
public class FillLayer extends Layer {
    public FillLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public FillLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public FillLayer withFilter(Expression value) {
        filter = value;
        return this;
    }

    public FillLayer withSourceLayer(String value) {
        sourceLayer = value;
        return this;
    }
}
