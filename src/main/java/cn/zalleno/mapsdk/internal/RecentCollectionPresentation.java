/*
 * Maps zoom to an icon scale along a piecewise-linear curve, both as a plain function for canvas
 * drawing and as a matching MapLibre style expression. It also sets the filter on the
 * recent-collection icon layer.
 */
package cn.zalleno.mapsdk.internal;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.SymbolLayer;

public final class RecentCollectionPresentation {
    private RecentCollectionPresentation() { }

    public static float iconScale(double zoom) {
        double[] stops = {10, 14, 16, 18, 20};
        double[] scales = {0.3, 0.42, 0.6, 0.72, 0.8};
        // Clamped at 0.3 for zoom 10 and below and at 0.8 above 20. Between stops it interpolates:
        // zoom 15 gives 0.42 + 0.18 × 0.5 = 0.51.
        if (zoom <= stops[0]) return (float) scales[0];
        for (int i = 1; i < stops.length; i++) {
            if (zoom <= stops[i]) return (float) (scales[i - 1] + (scales[i] - scales[i - 1])
                    * (zoom - stops[i - 1]) / (stops[i] - stops[i - 1]));
        }
        return 0.8f;
    }

    public static Expression iconSize() {
        // Built from iconScale at the same stops, so the style layer agrees with the label view's
        // icon sizing.
        return Expression.interpolate(Expression.linear(), Expression.zoom(),
                Expression.stop(10, iconScale(10)), Expression.stop(14, iconScale(14)),
                Expression.stop(16, iconScale(16)), Expression.stop(18, iconScale(18)),
                Expression.stop(20, iconScale(20)));
    }

    public static void apply(Style style, double zoom) {
        if (style == null) return;
        Layer layer = style.getLayer("recent-collection-icon");
        // Shows poi receipts not marked invisible whose icon zoom (15.25 when absent) is at or
        // below the given zoom. The zoom is baked in as a literal, so this must run again when it
        // changes. A missing or non-symbol layer is left alone.
        if (layer instanceof SymbolLayer) ((SymbolLayer) layer).setFilter(Expression.all(
                Expression.eq(Expression.get("captureKind"), Expression.literal("poi")),
                Expression.neq(Expression.get("captureVisible"), Expression.literal(false)),
                Expression.lte(Expression.coalesce(Expression.get("captureIconZoom"),
                        Expression.literal(15.25)), Expression.literal(zoom))));
    }
}
