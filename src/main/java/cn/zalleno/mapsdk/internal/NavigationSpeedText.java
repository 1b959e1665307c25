package cn.zalleno.mapsdk.internal;

/** Formats the speed of a navigation frame in km/h. */
public final class NavigationSpeedText {
    private NavigationSpeedText() {}

    public static String format(NavigationDriveState.Frame frame) {
        // A negative display speed means unknown and shows a dash.
        if (frame == null || frame.displaySpeedKph() < 0) return "—";
        // Values under ten use one decimal place.
        double kph = frame.speed * 3.6;
        if (kph == 0) return "0";
        long tenths = Math.round(kph * 10);
        // Under 100 rounded tenths it shows one decimal from them. 7.34 gives 73 tenths and "7.3".
        return tenths < 100 ? Long.toString(tenths / 10) + "." + tenths % 10 : Long.toString(Math.round(kph));
    }
}
