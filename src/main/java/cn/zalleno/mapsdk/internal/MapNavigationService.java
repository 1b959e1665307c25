/*
 * Extends the navigation foreground service so that each journey is also recorded. prepare runs
 * the superclass setup first and then creates a NavigationTrackRecorder for this service and
 * server URL. The hook methods pass journey start and finish, raw location fixes, diagnostics and
 * amended speech plans to that recorder. Each hook does nothing while the recorder is null, that
 * is, before prepare has run.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.navi.ZallenoNavi;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.Map;

/** Navigation foreground service that forwards journey events to a track recorder. */
public final class MapNavigationService extends NavigationForegroundService {
  /**
   * Replaced on each prepare call.
   */
  private NavigationTrackRecorder trackRecorder;

  @Override
  public void prepare(
      String serverUrl,
      String cityCode,
      ZallenoRoute initialRoute,
      ZallenoLatLng destination,
      String destinationName,
      ZallenoLocationSample latestStartLocation,
      ZallenoNavi.RouteProvider routeProvider) {
    super.prepare(
        serverUrl,
        cityCode,
        initialRoute,
        destination,
        destinationName,
        latestStartLocation,
        routeProvider);
    trackRecorder = new NavigationTrackRecorder(this, serverUrl);
  }

  protected void onJourneyStarted(String navigationId, ZallenoRoute route) {
    if (trackRecorder != null) trackRecorder.start(navigationId, route);
  }

  protected void onJourneyFinished(String reason) {
    if (trackRecorder != null) trackRecorder.finish(reason);
  }

  /**
   * Forwards each fix together with the route it is matched against.
   */
  protected void onRawLocation(ZallenoLocationSample fix, ZallenoRoute route) {
    if (trackRecorder != null) trackRecorder.accept(fix, route);
  }

  protected void onDiagnostic(
      String type,
      String text,
      int instructionIndex,
      String speechKey,
      NavigationDriveState.Frame drive,
      Double distanceToSubject,
      Map<String, Double> policyValues) {
    if (trackRecorder != null) {
      trackRecorder.detailed(
          type, text, instructionIndex, speechKey, drive, distanceToSubject, policyValues);
    }
  }

  protected void onGuidanceAmended(NavigationSpeechPlan plan) {
    if (trackRecorder != null) trackRecorder.amendedPlan(plan);
  }
}
