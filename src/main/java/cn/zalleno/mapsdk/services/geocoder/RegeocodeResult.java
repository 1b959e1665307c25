/*
 * Pairs a reverse-geocoding address with the query and the dataset version the server reported.
 */
package cn.zalleno.mapsdk.services.geocoder;

import androidx.annotation.NonNull;

public final class RegeocodeResult {
  private final RegeocodeQuery query;
  private final RegeocodeAddress address;
  private final String version;

  public RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address) {
    this(query, address, "");
  }

  RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address, String version) {
    // The query is copied here and again on each get, so neither the caller's original nor any
    // returned copy can change the stored one.
    this.query = query.copy();
    this.address = address;
    this.version = version;
  }

  public RegeocodeQuery getRegeocodeQuery() {
    return query.copy();
  }

  public RegeocodeAddress getRegeocodeAddress() {
    return address;
  }

  @NonNull
  public String getDatasetVersion() {
    return version;
  }
}
