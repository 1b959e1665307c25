/*
 * Eases the camera from the position given to begin toward each target passed to frame, along a
 * smoothstep curve over 650 units of the caller's clock; frame returns the target itself when no
 * transition is active or once it completes.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

public final class NavigationCameraReturn {
  private ZallenoLatLng origin;
  private long startedAt;

  public void begin(ZallenoLatLng current, long now) {
    origin = current;
    startedAt = now;
  }

  public void reset() {
    origin = null;
  }

  public ZallenoLatLng frame(ZallenoLatLng target, long now) {
    if (origin == null) return target;
    double progress = Math.max(0, Math.min(1, (now - startedAt) / 650.0));
    if (progress >= 1) {
      origin = null;
      return target;
    }
    double eased = progress * progress * (3 - 2 * progress);
    // Takes the short way round the antimeridian: origin 179, target -179 gives (-358 + 540) % 360
    // - 180 = 2, so the camera moves 2 degrees east.
    double longitudeDelta = ((target.getLongitude() - origin.getLongitude() + 540) % 360) - 180;
    double longitude = origin.getLongitude() + longitudeDelta * eased;
    longitude = ((longitude + 540) % 360) - 180;
    return new ZallenoLatLng(
        origin.getLatitude() + (target.getLatitude() - origin.getLatitude()) * eased,
        longitude);
  }
}
