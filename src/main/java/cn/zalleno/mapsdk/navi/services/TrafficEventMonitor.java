/*
 * Polls the server every 20 seconds for closure and construction events along the active route,
 * backing off after failures. On each update() call it picks the next relevant event through
 * RoadEventPolicy and triggers listener announcements. Request callbacks and update() share the
 * route, request, events and timestamp fields; a callback for a route that has since been replaced
 * does nothing. status() and events() report the freshness of the last successful poll.
 */
package cn.zalleno.mapsdk.navi.services;

import android.os.SystemClock;
import android.text.format.DateFormat;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.RoadEventPolicy;
import cn.zalleno.mapsdk.navi.NavigationSession;
import cn.zalleno.mapsdk.services.core.SdkClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Polls live closure/construction events along the route and schedules their announcements. */
final class TrafficEventMonitor implements AutoCloseable {
    /**
     * Callbacks into the navigation owner. blocked() and construction() return values that feed
     * back into announcement decisions.
     */
    interface Listener {
        boolean blocked();
        default void available() {}
        void unavailable();
        boolean construction();
        void closure();
    }

    private final SdkClient client;
    private final Listener listener;
    private SdkClient.Request request;
    private ZallenoRoute route;
    /**
     * Start values sit one interval in the past so the first poll and the first closure alert can
     * happen at once, and -60_001 makes events count as stale until a reply arrives.
     */
    private long checked = -20_000, received = -60_001, closureAt = -20_000, receivedWall;
    private boolean failed;
    private int failures;
    private JSONArray events = new JSONArray();
    private final RoadEventPolicy.Playback playback = new RoadEventPolicy.Playback();

    TrafficEventMonitor(SdkClient client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    void update(ZallenoRoute active, NavigationSession.Info info) {
        long now = SystemClock.elapsedRealtime();
        // Any change of route object cancels the pending request and discards old events, so
        // events never apply to the wrong route.
        if (active != route) {
            if (request != null) request.cancel();
            request = null;
            route = active;
            events = new JSONArray();
            checked = -20_000;
            received = -60_001;
            receivedWall = 0;
            failed = false;
        }
        if (route == null) return;
        // Only one request runs at a time. The next poll waits 20 s after the last check time,
        // which failures push later.
        if (request == null && now - checked >= 20_000) {
            checked = now;
            ZallenoRoute target = route;
            request = client.execute(activeRequest -> {
                JSONArray path = new JSONArray();
                for (ZallenoLatLng point : target.getGeometry()) path.put(new JSONObject()
                        .put("latitude", point.getLatitude())
                        .put("longitude", point.getLongitude()));
                return client.request("navigation/traffic", Collections.emptyMap(),
                        new JSONObject().put("version", client.datasetVersion(activeRequest)).put("path", path),
                        activeRequest);
            }, (body, exception) -> {
                // Replies for a replaced or closed route are dropped. close() sets route to null,
                // so late callbacks fall here.
                if (route != target) return;
                request = null;
                if (exception != null || body == null) {
                    failed = true;
                    failures = Math.min(4, failures + 1);
                    // The next poll comes after min(60 s, 5 s × 2^failures): 10, 20, 40 s, then 60
                    // s once failures reaches its cap of 4.
                    checked = SystemClock.elapsedRealtime() - 20_000
                            + Math.min(60_000L, 5_000L * (1L << failures));
                    listener.unavailable();
                    return;
                }
                events = body.optJSONArray("events") == null ? new JSONArray() : body.optJSONArray("events");
                received = SystemClock.elapsedRealtime();
                receivedWall = System.currentTimeMillis();
                failed = false;
                failures = 0;
                listener.available();
            });
        }

        // Ages passed are measured since the last successful reply and the last closure alert,
        // both on the elapsed-realtime clock.
        RoadEventPolicy.Action action = RoadEventPolicy.action(listener.blocked(),
                info.locationReliable, info.progress.hasArrived(), info.progress.isOffRoute(),
                now - received, now - closureAt);
        if (action == RoadEventPolicy.Action.NONE) return;
        if (action == RoadEventPolicy.Action.RETRY_CLOSURE) {
            closureAt = now;
            listener.closure();
            return;
        }
        // Distance already travelled, floored at 0 when remaining exceeds the route length.
        double routeAlong = Math.max(0, route.getDistanceMeters() - info.progress.getRemainingMeters());
        List<RoadEventPolicy.Event> eligible = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject item = events.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("kind");
            if (!"CLOSURE".equals(type) && !"CONSTRUCTION".equals(type)) continue;
            double along = item.optDouble("alongMeters", Double.NaN);
            // Event id uses warningId, then id, then -1. A missing end falls back to the start
            // distance, and a missing start is NaN.
            eligible.add(new RoadEventPolicy.Event(item.optLong("warningId", item.optLong("id", -1)),
                    "CLOSURE".equals(type), along, item.optDouble("endAlongMeters", along)));
        }
        RoadEventPolicy.Event event = RoadEventPolicy.next(eligible, playback.excluded(now),
                routeAlong, info.getSpeedMetersPerSecond(), info.progress.getDistanceToManeuverMeters(),
                info.directionConfirmed && !info.progress.isApproachingStart());
        if (event == null) return;
        if (event.closure) {
            // Closure alerts are limited to one per 20 s.
            if (now - closureAt >= 20_000) {
                closureAt = now;
                listener.closure();
            }
            return;
        }
        // If the listener refuses to announce construction, the event is marked declined in the
        // playback state.
        if (playback.begin(event.id, now) && !listener.construction()) playback.declined(event.id);
    }

    void speech(String text, String message, Map<String, Double> extras) {
        // Only the fixed construction message is forwarded, with its requestId extra or -1 when
        // absent.
        if ("前方施工占道，小心驾驶".equals(message) && extras != null)
            playback.event(text, extras.getOrDefault("requestId", -1D), SystemClock.elapsedRealtime());
    }

    String status() {
        // Until the first successful reply, only a retrying or updating message is shown. After
        // that, data older than 60 s is reported as expired.
        if (receivedWall == 0) return failed ? "路况暂不可用，正在重试" : "正在更新路况";
        String time = DateFormat.format("HH:mm:ss", receivedWall).toString();
        if (SystemClock.elapsedRealtime() - received > 60_000)
            return "路况已过期（上次 " + time + "），请留意现场";
        return (failed ? "路况更新失败，上次 " : "路况更新 ") + time;
    }

    JSONArray events() {
        // Events older than 60 s are hidden rather than shown as current.
        return SystemClock.elapsedRealtime() - received > 60_000 ? new JSONArray() : events;
    }

    @Override
    public void close() {
        // Cancels any pending poll and clears the route and events. A later update() with a route
        // starts polling again.
        if (request != null) request.cancel();
        request = null;
        route = null;
        events = new JSONArray();
    }
}
