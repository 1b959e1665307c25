package org.maplibre.android.style.sources;

import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MapLibre's custom geometry source. Invalidating a region asks the provider for the
 * tiles covering it at the source's maximum zoom, as the renderer would for a visible map.
 */
public class CustomGeometrySource extends Source {
    private final GeometryTileProvider provider;
    private final List<Feature> features = new ArrayList<>();

    public CustomGeometrySource(String id, CustomGeometrySourceOptions options, GeometryTileProvider provider) {
        super(id);
        this.provider = provider;
    }

    public CustomGeometrySource(String id, GeometryTileProvider provider) {
        this(id, null, provider);
    }

    public final void invalidateRegion(LatLngBounds bounds) {
        features.clear();
        features.addAll(provider.getFeaturesForBounds(bounds, 16).features());
    }

    public final List<Feature> querySourceFeatures(Expression filter) {
        return new ArrayList<>(features);
    }
}
