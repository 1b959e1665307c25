package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.routing.TravelTimeModel;

import java.util.EnumMap;
import java.util.Map;

/** Assigns routes to time and distance preferences. */
public final class RouteChoicePolicy {
  /**
   * Maps the displayed preference to the displayed route. When a second route of the same routing revision
   * exists, the fastest and shortest of the two are assigned to TIME and DISTANCE.
   */
  public static Map<TravelTimeModel.Preference, ZallenoRoute> reconcile(
      TravelTimeModel.Preference displayedPreference, ZallenoRoute displayedRoute, ZallenoRoute secondRoute) {
    // The displayed preference is set first. The TIME and DISTANCE entries below may replace it
    // with the second route.
    Map<TravelTimeModel.Preference, ZallenoRoute> choices =
        new EnumMap<>(TravelTimeModel.Preference.class);
    choices.put(displayedPreference, displayedRoute);
    // Routes from different routing revisions are not compared.
    if (secondRoute == null || !displayedRoute.getRoutingRevision().equals(secondRoute.getRoutingRevision())) {
      // Without a comparable second route only the displayed choice is offered.
      return choices;
    }
    // On a full tie, the displayed route wins. One route can take both preferences, for example
    // when it is both quicker and shorter.
    ZallenoRoute fastest = compareTime(displayedRoute, secondRoute) <= 0 ? displayedRoute : secondRoute;
    ZallenoRoute shortest = compareDistance(displayedRoute, secondRoute) <= 0 ? displayedRoute : secondRoute;
    choices.put(TravelTimeModel.Preference.TIME, fastest);
    choices.put(TravelTimeModel.Preference.DISTANCE, shortest);
    return choices;
  }

  /**
   * Any preference other than TIME maps to TIME.
   */
  public static TravelTimeModel.Preference otherPreference(TravelTimeModel.Preference displayed) {
    return displayed == TravelTimeModel.Preference.TIME
        ? TravelTimeModel.Preference.DISTANCE : TravelTimeModel.Preference.TIME;
  }

  /** The displayed route, plus the alternative under the other preference when it wins a comparison. */
  public static Map<TravelTimeModel.Preference, ZallenoRoute> previewChoices(
      TravelTimeModel.Preference displayed, ZallenoRoute route, ZallenoRoute alternative) {
    Map<TravelTimeModel.Preference, ZallenoRoute> comparison =
        reconcile(displayed, route, alternative);
    Map<TravelTimeModel.Preference, ZallenoRoute> ordered =
        new EnumMap<>(TravelTimeModel.Preference.class);
    ordered.put(displayed, route);
    // The alternative is shown only if it won at least one preference in reconcile.
    if (alternative != null && comparison.containsValue(alternative)) {
      ordered.put(otherPreference(displayed), alternative);
    }
    return ordered;
  }

  private static int compareTime(ZallenoRoute a, ZallenoRoute b) {
    int time = Long.compare(a.getDurationSeconds(), b.getDurationSeconds());
    return time != 0 ? time : Double.compare(a.getDistanceMeters(), b.getDistanceMeters());
  }

  private static int compareDistance(ZallenoRoute a, ZallenoRoute b) {
    int distance = Double.compare(a.getDistanceMeters(), b.getDistanceMeters());
    return distance != 0 ? distance : Long.compare(a.getDurationSeconds(), b.getDurationSeconds());
  }

}
