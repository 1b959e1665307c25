/*
 * Public map view type that only forwards both constructors to MapView, adding no behavior.
 */
package cn.zalleno.mapsdk.maps;

import android.content.Context;
import android.util.AttributeSet;

public final class ZallenoMapView extends MapView {
    public ZallenoMapView(Context context) { super(context); }

    public ZallenoMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
