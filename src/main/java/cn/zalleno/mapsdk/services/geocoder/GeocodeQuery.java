/*
 * Holds a validated forward-geocoding request: a non-blank address of at most 200 characters, and
 * a city that must be null or empty.
 */
package cn.zalleno.mapsdk.services.geocoder;

public final class GeocodeQuery {
  private final String locationName;
  private final String city;

  public GeocodeQuery(String locationName, String city) {
    // The 200 limit counts the untrimmed string while the blank check trims, so "  a  " passes.
    if (locationName == null || locationName.trim().isEmpty() || locationName.length() > 200) {
      throw new IllegalArgumentException("Address name required, maximum 200 characters");
    }
    if (city != null && !city.isEmpty()) {
      throw new UnsupportedOperationException(
          "Administrative city filtering is not supported");
    }
    this.locationName = locationName;
    this.city = city;
  }

  public String getLocationName() {
    return locationName;
  }

  public String getCity() {
    return city;
  }
}
