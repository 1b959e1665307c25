package cn.zalleno.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turn restrictions of one road. Each Turn applies within 20 m of its point to a vehicle arriving
 * within 45° of its bearing. Its type is "no_left_turn", "no_right_turn", "no_straight_on" or
 * "no_u_turn" (that manoeuvre is forbidden), "only_left_turn", "only_right_turn" or
 * "only_straight_on" (every other manoeuvre is forbidden), or "u_turn" (a marked U-turn).
 */
public final class NavigationRules {
    public static final NavigationRules EMPTY = new NavigationRules(false, List.of());
    private static final double RADIUS_METERS = 20;
    private static final double BEARING_TOLERANCE = 45;

    public static final class Turn {
        final double latitude;
        final double longitude;
        final double bearing;
        final String type;

        public Turn(double latitude, double longitude, double bearing, String type) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.bearing = bearing;
            this.type = type;
        }
    }

    private final boolean noUTurn;
    private final List<Turn> turns;

    public NavigationRules(boolean noUTurn, List<Turn> turns) {
        this.noUTurn = noUTurn;
        this.turns = List.copyOf(turns);
    }

    public boolean hasRestrictions() {
        return noUTurn || !turns.isEmpty();
    }

    /** Whether the manoeuvre from heading in to heading out is allowed at this point. */
    public boolean allows(double latitude, double longitude, double in, double out) {
        return allows(latitude, longitude, in, out, false);
    }

    /** As above; uTurn marks the manoeuvre as a U-turn whatever its angle, and noUTurn forbids it. */
    public boolean allows(double latitude, double longitude, double in, double out, boolean uTurn) {
        String manoeuvre = uTurn ? "u_turn" : manoeuvre(in, out);
        if (noUTurn && "u_turn".equals(manoeuvre)) return false;
        for (Turn turn : turns) {
            if (!applies(turn, latitude, longitude, in)) continue;
            String type = turn.type.toLowerCase(Locale.ROOT);
            if (type.startsWith("no_") && type.substring(3).equals(manoeuvre)) return false;
            if (type.startsWith("only_") && !type.substring(5).equals(manoeuvre)) return false;
        }
        return true;
    }

    /** Whether a turn of type "u_turn" marks a permitted U-turn here for this heading. */
    public boolean markedUTurn(double latitude, double longitude, double in) {
        for (Turn turn : turns) {
            if (applies(turn, latitude, longitude, in) && "u_turn".equalsIgnoreCase(turn.type)) return true;
        }
        return false;
    }

    /** The form NavigationRulesCodec reads; EMPTY gives "{}". */
    public String toJson() {
        if (this == EMPTY) return "{}";
        List<String> items = new ArrayList<>();
        for (Turn turn : turns) {
            items.add(String.format(Locale.ROOT,
                    "{\"latitude\":%s,\"longitude\":%s,\"bearing\":%s,\"type\":\"%s\"}",
                    turn.latitude, turn.longitude, turn.bearing,
                    turn.type.replace("\\", "\\\\").replace("\"", "\\\"")));
        }
        return "{\"noUTurn\":" + noUTurn + ",\"turns\":[" + String.join(",", items) + "]}";
    }

    private static boolean applies(Turn turn, double latitude, double longitude, double in) {
        double r = Math.PI / 180;
        double north = (latitude - turn.latitude) * 111_195;
        double east = (longitude - turn.longitude) * 111_195 * Math.cos(turn.latitude * r);
        return Math.hypot(north, east) <= RADIUS_METERS
                && DrivingReroutePolicy.angle(in, turn.bearing) <= BEARING_TOLERANCE;
    }

    /** Straight within 30° of the heading, a U-turn beyond 150°, otherwise left or right. */
    private static String manoeuvre(double in, double out) {
        double delta = ((out - in) % 360 + 540) % 360 - 180;
        if (Math.abs(delta) <= 30) return "straight_on";
        if (Math.abs(delta) >= 150) return "u_turn";
        return delta > 0 ? "right_turn" : "left_turn";
    }
}
