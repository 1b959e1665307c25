package cn.zalleno.mapsdk.maps.model;

/**
 * Encoded image bytes of one map tile. The constructor does no checks, so TileProvider.NO_TILE
 * can be (-1, -1, null); TileOverlay treats unusable data as an empty tile.
 */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
