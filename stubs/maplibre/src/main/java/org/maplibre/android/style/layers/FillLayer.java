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

    public void setFilter(Expression value) {
        filter = value;
    }

    public Expression getFilter() {
        return filter;
    }

    public FillLayer withSourceLayer(String value) {
        sourceLayer = value;
        return this;
    }

    public String getSourceLayer() {
        return sourceLayer;
    }

    public PropertyValue<String> getFillColor() {
        return property("fill-color");
    }

    public PropertyValue<Float> getFillOpacity() {
        return property("fill-opacity");
    }
}
