/*
 * Builds the MapLibre pieces for showing a selected area: an empty GeoJSON source, a faint fill
 * layer and a dashed line layer. outline turns a polygon feature into a line feature tagged with
 * BOUNDARY. The filters in highlight let one source carry both: the fill draws only features whose
 * geometry type is Polygon, and the line draws only tagged features. highlight adds the source and
 * both layers to a style the first time, and afterwards returns the source already there.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Color;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.sources.GeoJsonOptions;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.MultiLineString;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

public final class MapAreaLayers {
  public static final String HIGHLIGHT = "selected-map-area";
  public static final String BOUNDARY = "areaBoundary";
  /**
   * Shared empty collection used as the starting data of every source built here.
   */
  public static final FeatureCollection EMPTY = FeatureCollection.fromFeatures(List.of());
  private static final int BLUE = 0xFF2877D1;

  private MapAreaLayers() {}

  public static GeoJsonSource source(String id) {
    // Zero tolerance turns off line simplification, and max zoom 22 keeps tiles built at high
    // zooms, so outlines stay exact when zoomed in.
    return new GeoJsonSource(id, EMPTY, new GeoJsonOptions().withMaxZoom(22).withTolerance(0f));
  }

  public static Feature outline(Feature area) {
    // Every ring, outer or hole, becomes its own line; geometry that is neither Polygon nor
    // MultiPolygon yields an empty MultiLineString.
    List<List<Point>> rings = new ArrayList<>();
    if (area.geometry() instanceof Polygon) {
      rings.addAll(((Polygon) area.geometry()).coordinates());
    } else if (area.geometry() instanceof MultiPolygon) {
      for (List<List<Point>> polygon : ((MultiPolygon) area.geometry()).coordinates()) {
        rings.addAll(polygon);
      }
    }
    Feature line = Feature.fromGeometry(MultiLineString.fromLngLats(rings),
        area.properties() == null ? new JsonObject() : area.properties().deepCopy());
    line.addBooleanProperty(BOUNDARY, true);
    return line;
  }

  public static FillLayer fill(String id, String source, int color, float opacity) {
    // A transparent outline color hides the thin edge a fill layer draws by default, so borders
    // come only from line layers.
    return new FillLayer(id, source).withProperties(
        PropertyFactory.fillColor(color), PropertyFactory.fillOpacity(opacity),
        PropertyFactory.fillOutlineColor(Color.TRANSPARENT));
  }

  public static LineLayer line(String id, String source, int color, float opacity, float width) {
    // Dash lengths are multiples of the line width, so at width 2.5 each dash is 10 long and each
    // gap 7.5.
    return new LineLayer(id, source).withProperties(
        PropertyFactory.lineColor(color), PropertyFactory.lineOpacity(opacity),
        PropertyFactory.lineWidth(width), PropertyFactory.lineCap("butt"),
        PropertyFactory.lineJoin("round"), PropertyFactory.lineDasharray(new Float[] {4f, 3f}));
  }

  // Adds the highlight source and its fill/boundary layers once; later calls reuse the source.
  public static GeoJsonSource highlight(Style style, String fillAnchor, String boundaryAnchor) {
    GeoJsonSource source = (GeoJsonSource) style.getSourceAs(HIGHLIGHT);
    if (source != null) return source;

    source = source(HIGHLIGHT);
    style.addSource(source);
    FillLayer fill = fill(HIGHLIGHT + "-fill", HIGHLIGHT, BLUE, .06f)
        .withFilter(Expression.eq(Expression.geometryType(), Expression.literal("Polygon")));
    LineLayer line = line(HIGHLIGHT + "-line", HIGHLIGHT, BLUE, .95f, 2.5f)
        .withFilter(Expression.has(BOUNDARY));
    // A null anchor puts the layer on top of the style; otherwise it goes directly below the named
    // layer.
    if (fillAnchor == null) style.addLayer(fill); else style.addLayerBelow(fill, fillAnchor);
    if (boundaryAnchor == null) style.addLayer(line); else style.addLayerBelow(line, boundaryAnchor);
    return source;
  }
}
