package cn.zalleno.mapsdk.services.geocoder;

import androidx.annotation.NonNull;

/** Street and house number of a reverse geocoding result; "" when the service gave none. */
public final class StreetNumber {
  private final String street;
  private final String number;

  StreetNumber(String street, String number) {
    this.street = street;
    this.number = number;
  }

  @NonNull
  public String getStreet() {
    return street;
  }

  @NonNull
  public String getNumber() {
    return number;
  }
}
