package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MapLibre's style, whose layers, sources and images live in the native renderer.
 * Keeps them in order (bottom layer first), copies images as the renderer does, and parses the
 * GeoJSON sources and the layers of a JSON style. A replaced style refuses every call.
 */
public class Style {
    private final MapLibreMap map;
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean stale;

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String json;

        public Builder fromJson(String value) {
            json = value;
            return this;
        }

        public String getJson() {
            return json;
        }
    }

    Style(Builder builder, MapLibreMap map) {
        this.map = map;
        String json = builder.getJson();
        if (json == null) return;
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.has("sources")) {
            for (Map.Entry<String, JsonElement> source : root.getAsJsonObject("sources").entrySet()) {
                JsonObject value = source.getValue().getAsJsonObject();
                // Only GeoJSON sources with inline object data are kept, so vector, raster and
                // URL-backed sources in the JSON are dropped; the real style loads all of them.
                if ("geojson".equals(value.get("type").getAsString()) && value.get("data").isJsonObject()) {
                    sources.put(source.getKey(), new GeoJsonSource(source.getKey(), value.get("data").toString()));
                }
            }
        }
        if (root.has("layers")) {
            for (JsonElement item : root.getAsJsonArray("layers")) layers.add(layer(item.getAsJsonObject()));
        }
    }

    private static Layer layer(JsonObject value) {
        String id = value.get("id").getAsString();
        // Any "source-layer" key in the JSON is not read, so parsed layers have a null source
        // layer, unlike the real style.
        String source = value.has("source") ? value.get("source").getAsString() : null;
        Layer layer;
        Expression filter = value.has("filter") ? Expression.Converter.convert(value.get("filter")) : null;
        switch (value.get("type").getAsString()) {
            case "background": layer = new BackgroundLayer(id); break;
            case "fill": layer = new FillLayer(id, source).withFilter(filter); break;
            case "line": layer = new LineLayer(id, source).withFilter(filter); break;
            case "symbol": layer = new SymbolLayer(id, source).withFilter(filter); break;
            case "circle": layer = new CircleLayer(id, source).withFilter(filter); break;
            case "raster": layer = new RasterLayer(id, source); break;
            // Heatmap, fill-extrusion, hillshade and other layer types the real style accepts
            // throw here.
            default: throw new IllegalArgumentException("Unsupported layer type in style: " + value.get("type"));
        }
        if (value.has("minzoom")) layer.setMinZoom(value.get("minzoom").getAsFloat());
        if (value.has("maxzoom")) layer.setMaxZoom(value.get("maxzoom").getAsFloat());
        for (String group : new String[] {"layout", "paint"}) {
            if (!value.has(group)) continue;
            for (Map.Entry<String, JsonElement> property : value.getAsJsonObject(group).entrySet()) {
                JsonElement v = property.getValue();
                Object converted = v.isJsonArray() ? Expression.Converter.convert(v)
                        : v.getAsJsonPrimitive().isNumber() ? (Object) v.getAsFloat()
                        : v.getAsJsonPrimitive().isBoolean() ? (Object) v.getAsBoolean() : v.getAsString();
                layer.setProperties(new PropertyValue<>(property.getKey(), converted));
            }
        }
        return layer;
    }

    void stale() { stale = true; }

    private void check() {
        if (stale) throw new IllegalStateException("Calling on a replaced style");
    }


    // Layers

    public void addLayer(Layer layer) { insert(layer, layers.size()); }

    public void addLayerBelow(Layer layer, String below) {
        int index = indexOf(below);
        insert(layer, index < 0 ? layers.size() : index);
    }

    public void addLayerAbove(Layer layer, String above) {
        int index = indexOf(above);
        insert(layer, index < 0 ? layers.size() : index + 1);
    }

    private void insert(Layer layer, int index) {
        check();
        if (indexOf(layer.getId()) >= 0) throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
        map.changed();
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getId().equals(id)) return i;
        return -1;
    }

    public Layer getLayer(String id) {
        check();
        int index = indexOf(id);
        return index < 0 ? null : layers.get(index);
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) { return (T) getLayer(id); }

    public List<Layer> getLayers() {
        check();
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(String id) {
        check();
        int index = indexOf(id);
        if (index < 0) return false;
        layers.remove(index).setDetached();
        map.changed();
        return true;
    }

    // Sources

    public void addSource(Source source) {
        check();
        if (sources.containsKey(source.getId())) throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        sources.put(source.getId(), source);
        map.changed();
    }

    public Source getSource(String id) {
        check();
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) getSource(id); }

    public List<Source> getSources() {
        check();
        return new ArrayList<>(sources.values());
    }

    /** A source that a layer still draws is kept, and false returned. */
    public boolean removeSource(String id) {
        check();
        for (Layer layer : layers) if (id.equals(layer.getSourceId())) return false;
        boolean removed = sources.remove(id) != null;
        if (removed) map.changed();
        return removed;
    }

    // Images

    public void addImage(String name, Bitmap bitmap) {
        check();
        images.put(name, bitmap.copy(Bitmap.Config.ARGB_8888, false));
        map.changed();
    }

    /**
     * The sdf flag is ignored, while the real style marks such an image as a signed distance field
     * so that icon colour can tint it.
     */
    public void addImage(String name, Bitmap bitmap, boolean sdf) { addImage(name, bitmap); }

    public void addImages(HashMap<String, Bitmap> values) {
        for (Map.Entry<String, Bitmap> image : values.entrySet()) addImage(image.getKey(), image.getValue());
    }

    public void removeImage(String name) {
        check();
        if (images.remove(name) != null) map.changed();
    }

    public Bitmap getImage(String name) {
        check();
        return images.get(name);
    }

    /** The literal colour of the first background layer, for snapshots. */
    Integer backgroundColor() {
        for (Layer layer : layers) {
            if (!(layer instanceof BackgroundLayer)) continue;
            Object value = ((BackgroundLayer) layer).getBackgroundColor().value;
            if (value instanceof String) return Color.parseColor((String) value);
        }
        return null;
    }
}
