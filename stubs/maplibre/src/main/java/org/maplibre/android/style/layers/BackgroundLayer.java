package org.maplibre.android.style.layers;

/** Stand-in for MapLibre's background layer (native in the real map). */
public class BackgroundLayer extends Layer {
    public BackgroundLayer(String id) {
        super(id, null);
    }

    public BackgroundLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public PropertyValue<String> getBackgroundColor() {
        return property("background-color");
    }
}
