/*
 * Turns cached JSON into an insertion-ordered map holding only the fields the display policy
 * lists, skipping JSON nulls, and returns that map after the policy validates it.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapstyle.FeatureDisplayPolicy;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads resolved display data from cached JSON. */
public final class DisplaySettings {
    private DisplaySettings() {}

    public static Map<String, Object> read(JSONObject source) throws JSONException {
        Map<String, Object> values = new LinkedHashMap<>();
        if (source != null) {
            Iterator<String> fields = source.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                if (FeatureDisplayPolicy.FIELDS.contains(field) && !source.isNull(field)) values.put(field, source.get(field));
                // resolvedStyle is copied into its own map with null entries dropped, and this put
                // replaces any raw value stored for the same field just above.
                if ("resolvedStyle".equals(field) && source.optJSONObject(field) != null) {
                    JSONObject style = source.getJSONObject(field);
                    LinkedHashMap<String, Object> resolved = new LinkedHashMap<>();
                    Iterator<String> names = style.keys();
                    while (names.hasNext()) {
                        String name = names.next();
                        if (!style.isNull(name)) resolved.put(name, style.get(name));
                    }
                    values.put(field, resolved);
                }
            }
        }
        return FeatureDisplayPolicy.validateDisplayData(values);
    }

    public static Map<String, Object> read(String text) {
        // A null string reads as an absent object, so only an empty map is validated, and parse
        // failures or IllegalArgumentException surface as IllegalStateException.
        try { return read(text == null ? null : new JSONObject(text)); } catch (JSONException | IllegalArgumentException error) {
            throw new IllegalStateException("Invalid cached map display settings", error);
        }
    }

}
