/*
 * Turns building footprints, given as latitude/longitude rings, into search results mixed with
 * ordinary POIs. merge filters buildings by the publication rule and the query, then builds each
 * result with result, which places it by calling center and contains. It removes plain POIs the
 * result duplicates and sorts the list. Geometry here treats longitude and latitude as flat x and
 * y.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoPoi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Stable identity and deterministic target behavior for polygonal building footprints. */
public final class BuildingDestination {
    /**
     * A building qualifies only if it is field-verified and its trimmed name is non-empty, does
     * not start with the first fixed prefix and is not exactly the second fixed name; a null name
     * counts as empty.
     */
    public static boolean isPublicDestination(ZallenoBuilding building) {
        String name = building.getName() == null ? "" : building.getName().trim();
        return building.isFieldVerified() && !name.isEmpty()
                && !name.startsWith("未命名") && !name.equals("矩形区域");
    }

    /** Returns the polygon's true interior representative point, not an off-shape vertex average. */
    public static ZallenoLatLng center(List<ZallenoLatLng> points) {
        // A single point is its own center; an empty list or two points throw, so callers must
        // pass one point or a ring of at least three.
        if (points.size() == 1) return points.get(0);
        if (points.size() < 3) throw new IllegalArgumentException("建筑物轮廓不足");
        // Compute area and first moments in local longitude/latitude degrees.
        ZallenoLatLng origin = points.get(0);
        // Shoelace sums: signedArea ends as twice the signed area and the moment sums carry a
        // matching factor, hence the division by 3 * signedArea; working relative to the first
        // vertex keeps the coordinates small.
        double signedArea = 0;
        double centroidLongitude = 0;
        double centroidLatitude = 0;
        for (int index = 0; index < points.size(); index++) {
            ZallenoLatLng first = points.get(index);
            ZallenoLatLng second = points.get((index + 1) % points.size());
            double firstLongitude = first.getLongitude() - origin.getLongitude();
            double firstLatitude = first.getLatitude() - origin.getLatitude();
            double secondLongitude = second.getLongitude() - origin.getLongitude();
            double secondLatitude = second.getLatitude() - origin.getLatitude();
            double cross = firstLongitude * secondLatitude - secondLongitude * firstLatitude;
            signedArea += cross;
            centroidLongitude += (firstLongitude + secondLongitude) * cross;
            centroidLatitude += (firstLatitude + secondLatitude) * cross;
        }
        // A near-zero area, such as collinear points, falls back to the first vertex instead of
        // dividing by almost zero.
        ZallenoLatLng centroid = Math.abs(signedArea) > 1e-18
                ? new ZallenoLatLng(origin.getLatitude() + centroidLatitude / (3 * signedArea),
                    origin.getLongitude() + centroidLongitude / (3 * signedArea))
                : origin;
        if (contains(points, centroid)) return centroid;

        // Scan horizontal lines and take the interior segment midpoint nearest the centroid.
        List<Double> latitudes = new ArrayList<>();
        for (ZallenoLatLng point : points) latitudes.add(point.getLatitude());
        Collections.sort(latitudes);
        // Besides the centroid's own latitude, each midpoint between neighbouring sorted vertex
        // latitudes is tried, giving one line inside every band between distinct vertex latitudes.
        List<Double> sampleLatitudes = new ArrayList<>();
        sampleLatitudes.add(centroid.getLatitude());
        for (int index = 1; index < latitudes.size(); index++) {
            sampleLatitudes.add((latitudes.get(index - 1) + latitudes.get(index)) / 2);
        }
        ZallenoLatLng best = origin;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (double sampleLatitude : sampleLatitudes) {
            List<Double> crossings = new ArrayList<>();
            for (int index = 0; index < points.size(); index++) {
                ZallenoLatLng first = points.get(index);
                ZallenoLatLng second = points.get((index + 1) % points.size());
                // Half-open test: a vertex exactly on the line counts as above, so horizontal
                // edges are skipped and the division never has a zero denominator.
                if ((first.getLatitude() > sampleLatitude) != (second.getLatitude() > sampleLatitude)) {
                    crossings.add(first.getLongitude()
                            + (sampleLatitude - first.getLatitude()) * (second.getLongitude() - first.getLongitude())
                            / (second.getLatitude() - first.getLatitude()));
                }
            }
            Collections.sort(crossings);
            // Sorted crossings pair up as interior spans under the even-odd rule: crossings 1, 3,
            // 5, 7 give spans 1–3 and 5–7, with candidates at longitudes 2 and 6.
            for (int index = 1; index < crossings.size(); index += 2) {
                ZallenoLatLng candidate = new ZallenoLatLng(sampleLatitude,
                        (crossings.get(index - 1) + crossings.get(index)) / 2);
                double distance = OfflineRouter.distanceMeters(candidate, centroid);
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
        }
        // If no line found a span, this is still the first vertex.
        return best;
    }

    /** Points on the boundary count as inside. */
    public static boolean contains(List<ZallenoLatLng> points, ZallenoLatLng target) {
        boolean inside = false;
        for (int index = 0; index < points.size(); index++) {
            ZallenoLatLng first = points.get(index);
            ZallenoLatLng second = points.get((index + 1) % points.size());
            double deltaX = second.getLongitude() - first.getLongitude();
            double deltaY = second.getLatitude() - first.getLatitude();
            double offsetX = target.getLongitude() - first.getLongitude();
            double offsetY = target.getLatitude() - first.getLatitude();
            // Distance to the nearest point of the edge, with the projection clamped to the
            // segment and a zero-length edge measured from its start; within 1e-9 degrees counts
            // as on the boundary.
            double lengthSquared = deltaX * deltaX + deltaY * deltaY;
            double progress = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1,
                    (offsetX * deltaX + offsetY * deltaY) / lengthSquared));
            double boundaryDistance = Math.hypot(offsetX - progress * deltaX, offsetY - progress * deltaY);
            if (boundaryDistance < 1e-9) return true;
            // Even-odd ray cast: flips for each edge that straddles the target's latitude east of
            // it; the straddle check means deltaY is never zero here.
            if ((first.getLatitude() > target.getLatitude()) != (second.getLatitude() > target.getLatitude())
                    && target.getLongitude() < first.getLongitude()
                    + (target.getLatitude() - first.getLatitude()) * deltaX / deltaY) inside = !inside;
        }
        return inside;
    }

    /**
     * Builds the result for a building, placed at the contained POI nearest its center (a POI with
     * the building's name wins), or at the center itself.
     */
    public static ZallenoPoi result(ZallenoBuilding building, List<ZallenoPoi> pois) {
        ZallenoLatLng center = center(building.getPoints());
        ZallenoPoi best = null;
        double score = Double.POSITIVE_INFINITY;
        for (ZallenoPoi poi : pois) {
            if (!contains(building.getPoints(), poi.getLocation())) continue;
            double distance = OfflineRouter.distanceMeters(center, poi.getLocation());
            // A case-insensitive name match gets a million-metre head start, so it beats any other
            // contained POI less than a thousand kilometres away; ties keep the earlier POI.
            if (poi.getName().equalsIgnoreCase(building.getName())) distance -= 1_000_000;
            if (distance < score) {
                best = poi;
                score = distance;
            }
        }
        // The id is minus the absolute building id, so it is never positive.
        return new ZallenoPoi(-Math.abs(building.getId()),
                BuildingPresentation.name(building.getId(), building.getName()), "建筑物",
                best == null ? center : best.getLocation(), building);
    }

    public static List<ZallenoPoi> merge(String query, List<ZallenoPoi> pois,
            List<ZallenoBuilding> buildings, List<ZallenoPoi> allPois) {
        // Works on a copy, so the given pois list is left unchanged.
        List<ZallenoPoi> merged = new ArrayList<>(pois);
        for (ZallenoBuilding building : buildings) {
            // Empty and two-point footprints are skipped because center throws for them.
            if (!isPublicDestination(building) || building.getPoints().isEmpty()) continue;
            if (building.getPoints().size() == 2) continue;
            String name = BuildingPresentation.name(building.getId(), building.getName());
            // A null or blank query matches every remaining building; otherwise the trimmed query
            // must appear, ignoring case, in the display name or the building class.
            String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            if (!needle.isEmpty()
                    && !name.toLowerCase(Locale.ROOT).contains(needle)
                    && !building.getBuildingClass().toLowerCase(Locale.ROOT).contains(needle)) continue;
            ZallenoPoi destination = result(building, allPois);
            // Drops plain POIs, those without a building, that repeat the destination's name and
            // lie inside its footprint.
            merged.removeIf(poi -> poi.getBuilding() == null
                    && poi.getName().equalsIgnoreCase(destination.getName())
                    && contains(building.getPoints(), poi.getLocation()));
            merged.add(destination);
        }
        // Exact case-insensitive matches of the query come first, then the rest in String order by
        // name; a null query ranks all equally.
        merged.sort(Comparator.comparingInt((ZallenoPoi poi) -> poi.getName().equalsIgnoreCase(query) ? 0 : 1)
                .thenComparing(ZallenoPoi::getName));
        return merged;
    }
}
