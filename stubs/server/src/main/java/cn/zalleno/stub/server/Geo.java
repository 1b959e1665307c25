package cn.zalleno.stub.server;

/** Distances, bearings and projections on a small area, for the stand-in service. */
final class Geo {
    private Geo() {}

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.PI / 180;
        double h = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
        return 12_742_000 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    /** Degrees clockwise from north. */
    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.PI / 180;
        double y = Math.sin((lon2 - lon1) * r) * Math.cos(lat2 * r);
        double x = Math.cos(lat1 * r) * Math.sin(lat2 * r)
                - Math.sin(lat1 * r) * Math.cos(lat2 * r) * Math.cos((lon2 - lon1) * r);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Turn from heading in to heading out in (-180, 180]; positive is a right turn. */
    static double turn(double in, double out) {
        double delta = ((out - in) % 360 + 540) % 360 - 180;
        return delta == -180 ? 180 : delta;
    }

    /** Fraction t in [0, 1] of the point on segment a-b nearest to p. */
    static double fraction(double lat, double lon, double aLat, double aLon, double bLat, double bLon) {
        double k = Math.cos(Math.toRadians(aLat));
        double dx = (bLon - aLon) * k;
        double dy = bLat - aLat;
        double length = dx * dx + dy * dy;
        if (length == 0) return 0;
        return Math.max(0, Math.min(1, ((lon - aLon) * k * dx + (lat - aLat) * dy) / length));
    }

    /** Whether (lat, lon) lies inside the ring of [lon, lat] pairs. */
    static boolean inside(double lat, double lon, double[][] ring) {
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            if ((ring[i][1] > lat) != (ring[j][1] > lat)
                    && lon < (ring[j][0] - ring[i][0]) * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                in = !in;
            }
        }
        return in;
    }

    /** Eight-point compass name, in Chinese, of the direction from a to b. */
    static String compass(double aLat, double aLon, double bLat, double bLon) {
        String[] names = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
        return names[(int) Math.round(bearing(aLat, aLon, bLat, bLon) / 45) % 8];
    }
}
