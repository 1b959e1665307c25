package cn.zalleno.mapsdk.maps.model;

/**
 * 瓦片提供接口
 */
public interface TileProvider {

    /** 无效瓦片常量 */
    Tile NO_TILE = new Tile(-1, -1, null);

    /**
     * 获取指定坐标的瓦片数据
     *
     * @param x    瓦片列号
     * @param y    瓦片行号
     * @param zoom 缩放级别
     */
    Tile getTile(int x, int y, int zoom);

    /** 瓦片像素宽度，默认 256 */
    default int getTileWidth() {
        // HeatmapTileProvider always renders 256 px tiles, matching these defaults.
        return 256;
    }

    /** 瓦片像素高度，默认 256 */
    default int getTileHeight() {
        return 256;
    }
}
