/*
 * Checks and shapes point lists drawn on the map: light smoothing of traced lines, validation of a
 * building polygon before it is closed, and a route with turn instructions built from picked
 * points. Smoothing and route steps share turn, the signed heading change at a middle point, where
 * positive values count as right turns. Distances come from OfflineRouter.distanceMeters, while
 * the outline check projects points to local meters around the first point.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.util.ArrayList;
import java.util.List;

public final class CollectionGeometry {
    private CollectionGeometry() {}

    /** Gently fair legitimate curves while preserving sharp changes and endpoints. */
    public static List<ZallenoLatLng> smooth(List<ZallenoLatLng> raw) {
        List<ZallenoLatLng> result = new ArrayList<>(raw);
        for (int i = 1; i + 1 < raw.size(); i++) {
            ZallenoLatLng a = raw.get(i - 1), b = raw.get(i), c = raw.get(i + 1);
            if (Math.abs(turn(a, b, c)) > 35
                    || OfflineRouter.distanceMeters(a, b) > 30
                    || OfflineRouter.distanceMeters(b, c) > 30
            ) continue;
            ZallenoLatLng smoothed = new ZallenoLatLng(
                    (a.getLatitude() + 2 * b.getLatitude() + c.getLatitude()) / 4,
                    (a.getLongitude() + 2 * b.getLongitude() + c.getLongitude()) / 4);
            if (OfflineRouter.distanceMeters(smoothed, b) <= 3) result.set(i, smoothed);
        }
        return result;
    }

    /**
     * Accepts 3 to 500 unclosed points and returns the ring with the first point appended; it
     * rejects an edge under 0.1 m, any crossing of non-adjacent edges, and an area under 1 m²
     * (shoelace sum under 2).
     */
    public static List<ZallenoLatLng> buildingOutline(List<ZallenoLatLng> points) {
        if (points.size() < 3 || points.size() > 500) {
            throw new IllegalArgumentException("建筑轮廓需要 3 至 500 个节点");
        }
        double[] x = new double[points.size()], y = new double[points.size()];
        // Local projection: longitude scales by 111,320·cos(first latitude) m per degree and
        // latitude by 110,540 m, so at 30° one degree of longitude is about 96,406 m.
        double area = 0, metersPerLon = 111_320
                * Math.cos(Math.toRadians(points.get(0).getLatitude())),
                metersPerLat = 110_540;
        for (int i = 0; i < points.size(); i++) {
            x[i] = (points.get(i).getLongitude() - points.get(0).getLongitude()) * metersPerLon;
            y[i] = (points.get(i).getLatitude() - points.get(0).getLatitude()) * metersPerLat;
        }
        for (int i = 0; i < points.size(); i++) {
            int j = (i + 1) % points.size();
            if (Math.hypot(x[i] - x[j], y[i] - y[j]) < .1)
                throw new IllegalArgumentException("轮廓节点重复，请撤销多余节点");
            area += x[i] * y[j] - x[j] * y[i];
            // Edges start at least two apart, so neighbours that share a vertex are skipped; the
            // edge that closes back to vertex i is skipped through l == i. With 4 points, edge 0–1
            // is tested only against 2–3.
            for (int k = i + 2; k < points.size(); k++) {
                int l = (k + 1) % points.size(); if (l == i) continue;
                double d1 = cross(x[i], y[i], x[j], y[j], x[k], y[k]),
                        d2 = cross(x[i], y[i], x[j], y[j], x[l], y[l]),
                        d3 = cross(x[k], y[k], x[l], y[l], x[i], y[i]),
                        d4 = cross(x[k], y[k], x[l], y[l], x[j], y[j]);
                // Opposite or zero orientation signs on both edges, together with overlapping
                // bounding boxes, catch crossing, touching and collinear overlap.
                if (d1*d2 <= 0 && d3*d4 <= 0
                        && Math.max(Math.min(x[i], x[j]), Math.min(x[k], x[l]))
                            <= Math.min(Math.max(x[i], x[j]), Math.max(x[k], x[l]))
                        && Math.max(Math.min(y[i], y[j]), Math.min(y[k], y[l]))
                            <= Math.min(Math.max(y[i], y[j]), Math.max(y[k], y[l])))
                    throw new IllegalArgumentException("建筑边界不能交叉，请修改轮廓");
            }
        }
        if (Math.abs(area) < 2)
            throw new IllegalArgumentException("建筑轮廓面积过小，请放大地图检查");
        List<ZallenoLatLng> closed = new ArrayList<>(points);
        closed.add(points.get(0));
        return closed;
    }

    private static double cross(double ax, double ay, double bx, double by,
            double cx, double cy) {
        // Z part of the cross product; positive when c lies left of a→b.
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    /**
     * Holds a start step at index 0, one step per interior point, and an arrival step at the last
     * index. Above 150° is a U-turn, above 35° right, below −35° left, else straight. The last
     * argument is length / 8.333… (30 km/h in m/s), so 1,000 m gives 120.
     */
    public static ZallenoRoute plannedRoute(List<ZallenoLatLng> points) {
        if (points.size() < 2) throw new IllegalArgumentException("至少选择两个路线点");
        List<ZallenoRouteStep> steps = new ArrayList<>();
        steps.add(new ZallenoRouteStep("沿手动规划线路出发", 0, 0));
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += OfflineRouter.distanceMeters(points.get(i - 1), points.get(i));
            if (i + 1 < points.size()) {
                double angle = turn(points.get(i - 1), points.get(i), points.get(i + 1));
                String instruction = Math.abs(angle) > 150 ? "在规划点掉头"
                        : angle > 35 ? "在规划点右转"
                        : angle < -35 ? "在规划点左转" : "直行通过规划点";
                steps.add(new ZallenoRouteStep(instruction, 0, i));
            }
        }
        steps.add(new ZallenoRouteStep("到达目的地", 0, points.size() - 1));
        return new ZallenoRoute(points, steps, length, Math.round(length / 8.333333333333334));
    }

    /**
     * Headings are atan2 of the longitude delta over the latitude delta, and their difference is
     * wrapped into [−180, 180]: 170° then −170° gives −340, which becomes 20.
     */
    private static double turn(ZallenoLatLng a, ZallenoLatLng b, ZallenoLatLng c) {
        double before = Math.atan2(b.getLongitude() - a.getLongitude(),
                b.getLatitude() - a.getLatitude());
        double after = Math.atan2(c.getLongitude() - b.getLongitude(),
                c.getLatitude() - b.getLatitude());
        double value = Math.toDegrees(after - before);
        while (value > 180) value -= 360;
        while (value < -180) value += 360;
        return value;
    }
}
