/*
 * Holds one match's formatted address and point, set once by the package-private constructor.
 */
package cn.zalleno.mapsdk.services.geocoder;

import androidx.annotation.NonNull;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

/** One forward geocoding match. GeocodeSearch validates the fields before building it. */
public final class GeocodeAddress {
  private final String formattedAddress;
  private final LatLonPoint point;

  GeocodeAddress(String formattedAddress, LatLonPoint point) {
    this.formattedAddress = formattedAddress;
    this.point = point;
  }

  /**
   * Non-null only because GeocodeSearch checks the address before construction.
   */
  @NonNull
  public String getFormatAddress() {
    return formattedAddress;
  }

  public LatLonPoint getLatLonPoint() {
    return point;
  }
}
