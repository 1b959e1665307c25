/*
 * Mutable, chainable settings for a location request; range-checked setters throw
 * IllegalArgumentException and leave the field unchanged. Several setters are coupled: a purpose
 * overwrites mode, cache, latest, once, interval and sensor; setting latest forces once and
 * clearing once clears latest; the mode further gates the network and fused getters. copy()
 * replays the fields through the public setters in an order that keeps these couplings intact.
 */
package cn.zalleno.mapsdk.location;

import java.util.Objects;

public final class ZallenoLocationClientOption {
  public enum ZallenoLocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

  public enum ZallenoLocationPurpose { SignIn, Transport, Sport }

  private ZallenoLocationMode mode = ZallenoLocationMode.Hight_Accuracy;
  private ZallenoLocationPurpose purpose;
  private boolean latest, cache;
  /**
   * Millisecond defaults, each inside its setter's accepted range.
   */
  private long cacheAge = 10_000, bestWindow = 3_000, maximumLocationAge = 10_000;
  private boolean needAddress;
  /**
   * The default also passes setMaximumAccuracy's check, so copy() can replay it.
   */
  private float maximumAccuracy = Float.POSITIVE_INFINITY;
  private boolean network = true, fused = true, sensor, once;
  private long interval = 2_000, timeout = 15_000;

  public ZallenoLocationClientOption setMaximumLocationAge(long millis) {
    // Inclusive bounds: 60000 is accepted, 60001 throws.
    if (millis >= 1_000L && millis <= 60_000L) {
      maximumLocationAge = millis;
      return this;
    }
    throw new IllegalArgumentException("Location age 1000–60000 ms");
  }

  public long getMaximumLocationAge() { return maximumLocationAge; }

  public ZallenoLocationClientOption setLocationMode(ZallenoLocationMode value) {
    mode = Objects.requireNonNull(value);
    return this;
  }

  public ZallenoLocationMode getLocationMode() { return mode; }

  /**
   * Overwrites six other fields, so call it before any individual setter meant to adjust them;
   * e.g. Transport yields Hight_Accuracy, interval 1000, sensor on, latest and once off.
   */
  public ZallenoLocationClientOption setLocationPurpose(ZallenoLocationPurpose value) {
    purpose = Objects.requireNonNull(value);
    mode = ZallenoLocationMode.Hight_Accuracy;
    cache = false;
    latest = value == ZallenoLocationPurpose.SignIn;
    once = latest;
    interval = value == ZallenoLocationPurpose.Transport ? 1_000L : 2_000L;
    sensor = value != ZallenoLocationPurpose.SignIn;
    return this;
  }

  public ZallenoLocationPurpose getLocationPurpose() { return purpose; }

  public ZallenoLocationClientOption setOnceLocationLatest(boolean value) {
    latest = value;
    // Latest implies once; setting latest false leaves once as it was.
    if (value) once = true;
    return this;
  }

  public boolean isOnceLocationLatest() { return latest; }

  public ZallenoLocationClientOption setBestLocationTimeout(long value) {
    if (value >= 1_000L && value <= 10_000L) {
      bestWindow = value;
      return this;
    }
    throw new IllegalArgumentException("Best window 1000–10000 ms");
  }

  public long getBestLocationTimeout() { return bestWindow; }

  public ZallenoLocationClientOption setLocationCacheEnable(boolean value) {
    cache = value;
    return this;
  }

  public boolean isLocationCacheEnable() { return cache; }

  public ZallenoLocationClientOption setLastLocationLifeCycle(long value) {
    // Zero is allowed here, unlike the other duration setters.
    if (value >= 0L && value <= 60_000L) {
      cacheAge = value;
      return this;
    }
    throw new IllegalArgumentException("Cache age 0–60000 ms");
  }

  public long getLastLocationLifeCycle() { return cacheAge; }

  public ZallenoLocationClientOption setMaximumAccuracy(float metres) {
    // NaN is tested explicitly because NaN <= 0f is false and would otherwise pass.
    if (Float.isNaN(metres) || metres <= 0f) throw new IllegalArgumentException("Accuracy must be positive");
    maximumAccuracy = metres;
    return this;
  }

  public float getMaximumAccuracy() { return maximumAccuracy; }

  public ZallenoLocationClientOption setNeedAddress(boolean value) {
    needAddress = value;
    return this;
  }

  public boolean isNeedAddress() { return needAddress; }

  public ZallenoLocationClientOption setLocationTimeout(long value) {
    // Shares the timeout field and its 1000–120000 range with setHttpTimeOut.
    return setHttpTimeOut(value);
  }

  public long getLocationTimeout() { return timeout; }

  /**
   * True for both Hight_Accuracy and Device_Sensors.
   */
  boolean useGps() { return mode != ZallenoLocationMode.Battery_Saving; }

  public ZallenoLocationClientOption setNetworkLocationEnabled(boolean enabled) {
    network = enabled;
    return this;
  }

  /**
   * The raw flag is kept, so switching away from Device_Sensors restores the earlier choice.
   */
  public boolean isNetworkLocationEnabled() { return network && mode != ZallenoLocationMode.Device_Sensors; }

  public ZallenoLocationClientOption setSystemFusedLocationEnabled(boolean enabled) {
    fused = enabled;
    return this;
  }

  public boolean isSystemFusedLocationEnabled() {
    return fused && mode == ZallenoLocationMode.Hight_Accuracy;
  }

  public ZallenoLocationClientOption setSensorAssistEnabled(boolean enabled) {
    sensor = enabled;
    return this;
  }

  public boolean isSensorAssistEnabled() { return sensor; }

  public ZallenoLocationClientOption setOnceLocation(boolean value) {
    once = value;
    // Keeps the rule that latest is only true while once is true.
    if (!value) latest = false;
    return this;
  }

  public boolean isOnceLocation() { return once; }

  public ZallenoLocationClientOption setInterval(long value) {
    if (value < 1_000L || value > 3_600_000L) {
      throw new IllegalArgumentException("Interval 1000–3600000 ms");
    }
    interval = value;
    return this;
  }

  public long getInterval() { return interval; }

  public ZallenoLocationClientOption setHttpTimeOut(long value) {
    if (value < 1_000L || value > 120_000L) {
      throw new IllegalArgumentException("Timeout 1000–120000 ms");
    }
    timeout = value;
    return this;
  }

  public long getHttpTimeOut() { return timeout; }

  ZallenoLocationClientOption copy() {
    // setOnceLocation runs before setOnceLocationLatest so a false once cannot clear a latest that
    // is restored afterwards; every replayed value already passed the same range checks.
    ZallenoLocationClientOption c = new ZallenoLocationClientOption()
        .setOnceLocation(once).setInterval(interval).setHttpTimeOut(timeout)
        .setNetworkLocationEnabled(network).setSystemFusedLocationEnabled(fused).setSensorAssistEnabled(sensor)
        .setLocationMode(mode).setOnceLocationLatest(latest).setLocationCacheEnable(cache)
        .setLastLocationLifeCycle(cacheAge).setBestLocationTimeout(bestWindow)
        .setNeedAddress(needAddress).setMaximumAccuracy(maximumAccuracy)
        .setMaximumLocationAge(maximumLocationAge);
    // Assigned directly because setLocationPurpose would overwrite the fields just copied.
    c.purpose = purpose;
    return c;
  }
}
