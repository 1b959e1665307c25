/*
 * Parses the server's bootstrap summary into a fixed object. Capability names become an
 * unmodifiable set, language lists keep server order, and absent optional fields fall back to
 * "zh-CN".
 */
package cn.zalleno.mapsdk.services.core;

import cn.zalleno.mapsdk.i18n.SdkLanguage;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Read-only dataset and capability information returned by the server. */
public final class SdkCapabilities {
    private final Set<String> values;
    private final String coordinateSystem;
    private final String datasetVersion;
    private String language = "zh-CN";
    private String voiceLanguage = "zh-CN";
    private Set<String> languages = Collections.singleton("zh-CN");
    private Set<String> voiceLanguages = Collections.singleton("zh-CN");

    SdkCapabilities(JSONObject json) throws JSONException {
        Set<String> found = new HashSet<>();
        // capabilities, coordinateSystem and datasetVersion are required; if any is missing, the
        // getter throws JSONException out of the constructor.
        JSONArray list = json.getJSONArray("capabilities");
        // Duplicate names collapse in the set, which is what supports checks against.
        for (int i = 0; i < list.length(); i++) found.add(list.getString(i));
        values = Collections.unmodifiableSet(found);
        coordinateSystem = json.getString("coordinateSystem");
        datasetVersion = json.getString("datasetVersion");
        // optString yields an empty string when language is absent, and that is passed to
        // SdkLanguage.normalize.
        language = SdkLanguage.normalize(json.optString("language"));
        voiceLanguage = json.optString("voiceLanguage", "zh-CN");
        languages = tags(json.optJSONArray("supportedLanguages"));
        voiceLanguages = tags(json.optJSONArray("availableVoiceLanguages"));
    }

    public Set<String> getCapabilities() { return values; }
    public boolean supports(String capability) { return values.contains(capability); }
    public String getCoordinateSystem() { return coordinateSystem; }
    public String getDatasetVersion() { return datasetVersion; }
    public String getLanguage() { return language; }
    public String getEffectiveVoiceLanguage() { return voiceLanguage; }
    public Set<String> getSupportedLanguages() { return languages; }
    public Set<String> getAvailableVoiceLanguages() { return voiceLanguages; }

    private static Set<String> tags(JSONArray array) {
        // A missing array gives {"zh-CN"}, but a present empty array gives an empty set.
        // LinkedHashSet keeps the server's order and drops repeats.
        if (array == null) return Collections.singleton("zh-CN");
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) result.add(array.optString(i));
        return Collections.unmodifiableSet(result);
    }
}
