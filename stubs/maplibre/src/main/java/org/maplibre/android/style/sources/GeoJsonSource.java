package org.maplibre.android.style.sources;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;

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

    public GeoJsonSource(String id) { super(id); }
    public GeoJsonSource(String id, GeoJsonOptions options) { super(id); }
    public GeoJsonSource(String id, String geoJson) { super(id); setGeoJson(geoJson); }
    public GeoJsonSource(String id, URI uri) { super(id); this.uri = uri; }
    public GeoJsonSource(String id, FeatureCollection features) { super(id); setGeoJson(features); }
    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) { super(id); setGeoJson(features); }
    public GeoJsonSource(String id, Feature feature) { super(id); setGeoJson(feature); }
    public GeoJsonSource(String id, Geometry geometry) { super(id); setGeoJson(geometry); }

    public void setGeoJson(FeatureCollection features) { json = features.toJson(); }
    public void setGeoJson(Feature feature) { json = FeatureCollection.fromFeature(feature).toJson(); }
    public void setGeoJson(Geometry geometry) { setGeoJson(Feature.fromGeometry(geometry)); }

    /** Accepts a FeatureCollection, a Feature or a bare geometry. */
    public void setGeoJson(String geoJson) {
        JsonObject value = JsonParser.parseString(geoJson).getAsJsonObject();
        String type = value.get("type").getAsString();
        if (type.equals("FeatureCollection")) json = FeatureCollection.fromJson(geoJson).toJson();
        else if (type.equals("Feature")) setGeoJson(Feature.fromJson(geoJson));
        else setGeoJson(FeatureCollection.fromJson("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + geoJson + "}]}"));
    }

    public String getUri() { return uri == null ? null : uri.toString(); }

    /** The features held; the filter is not evaluated. */
    public List<Feature> querySourceFeatures(Expression filter) {
        return new ArrayList<>(FeatureCollection.fromJson(json).features());
    }
}
