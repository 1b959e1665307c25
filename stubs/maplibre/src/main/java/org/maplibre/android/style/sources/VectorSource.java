package org.maplibre.android.style.sources;

/** Stand-in for MapLibre's vector tile source: its tiles' attribution; nothing is fetched or drawn. */
public class VectorSource extends Source {
    public VectorSource(String id, TileSet tiles) {
        super(id);
        attribution = tiles.getAttribution();
    }
}
