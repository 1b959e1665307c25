/*
 * Converts latitude/longitude points among WGS84, GCJ-02 and BD-09 with closed-form formulas,
 * except GCJ-02 to WGS84, which is solved by iterating the forward formula. Point is an immutable
 * value tagged with its system, created only through the factory methods, which validate it.
 * convert and toWgs84 route every change through GCJ-02. Each step that touches GCJ-02 checks a
 * fixed latitude/longitude box and throws IllegalArgumentException outside it.
 */
package cn.zalleno.mapsdk.services.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 纯 Java WGS84、GCJ-02 与 BD-09 坐标转换。
 *
 * <p>这是客户端显式数学工具，不参与路线请求，不发起网络访问，也不改变 SDK 请求与响应协议。请只将参数或返回值还原为 {@link LatLonPoint} 传入
 * {@link SdkClient}。GCJ-02 模型范围外的坐标转换会显式失败。
 */
public final class CoordinateConverter {
    public enum CoordinateSystem {
        WGS84,
        GCJ02,
        BD09,
    }

    /** 单个有限、范围合法的经纬度点。 */
    public static final class Point {
        public final double latitude;
        public final double longitude;
        public final CoordinateSystem coordinateSystem;

        private Point(double latitude, double longitude, CoordinateSystem coordinateSystem) {
            // Rejects NaN, infinities and values beyond the poles or the antimeridian, for example
            // latitude 90.5 or longitude -180.1.
            if (!Double.isFinite(latitude)
                    || !Double.isFinite(longitude)
                    || Math.abs(latitude) > 90
                    || Math.abs(longitude) > 180) {
                throw new IllegalArgumentException("INVALID_COORDINATE: finite latitude/longitude required");
            }
            this.latitude = latitude;
            this.longitude = longitude;
            this.coordinateSystem = coordinateSystem;
        }

        /** 已明确标记为 WGS84 后还原为 SDK 标准点，不会修改当前实例。 */
        public LatLonPoint toLatLonPoint() {
            if (coordinateSystem != CoordinateSystem.WGS84) {
                throw new IllegalStateException("COORDINATE_SYSTEM: call toWgs84 first");
            }
            return new LatLonPoint(latitude, longitude);
        }
    }

    /** 客户端一次最多转换 10,000 个点。 */
    public static final int MAX_BATCH_SIZE = 10_000;

    /**
     * A and EE are shared by wgs84ToGcj02 and by the inverse loop in gcj02ToWgs84, which repeats
     * the same formula. EPSILON is the loop's stopping tolerance in degrees.
     */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double EPSILON = 1e-9;

    private CoordinateConverter() {}

    public static Point wgs84(double latitude, double longitude) {
        return new Point(latitude, longitude, CoordinateSystem.WGS84);
    }

    public static Point gcj02(double latitude, double longitude) {
        return new Point(latitude, longitude, CoordinateSystem.GCJ02);
    }

    public static Point bd09(double latitude, double longitude) {
        return new Point(latitude, longitude, CoordinateSystem.BD09);
    }

    /** 只接受明确的 WGS84 输入。 */
    public static Point wgs84ToGcj02(double latitude, double longitude) {
        // The point is built only for validation, so non-finite or out-of-range input fails before
        // the region check.
        wgs84(latitude, longitude);
        if (!inModel(latitude, longitude)) {
            throw regionError();
        }
        // The offsets are series in the distance from longitude 105 and latitude 35. For latitude
        // 39.9 and longitude 116.4, the inputs are y = 4.9 and x = 11.4.
        double x = longitude - 105;
        double y = latitude - 35;
        double radians = Math.toRadians(latitude);
        // magic and sqrtMagic, together with the factor 180 and the division by PI, scale the
        // series results to degrees at this latitude. The longitude term also divides by
        // cos(latitude).
        double magic = 1 - EE * Math.sin(radians) * Math.sin(radians);
        double sqrtMagic = Math.sqrt(magic);
        return gcj02(
                latitude
                        + (latitudeOffset(x, y) * 180)
                                / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI),
                longitude
                        + (longitudeOffset(x, y) * 180)
                                / ((A / sqrtMagic) * Math.cos(radians) * Math.PI));
    }

    /**
     * Treats longitude as x and latitude as y, nudges the radius and angle by small terms, then
     * shifts the result by 0.006 in latitude and 0.0065 in longitude. The region check applies to
     * the GCJ-02 input.
     */
    public static Point gcj02ToBd09(double latitude, double longitude) {
        Point source = gcj02(latitude, longitude);
        if (!inModel(latitude, longitude)) {
            throw regionError();
        }
        double x = source.longitude;
        double y = source.latitude;
        double xPi = Math.PI * 3000 / 180;
        double z = Math.hypot(x, y) + 0.00002 * Math.sin(y * xPi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
        return bd09(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    /**
     * Undoes gcj02ToBd09: it removes the shift first, then applies the opposite nudges. Here the
     * region check applies to the GCJ-02 result, because the BD-09 input is not checked.
     */
    public static Point bd09ToGcj02(double latitude, double longitude) {
        Point source = bd09(latitude, longitude);
        double xPi = Math.PI * 3000 / 180;
        double x = source.longitude - 0.0065;
        double y = source.latitude - 0.006;
        double z = Math.hypot(x, y) - 0.00002 * Math.sin(y * xPi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
        double resultLatitude = z * Math.sin(theta);
        double resultLongitude = z * Math.cos(theta);
        if (!inModel(resultLatitude, resultLongitude)) {
            throw regionError();
        }
        return gcj02(resultLatitude, resultLongitude);
    }

    /** 转为 WGS84 时反解，其余经 GCJ-02 中转（相同坐标系直接返回），供业务显式指定输入输出系统。 */
    public static Point convert(Point source, CoordinateSystem target) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(target, "target");
        // For example, BD09 to WGS84 goes through toWgs84. WGS84 to BD09 takes two steps,
        // wgs84ToGcj02 then gcj02ToBd09, and GCJ02 to BD09 takes one.
        if (source.coordinateSystem == target) {
            return source;
        }
        if (target == CoordinateSystem.WGS84) {
            return toWgs84(source);
        }
        Point gcj =
                source.coordinateSystem == CoordinateSystem.WGS84
                        ? wgs84ToGcj02(source.latitude, source.longitude)
                        : source.coordinateSystem == CoordinateSystem.BD09
                                ? bd09ToGcj02(source.latitude, source.longitude)
                                : source;
        return target == CoordinateSystem.GCJ02
                ? gcj
                : gcj02ToBd09(gcj.latitude, gcj.longitude);
    }

    /** 以迭代反向求解还原 WGS84；出界或不收敛时抛出异常。 */
    public static Point toWgs84(Point source) {
        Objects.requireNonNull(source, "source");
        if (source.coordinateSystem == CoordinateSystem.WGS84) {
            return source;
        }
        // BD-09 is first mapped to GCJ-02, so both non-WGS84 systems end in the iterative solve.
        if (source.coordinateSystem == CoordinateSystem.BD09) {
            source = bd09ToGcj02(source.latitude, source.longitude);
        }
        return gcj02ToWgs84(source.latitude, source.longitude);
    }

    public static Point gcj02ToWgs84(double latitude, double longitude) {
        Point target = gcj02(latitude, longitude);
        if (!inModel(latitude, longitude)) {
            throw regionError();
        }
        // Starts from the GCJ-02 point itself. Each pass applies the forward formula to the
        // estimate, measures how far the result lands from the target and subtracts that error,
        // for at most 20 passes.
        double estimateLatitude = target.latitude;
        double estimateLongitude = target.longitude;
        for (int i = 0; i < 20; i++) {
            double x = estimateLongitude - 105;
            double y = estimateLatitude - 35;
            double radians = (estimateLatitude * Math.PI) / 180;
            double magic = 1 - EE * Math.sin(radians) * Math.sin(radians);
            double sqrtMagic = Math.sqrt(magic);
            double errorLatitude =
                    estimateLatitude
                            + (latitudeOffset(x, y) * 180)
                                    / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI)
                            - target.latitude;
            double errorLongitude =
                    estimateLongitude
                            + (longitudeOffset(x, y) * 180)
                                    / ((A / sqrtMagic) * Math.cos(radians) * Math.PI)
                            - target.longitude;
            // The solve has converged once both errors are within 1e-9 degrees. An estimate near
            // the edge of the box can still land outside it, and such an estimate is rejected.
            if (Math.max(Math.abs(errorLatitude), Math.abs(errorLongitude)) <= EPSILON) {
                if (!inModel(estimateLatitude, estimateLongitude)) {
                    throw regionError();
                }
                return wgs84(estimateLatitude, estimateLongitude);
            }
            estimateLatitude -= errorLatitude;
            estimateLongitude -= errorLongitude;
        }
        // Reached only when 20 passes do not bring the error within tolerance.
        throw new IllegalArgumentException(
                "COORDINATE_CONVERSION: model did not converge");
    }

    /** 有界批量转换；单点失败会抛出带索引的错误，不产生部分结果。 */
    public static List<Point> toWgs84Batch(List<Point> points) {
        Objects.requireNonNull(points, "points");
        // The size limit is checked before any conversion, so a list of 10,001 points fails at
        // once.
        if (points.size() > MAX_BATCH_SIZE) {
            throw new IllegalArgumentException(
                    "COORDINATE_BATCH_LIMIT: at most " + MAX_BATCH_SIZE + " points");
        }
        List<Point> converted = new ArrayList<>(points.size());
        for (int i = 0; i < points.size(); i++) {
            try {
                converted.add(toWgs84(points.get(i)));
            } catch (IllegalArgumentException | NullPointerException error) {
                throw new IllegalArgumentException(
                        "Coordinate at index " + i + ": " + error.getMessage(), error);
            }
        }
        return Collections.unmodifiableList(converted);
    }

    private static boolean inModel(double latitude, double longitude) {
        // The bounds are strict, so longitude exactly 73.66 or latitude exactly 53.55 counts as
        // outside.
        return longitude > 73.66
                && longitude < 135.05
                && latitude > 3.86
                && latitude < 53.55;
    }

    private static IllegalArgumentException regionError() {
        return new IllegalArgumentException(
                "COORDINATE_REGION: outside GCJ conversion model; verify the original coordinate system");
    }

    /**
     * Shares its first trigonometric terms in x with longitudeOffset; the remaining terms use y
     * here and x there. The absolute value keeps the square root defined for longitudes west of
     * 105.
     */
    private static double latitudeOffset(double x, double y) {
        double result =
                -100
                        + 2 * x
                        + 3 * y
                        + 0.2 * y * y
                        + 0.1 * x * y
                        + 0.2 * Math.sqrt(Math.abs(x));
        result += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        result += (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y * Math.PI / 3)) * 2 / 3;
        return result + (160 * Math.sin(y * Math.PI / 12) + 320 * Math.sin((y * Math.PI) / 30))
                * 2
                / 3;
    }

    private static double longitudeOffset(double x, double y) {
        double result =
                300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        result += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        result += (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x * Math.PI / 3)) * 2 / 3;
        return result + (150 * Math.sin(x * Math.PI / 12) + 300 * Math.sin((x * Math.PI) / 30))
                * 2
                / 3;
    }
}
