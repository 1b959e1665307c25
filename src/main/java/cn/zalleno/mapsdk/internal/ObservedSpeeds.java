/*
 * Builds a travel time model from per-edge observed speeds. load() fetches the aggregate from the
 * endpoint, caches the raw JSON per endpoint in shared preferences, and falls back to that cache
 * on any failure. The model answers speed queries from the cached values, while junction delay
 * queries always return NaN.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import cn.zalleno.routing.TravelTimeModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Loads and caches the server's aggregate of observed speeds. */
public final class ObservedSpeeds {
    private ObservedSpeeds() {
    }

    /**
     * Blocking network call on the calling thread, allowing up to 1.5 s to connect and 2 s to
     * read. A blank endpoint returns the default model without touching the network or the cache.
     */
    public static TravelTimeModel load(Context context, String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) return new TravelTimeModel();
        SharedPreferences preferences = context.getSharedPreferences("observed-speeds", 0);
        String json = preferences.getString(endpoint, "{}");
        try {
            // Trailing slashes on the endpoint are stripped before the path is appended.
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.replaceAll("/+$", "")
                    + "/api/routes/observed-speeds").openConnection();
            connection.setConnectTimeout(1500);
            connection.setReadTimeout(2000);
            try {
                if (connection.getResponseCode() == 200) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int count; while ((count = input.read(buffer)) != -1) {
                            body.write(buffer, 0, count);
                            // Bodies over one million bytes abort through an IOException, so the
                            // cached JSON stays in use.
                            if (body.size() > 1_000_000) throw new IOException();
                        }
                    }
                    String next = body.toString("UTF-8");
                    JSONObject response = new JSONObject(next);
                    // Keep the cached aggregate while the server is refreshing and has no speeds yet.
                    if (!response.optBoolean("refreshing") || response.getJSONObject("speeds").length() > 0) {
                        // A refreshing response that lacks a speeds object throws in the check
                        // above and is caught, which also keeps the cache.
                        json = next;
                        preferences.edit().putString(endpoint, json).apply();
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception ignored) {
            // Falls back to the last cached aggregate.
        }
        Map<String, Double> speeds = new HashMap<>();
        try {
            JSONObject values = new JSONObject(json).getJSONObject("speeds");
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                double speed = values.getDouble(key);
                // Keys take the form edgeId:direction, such as "e7:true". Values that are
                // non-finite or fall outside 3 to 120 are dropped, and a malformed cache yields no
                // observations.
                if (Double.isFinite(speed) && speed >= 3 && speed <= 120) speeds.put(key, speed);
            }
        } catch (Exception ignored) {
        }
        return new TravelTimeModel(TravelTimeModel.DEFAULTS, new TravelTimeModel.Observations() {
            @Override
            public double speedKph(String edgeId, boolean forward) {
                // Edges without an observation return NaN.
                return speeds.getOrDefault(edgeId + ":" + forward, Double.NaN);
            }

            @Override
            public double junctionSeconds(String from, String to, double degrees) {
                return Double.NaN;
            }
        });
    }
}
