package org.maplibre.android.style.sources;

/** Stand-in for MapLibre's raster source: its tiles' attribution; nothing is fetched or drawn. */
public class RasterSource extends Source {
    public RasterSource(String id, TileSet tiles, int tileSize) {
        super(id);
        attribution = tiles.getAttribution();
    }
}
