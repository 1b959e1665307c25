/*
 * Keeps up to 12 recent road responses within an estimated 4 MB. A stored response is served when
 * its box covers the requested box, and entries older than two minutes are dropped during lookups.
 */
package cn.zalleno.mapsdk.services.map;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class ViewportRoadCache {
    private static final class Entry {
        String version;
        int zoom;
        double[] box;
        long at;
        JSONObject data;
        int bytes;
    }

    private final List<Entry> entries = new ArrayList<>();
    private int bytes;

    JSONObject get(String version, int zoom, double[] box, long now) {
        // Walking backward tries the newest entries first and keeps indices valid while expired
        // entries are removed.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            if (now - e.at > 120000L) {
                entries.remove(i);
                bytes -= e.bytes;
                continue;
            }
            if (e.version.equals(version) && e.zoom == zoom
                    && ViewportWindows.covers(e.box, box)
                    && ViewportWindows.area(e.box) <= ViewportWindows.area(box) * 4.0) {
                return e.data;
            }
        }
        return null;
    }

    void put(String version, int zoom, double[] box, JSONObject data, long now) {
        Entry e = new Entry();
        e.version = version;
        e.zoom = zoom;
        e.box = box.clone();
        e.at = now;
        e.data = data;
        // Size is estimated at two bytes per character of the serialized JSON. A single response
        // over 4 MB is never stored.
        e.bytes = data.toString().length() * 2;
        if (e.bytes > 4 * 1024 * 1024) return;
        entries.add(e);
        bytes += e.bytes;
        // The oldest entries, at the front of the list, are evicted until both the count limit and
        // the byte limit hold.
        while (entries.size() > 12 || bytes > 4 * 1024 * 1024) {
            bytes -= entries.remove(0).bytes;
        }
    }

    void clear() {
        entries.clear();
        bytes = 0;
    }
}
