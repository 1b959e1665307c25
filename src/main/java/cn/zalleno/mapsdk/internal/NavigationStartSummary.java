/*
 * Builds the opening summary text and the ordered voice assets that speak it. Distance is rounded
 * to 0.1 km, at least 0.1, and time is rounded up to whole minutes, at least 1, so 90 s gives 2.
 * Up to 99.9 km and 180 minutes, single assets are used; larger values are built from number
 * assets.
 */
package cn.zalleno.mapsdk.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Spoken opening summary of route length and duration, with matching voice assets. */
public final class NavigationStartSummary {
    public final String text;
    public final List<String> assets = new ArrayList<>();

    public NavigationStartSummary(double meters, long seconds, long now, TimeZone zone) {
        this(meters, seconds, now, zone, false);
    }

    public NavigationStartSummary(double meters, long seconds, long now, TimeZone zone, boolean concise) {
        long minutes = Math.max(1, (long) Math.ceil(Math.max(0, seconds) / 60.0));
        double km = Math.max(0.1, Math.round(Math.max(0, meters) / 100.0) / 10.0);
        String duration = minutes >= 60 ? minutes / 60 + "小时" + (minutes % 60 > 0 ? (minutes % 60) + "分钟" : "")
                : minutes + "分钟";
        text = String.format(Locale.CHINA, "苏哈导航为你服务，全程%.1f公里，预计用时%s", km, duration);
        long tenths = Math.round(km * 10);
        assets.add("phrases/begin");
        if (tenths <= 999) assets.add("phrases/km_" + tenths);
        else { assets.add("phrases/total"); number((long) km); assets.add("num_point"); number(tenths % 10); assets.add("phrases/kilometers"); }
        if (minutes <= 180) assets.add("phrases/duration_" + minutes);
        else { assets.add("phrases/duration_intro"); number(minutes / 60); assets.add("start_hours"); if (minutes % 60 > 0) { number(minutes % 60); assets.add("start_minutes"); } }
    }

    private void number(long n) { NavigationVoiceAssets.number(assets, n); }
}
