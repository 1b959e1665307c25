/*
 * Converts coordinates between the map's chosen coordinate system and WGS84. Input methods turn
 * caller points into WGS84; output methods turn WGS84 results back into the chosen system. Model
 * objects are rebuilt with only their coordinate fields converted and all other fields passed
 * through unchanged.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoBuilding;
import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoPoi;
import cn.zalleno.mapsdk.api.ZallenoRoad;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.services.core.CoordinateConverter;
import cn.zalleno.mapsdk.services.core.CoordinateMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MapCoordinates {
    /**
     * Holds the chosen system; every conversion goes through it.
     */
    private final CoordinateMode mode;

    public MapCoordinates(CoordinateMode.System system) {
        mode = new CoordinateMode(system);
    }

    /**
     * Null in gives null out.
     */
    public ZallenoLatLng input(ZallenoLatLng value) {
        if (value == null) return null;
        CoordinateConverter.Point point = mode.toWgs84(value.getLatitude(), value.getLongitude());
        return new ZallenoLatLng(point.latitude, point.longitude);
    }

    public ZallenoLatLng output(ZallenoLatLng value) {
        if (value == null) return null;
        CoordinateConverter.Point point = mode.fromWgs84(value.getLatitude(), value.getLongitude());
        return new ZallenoLatLng(point.latitude, point.longitude);
    }

    /**
     * Throws NullPointerException for a null list or a null element, unlike input, which passes
     * null through.
     */
    public List<ZallenoLatLng> inputPoints(List<ZallenoLatLng> values) {
        Objects.requireNonNull(values);
        var result = new ArrayList<ZallenoLatLng>();
        for (var value : values) {
            result.add(input(Objects.requireNonNull(value)));
        }
        return result;
    }

    /**
     * Null elements come back as null, while a null list throws when iterated.
     */
    public List<ZallenoLatLng> outputPoints(List<ZallenoLatLng> values) {
        var result = new ArrayList<ZallenoLatLng>();
        for (var value : values) result.add(output(value));
        return result;
    }

    /**
     * Only the geometry is converted; the routing revision is copied over separately with
     * withRoutingRevision.
     */
    public ZallenoRoute output(ZallenoRoute value) {
        if (value == null) return null;
        return new ZallenoRoute(
                outputPoints(value.getGeometry()),
                value.getSteps(),
                value.getDistanceMeters(),
                value.getDurationSeconds(),
                value.getMovingSeconds(),
                value.getEntryDelays(),
                value.getJunctionIndices())
                .withRoutingRevision(value.getRoutingRevision());
    }

    /**
     * Converts the location, the vehicle entrance and the building outline. A missing building or
     * entrance stays null, but a null POI throws.
     */
    public ZallenoPoi output(ZallenoPoi value) {
        var building = value.getBuilding();
        var output = building == null ? null : new ZallenoBuilding(
                building.getId(),
                building.getName(),
                building.getBuildingClass(),
                building.getLevels(),
                outputPoints(building.getPoints()),
                building.isFieldVerified())
                .withManuallyVerified(building.isManuallyVerified())
                .withDisplay(building.getDisplay());
        return new ZallenoPoi(
                value.getId(),
                value.getName(),
                value.getCategory(),
                output(value.getLocation()),
                output)
                .withVehicleEntrance(
                        output(value.getVehicleEntrance()),
                        value.getEntranceRoadId())
                .withDisplay(value.getDisplay())
                .withNavigable(value.isNavigable());
    }

    /**
     * Only the road's points are converted; the navigation rules are copied over with
     * withNavigationRules.
     */
    public ZallenoRoad output(ZallenoRoad value) {
        return new ZallenoRoad(
                value.getId(),
                value.getName(),
                value.getRoadClass(),
                value.isOneWay(),
                value.getSpeedKph(),
                outputPoints(value.getPoints()),
                value.isIsolated(),
                value.isNameHidden())
                .withNavigationRules(value.getNavigationRules());
    }

    /**
     * Converts each POI in order; a null element throws.
     */
    public List<ZallenoPoi> pois(List<ZallenoPoi> values) {
        var result = new ArrayList<ZallenoPoi>();
        for (var value : values) result.add(output(value));
        return result;
    }

    /**
     * Converts each road in order; a null element throws.
     */
    public List<ZallenoRoad> roads(List<ZallenoRoad> values) {
        var result = new ArrayList<ZallenoRoad>();
        for (var value : values) result.add(output(value));
        return result;
    }

    /**
     * Only the current location is converted; distances, times and flags are copied unchanged.
     */
    public ZallenoNavigationProgress output(ZallenoNavigationProgress value) {
        return new ZallenoNavigationProgress(
                output(value.getLocation()),
                value.getRemainingMeters(),
                value.getRemainingSeconds(),
                value.getInstruction(),
                value.getDistanceToManeuverMeters(),
                value.isOffRoute(),
                value.isApproachingStart(),
                value.hasArrived(),
                value.getManeuverIndex());
    }
}
