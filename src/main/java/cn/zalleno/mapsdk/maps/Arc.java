package cn.zalleno.mapsdk.maps;

import cn.zalleno.mapsdk.maps.internal.ArcGeometry;
import cn.zalleno.mapsdk.maps.model.ArcOptions;
import cn.zalleno.mapsdk.maps.model.PolylineOptions;

/** Drawn as one polyline through the three points of its options, added to the owning map. */
public final class Arc {
    Arc(ZallenoMap map, ArcOptions options) {
        map.addPolyline(new PolylineOptions()
                .addAll(ArcGeometry.points(options.getStart(), options.getPassed(), options.getEnd()))
                .color(options.getStrokeColor()).width(options.getStrokeWidth()))
                .setVisible(options.isVisible());
    }
}
