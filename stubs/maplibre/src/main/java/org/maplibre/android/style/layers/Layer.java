package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for MapLibre's style layer, whose real class lives in native code. Keeps the id, source,
 * filter, zoom range and the layout and paint properties by name.
 */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    String sourceLayer;
    Expression filter;
    private float minZoom = 0;
    private float maxZoom = 24;
    private boolean detached;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() { return id; }

    /** The source drawn, or null for a background layer. */
    public String getSourceId() { return sourceId; }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) properties.put(value.name, value);
    }

    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> property(String name) {
        // An unset property gives a value of null here, whereas the real layer reports the style
        // specification's default.
        PropertyValue<?> value = properties.get(name);
        return (PropertyValue<T>) (value == null ? new PropertyValue<>(name, null) : value);
    }

    public PropertyValue<String> getVisibility() {
        PropertyValue<String> value = property("visibility");
        return value.value == null ? new PropertyValue<>("visibility", "visible") : value;
    }

    public float getMinZoom() { return minZoom; }
    public float getMaxZoom() { return maxZoom; }
    public void setMinZoom(float zoom) { minZoom = zoom; }
    public void setMaxZoom(float zoom) { maxZoom = zoom; }
    public void setFilter(Expression value) { filter = value; }
    public Expression getFilter() { return filter; }
    public String getSourceLayer() { return sourceLayer; }
    /**
     * Always 0 in this stub, unlike the real layer, which returns its native peer's address.
     */
    public long getNativePtr() { return 0; }
    public void setDetached() { detached = true; }
    public boolean isDetached() { return detached; }
}
