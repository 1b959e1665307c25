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

    public void setFilter(Expression value) {
        filter = value;
    }

    public Expression getFilter() {
        return filter;
    }

    public LineLayer withSourceLayer(String value) {
        sourceLayer = value;
        return this;
    }

    public String getSourceLayer() {
        return sourceLayer;
    }

    public PropertyValue<String> getLineColor() {
        return property("line-color");
    }

    public PropertyValue<Float> getLineWidth() {
        return property("line-width");
    }
}
