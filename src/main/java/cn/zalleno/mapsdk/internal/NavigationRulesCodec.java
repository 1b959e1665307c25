/*
 * Parses JSON into NavigationRules: "noUTurn" defaults to false, and an optional "turns" array
 * holds objects with latitude, longitude, bearing and type. Null or blank input gives EMPTY.
 * Malformed JSON or a turn missing a field becomes an IllegalArgumentException.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.routing.NavigationRules;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NavigationRulesCodec {
    public static NavigationRules parse(String value) {
        if (value == null || value.trim().isEmpty()) return NavigationRules.EMPTY;
        try {
            JSONObject root = new JSONObject(value);
            JSONArray list = root.optJSONArray("turns"); List<NavigationRules.Turn> turns = new ArrayList<>();
            if (list != null) for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                turns.add(new NavigationRules.Turn(t.getDouble("latitude"), t.getDouble("longitude"),
                        t.getDouble("bearing"), t.getString("type")));
            }
            return new NavigationRules(root.optBoolean("noUTurn", false), turns);
        } catch (JSONException e) { throw new IllegalArgumentException("道路转向限制格式无效", e); }
    }
}
