/*
 * Persists each road recording as one JSON file named by its request id under the app's files
 * directory, and lists them back newest-modified first. Saves are serialized across all instances
 * by a lock on the class and written through AtomicFile, so a failed write leaves the previous
 * file in place.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** Stores road recordings as JSON files in app storage. */
final class LocalRoadRecordings {
    private final File directory;

    LocalRoadRecordings(Context context) {
        directory = new File(context.getFilesDir(), "recorded-roads");
    }

    void save(JSONObject recording) throws Exception {
        synchronized (LocalRoadRecordings.class) { saveLocked(recording); }
    }

    private void saveLocked(JSONObject recording) throws Exception {
        String id = recording.getString("requestId");
        // The 36-character hex-and-hyphen pattern also keeps slashes and dots out of the file
        // name.
        if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException("无效的线路编号");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建线路存储目录");
        AtomicFile file = new AtomicFile(new File(directory, id + ".json"));
        // A stored recording with a higher revision wins and this save is skipped, while an equal
        // revision is overwritten; the chosen revision is written back into the caller's object.
        long revision = recording.optLong("localRevision", System.currentTimeMillis());
        if (file.getBaseFile().exists()) {
            try {
                JSONObject existing = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
                if (existing.optLong("localRevision", 0) > revision) return;
            } catch (Exception ignored) { /* Overwrite an unreadable file. */ }
        }
        recording.put("localRevision", revision);
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(recording.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) file.failWrite(stream);
            throw error;
        }
    }

    List<JSONObject> list() throws Exception {
        File[] files = directory.listFiles((ignored, name) -> name.endsWith(".json"));
        List<JSONObject> rows = new ArrayList<>();
        // A missing directory yields an empty list, and a file that fails to read or parse is
        // logged and skipped.
        if (files == null) return rows;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (File file : files) {
            try {
                rows.add(new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8)));
            } catch (Exception error) { Log.w("ZallenoCollection", "Cannot read a local recording", error); }
        }
        return rows;
    }
}
