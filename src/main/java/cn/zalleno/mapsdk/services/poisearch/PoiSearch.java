package cn.zalleno.mapsdk.services.poisearch;

import cn.zalleno.mapsdk.services.core.LatLonPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the service's place items. */
public final class PoiSearch {
  private PoiSearch() {}

  /**
   * Reads id, name, type and location, given as [longitude, latitude]. A missing field throws
   * JSONException and coordinates out of range throw IllegalArgumentException.
   */
  public static PoiItem parse(JSONObject item) throws JSONException {
    JSONArray location = item.getJSONArray("location");
    return new PoiItem(item.getString("id"), item.getString("name"), item.getString("type"),
        new LatLonPoint(location.getDouble(1), location.getDouble(0)));
  }
}
