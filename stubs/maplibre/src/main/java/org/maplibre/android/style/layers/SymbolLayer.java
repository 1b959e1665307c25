package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Stand-in for MapLibre's symbol layer (native in the real map). */
public class SymbolLayer extends Layer {
    public SymbolLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public SymbolLayer withFilter(Expression value) {
        filter = value;
        return this;
    }

    public SymbolLayer withSourceLayer(String value) {
        sourceLayer = value;
        return this;
    }
}
