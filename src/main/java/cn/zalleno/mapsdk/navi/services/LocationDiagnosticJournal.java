/*
 * Records location, navigation and runtime events as one JSON object per line, in two rotating
 * files under the app's files directory. Callers build each event on their own thread, stamped
 * with type, time and schema 1, and hand it to one background writer. The writer's queue holds 512
 * tasks and drops the oldest when full, so logging never blocks the caller. sample counts
 * received, accepted and per-reason rejected fixes, and runtime reports those totals and resets
 * them, so each runtime line covers the period since the previous one.
 */
package cn.zalleno.mapsdk.navi.services;

import android.content.Context;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import cn.zalleno.mapsdk.internal.RoadNetworkMatcher;
import cn.zalleno.mapsdk.location.ZallenoLocation;
import cn.zalleno.mapsdk.navi.NavigationSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Writes a bounded JSONL stream of field diagnostics. */
final class LocationDiagnosticJournal {
    /**
     * This is the limit for current.jsonl and for any single line; with one previous file kept,
     * the directory holds at most twice this size.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * One thread keeps lines in call order. DiscardOldestPolicy evicts the oldest waiting write
     * when 512 are queued, so a burst loses older events instead of stalling the caller.
     */
    private static final ExecutorService IO = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(512),
            task -> {
                Thread thread = new Thread(task, "location-diagnostics");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.DiscardOldestPolicy());

    private final File directory;
    private int received;
    private int acceptedCount;
    /**
     * Counts rejected fixes per reason since the last runtime report.
     */
    private final Map<String, Integer> rejections = new HashMap<>();

    LocationDiagnosticJournal(Context context) {
        directory = new File(context.getFilesDir(), "location-diagnostics");
    }

    File directory() {
        return directory;
    }

    void state(String stage, String detail) {
        try {
            write(event("lifecycle").put("stage", stage).put("message", detail));
        } catch (JSONException ignored) {
        }
    }

    void timing(ZallenoLocation location, long sourceAgeMs, long mainQueueMs) {
        try {
            // A null location is logged with fixTime 0.
            write(event("delivery_timing")
                    .put("fixTime", location == null ? 0L : location.getTime())
                    .put("sourceAgeMs", sourceAgeMs).put("mainQueueMs", mainQueueMs));
        } catch (JSONException ignored) {
        }
    }

    void sample(ZallenoLocation location, boolean accepted, String reason) {
        try {
            // Counts change even for fixes that carry an error code, so runtime totals include
            // them.
            received++;
            if (accepted) {
                acceptedCount++;
            } else {
                rejections.put(reason, rejections.getOrDefault(reason, 0) + 1);
            }
            // With a nonzero error code only the code, message and reason are written, and no
            // measurement line.
            if (location.getErrorCode() != 0) {
                write(event("location_error")
                        .put("code", location.getErrorCode())
                        .put("message", location.getErrorInfo()).put("reason", reason));
                return;
            }
            JSONObject json = event("measurement")
                    .put("fixTime", location.getTime()).put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy())
                    .put("provider", location.getProvider()).put("accepted", accepted)
                    .put("reason", reason);
            if (location.hasSpeed()) {
                json.put("speed", location.getSpeed());
            }
            if (location.hasBearing()) {
                json.put("bearing", location.getBearing());
            }
            // org.json throws on NaN and infinite doubles, which would drop the whole line, so
            // non-finite accuracies are left out.
            if (Float.isFinite(location.getSpeedAccuracy())) {
                json.put("speedAccuracy", location.getSpeedAccuracy());
            }
            if (Float.isFinite(location.getBearingAccuracy())) {
                json.put("bearingAccuracy", location.getBearingAccuracy());
            }
            write(json);
        } catch (JSONException ignored) {
        }
    }

    void match(ZallenoLocationSample raw, RoadNetworkMatcher.Result evidence,
            NavigationSession.Info info) {
        try {
            JSONObject json = event("navigation")
                    .put("fixTime", raw.getRecordedAtMillis())
                    .put("rawLatitude", raw.getLocation().getLatitude())
                    .put("rawLongitude", raw.getLocation().getLongitude())
                    .put("latitude", info.progress.getLocation().getLatitude())
                    .put("longitude", info.progress.getLocation().getLongitude())
                    .put("remaining", info.progress.getRemainingMeters())
                    .put("maneuverDistance", info.progress.getDistanceToManeuverMeters())
                    .put("maneuverIndex", info.progress.getManeuverIndex())
                    .put("reliable", info.locationReliable).put("offRoute", info.progress.isOffRoute());
            // Road evidence is optional; without it the line has only the raw and progress fields.
            if (evidence != null) {
                json.put("roadId", evidence.roadId).put("matched", evidence.confident)
                        .put("margin", evidence.margin);
                // This is the same non-finite guard as for the accuracies in sample.
                if (Double.isFinite(evidence.distance)) {
                    json.put("roadDistance", evidence.distance);
                }
            }
            write(json);
        } catch (JSONException ignored) {
        }
    }

    void runtime(long delay, long mainCpu, long processCpu, long interval, long fixAge) {
        try {
            write(event("runtime").put("mainDelayMs", delay)
                    .put("mainCpuMs", mainCpu).put("processCpuMs", processCpu)
                    .put("intervalMs", interval).put("fixAgeMs", fixAge)
                    .put("received", received).put("accepted", acceptedCount)
                    .put("rejections", new JSONObject(rejections)));
            // The totals are reset only after the report line was built, so a JSONException lets
            // them roll into the next report.
            received = 0;
            acceptedCount = 0;
            rejections.clear();
        } catch (JSONException ignored) {
        }
    }

    void route(ZallenoRoute route) {
        // The time is taken before queueing and overwrites the writer-thread time that event()
        // puts, so the line shows when route was called.
        long time = System.currentTimeMillis();
        // Geometry and steps are built on the writer thread, which keeps a long route's
        // serialization off the caller.
        IO.execute(() -> {
            try {
                JSONArray geometry = new JSONArray();
                JSONArray steps = new JSONArray();
                for (ZallenoLatLng point : route.getGeometry()) {
                    geometry.put(new JSONArray().put(point.getLatitude()).put(point.getLongitude()));
                }
                for (ZallenoRouteStep step : route.getSteps()) {
                    steps.put(new JSONObject()
                            .put("index", step.getGeometryIndex())
                            .put("instruction", step.getInstruction()));
                }
                append(event("route").put("time", time)
                        .put("geometry", geometry).put("steps", steps));
            } catch (JSONException ignored) {
            }
        });
    }

    private JSONObject event(String type) throws JSONException {
        return new JSONObject().put("type", type)
                .put("time", System.currentTimeMillis()).put("schema", 1);
    }

    private void write(JSONObject json) {
        IO.execute(() -> append(json));
    }

    private void append(JSONObject json) {
        byte[] line = (json.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        // A line over the limit could not fit even in an empty file, so it is dropped.
        if (line.length > MAX_BYTES) {
            return;
        }
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                return;
            }
            File current = new File(directory, "current.jsonl");
            // When this line would push current past 2 MiB, previous is deleted and current is
            // renamed to previous, and writing then starts a new current; if either step fails the
            // line is dropped. For example, current at 2,097,000 bytes plus a 200-byte line
            // exceeds 2,097,152, so the files rotate.
            if (current.length() + line.length > MAX_BYTES) {
                File previous = new File(directory, "previous.jsonl");
                if (previous.exists() && !previous.delete()) {
                    return;
                }
                if (current.exists() && !current.renameTo(previous)) {
                    return;
                }
            }
            // The stream opens in append mode; a failed write is logged and the line is lost.
            try (FileOutputStream out = new FileOutputStream(current, true)) {
                out.write(line);
            }
        } catch (IOException error) {
            Log.w("ZallenoLocation", "Diagnostic write failed", error);
        }
    }
}
