package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.model.LatLng;

/** A point that ClusterOverlay groups; the position is read once when the data is set. */
public interface ClusterItem {
    LatLng getPosition();
}
