/*
 * Holds the mutable parameters of a reverse-geocoding request, each validated by its setter,
 * including the setters the constructor calls. GeocodeSearch sends a copy of the query, so edits
 * made after submitting do not affect that request.
 */
package cn.zalleno.mapsdk.services.geocoder;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

import java.util.Objects;

public final class RegeocodeQuery {
  private LatLonPoint point;
  private float radius;
  private String latLonType;
  /**
   * The defaults are extensions "base", no accuracy (null, so that parameter is not sent) and
   * empty address keys.
   */
  private String extensions = "base";
  private Double accuracyMeters;
  private String placeKey = "";
  private String entranceKey = "";

  public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
    setPoint(point);
    setRadius(radius);
    setLatLonType(latLonType);
  }

  public LatLonPoint getPoint() {
    return point;
  }

  public void setPoint(LatLonPoint value) {
    point = Objects.requireNonNull(value);
  }

  public float getRadius() {
    return radius;
  }

  public void setRadius(float value) {
    // The range is inclusive, and the finiteness check rejects NaN, which would otherwise pass
    // both comparisons. For example, 0 and 3000 are accepted but 3000.5 is not.
    if (!Float.isFinite(value) || value < 0 || value > 3000)
      throw new IllegalArgumentException("Radius 0–3000 metres");
    radius = value;
  }

  public String getLatLonType() {
    return latLonType;
  }

  public void setLatLonType(String value) {
    // Only the GPS constant "gps" is accepted; AMAP and null throw.
    if (!GeocodeSearch.GPS.equals(value))
      throw new IllegalArgumentException("WGS84 required: use GeocodeSearch.GPS; GCJ-02 is not supported");
    latLonType = value;
  }

  public String getExtensions() {
    return extensions;
  }

  public void setExtensions(String value) {
    if (!"base".equals(value) && !"all".equals(value))
      throw new IllegalArgumentException("Use base or all extensions");
    extensions = value;
  }

  /**
   * Once set, accuracy cannot be cleared back to null on this object.
   */
  public void setAccuracyMeters(double value) {
    if (!Double.isFinite(value) || value < 0 || value > 30000)
      throw new IllegalArgumentException("Accuracy 0–30000 metres");
    accuracyMeters = value;
  }

  public Double getAccuracyMeters() {
    return accuracyMeters;
  }

  public void setAddressKeys(@androidx.annotation.Nullable String place, @androidx.annotation.Nullable String entrance) {
    placeKey = key(place);
    entranceKey = key(entrance);
  }

  public String getPlaceKey() {
    return placeKey;
  }

  public String getEntranceKey() {
    return entranceKey;
  }

  private static String key(String value) {
    // null maps to "", which the lookup treats as not set. Empty is allowed, and a length over 180
    // throws.
    if (value == null) return "";
    if (value.length() > 180) throw new IllegalArgumentException("Invalid address key");
    return value;
  }

  RegeocodeQuery copy() {
    // Rebuilding through the constructor and setters revalidates every field. accuracyMeters is
    // assigned directly because its setter has no null form.
    RegeocodeQuery result = new RegeocodeQuery(point, radius, latLonType);
    result.setExtensions(extensions);
    result.accuracyMeters = accuracyMeters;
    result.setAddressKeys(placeKey, entranceKey);
    return result;
  }
}
