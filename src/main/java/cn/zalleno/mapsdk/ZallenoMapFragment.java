/*
 * Builds the fixed part of the SDK map style and the GeoJSON data drawn on it. installBasemap runs
 * first. It creates empty roads and buildings sources and stacks the layers in draw order, letting
 * the area, road-label and overview helpers insert their own layers at fixed points in that stack,
 * and only then applies the day palette. roadFeatures and buildingFeatures turn API roads and
 * buildings into feature collections for those two sources. Each feature carries class, name and
 * display-zoom properties for styling.
 */
package cn.zalleno.mapsdk;

import android.os.Handler;
import android.os.Looper;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.internal.BuildingPresentation;
import cn.zalleno.mapsdk.internal.BuildingTiles;
import cn.zalleno.mapsdk.internal.CategoryDisplayRules;
import cn.zalleno.mapsdk.internal.MapAreaRenderer;
import cn.zalleno.mapsdk.internal.MapPalette;
import cn.zalleno.mapsdk.internal.OverviewBasemap;
import cn.zalleno.mapsdk.internal.RenderLineSmoother;
import cn.zalleno.mapsdk.internal.RoadLabels;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/**
 * The basemap that the SDK's map pages draw: the road and building sources with their layers
 * (buildings, road casing and line, road names), the area layers, and the features they draw.
 */
final class ZallenoMapFragment {
    /**
     * Static helpers only; never instantiated.
     */
    private ZallenoMapFragment() {}

    /**
     * Adds the basemap's sources and layers, bottom up, in the day palette. The overview basemap,
     * when given, goes below the buildings.
     */
    static void installBasemap(Style style, OverviewBasemap overview, MapAreaRenderer areas, float density) {
        // Both sources start empty, so every layer can be added before any road or building data
        // exists.
        FeatureCollection empty = FeatureCollection.fromFeatures(new ArrayList<>());
        style.addSource(new GeoJsonSource("roads", empty));
        style.addSource(new GeoJsonSource("buildings", empty));
        // Area layers go in before building-fill, so they draw beneath the buildings.
        areas.install(style);
        style.addLayer(new FillLayer("building-fill", "buildings")
                .withFilter(Expression.eq(Expression.geometryType(), Expression.literal("Polygon"))));
        // Building outlines sit between the polygon fill and the point circles.
        areas.installBuildingOutlines(style);
        style.addLayer(new CircleLayer("building-point", "buildings")
                .withFilter(Expression.eq(Expression.geometryType(), Expression.literal("Point"))));
        style.addLayer(new LineLayer("road-casing", "roads"));
        style.addLayer(new LineLayer("road-line", "roads"));
        // Road labels come right after the road lines, so they draw above the roads but below the
        // overview basemap and the building symbols added next.
        RoadLabels.install(style);
        if (overview != null) {
            // The overview is given the main-thread post as its executor, so work it hands back to
            // the style runs on the main thread.
            Handler main = new Handler(Looper.getMainLooper());
            overview.install(style, false, main::post);
        }
        // The building symbol layers are added after every other layer here, so icons and names
        // draw above the roads and the overview.
        for (String id : new String[] {"building-icon", "building-name", "building-other-name"}) {
            style.addLayer(new SymbolLayer(id, "buildings"));
        }
        // Applied last, so the palette can reach each layer added above.
        MapPalette.apply(style, false);
    }

    /** One smoothed line a road, named in the language and with the zooms it shows from. */
    static FeatureCollection roadFeatures(List<ZallenoRoad> roads, String language, Set<Long> junctions) {
        List<Feature> features = new ArrayList<>();
        for (ZallenoRoad road : roads) {
            List<Point> line = new ArrayList<>();
            // Each road's points are smoothed before conversion; GeoJSON points take longitude
            // first.
            for (ZallenoLatLng p : RenderLineSmoother.smooth(road.getPoints(), junctions)) {
                line.add(Point.fromLngLat(p.getLongitude(), p.getLatitude()));
            }
            // A smoothed line with fewer than two points cannot form a LineString, so the road is
            // dropped.
            if (line.size() < 2) continue;
            Feature feature = Feature.fromGeometry(LineString.fromLngLats(line));
            feature.addNumberProperty("id", road.getId());
            feature.addStringProperty("class", road.getRoadClass());
            // The minimum zoom depends on the road class and the latitude of the first unsmoothed
            // point.
            double minZoom = MapDisplayPolicy.roadZoom(road.getRoadClass(), road.getPoints().get(0).getLatitude());
            feature.addNumberProperty("roadMinZoom", minZoom);
            // Names appear one zoom level after the road itself; for example, a road shown from
            // zoom 14 is labelled from 15.
            feature.addNumberProperty("roadNameMinZoom", minZoom + 1);
            // A hidden name becomes an empty string rather than a missing property, and the label
            // keys below are set only for a non-empty label.
            String label = road.isNameHidden() ? "" : RoadLabels.displayName(road.getName(), language);
            feature.addStringProperty("name", label);
            if (!label.isEmpty()) {
                feature.addStringProperty("roadLabel", RoadLabels.key(label));
                feature.addStringProperty("roadLabelText", label);
            }
            features.add(feature);
        }
        return FeatureCollection.fromFeatures(features);
    }

    /**
     * Building shapes from BuildingTiles.buildingShape, with their class and display zooms; an
     * outline too short for a polygon is left out.
     */
    static FeatureCollection buildingFeatures(List<ZallenoBuilding> buildings, CategoryDisplayRules priorities) {
        List<Feature> features = new ArrayList<>();
        for (ZallenoBuilding building : buildings) {
            List<ZallenoLatLng> points = building.getPoints();
            // A null shape means the building cannot be drawn, so it is skipped before any
            // property is added.
            Feature feature = BuildingTiles.buildingShape(building);
            if (feature == null) continue;
            feature.addStringProperty("name", BuildingPresentation.name(building.getId(), building.getName()));
            feature.addStringProperty("class", building.getBuildingClass());
            // The display rules get the latitude of the first outline point, which is read only
            // after the shape check has accepted the building.
            priorities.decorate(feature, "building", building.getBuildingClass(), building.isFieldVerified(),
                    points.get(0).getLatitude(), building.getDisplay());
            BuildingPresentation.decorate(feature, building.getBuildingClass(), building.getName(), points,
                    building.isFieldVerified());
            features.add(feature);
        }
        return FeatureCollection.fromFeatures(features);
    }
}
