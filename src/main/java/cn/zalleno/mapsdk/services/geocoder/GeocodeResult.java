/*
 * Pairs a forward-geocoding query with the addresses it matched.
 */
package cn.zalleno.mapsdk.services.geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeocodeResult {
  private final GeocodeQuery query;
  private final List<GeocodeAddress> addresses;

  public GeocodeResult(GeocodeQuery query, List<GeocodeAddress> addresses) {
    this.query = query;
    // The list is copied before wrapping, so later changes to the caller's list do not show
    // through and callers cannot modify it.
    this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
  }

  public GeocodeQuery getGeocodeQuery() {
    return query;
  }

  public List<GeocodeAddress> getGeocodeAddressList() {
    return addresses;
  }
}
