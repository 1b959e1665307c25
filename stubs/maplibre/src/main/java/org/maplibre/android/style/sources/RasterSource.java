package org.maplibre.android.style.sources;

/** Stand-in for MapLibre's raster source: its tiles and tile size; nothing is fetched. */
public class RasterSource extends Source {
    private final TileSet tiles;
    private final String url;

    public RasterSource(String id, String url) { this(id, url, null); }
    public RasterSource(String id, TileSet tiles) { this(id, null, tiles); }
    public RasterSource(String id, TileSet tiles, int tileSize) { this(id, null, tiles); }

    private RasterSource(String id, String url, TileSet tiles) {
        super(id);
        this.url = url;
        this.tiles = tiles;
        if (tiles != null) attribution = tiles.getAttribution();
    }

    public final String getUrl() { return url; }
    public TileSet getTileSet() { return tiles; }
}
