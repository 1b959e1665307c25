/*
 * Holds an immutable reverse-geocoding answer: formatted and local address text, a string map of
 * address components, nearby POIs, roads and areas, plus match and versioning metadata. A chain of
 * package-private constructors fills omitted trailing arguments with empty lists, false, 0 or
 * empty strings, and ends in the full constructor, which copies every collection. Component
 * getters look up fixed keys in the map and return an empty string when a key is absent, so they
 * never return null.
 */
package cn.zalleno.mapsdk.services.geocoder;

import androidx.annotation.NonNull;

import cn.zalleno.mapsdk.services.poisearch.PoiItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RegeocodeAddress {
  private final String address;
  /**
   * Keys are whatever addressComponent fields the server returned; the getters below read only a
   * fixed set of them.
   */
  private final Map<String, String> components;
  private final List<PoiItem> pois;
  private final List<RegeocodeRoad> roads;
  private final boolean matched;
  private final String matchType;
  private final String source;
  private final List<PoiItem> areas;
  private final boolean countryUncertain;
  private final long adminVersion;
  private final String addressRevision;
  private final String localAddress;

  RegeocodeAddress(
      String address,
      Map<String, String> components,
      List<PoiItem> pois,
      List<RegeocodeRoad> roads,
      boolean matched,
      String matchType,
      String source) {
    // Each shorter constructor adds one default and delegates. For example, this seven-argument
    // form ends with areas empty, countryUncertain false, adminVersion 0, addressRevision "" and
    // localAddress "".
    this(address, components, pois, roads, matched, matchType, source, List.of());
  }

  RegeocodeAddress(
      String address,
      Map<String, String> components,
      List<PoiItem> pois,
      List<RegeocodeRoad> roads,
      boolean matched,
      String matchType,
      String source,
      List<PoiItem> areas) {
    this(address, components, pois, roads, matched, matchType, source, areas, false, 0);
  }

  RegeocodeAddress(
      String address,
      Map<String, String> components,
      List<PoiItem> pois,
      List<RegeocodeRoad> roads,
      boolean matched,
      String matchType,
      String source,
      List<PoiItem> areas,
      boolean countryUncertain,
      long adminVersion) {
    this(
        address,
        components,
        pois,
        roads,
        matched,
        matchType,
        source,
        areas,
        countryUncertain,
        adminVersion,
        "");
  }

  RegeocodeAddress(
      String address,
      Map<String, String> components,
      List<PoiItem> pois,
      List<RegeocodeRoad> roads,
      boolean matched,
      String matchType,
      String source,
      List<PoiItem> areas,
      boolean countryUncertain,
      long adminVersion,
      String addressRevision) {
    this(
        address,
        components,
        pois,
        roads,
        matched,
        matchType,
        source,
        areas,
        countryUncertain,
        adminVersion,
        addressRevision,
        "");
  }

  RegeocodeAddress(
      String address,
      Map<String, String> components,
      List<PoiItem> pois,
      List<RegeocodeRoad> roads,
      boolean matched,
      String matchType,
      String source,
      List<PoiItem> areas,
      boolean countryUncertain,
      long adminVersion,
      String addressRevision,
      String localAddress) {
    this.address = address;
    // The map is copied before wrapping so changes to the caller's map do not leak in. List.copyOf
    // likewise makes unmodifiable copies and rejects null lists or null elements.
    this.components = Collections.unmodifiableMap(new HashMap<>(components));
    this.pois = List.copyOf(pois);
    this.roads = List.copyOf(roads);
    this.matched = matched;
    this.matchType = matchType;
    this.source = source;
    this.areas = List.copyOf(areas);
    this.countryUncertain = countryUncertain;
    this.adminVersion = adminVersion;
    // addressRevision and localAddress are stored as given. From the lookup parser they come from
    // optString, so they are empty rather than null when absent.
    this.addressRevision = addressRevision;
    this.localAddress = localAddress;
  }

  public List<PoiItem> getAreas() {
    return areas;
  }

  public boolean isCountryUncertain() {
    return countryUncertain;
  }

  public long getAdminVersion() {
    return adminVersion;
  }

  public String getAddressRevision() {
    return addressRevision;
  }

  @NonNull
  public String getLocalAddress() {
    return localAddress;
  }

  @NonNull
  public String getFormatAddress() {
    return address;
  }

  @NonNull
  public String getProvince() {
    // Absent keys yield "" rather than null; for example, a response without a province field
    // gives getProvince() == "".
    return components.getOrDefault("province", "");
  }

  @NonNull
  public String getCity() {
    return components.getOrDefault("city", "");
  }

  @NonNull
  public String getDistrict() {
    return components.getOrDefault("district", "");
  }

  @NonNull
  public String getTownship() {
    return components.getOrDefault("township", "");
  }

  @NonNull
  public String getTowncode() {
    return components.getOrDefault("towncode", "");
  }

  @NonNull
  public String getCountry() {
    return components.getOrDefault("country", "");
  }

  @NonNull
  public String getCountryCode() {
    // Key spelling differs between getters, "countryCode" here and "citycode" below, and each must
    // match the field name the server sends.
    return components.getOrDefault("countryCode", "");
  }

  @NonNull
  public String getCityCode() {
    return components.getOrDefault("citycode", "");
  }

  @NonNull
  public String getAdCode() {
    return components.getOrDefault("adcode", "");
  }

  @NonNull
  public String getBuilding() {
    return components.getOrDefault("building", "");
  }

  @NonNull
  public String getNeighborhood() {
    return components.getOrDefault("neighborhood", "");
  }

  public StreetNumber getStreetNumber() {
    // A new StreetNumber is built on every call from the street and streetNumber components, each
    // defaulting to "".
    return new StreetNumber(
        components.getOrDefault("street", ""), components.getOrDefault("streetNumber", ""));
  }

  public List<PoiItem> getPois() {
    return pois;
  }

  public List<RegeocodeRoad> getRoads() {
    return roads;
  }

  public boolean isMatched() {
    return matched;
  }

  @NonNull
  public String getMatchType() {
    return matchType;
  }

  @NonNull
  public String getAddressSource() {
    return source;
  }
}
