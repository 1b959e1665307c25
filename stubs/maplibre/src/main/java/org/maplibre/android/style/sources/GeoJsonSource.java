package org.maplibre.android.style.sources;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MapLibre's GeoJSON source. Like the native side, it keeps a copy of the data at the
 * time it is set (as JSON), so later changes to the caller's features do not show.
 */
public class GeoJsonSource extends Source {
    private String json = FeatureCollection.fromFeatures(new ArrayList<>()).toJson();
    private URI uri;

    public GeoJsonSource(String id, String geoJson) { super(id); setGeoJson(geoJson); }
    public GeoJsonSource(String id, URI uri) { super(id); this.uri = uri; }
    public GeoJsonSource(String id, FeatureCollection features) { super(id); setGeoJson(features); }
    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) { super(id); setGeoJson(features); }

    public void setGeoJson(FeatureCollection features) { json = features.toJson(); }

    /** Accepts a FeatureCollection, a Feature or a bare geometry. */
    public void setGeoJson(String geoJson) {
        JsonObject value = JsonParser.parseString(geoJson).getAsJsonObject();
        String type = value.get("type").getAsString();
        Feature feature = type.equals("FeatureCollection") ? null
                : type.equals("Feature") ? Feature.fromJson(geoJson) : Feature.fromJson(
                        "{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + geoJson + "}");
        json = feature == null ? FeatureCollection.fromJson(geoJson).toJson()
                : FeatureCollection.fromFeature(feature).toJson();
    }

    /** The features held; the filter is not evaluated. */
    public List<Feature> querySourceFeatures(Expression filter) {
        return new ArrayList<>(FeatureCollection.fromJson(json).features());
    }
}
