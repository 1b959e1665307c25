/*
 * Holds an immutable recorded survey track: id, name, start and end times in milliseconds, total
 * distance in meters, and the location samples.
 */
package cn.zalleno.mapsdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ZallenoSurveyTrack {
    private final long id;
    private final String name;
    private final long startedAtMillis;
    private final long endedAtMillis;
    private final double distanceMeters;
    private final List<ZallenoLocationSample> samples;

    public ZallenoSurveyTrack(long id, String name, long startedAtMillis, long endedAtMillis, double distanceMeters, List<ZallenoLocationSample> samples) {
        this.id = id;
        this.name = name;
        this.startedAtMillis = startedAtMillis;
        this.endedAtMillis = endedAtMillis;
        this.distanceMeters = distanceMeters;
        // The samples are copied and wrapped as unmodifiable, so later changes to the caller's
        // list are not seen. A null list throws NullPointerException.
        this.samples = Collections.unmodifiableList(new ArrayList<>(samples));
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public long getStartedAtMillis() { return startedAtMillis; }
    public long getEndedAtMillis() { return endedAtMillis; }
    public double getDistanceMeters() { return distanceMeters; }
    public List<ZallenoLocationSample> getSamples() { return samples; }
}
