/*
 * Runs forward and reverse geocoding against the geocode/geo and geocode/regeo endpoints through
 * the shared SdkClient. Calls either block via callBlocking or are queued via submit, with results
 * delivered to a single listener. Both paths build query parameters, receive a JSON object, check
 * that its coordinateSystem matches the client's coordinate mode, and parse it into immutable
 * result objects. Any malformed response becomes SERVER_ERROR INVALID_RESPONSE. The closed flag
 * and the listener are shared state: destroy sets closed so blocking calls fail with
 * IllegalStateException, and clears the listener so queued callbacks are dropped.
 */
package cn.zalleno.mapsdk.services.geocoder;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zalleno.mapsdk.services.core.AsyncService;
import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;
import cn.zalleno.mapsdk.services.core.SdkException;
import cn.zalleno.mapsdk.services.poisearch.PoiItem;
import cn.zalleno.mapsdk.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Forward and reverse address lookup over the OpenAPI endpoints. */
public final class GeocodeSearch extends AsyncService {
  public interface OnGeocodeSearchListener {
    /**
     * resultCode is 1000 when no error reached the callback; otherwise it is the error's
     * errorCode.
     */
    void onRegeocodeSearched(@Nullable RegeocodeResult result, int resultCode);

    /**
     * The default is a no-op, so listeners that only need reverse results can skip this method.
     */
    default void onGeocodeSearched(@Nullable GeocodeResult result, int resultCode) {}
  }

  public static final String GPS = "gps";
  public static final String AMAP = "autonavi";

  private OnGeocodeSearchListener listener;
  /**
   * Volatile so that a destroy on one thread is seen by blocking calls on another.
   */
  private volatile boolean closed;

  public GeocodeSearch(@NonNull Context context) {
    this(MapsInitializer.getClient(context));
  }

  public GeocodeSearch(@NonNull SdkClient client) {
    super(client);
  }

  public void setOnGeocodeSearchListener(@Nullable OnGeocodeSearchListener value) {
    listener = value;
  }

  public void getFromLocationNameAsyn(@NonNull GeocodeQuery query) {
    Objects.requireNonNull(query);
    submit(
        request -> forward(query, request),
        (result, error) -> {
          // The listener field is read when the callback runs, not when the request is queued. A
          // listener replaced in between is the one called, and none is called if destroy cleared
          // it.
          if (listener != null)
            listener.onGeocodeSearched(result, error == null ? 1000 : error.getErrorCode());
        });
  }

  @NonNull
  public List<GeocodeAddress> getFromLocationName(@NonNull GeocodeQuery query)
      throws SdkException {
    if (closed) throw new IllegalStateException("Service destroyed");
    Objects.requireNonNull(query);
    // Lifecycle IllegalStateExceptions pass through unchanged and SdkExceptions are rethrown as
    // is. Anything else becomes NETWORK_ERROR with the original message, or "Request failed" if
    // there is none, and an empty request id.
    try {
      return client.callBlocking(request -> forward(query, request)).getGeocodeAddressList();
    } catch (IllegalStateException lifecycleFailure) {
      throw lifecycleFailure;
    } catch (Exception error) {
      if (error instanceof SdkException) throw (SdkException) error;
      throw new SdkException(
          SdkException.NETWORK_ERROR,
          "NETWORK_ERROR",
          Objects.toString(error.getMessage(), "Request failed"),
          "");
    }
  }

  private GeocodeResult forward(GeocodeQuery query, SdkClient.Request request) throws Exception {
    JSONObject data =
        client.request(
            "geocode/geo",
            Map.of(
                "address", query.getLocationName(),
                "version", client.datasetVersion(request)),
            /* body= */ null,
            request);
    try {
      // The response must echo the client's coordinate system by name. A mismatch is treated like
      // malformed JSON, so coordinates in another system never reach callers.
      if (!client.getCoordinateMode().system.name().equals(data.getString("coordinateSystem")))
        throw new JSONException("Invalid coordinates");
      List<GeocodeAddress> addresses = new ArrayList<>();
      JSONArray array = data.getJSONArray("geocodes");
      for (int i = 0; i < array.length(); i++) {
        JSONObject item = array.getJSONObject(i);
        addresses.add(new GeocodeAddress(item.getString("formattedAddress"), point(item)));
      }
      return new GeocodeResult(query, addresses);
    } catch (JSONException | IllegalArgumentException error) {
      // JSON errors and IllegalArgumentException raised while building the results both collapse
      // into one SERVER_ERROR with an empty request id.
      throw new SdkException(
          SdkException.SERVER_ERROR, "INVALID_RESPONSE", "Invalid forward geocoding response", "");
    }
  }

  public void getFromLocationAsyn(@NonNull RegeocodeQuery query) {
    // The query is copied before queuing, so setters called on it afterwards cannot change the
    // pending request.
    RegeocodeQuery copy = Objects.requireNonNull(query).copy();
    submit(
        request -> lookup(copy, request),
        (result, error) -> {
          if (listener != null)
            listener.onRegeocodeSearched(result, error == null ? 1000 : error.getErrorCode());
        });
  }

  @NonNull
  public RegeocodeAddress getFromLocation(@NonNull RegeocodeQuery query) throws SdkException {
    if (closed) throw new IllegalStateException("Service destroyed");
    RegeocodeQuery copy = Objects.requireNonNull(query).copy();
    // Uses the same error mapping as getFromLocationName.
    try {
      return client.callBlocking(request -> lookup(copy, request)).getRegeocodeAddress();
    } catch (IllegalStateException lifecycleFailure) {
      throw lifecycleFailure;
    } catch (Exception error) {
      if (error instanceof SdkException) throw (SdkException) error;
      throw new SdkException(
          SdkException.NETWORK_ERROR,
          "NETWORK_ERROR",
          Objects.toString(error.getMessage(), "Request failed"),
          "");
    }
  }

  /**
   * Always sends point, radius, extensions and dataset version, and sends accuracyMeters, placeKey
   * and entranceKey only when set. For example, a query with no accuracy and empty keys sends five
   * parameters.
   */
  private RegeocodeResult lookup(RegeocodeQuery q, SdkClient.Request request) throws Exception {
    Map<String, String> params = new HashMap<>();
    params.put("longitude", String.valueOf(q.getPoint().getLongitude()));
    params.put("latitude", String.valueOf(q.getPoint().getLatitude()));
    params.put("radius", String.valueOf(q.getRadius()));
    params.put("extensions", q.getExtensions());
    params.put("version", client.datasetVersion(request));
    if (q.getAccuracyMeters() != null)
      params.put("accuracyMeters", q.getAccuracyMeters().toString());
    if (!q.getPlaceKey().isEmpty()) params.put("placeKey", q.getPlaceKey());
    if (!q.getEntranceKey().isEmpty()) params.put("entranceKey", q.getEntranceKey());
    JSONObject data = client.request("geocode/regeo", params, /* body= */ null, request);
    try {
      if (!client.getCoordinateMode().system.name().equals(data.getString("coordinateSystem")))
        throw new JSONException("Invalid coordinates");
      JSONObject r = data.getJSONObject("regeocode");
      JSONObject c = r.getJSONObject("addressComponent");
      Map<String, String> components = new HashMap<>();
      // Every key of addressComponent is kept, so RegeocodeAddress getters for keys the server
      // omitted fall back to empty strings.
      for (Iterator<String> it = c.keys(); it.hasNext(); ) {
        String k = it.next();
        components.put(k, c.getString(k));
      }
      List<PoiItem> pois = new ArrayList<>();
      JSONArray a = r.getJSONArray("pois");
      for (int i = 0; i < a.length(); i++) {
        JSONObject p = a.getJSONObject(i);
        pois.add(
            new PoiItem(p.getString("id"), p.getString("name"), p.getString("type"), point(p)));
      }
      List<RegeocodeRoad> roads = new ArrayList<>();
      a = r.getJSONArray("roads");
      for (int i = 0; i < a.length(); i++) {
        JSONObject p = a.getJSONObject(i);
        double d = p.getDouble("distance");
        // Road distances must be finite and non-negative before being narrowed to float. For
        // example, -3.0 or NaN rejects the whole response.
        if (!Double.isFinite(d) || d < 0.0d) throw new JSONException("Invalid road distance");
        roads.add(
            new RegeocodeRoad(
                p.getString("id"),
                p.getString("name"),
                p.getString("direction"),
                (float) d,
                point(p)));
      }
      List<PoiItem> areas = new ArrayList<>();
      // areas is optional and sits at the top level of data, not inside regeocode. When it is
      // absent, the address gets an empty list.
      JSONArray entries = data.optJSONArray("areas");
      if (entries != null)
        for (int i = 0; i < entries.length(); i++) areas.add(PoiSearch.parse(entries.getJSONObject(i)));
      // Required fields use get* and fail the parse when missing. The four trailing fields use
      // opt* and default to false, 0 and empty strings.
      return new RegeocodeResult(
          q,
          new RegeocodeAddress(
              r.getString("formattedAddress"),
              components,
              pois,
              roads,
              r.getBoolean("matched"),
              r.getString("matchType"),
              r.getString("addressSource"),
              areas,
              r.optBoolean("countryUncertain"),
              r.optLong("adminVersion"),
              r.optString("addressRevision"),
              r.optString("formattedLocalAddress")),
          data.getString("datasetVersion"));
    } catch (JSONException | IllegalArgumentException error) {
      throw new SdkException(
          SdkException.SERVER_ERROR, "INVALID_RESPONSE", "Invalid reverse geocoding response", "");
    }
  }

  private static LatLonPoint point(JSONObject data) throws JSONException {
    // location is read as an array whose element 1 is passed before element 0. For example,
    // [116.4, 39.9] becomes LatLonPoint(39.9, 116.4).
    JSONArray p = data.getJSONArray("location");
    return new LatLonPoint(p.getDouble(1), p.getDouble(0));
  }

  @Override
  public void destroy() {
    // closed is set before the listener is cleared and the base class is torn down, so later
    // blocking calls throw IllegalStateException.
    closed = true;
    listener = null;
    super.destroy();
  }
}
