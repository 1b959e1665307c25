/*
 * Describes a road for routing: id, name, class, direction, speed and an unmodifiable copy of its
 * polyline points. A null name or class and a non-positive speed are replaced by defaults. The
 * class string drives the distance factor, car access and part of roundabout detection, and
 * isOneWay combines the explicit flag with that geometric test. Navigation rules are the only
 * mutable state; both withNavigationRules overloads update the parsed rules and their JSON text
 * together and return this same instance.
 */
package cn.zalleno.mapsdk.api;

import cn.zalleno.mapsdk.internal.NavigationRulesCodec;
import cn.zalleno.routing.NavigationRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ZallenoRoad {
    private final long id;
    private final String name;
    private final String roadClass;
    private final boolean oneWay;
    private final double speedKph;
    private final List<ZallenoLatLng> points;
    private final boolean isolated;
    /** 道路名称是否隐藏 */
    private final boolean nameHidden;
    /**
     * Starts as "{}" paired with NavigationRules.EMPTY; each setter rewrites both fields so they
     * stay in step.
     */
    private String navigationRulesJson = "{}";
    private NavigationRules navigationRules = NavigationRules.EMPTY;
    public String getNavigationRulesJson() { return navigationRulesJson; }
    public NavigationRules getNavigationRules() { return navigationRules; }
    /**
     * The caller's JSON text is stored as given rather than re-serialized from the parsed rules,
     * so getNavigationRulesJson returns the original text; a null argument stores "{}".
     */
    public ZallenoRoad withNavigationRules(String json) { navigationRules = NavigationRulesCodec.parse(json); navigationRulesJson = json == null ? "{}" : json; return this; }
    public ZallenoRoad withNavigationRules(NavigationRules rules) { navigationRules = rules == null ? NavigationRules.EMPTY : rules; navigationRulesJson = navigationRules.toJson(); return this; }

    public ZallenoRoad(long id, String name, String roadClass, boolean oneWay, double speedKph, List<ZallenoLatLng> points) {
        this(id, name, roadClass, oneWay, speedKph, points, false);
    }

    public ZallenoRoad(long id, String name, String roadClass, boolean oneWay, double speedKph, List<ZallenoLatLng> points, boolean isolated) { this(id, name, roadClass, oneWay, speedKph, points, isolated, false); }

    public ZallenoRoad(long id, String name, String roadClass, boolean oneWay, double speedKph, List<ZallenoLatLng> points, boolean isolated, boolean nameHidden) {
        this.isolated = isolated;
        this.nameHidden = nameHidden;
        this.id = id;
        this.name = name == null ? "未命名道路" : name;
        this.roadClass = roadClass == null ? "residential" : roadClass;
        this.oneWay = oneWay;
        // Zero or negative speed falls back to 30 km/h: 0 becomes 30, while 0.5 is kept.
        this.speedKph = speedKph <= 0 ? 30.0 : speedKph;
        // The points are copied before wrapping, so later changes to the caller's list do not
        // reach the road.
        this.points = Collections.unmodifiableList(new ArrayList<ZallenoLatLng>(points));
    }

    public boolean isIsolated() { return isolated; }

    public long getId() { return id; }
    public String getName() { return name; }
    /** 道路名称隐藏时为真 */
    public boolean isNameHidden() { return nameHidden; }
    public String getRoadClass() { return roadClass; }

    /** 按道路等级返回路径规划的距离系数。 */
    public double routingDistanceFactor() {
        // Matching uses the trimmed, lowercased class, so " Primary " gives 1.0. Any unlisted
        // class, including the default residential, gives 1.05.
        String value = roadClass.trim().toLowerCase(Locale.ROOT);
        if (Arrays.asList("motorway", "trunk", "primary", "主干道").contains(value)) return 1.0;
        if (Arrays.asList("secondary", "二级干道").contains(value)) return 1.02;
        if (Arrays.asList("service", "living_street", "内部道路", "内部路").contains(value)) return 1.08;
        return 1.05;
    }

    public boolean allowsCars() {
        String value = roadClass.trim().toLowerCase(Locale.ROOT);
        // Any class outside this blocked list, including an unknown one, allows cars.
        return !Arrays.asList("closed", "pedestrian_motorcycle", "footway", "pedestrian", "cycleway", "steps", "步行／摩托车通道", "步行道", "人行道", "步行街", "自行车道", "台阶路").contains(value);
    }
    public boolean isRoundabout() {
        if (roadClass.equals("roundabout") || name.contains("环岛")) return true;
        // Unlike the class checks above, these comparisons are exact and case-sensitive, so
        // "Primary" never reaches the geometric test; at least 8 points are needed.
        if (points.size() < 8 || !(roadClass.equals("primary") || roadClass.equals("secondary") || (oneWay && roadClass.equals("residential")))) return false;
        ZallenoLatLng first = points.get(0), last = points.get(points.size() - 1);
        // The ring must close: first and last points must lie within 1e-6 degrees on both axes.
        if (Math.abs(first.getLatitude() - last.getLatitude()) > 0.000001
                || Math.abs(first.getLongitude() - last.getLongitude()) > 0.000001) return false;
        double area = 0, perimeter = 0;
        // Local flat projection from the first point: longitude degrees shrink by cos(latitude),
        // and latitude uses a fixed 110540 m per degree.
        double scale = 111_320.0 * Math.cos(Math.toRadians(first.getLatitude()));
        for (int i = 1; i < points.size(); i++) {
            ZallenoLatLng point = points.get(i - 1), next = points.get(i);
            double x1 = (point.getLongitude() - first.getLongitude()) * scale, y1 = (point.getLatitude() - first.getLatitude()) * 110_540.0;
            double x2 = (next.getLongitude() - first.getLongitude()) * scale, y2 = (next.getLatitude() - first.getLatitude()) * 110_540.0;
            area += x1 * y2 - x2 * y1; perimeter += Math.hypot(x2 - x1, y2 - y1);
        }
        // Only rings with a perimeter between 30 and 350 m are considered.
        if (perimeter < 30 || perimeter > 350) return false;
        // 鞋带公式累加值为面积的两倍，因此 2π·|和| 即 4π·面积
        double circularity = 2 * Math.PI * Math.abs(area) / (perimeter * perimeter);
        // A circle scores 1. A 50 m square scores 4π·2500/200² ≈ 0.785 and is rejected, while a
        // regular octagon scores about 0.948 and passes.
        return circularity > 0.90;
    }
    /** 环岛按单向处理。 */
    public boolean isOneWay() { return oneWay || isRoundabout(); }
    public double getSpeedKph() { return speedKph; }
    public List<ZallenoLatLng> getPoints() { return points; }
}
