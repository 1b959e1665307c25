package cn.zalleno.mapsdk.internal;

/** Tracks the last applied style, position and bearing of one marker. */
public final class MapMarkerState {
  /** Set in the result of {@link #update} when the style or position changed. */
  public static final int POSITION = 1;

  /** Set in the result of {@link #update} when the style or bearing changed. */
  public static final int HEADING = 1 << 1;

  private Object style;
  private double latitude;
  private double longitude;
  /**
   * NaN means no bearing, so the first finite bearing counts as a change.
   */
  private float bearing = Float.NaN;

  /** Bearing deadband in degrees; a smaller circular change does not count as a change. */
  private static final float BEARING_EPSILON = 0.25f;

  /**
   * Applies a marker snapshot and returns the POSITION and HEADING flags for what changed. The
   * stored bearing is only replaced when the bearing counts as changed.
   */
  public int update(Object nextStyle, double nextLatitude, double nextLongitude, float nextBearing) {
    // Styles are compared by identity.
    boolean positionChanged =
        style != nextStyle || latitude != nextLatitude || longitude != nextLongitude;
    boolean nextHasBearing = Float.isFinite(nextBearing);
    boolean hasBearing = Float.isFinite(bearing);
    boolean bearingChanged =
        style != nextStyle || nextHasBearing != hasBearing
            || (nextHasBearing
                    && Math.abs(((((nextBearing - bearing) + 540f) % 360f) - 180f))
                        >= BEARING_EPSILON);
    int result = (positionChanged ? POSITION : 0) | (bearingChanged ? HEADING : 0);
    // Storing only on change makes slow turns add up: repeated 0.2 degree steps are measured from
    // the last stored value until they reach 0.25.
    if (bearingChanged) bearing = nextHasBearing ? nextBearing : Float.NaN;
    style = nextStyle;
    latitude = nextLatitude;
    longitude = nextLongitude;
    return result;
  }

  /** Resets the state if the given style is the one currently tracked. */
  public boolean clearPosition(Object expectedStyle) {
    // Identity match; null never clears.
    if (expectedStyle == null || style != expectedStyle) return false;
    reset();
    return true;
  }

  /**
   * Coordinates are kept, so after a reset a non-null style always reports POSITION.
   */
  public void reset() {
    style = null;
    bearing = Float.NaN;
  }
}
