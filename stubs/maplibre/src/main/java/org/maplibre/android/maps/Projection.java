package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/**
 * Stand-in for MapLibre's projection (native in the real map): Web Mercator with a world of
 * 512 * 2^zoom density-independent pixels, centred on the camera target at the padded focal point,
 * rotated by the bearing. Tilt is ignored.
 */
public class Projection {
    private static final double MAX_LATITUDE = 85.051128779806;
    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    private double scale(CameraPosition camera) {
        return 512 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private double[] focal(CameraPosition camera) {
        double[] p = camera.padding == null ? new double[4] : camera.padding;
        return new double[] {(view.getWidth() + p[0] - p[2]) / 2, (view.getHeight() + p[1] - p[3]) / 2};
    }

    public PointF toScreenLocation(LatLng location) {
        double[] out = new double[2];
        toScreenLocations(new double[] {location.getLatitude(), location.getLongitude()}, out);
        return new PointF((float) out[0], (float) out[1]);
    }

    /** Latitude, longitude pairs to x, y pairs. */
    public void toScreenLocations(double[] coordinates, double[] screenLocations) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera);
        double[] focal = focal(camera);
        double angle = Math.toRadians(-camera.bearing);
        double tx = x(camera.target.getLongitude()), ty = y(camera.target.getLatitude());
        for (int i = 0; i + 1 < coordinates.length; i += 2) {
            double dx = (x(coordinates[i + 1]) - tx) * scale, dy = (y(coordinates[i]) - ty) * scale;
            screenLocations[i] = focal[0] + dx * Math.cos(angle) - dy * Math.sin(angle);
            screenLocations[i + 1] = focal[1] + dx * Math.sin(angle) + dy * Math.cos(angle);
        }
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = scale(camera);
        double[] focal = focal(camera);
        double angle = Math.toRadians(camera.bearing);
        double sx = point.x - focal[0], sy = point.y - focal[1];
        double dx = sx * Math.cos(angle) - sy * Math.sin(angle), dy = sx * Math.sin(angle) + sy * Math.cos(angle);
        double wx = x(camera.target.getLongitude()) + dx / scale, wy = y(camera.target.getLatitude()) + dy / scale;
        double longitude = wx * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        return new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)), longitude);
    }

    public VisibleRegion getVisibleRegion() {
        float w = view.getWidth(), h = view.getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0)), farRight = fromScreenLocation(new PointF(w, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, h)), nearRight = fromScreenLocation(new PointF(w, h));
        double north = -90, south = 90, east = -180, west = 180;
        for (LatLng corner : new LatLng[] {farLeft, farRight, nearLeft, nearRight}) {
            north = Math.max(north, corner.getLatitude());
            south = Math.min(south, corner.getLatitude());
            east = Math.max(east, corner.getLongitude());
            west = Math.min(west, corner.getLongitude());
        }
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(north, east, south, west));
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6_378_137 / scale(map.getCameraPosition());
    }
}
