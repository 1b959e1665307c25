/*
 * Fetches autocomplete suggestions for a keyword query and turns each entry of the response's pois
 * array into a Tip. requestInputtips reads the keyword and limit on the calling thread, then
 * submits a task that adds the dataset version, calls places/suggest and parses the reply for the
 * callback. requestInputtipsAsyn reports through the registered listener instead, and destroy
 * clears that listener.
 */
package cn.zalleno.mapsdk.services.inputtips;

import android.content.Context;

import cn.zalleno.mapsdk.services.core.AsyncService;
import cn.zalleno.mapsdk.services.core.LatLonPoint;
import cn.zalleno.mapsdk.services.core.MapsInitializer;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** Autocomplete service backed by the places/suggest endpoint. */
public final class Inputtips extends AsyncService {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> result, int errorCode);
    }

    private InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) { this(MapsInitializer.getClient(context), query); }
    public Inputtips(SdkClient client, InputtipsQuery query) { super(client); setQuery(query); }
    public void setQuery(InputtipsQuery value) { this.query = Objects.requireNonNull(value); }
    public void setInputtipsListener(InputtipsListener value) { listener = value; }
    public void requestInputtipsAsyn() { requestInputtips((tips, error) -> {
        // A null error is reported as code 1000. The listener is read when the result arrives, so
        // clearing it first, as destroy does, drops the delivery.
        if (listener != null) listener.onGetInputtips(tips, error == null ? 1000 : error.getErrorCode());
    }); }
    public void requestInputtips(SdkClient.Callback<List<Tip>> callback) {
        Objects.requireNonNull(callback);
        // The query is read now, so a later setQuery does not change a request already submitted;
        // the task adds the version entry to this same map.
        Map<String,String> parameters = new HashMap<>();
        parameters.put("keywords", query.getKeyword());
        parameters.put("pageSize", String.valueOf(query.getLimit()));
        submit(request -> {
            parameters.put("version", client.datasetVersion(request));
            JSONArray items = client.request("places/suggest", parameters, null, request).getJSONArray("pois");
            List<Tip> tips = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray point = item.getJSONArray("location");
                // id, name and location are required, and a missing one throws JSONException
                // inside the task; type and address default to "". Element 1 of location is passed
                // to LatLonPoint before element 0.
                tips.add(new Tip(item.getString("id"), item.getString("name"),
                    item.optString("type", ""), item.optString("address", ""),
                    new LatLonPoint(point.getDouble(1), point.getDouble(0))));
            }
            return Collections.unmodifiableList(tips);
        }, callback);
    }
    @Override public void destroy() { listener = null; super.destroy(); }
}
