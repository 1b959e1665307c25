/*
 * Saves and restores one interrupted journey as an encrypted JSON file in app-private storage,
 * through NavigationCacheFiles. Every save, load and clear runs on one single-thread executor, so
 * they take effect in call order and a load waits behind any save queued before it. A record holds
 * the encoded prepared route and its package fields, the destination and options, and an optional
 * checkpoint. load rebuilds it into a Journey only while it is under a day old and its package is
 * still usable.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.navi.NavigationCheckpoint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists the single active journey so it can be resumed after process death. */
public final class InterruptedNavigation {
    /** Reconstructed prerequisites for a recoverable journey. */
    public static final class Journey {
        public final PreparedNavigation.Snapshot prepared;
        public final ZallenoLatLng destination;
        public final Long entrance;
        public final boolean voice;
        public final ZallenoLatLng selectedStart;
        public final NavigationCheckpoint checkpoint;

        /**
         * Parses the stored record. A missing lat or lon, or a checkpoint lacking travel, fixTime
         * or spoken, throws, and load turns that into no journey. An absent entrance or
         * selectedStart becomes null, and an absent voice means true.
         */
        Journey(PreparedNavigation.Snapshot prepared, JSONObject record)
                throws Exception {
            this.prepared = prepared;
            destination = new ZallenoLatLng(
                    record.getDouble("lat"), record.getDouble("lon"));
            entrance = record.has("entrance") ? record.getLong("entrance") : null;
            voice = record.optBoolean("voice", true);
            JSONObject selected = record.optJSONObject("selectedStart");
            selectedStart = selected == null ? null : new ZallenoLatLng(
                    selected.getDouble("lat"), selected.getDouble("lon"));
            JSONObject restored = record.optJSONObject("checkpoint");
            NavigationCheckpoint checkpoint = null;
            if (restored != null) {
                List<String> spoken = new ArrayList<>();
                JSONArray values = restored.getJSONArray("spoken");
                for (int index = 0; index < values.length(); index++) {
                    spoken.add(values.getString(index));
                }
                checkpoint = new NavigationCheckpoint(restored.getDouble("travel"),
                        restored.getLong("fixTime"), spoken);
            }
            this.checkpoint = checkpoint;
        }
    }

    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static File path(Context context) {
        return new File(context.getFilesDir(), "interrupted-navigation.json");
    }

    /** Starts durable persistence without blocking the application's lifecycle work. */
    public static void save(
            Context context, PreparedNavigation.Snapshot prepared, ZallenoLatLng destination,
            Long entrance, boolean voice) {
        save(context, prepared, destination, entrance, voice, null);
    }

    /** Persists one latest navigation checkpoint with its frozen route snapshot. */
    public static void save(
            Context context, PreparedNavigation.Snapshot prepared, ZallenoLatLng destination,
            Long entrance, boolean voice, NavigationCheckpoint checkpoint) {
        save(context, prepared, destination, entrance, voice, checkpoint, null);
    }

    static void save(
            Context context, PreparedNavigation.Snapshot prepared, ZallenoLatLng destination,
            Long entrance, boolean voice, NavigationCheckpoint checkpoint,
            ZallenoLatLng selectedStart) {
        // Without a route snapshot or a destination there is nothing to resume, and any file saved
        // earlier is left as it is.
        if (prepared == null || destination == null) {
            return;
        }
        File file = path(context);
        // The interruption time is taken on the caller's thread, so a save that waits in the queue
        // still records when it was requested.
        long interruptedAt = System.currentTimeMillis();
        IO.execute(() -> {
            try {
                // The route encoding is the root object, so the package and journey fields sit
                // beside it and load can pass the same object to PreparedNavigation.decode.
                JSONObject root = PreparedNavigation.encode(prepared.route)
                        .put("server", prepared.server)
                        .put("dataset", prepared.dataset)
                        .put("version", prepared.version)
                        .put("name", prepared.name)
                        .put("savedAt", prepared.savedAt)
                        .put("interruptedAt", interruptedAt)
                        .put("lat", destination.getLatitude())
                        .put("lon", destination.getLongitude())
                        .put("voice", voice);
                if (entrance != null) {
                    root.put("entrance", entrance.longValue());
                }
                if (selectedStart != null) {
                    root.put("selectedStart", new JSONObject()
                            .put("lat", selectedStart.getLatitude())
                            .put("lon", selectedStart.getLongitude()));
                }
                if (checkpoint != null) {
                    root.put("checkpoint", new JSONObject()
                            .put("travel", checkpoint.travel)
                            .put("fixTime", checkpoint.fixTime)
                            .put("spoken", new JSONArray(checkpoint.spoken)));
                }
                // Failures are only logged; the caller has already returned and gets no signal.
                NavigationCacheFiles.write(context, file,
                        root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                Log.w("NavigationRecovery", "Unable to save journey", error);
            }
        });
    }

    /** Loads one unexpired checkpoint only when it still matches the selected package. */
    public static Journey load(Context context, String server, String dataset) {
        File file = path(context);
        try {
            // Blocking on the future runs the read after all saves and clears queued earlier, so
            // it sees the latest requested state.
            return IO.submit(() -> {
            try {
                // A missing file reports length 0 and then fails in read, which also yields null.
                if (file.length() > 16 * 1024 * 1024) {
                    return null;
                }
                JSONObject root = new JSONObject(new String(
                        NavigationCacheFiles.read(context, file), StandardCharsets.UTF_8));
                long now = System.currentTimeMillis();
                // For example, interruptedAt 1,000 with now at 86,401,001 gives an age of
                // 86,400,001 ms. That is one past the 86,400,000 ms limit, so the record is
                // dropped.
                long interruptedAt = root.getLong("interruptedAt");
                // Reject future timestamps as well as checkpoints older than 24 hours.
                if (now < interruptedAt || now - interruptedAt > 24L * 3_600_000L) {
                    return null;
                }
                PreparedNavigation.Snapshot prepared = new PreparedNavigation.Snapshot(
                        PreparedNavigation.decode(root), root.getString("server"),
                        root.getString("dataset"), root.getString("version"),
                        root.optString("name"), root.getLong("savedAt"));
                // The snapshot must pass its usable check for the requested server and dataset at
                // this time, and PreparedNavigation.load must return non-null for its route;
                // otherwise no journey is returned.
                if (!prepared.usable(server, dataset, now)
                        || PreparedNavigation.load(
                                context, server, dataset, prepared.route) == null) {
                    return null;
                }
                return new Journey(prepared, root);
            } catch (Exception ignored) {
                return null;
            }
        }).get();
        } catch (Exception ignored) {
            // Interruption or an execution failure while waiting also gives no journey.
            return null;
        }
    }

    public static void clear(Context context) {
        File file = path(context);
        // AtomicFile.delete removes the file and its backup. Because it is queued, it takes effect
        // after saves already requested, but a save called later writes a new record.
        IO.execute(() -> new AtomicFile(file).delete());
    }

    private InterruptedNavigation() {}
}
