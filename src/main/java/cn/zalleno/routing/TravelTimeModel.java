package cn.zalleno.routing;

import java.util.Locale;
import java.util.Map;

/**
 * Travel times and route cost for offline routing. Observed speeds and junction delays win over
 * the road's own speed and the default turn penalties. TIME ranks routes by seconds and DISTANCE
 * by metres, each with the other value as tie-breaker.
 */
public final class TravelTimeModel {
    public enum Preference { TIME, DISTANCE }

    /** Observed values; NaN where nothing was observed. */
    public interface Observations {
        double speedKph(String edgeId, boolean forward);

        double junctionSeconds(String from, String to, double degrees);
    }

    /** Default road-class speeds (km/h) and turn penalties (seconds). */
    public static final class Parameters {
        final Map<String, Double> classSpeedKph;
        final double straightSeconds;
        final double rightSeconds;
        final double leftSeconds;
        final double uTurnSeconds;
        final double junctionSeconds;
        final double roundaboutSeconds;
        final double connectorSeconds;

        Parameters(Map<String, Double> classSpeedKph, double straightSeconds, double rightSeconds,
                   double leftSeconds, double uTurnSeconds, double junctionSeconds,
                   double roundaboutSeconds, double connectorSeconds) {
            this.classSpeedKph = classSpeedKph;
            this.straightSeconds = straightSeconds;
            this.rightSeconds = rightSeconds;
            this.leftSeconds = leftSeconds;
            this.uTurnSeconds = uTurnSeconds;
            this.junctionSeconds = junctionSeconds;
            this.roundaboutSeconds = roundaboutSeconds;
            this.connectorSeconds = connectorSeconds;
        }
    }

    public static final Parameters DEFAULTS = new Parameters(Map.of(
            "motorway", 90.0, "trunk", 70.0, "primary", 50.0, "secondary", 40.0,
            "tertiary", 35.0, "residential", 25.0, "service", 15.0, "track", 10.0),
            0, 4, 8, 30, 3, 4, 2);

    private static final Observations NONE = new Observations() {
        @Override public double speedKph(String edgeId, boolean forward) { return Double.NaN; }
        @Override public double junctionSeconds(String from, String to, double degrees) { return Double.NaN; }
    };

    private final Parameters parameters;
    private final Observations observations;
    private final Preference preference;

    public TravelTimeModel() {
        this(DEFAULTS, NONE);
    }

    public TravelTimeModel(Parameters parameters, Observations observations) {
        this(parameters, observations, Preference.TIME);
    }

    private TravelTimeModel(Parameters parameters, Observations observations, Preference preference) {
        this.parameters = parameters;
        this.observations = observations;
        this.preference = preference;
    }

    public TravelTimeModel withPreference(Preference value) {
        return new TravelTimeModel(parameters, observations, value);
    }

    public int compare(double secondsA, double metersA, double secondsB, double metersB) {
        int first = preference == Preference.DISTANCE ? Double.compare(metersA, metersB)
                : Double.compare(secondsA, secondsB);
        if (first != 0) return first;
        return preference == Preference.DISTANCE ? Double.compare(secondsA, secondsB)
                : Double.compare(metersA, metersB);
    }

    /** The cost that compare ranks first: seconds for TIME, metres for DISTANCE. */
    public double score(double seconds, double meters) {
        return preference == Preference.DISTANCE ? meters : seconds;
    }

    public double movingSeconds(double meters, String roadClass, double speedKph, String edgeId,
                                boolean forward) {
        double observed = observations.speedKph(edgeId, forward);
        double kph = Double.isFinite(observed) && observed > 0 ? observed
                : Double.isFinite(speedKph) && speedKph > 0 ? speedKph
                : parameters.classSpeedKph.getOrDefault(
                        roadClass == null ? "" : roadClass.trim().toLowerCase(Locale.ROOT), 30.0);
        return meters / (kph / 3.6);
    }

    /** The same time for the part of a road between startAlong and endAlong metres from its start. */
    public double movingSeconds(double meters, String roadClass, double speedKph, String edgeId,
                                boolean forward, double startAlong, double endAlong) {
        return movingSeconds(meters, roadClass, speedKph, edgeId, forward);
    }

    /** Seconds to pass from one edge to the next; turnDegrees is positive for a right turn. */
    public double transition(String fromEdgeId, String toEdgeId, double turnDegrees, boolean junction,
                             boolean fromRoundabout, boolean toRoundabout, boolean connector) {
        double observed = observations.junctionSeconds(fromEdgeId, toEdgeId, turnDegrees);
        if (Double.isFinite(observed) && observed >= 0) return observed;
        double angle = Math.abs(turnDegrees);
        double seconds = angle >= 150 ? parameters.uTurnSeconds
                : angle <= 30 ? parameters.straightSeconds
                : turnDegrees > 0 ? parameters.rightSeconds : parameters.leftSeconds;
        if (junction) seconds += parameters.junctionSeconds;
        if (toRoundabout && !fromRoundabout) seconds += parameters.roundaboutSeconds;
        if (connector) seconds += parameters.connectorSeconds;
        return seconds;
    }
}
