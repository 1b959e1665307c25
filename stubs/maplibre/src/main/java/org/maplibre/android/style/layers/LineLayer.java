package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Stand-in for MapLibre's line layer (native in the real map). */
public class LineLayer extends Layer {
    public LineLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public LineLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public LineLayer withFilter(Expression value) {
        filter = value;
        return this;
    }

    public LineLayer withSourceLayer(String value) {
        sourceLayer = value;
        return this;
    }
}
