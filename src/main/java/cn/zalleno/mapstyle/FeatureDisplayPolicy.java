/*
 * Decides at which zoom levels a feature's icon and name appear, and with what priority, from
 * category defaults plus a per-feature override map. validate cleans an override map; resolve and
 * resolveZoom turn category values and overrides into a Result, converting metre scales with
 * zoomForScale. published and regionPublication write a Result as a schema 2 map, fromPublication
 * reads one back, and validateDisplayData chains validate with that round trip. A zoom of 99
 * together with a reason or name_hidden source encodes hiding.
 */
package cn.zalleno.mapstyle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Resolves feature display thresholds from category defaults and validated per-feature overrides. */
public final class FeatureDisplayPolicy {
  private FeatureDisplayPolicy() {}

  /**
   * Compared after trimming and lower-casing, so a null category becomes "" and counts as generic.
   */
  private static final Set<String> GENERIC_BUILDINGS =
      Set.of("", "yes", "building", "unknown", "other", "未分类");

  /** Buildings of a generic type are labelled only when verified or meaningfully named. */
  public static boolean buildingLabelEligible(String name, String category, boolean reviewed) {
    var type = Objects.toString(category, "").trim().toLowerCase(Locale.ROOT);
    return reviewed || buildingNamed(name) || !GENERIC_BUILDINGS.contains(type);
  }

  /**
   * The trimmed name must pass MapDisplayPolicy.named and must not equal one fixed literal.
   */
  public static boolean buildingNamed(String name) {
    var value = Objects.toString(name, "").trim();
    return MapDisplayPolicy.named(value) && !value.equals("矩形区域");
  }

  /**
   * The key check in validate runs before the null check, so an unknown key throws even when its
   * value is null.
   */
  public static final Set<String> FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "landmark", "priority", "iconScaleMeters",
      "nameScaleMeters", "iconMinZoom", "nameMinZoom", "visibility", "anchorLatitude",
      "anchorLongitude", "linkedBuildingId", "nameHidden")));

  /**
   * Returns an unmodifiable map in the caller's iteration order, or an empty mutable map for null
   * input. Null values and a false nameHidden are dropped. Priority is stored as an int,
   * linkedBuildingId as a long, and other numbers as doubles. Cross-field rules then run on the
   * cleaned values, so iconMinZoom 14 with nameMinZoom 12 is rejected.
   */
  public static Map<String, Object> validate(Map<String, ?> values) {
    var clean = new LinkedHashMap<String, Object>();
    if (values == null) return clean;
    values.forEach(
        (key, rawValue) -> {
          if (!FIELDS.contains(key)) throw new IllegalArgumentException("Unknown display setting: " + key);
          if (rawValue == null) return;
          if (key.equals("nameHidden")) {
            if (!(rawValue instanceof Boolean hidden))
              throw new IllegalArgumentException("Invalid nameHidden");
            if (Boolean.TRUE.equals(hidden)) clean.put(key, true);
            return;
          }
          if (key.equals("landmark") || key.equals("visibility")) {
            // Because toString is used, any object whose string form is an allowed word passes.
            var value = rawValue.toString();
            var allowed =
                key.equals("landmark")
                    ? List.of("auto", "ordinary", "local", "district", "city")
                    : List.of("normal", "subdued", "hidden");
            if (!allowed.contains(value))
              throw new IllegalArgumentException("Invalid " + key);
            clean.put(key, value);
            return;
          }
          if (!(rawValue instanceof Number)) throw new IllegalArgumentException("Invalid " + key);
          double value = ((Number) rawValue).doubleValue();
          if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid " + key);
          if (key.equals("priority")) {
            // Only whole numbers are accepted: 50.0 is stored as int 50, while 50.5 or 101 throws.
            if (value < 0 || value > 100 || value != Math.rint(value))
              throw new IllegalArgumentException("Priority must be 0–100");
            clean.put(key, (int) value);
            return;
          }
          if (key.equals("linkedBuildingId")) {
            if (value < 1 || value > 9.007199254740991E15 || value != Math.rint(value))
              throw new IllegalArgumentException("Invalid building ID");
            // The long is taken from the original Number rather than from the double.
            clean.put(key, ((Number) rawValue).longValue());
            return;
          }
          var zoom = key.equals("iconMinZoom") || key.equals("nameMinZoom");
          // Latitude is limited to ±85, longitude to ±180, the zoom keys to 0–22, and the two
          // metre scales to 5–10000.
          double minimum =
              key.equals("anchorLatitude")
                  ? -85
                  : key.equals("anchorLongitude") ? -180 : zoom ? 0 : 5;
          double maximum =
              key.equals("anchorLatitude")
                  ? 85
                  : key.equals("anchorLongitude") ? 180 : zoom ? 22 : 10000;
          if (value < minimum || value > maximum)
            throw new IllegalArgumentException("Invalid " + key);
          clean.put(key, value);
        });
    if (clean.containsKey("anchorLatitude") != clean.containsKey("anchorLongitude"))
      throw new IllegalArgumentException("Both label anchor coordinates are required");
    // A larger metre scale gives a lower zoom, so a name scale above the icon scale would show the
    // name first.
    if (clean.containsKey("iconScaleMeters")
        && clean.containsKey("nameScaleMeters")
        && number(clean, "nameScaleMeters", 0) > number(clean, "iconScaleMeters", 0))
      throw new IllegalArgumentException("Name cannot start before the icon");
    // The defaults let a lone setting pass: with only iconMinZoom the name side reads 22, and with
    // only nameMinZoom the icon side reads 0.
    if (number(clean, "nameMinZoom", 22) < number(clean, "iconMinZoom", 0))
      throw new IllegalArgumentException("Name cannot start before the icon");
    if ((clean.containsKey("iconMinZoom") && clean.containsKey("iconScaleMeters"))
        || (clean.containsKey("nameMinZoom") && clean.containsKey("nameScaleMeters")))
      throw new IllegalArgumentException("Choose a single unit for each threshold");
    return Collections.unmodifiableMap(clean);
  }

  /**
   * The constant is scaled by the cosine of the latitude, which is clamped to ±80°, then
   * multiplied by 66, divided by twice the metres, and converted with log base 2. At latitude 0,
   * 50 m gives about 15.66 and 2000 m about 10.33, and each doubling of the metres lowers the zoom
   * by exactly 1.
   */
  public static double zoomForScale(double meters, double latitude) {
    return Math.log(78271.517 * Math.cos(Math.toRadians(Math.max(-80, Math.min(80, latitude))))
            * 66 / (meters * 2))
        / Math.log(2);
  }

  public static double waterGeometryZoom(String category) {
    // Unknown categories get 16; a null category throws, because switching on a null String does.
    return switch (category) {
      case "river" -> 8;
      case "lake", "reservoir" -> 10;
      case "stream", "canal" -> 13;
      default -> 16;
    };
  }

  public static double waterNameScale(String category) {
    return switch (category) {
      case "river", "lake", "reservoir" -> 2000;
      case "stream", "canal" -> 200;
      default -> 50;
    };
  }

  /**
   * iconSource and nameSource record which input produced each zoom. A zoom of 99 is above the 22
   * ceiling that validate and fromPublication otherwise enforce.
   */
  public static final class Result {
    public final double iconZoom;
    public final double nameZoom;
    public final int priority;
    public final String reason;
    public final boolean subdued;

    public final String iconSource;
    public final String nameSource;

    Result(double iconZoom, double nameZoom, int priority, String reason, boolean subdued) {
      this(iconZoom, nameZoom, priority, reason, subdued, "legacy", "legacy");
    }

    Result(
        double iconZoom,
        double nameZoom,
        int priority,
        String reason,
        boolean subdued,
        String iconSource,
        String nameSource) {
      this.iconZoom = iconZoom;
      this.nameZoom = nameZoom;
      this.priority = priority;
      this.reason = reason;
      this.subdued = subdued;
      this.iconSource = iconSource;
      this.nameSource = nameSource;
    }

    public boolean nameHidden() {
      return nameSource.equals("name_hidden");
    }

    /**
     * The checks run in a fixed order: a stored reason wins, then the icon threshold, a missing
     * name, a hidden name, and the name threshold. With iconZoom 14 and nameZoom 15, a named
     * feature at zoom 14.5 gets below_name_scale.
     */
    public String reasonAt(double zoom, boolean named) {
      if (!reason.isEmpty()) return reason;
      if (zoom < iconZoom) return "below_icon_scale";
      if (!named) return "missing_name";
      if (nameHidden()) return "name_hidden";
      return zoom < nameZoom ? "below_name_scale" : "eligible";
    }
  }

  public static Result resolve(
      String kind,
      boolean reviewed,
      boolean categoryVisible,
      double latitude,
      double categoryIconZoom,
      double categoryNameZoom,
      int categoryPriority,
      Map<String, ?> overrides) {
    // This older path ignores iconMinZoom and nameMinZoom and hides only unreviewed buildings, not
    // unreviewed POIs.
    var o = overrides == null ? Collections.emptyMap() : overrides;
    double icon = categoryIconZoom;
    double name = categoryNameZoom;
    // A POI or building with priority 40 and category zooms below 90 gets icon 15.25 and name
    // 15.9.
    if ((kind.equals("poi") || kind.equals("building"))
        && categoryPriority >= 20
        && icon < 90
        && name < 90) {
      icon = automaticIconZoom(categoryPriority);
      name = icon + 0.65;
    }
    int priority = categoryPriority;
    var landmark = Objects.toString(o.get("landmark"), "auto");
    double landmarkScale =
        landmark.equals("city")
            ? 2000
            : landmark.equals("district") ? 500 : landmark.equals("local") ? 200 : 0;
    // A landmark level can only move thresholds earlier, through min. It also sets the priority,
    // which an explicit priority override then replaces.
    if (landmarkScale > 0) {
      icon = Math.min(icon, zoomForScale(landmarkScale, latitude));
      name = Math.min(name, zoomForScale(landmarkScale, latitude));
      priority = landmark.equals("city") ? 95 : landmark.equals("district") ? 85 : 75;
    }

    if (o.containsKey("priority")) priority = (int) number(o, "priority", priority);
    if (o.containsKey("iconScaleMeters"))
      icon = zoomForScale(number(o, "iconScaleMeters", 50), latitude);
    if (o.containsKey("nameScaleMeters"))
      name = zoomForScale(number(o, "nameScaleMeters", 50), latitude);
    name = Math.max(icon, name);
    var visibility = Objects.toString(o.get("visibility"), "normal");
    var reason =
        kind.equals("building") && !reviewed
            ? "unverified"
            : !categoryVisible ? "category_hidden" : visibility.equals("hidden") ? "manually_hidden" : "";
    boolean subdued = visibility.equals("subdued");
    boolean hideName = supportsNameHiding(kind) && Boolean.TRUE.equals(o.get("nameHidden"));
    // A reason forces both zooms to 99; a name-only hide forces only the name zoom to 99.
    return new Result(
        reason.isEmpty() ? icon : 99,
        reason.isEmpty() && !hideName ? name : 99,
        priority,
        reason,
        subdued,
        "legacy",
        hideName ? "name_hidden" : "legacy");
  }

  /** Resolves zoom thresholds from category defaults and overrides; legacy metre scales are still honoured. */
  public static Result resolveZoom(
      String kind,
      boolean reviewed,
      boolean categoryVisible,
      double latitude,
      double categoryIconZoom,
      double categoryNameZoom,
      int categoryPriority,
      Map<String, ?> overrides) {
    // The landmark scale replaces the category zooms outright. Later overrides take precedence:
    // iconMinZoom beats iconScaleMeters, which beats the landmark.
    var o = overrides == null ? Collections.emptyMap() : overrides;
    var landmark = Objects.toString(o.get("landmark"), "auto");
    double landmarkScale =
        landmark.equals("city")
            ? 2000
            : landmark.equals("district") ? 500 : landmark.equals("local") ? 200 : 0;
    double icon =
        landmarkScale > 0
            ? zoomForScale(landmarkScale, latitude)
            : categoryIconZoom;
    double name = landmarkScale > 0 ? icon : categoryNameZoom;
    String iconSource = landmarkScale > 0 ? "landmark" : "category";
    String nameSource = iconSource;

    if (o.containsKey("iconScaleMeters")) {
      icon = zoomForScale(number(o, "iconScaleMeters", 50), latitude);
      iconSource = "legacy_scale";
    }
    if (o.containsKey("nameScaleMeters")) {
      name = zoomForScale(number(o, "nameScaleMeters", 50), latitude);
      nameSource = "legacy_scale";
    }
    if (o.containsKey("iconMinZoom")) {
      icon = number(o, "iconMinZoom", icon);
      iconSource = "override";
    }
    if (o.containsKey("nameMinZoom")) {
      name = number(o, "nameMinZoom", name);
      nameSource = "override";
    }
    // For example, an icon override of 15 with a category name zoom of 13 gives a name zoom of 15
    // with source icon_threshold.
    if (name < icon) {
      name = icon;
      nameSource = "icon_threshold";
    }

    var visibility = Objects.toString(o.get("visibility"), "normal");
    // Here every unreviewed feature is hidden, and the reason says whether it is a building or a
    // POI.
    var reason =
        !reviewed
            ? (kind.equals("building") ? "unverified" : "poi_unverified")
            : !categoryVisible
                ? "category_hidden"
                : visibility.equals("hidden") ? "manually_hidden" : "";
    // Unlike in resolve, landmark levels leave the priority unchanged.
    int priority = (int) number(o, "priority", categoryPriority);
    boolean hideName = supportsNameHiding(kind) && Boolean.TRUE.equals(o.get("nameHidden"));
    return new Result(
        reason.isEmpty() ? icon : 99,
        reason.isEmpty() && !hideName ? name : 99,
        priority,
        reason,
        visibility.equals("subdued"),
        iconSource,
        hideName ? "name_hidden" : nameSource);
  }

  private static boolean supportsNameHiding(String kind) {
    return kind.equals("building") || kind.equals("poi");
  }

  /** Schema 2 map of a resolved style. */
  public static Map<String, Object> published(Result result) {
    // Map.of builds an immutable map and throws on any null value.
    return Map.of(
        "schema", 2,
        "iconZoom", result.iconZoom,
        "nameZoom", result.nameZoom,
        "priority", result.priority,
        "reason", result.reason,
        "subdued", result.subdued,
        "iconSource", result.iconSource,
        "nameSource", result.nameSource);
  }

  /** A name-only hide keeps the real icon zoom under a separate key and publishes the icon zoom as 99. */
  public static Map<String, Object> regionPublication(Result result) {
    if (!result.nameHidden() || !result.reason.isEmpty()) return published(result);
    // The map is copied because the Map.of result cannot be modified; fromPublication reverses
    // this encoding.
    var value = new LinkedHashMap<String, Object>(published(result));
    value.put("nameOnlyHiddenIconZoom", result.iconZoom);
    value.put("iconZoom", 99);
    value.put("reason", "name_hidden");
    return value;
  }

  public static Result fromPublication(Map<String, ?> displayData) {
    // Instead of throwing, any missing, non-map, non-schema-2 or out-of-range style yields null.
    if (displayData == null || !(displayData.get("resolvedStyle") instanceof Map<?, ?> style))
      return null;
    if (number(style, "schema", 0) != 2) return null;
    double iconZoom = number(style, "iconZoom", Double.NaN);
    double nameZoom = number(style, "nameZoom", Double.NaN);
    double priority = number(style, "priority", Double.NaN);
    // A name zoom above 22 is accepted only as the 99/99 hidden pair, and priority must be a whole
    // number from 0 to 100.
    if (!Double.isFinite(iconZoom)
        || !Double.isFinite(nameZoom)
        || iconZoom < 0
        || nameZoom < iconZoom
        || (nameZoom > 22 && (iconZoom != 99 || nameZoom != 99)) || !Double.isFinite(priority)
        || priority < 0
        || priority > 100
        || priority != Math.rint(priority)) return null;
    var reason = Objects.toString(style.get("reason"), "");
    var nameSource = Objects.toString(style.get("nameSource"), "");
    if (iconZoom == 99 && nameZoom == 99
        && reason.equals("name_hidden") && nameSource.equals("name_hidden")) {
      // Only a restored value within 0–22 replaces the 99 icon zoom and clears the reason;
      // nameZoom stays at 99.
      double restored = number(style, "nameOnlyHiddenIconZoom", Double.NaN);
      if (Double.isFinite(restored) && restored >= 0 && restored <= 22) {
        iconZoom = restored;
        reason = "";
      }
    }
    return new Result(iconZoom, nameZoom, (int) priority, reason,
        Boolean.TRUE.equals(style.get("subdued")),
        Objects.toString(style.get("iconSource"), ""), nameSource);
  }

  public static Map<String, Object> validateDisplayData(Map<String, ?> values) {
    if (values == null) return Collections.emptyMap();
    var manual = new LinkedHashMap<String, Object>(values);
    manual.remove("resolvedStyle"); // Checked separately below, not as a display setting.
    var data = new LinkedHashMap<String, Object>(validate(manual));
    var previous = fromPublication(values);
    // An unreadable stored style is dropped rather than rejected, and a readable one is
    // re-encoded.
    if (previous != null) data.put("resolvedStyle", regionPublication(previous));
    return Collections.unmodifiableMap(data);
  }

  public static double automaticIconZoom(int weight) {
    // Both pieces give 14.0 at weight 60. Weight 40 gives 15.25, weight 80 about 11.43, and any
    // weight below 20 gives 16.5.
    double clamped = Math.max(20, Math.min(95, weight));
    // Higher priority starts the icon at a lower zoom; the slope is steeper above 60.
    return clamped <= 60
        ? 16.5 - (clamped - 20) * 0.0625
        : 14.0 - (clamped - 60) * 0.12857142857142856;
  }

  private static double number(Map<?, ?> source, String key, double fallback) {
    var value = source.get(key);
    // Missing, null or non-numeric values yield the fallback instead of throwing.
    return value instanceof Number number ? number.doubleValue() : fallback;
  }
}
