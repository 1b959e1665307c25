/*
 * Immutable place record whose getters return exactly what PoiSearch.parse or another caller
 * passed in.
 */
package cn.zalleno.mapsdk.services.poisearch;

import androidx.annotation.NonNull;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

/** The constructor does no checks; the parsers validate what they read. */
public final class PoiItem {
  private final String id;
  private final String name;
  private final String type;
  private final LatLonPoint point;

  public PoiItem(String id, String name, String type, LatLonPoint point) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.point = point;
  }

  /**
   * The NonNull promise on these getters holds only when the caller passed non-null values, as
   * PoiSearch.parse does through getString.
   */
  @NonNull
  public String getPoiId() {
    return id;
  }

  @NonNull
  public String getTitle() {
    return name;
  }

  @NonNull
  public String getTypeCode() {
    return type;
  }

  public LatLonPoint getLatLonPoint() {
    return point;
  }
}
