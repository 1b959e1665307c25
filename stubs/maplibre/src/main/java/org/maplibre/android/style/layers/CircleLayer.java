package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Stand-in for MapLibre's circle layer (native in the real map). */
public class CircleLayer extends Layer {
    public CircleLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public CircleLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public CircleLayer withFilter(Expression value) {
        filter = value;
        return this;
    }

    public CircleLayer withSourceLayer(String value) {
        sourceLayer = value;
        return this;
    }
}
