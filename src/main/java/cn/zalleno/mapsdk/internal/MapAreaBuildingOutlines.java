/*
 * Builds line outlines for buildings whose footprint lies wholly inside a filled map area. prepare
 * collects polygons from area features carrying both areaDayTint and fillZoom, splitting
 * multipolygons into separate areas, then tests each building's outer ring against an area's
 * bounding box and then with covers. A kept building takes the lowest fillZoom among the areas
 * containing it, plus its id and a footprint zoom from the display policy. covers, contains and
 * position share one orientation test whose tolerance scales with edge length.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapstyle.MapDisplayPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.MultiPolygon;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/** Selects only building outlines whose entire footprint is inside one filled area. */
final class MapAreaBuildingOutlines {
    private static final double EPSILON = 1.0E-10;

    private MapAreaBuildingOutlines() {}

    static FeatureCollection prepare(FeatureCollection areas, List<ZallenoBuilding> buildings) {
        if (areas.features() == null || areas.features().isEmpty() || buildings.isEmpty()) return MapAreaLayers.EMPTY;
        List<Area> surfaces = new ArrayList<>();
        for (Feature feature : areas.features()) {
            if (!feature.hasProperty("areaDayTint") || !feature.hasProperty("fillZoom")) continue;
            double zoom = feature.getNumberProperty("fillZoom").doubleValue();
            if (feature.geometry() instanceof Polygon) surfaces.add(new Area(((Polygon) feature.geometry()).coordinates(), zoom));
            else if (feature.geometry() instanceof MultiPolygon) {
                for (List<List<Point>> polygon : ((MultiPolygon) feature.geometry()).coordinates()) surfaces.add(new Area(polygon, zoom));
            }
        }
        if (surfaces.isEmpty()) return MapAreaLayers.EMPTY;

        List<Feature> outlines = new ArrayList<>();
        for (ZallenoBuilding building : buildings) {
            List<ZallenoLatLng> geographic = building.getPoints();
            if (geographic.size() < 3 || geographic.size() == 3 && geographic.get(0).equals(geographic.get(2)))
                continue; // A closed ring of only two distinct points has no footprint.
            Feature shape = BuildingTiles.buildingShape(building);
            // Only a single polygon shape is used, and only its outer ring is tested and drawn.
            if (!(shape.geometry() instanceof Polygon)) continue;
            List<Point> ring = ((Polygon) shape.geometry()).coordinates().get(0);
            Bounds footprint = new Bounds(ring);
            double fillZoom = Double.POSITIVE_INFINITY;
            // The bounding-box check is a cheap filter before the full ring test; the strict
            // comparison keeps the first area found when zooms tie.
            for (Area area : surfaces)
                if (area.zoom < fillZoom && area.bounds.covers(footprint) && covers(area.rings, ring))
                    fillZoom = area.zoom;
            // Still infinite means no area contains the footprint, so no outline is emitted.
            if (!Double.isFinite(fillZoom)) continue;
            Feature outline = Feature.fromGeometry(LineString.fromLngLats(ring));
            outline.addNumberProperty("id", building.getId());
            outline.addNumberProperty("fillZoom", fillZoom);
            outline.addNumberProperty("footprintMinZoom", MapDisplayPolicy.footprintZoom(
                    geographic.get(0).getLatitude(), BuildingPresentation.area(geographic)));
            outlines.add(outline);
        }
        return FeatureCollection.fromFeatures(outlines);
    }

    static boolean covers(List<List<Point>> surface, List<Point> footprint) {
        if (surface.isEmpty()) return false;
        // Each footprint edge must have both ends and its midpoint on the surface; the midpoint
        // catches some edges whose ends sit on the boundary while the middle runs outside.
        for (int index = 1; index < footprint.size(); index++) {
            Point start = footprint.get(index - 1);
            Point end = footprint.get(index);
            Point middle = Point.fromLngLat((start.longitude() + end.longitude()) / 2,
                    (start.latitude() + end.latitude()) / 2);
            if (!contains(surface, start) || !contains(surface, end) || !contains(surface, middle)) return false;
            for (List<Point> ring : surface)
                for (int hole = 1; hole < ring.size(); hole++) {
                    Point edgeStart = ring.get(hole - 1);
                    Point edgeEnd = ring.get(hole);
                    // Only a proper crossing, with both products strictly negative, rejects the
                    // edge, so footprints that touch or share an edge with a ring are still
                    // covered.
                    if (orientation(start, end, edgeStart) * orientation(start, end, edgeEnd) < 0
                            && orientation(edgeStart, edgeEnd, start) * orientation(edgeStart, edgeEnd, end) < 0)
                        return false;
                }
        }
        // A hole lying wholly inside the footprint crosses no edge, so any hole vertex strictly
        // inside the footprint rejects it; vertices on its boundary are allowed.
        for (List<Point> hole : surface.subList(1, surface.size()))
            for (Point vertex : hole) if (position(footprint, vertex) > 0) return false;
        return true;
    }

    private static boolean contains(List<List<Point>> surface, Point point) {
        // Boundary points count as on the surface for the outer ring and as outside for holes.
        if (position(surface.get(0), point) < 0) return false;
        for (List<Point> hole : surface.subList(1, surface.size()))
            if (position(hole, point) > 0) return false;
        return true;
    }

    /**
     * Returns 0 on the boundary, 1 inside and -1 outside, using an even-odd count of ring edges
     * crossed by a ray heading east from the point.
     */
    private static int position(List<Point> ring, Point point) {
        boolean inside = false;
        for (int index = 1; index < ring.size(); index++) {
            Point a = ring.get(index - 1), b = ring.get(index);
            if (orientation(a, b, point) == 0 && between(a.longitude(), b.longitude(), point.longitude())
                    && between(a.latitude(), b.latitude(), point.latitude())) return 0;
            // The half-open latitude test counts a vertex shared by two edges once and ensures the
            // division below never sees equal latitudes.
            if (a.latitude() > point.latitude() != b.latitude() > point.latitude()
                    && point.longitude() < a.longitude() + (b.longitude() - a.longitude())
                    * (point.latitude() - a.latitude()) / (b.latitude() - a.latitude())) inside = !inside;
        }
        return inside ? 1 : -1;
    }

    /**
     * Sign of the cross product, with 0 inside a tolerance scaled by the edge's length; for
     * example a=(0,0), b=(1,0), point=(0.5,1) gives cross 1, so 1, the point lying left of a to b.
     */
    private static int orientation(Point a, Point b, Point point) {
        double cross = (b.longitude() - a.longitude()) * (point.latitude() - a.latitude())
                - (b.latitude() - a.latitude()) * (point.longitude() - a.longitude());
        double scale = Math.abs(b.longitude() - a.longitude()) + Math.abs(b.latitude() - a.latitude());
        return Math.abs(cross) <= EPSILON * scale ? 0 : cross > 0 ? 1 : -1;
    }

    private static boolean between(double a, double b, double value) {
        return value >= Math.min(a, b) - EPSILON && value <= Math.max(a, b) + EPSILON;
    }

    private static final class Area {
        final List<List<Point>> rings;
        final Bounds bounds;
        final double zoom;

        Area(List<List<Point>> rings, double zoom) {
            this.rings = rings;
            bounds = new Bounds(rings.isEmpty() ? Collections.emptyList() : rings.get(0));
            this.zoom = zoom;
        }
    }

    private static final class Bounds {
        /**
         * Starting values are inverted so the first point sets every side.
         */
        double west = 180, south = 90, east = -180, north = -90;
        Bounds(List<Point> ring) {
            for (Point point : ring) {
                west = Math.min(west, point.longitude());
                east = Math.max(east, point.longitude());
                south = Math.min(south, point.latitude());
                north = Math.max(north, point.latitude());
            }
        }
        boolean covers(Bounds other) {
            return other.west >= west - EPSILON && other.south >= south - EPSILON
                    && other.east <= east + EPSILON && other.north <= north + EPSILON;
        }
    }
}
