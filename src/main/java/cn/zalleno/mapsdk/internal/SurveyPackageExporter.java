/*
 * Serializes a survey track's name, start and end times and every sample into one JSON object. The
 * object is written as UTF-8, indented by two spaces, to the given file, and an existing file is
 * overwritten. Missing parent directories are created first. JSON errors are rethrown as
 * IOException, so callers only handle one failure type.
 */
package cn.zalleno.mapsdk.internal;

import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoSurveyTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导出轨迹数据包。
 */
public final class SurveyPackageExporter {
    private SurveyPackageExporter() { }

    public static void write(ZallenoSurveyTrack track, File file) throws IOException {
        try {
            JSONObject root = new JSONObject();
            root.put("name", track.getName());
            root.put("startedAtMillis", track.getStartedAtMillis());
            root.put("endedAtMillis", track.getEndedAtMillis());
            JSONArray rows = new JSONArray();
            for (ZallenoLocationSample s : track.getSamples()) {
                JSONObject row = new JSONObject();
                row.put("latitude", s.getLocation().getLatitude());
                row.put("longitude", s.getLocation().getLongitude());
                row.put("accuracyMeters", s.getAccuracyMeters());
                row.put("speedMetersPerSecond", s.getSpeedMetersPerSecond());
                row.put("bearingDegrees", s.getBearingDegrees());
                row.put("recordedAtMillis", s.getRecordedAtMillis());
                rows.put(row);
            }
            root.put("samples", rows);
            // The directory is created only after the JSON is fully built, so a serialization
            // failure leaves the file system untouched.
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("无法创建轨迹导出目录");
            }
            // try-with-resources closes the stream even when the write throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(root.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException error) {
            throw new IOException("无法生成轨迹数据包", error);
        }
    }
}
