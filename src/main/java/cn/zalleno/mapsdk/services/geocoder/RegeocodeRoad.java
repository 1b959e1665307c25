/*
 * Holds one road near a reverse-geocoded point: its id, name, direction, distance and location,
 * stored without validation.
 */
package cn.zalleno.mapsdk.services.geocoder;

import androidx.annotation.NonNull;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

public final class RegeocodeRoad {
  private final String id;
  private final String name;
  private final String direction;
  /**
   * A float copy of the parsed distance; the parser has already rejected negative and non-finite
   * values before narrowing.
   */
  private final float distance;
  private final LatLonPoint point;

  public RegeocodeRoad(
      String id, String name, String direction, float distance, LatLonPoint point) {
    this.id = id;
    this.name = name;
    this.direction = direction;
    this.distance = distance;
    this.point = point;
  }

  @NonNull
  public String getId() {
    return id;
  }

  @NonNull
  public String getName() {
    return name;
  }

  @NonNull
  public String getDirection() {
    return direction;
  }

  public float getDistance() {
    return distance;
  }

  public LatLonPoint getLatLngPoint() {
    return point;
  }
}
