package org.maplibre.android.style.sources;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MapLibre's vector tile source: its URL or tiles; nothing is fetched or drawn. */
public class VectorSource extends Source {
    private final String url;

    public VectorSource(String id, String url) { super(id); this.url = url; }
    public VectorSource(String id, TileSet tiles) { super(id); this.url = null; attribution = tiles.getAttribution(); }

    public final String getUrl() { return url; }

    public final List<Feature> querySourceFeatures(String[] sourceLayerIds, Expression filter) {
        return new ArrayList<>();
    }
}
