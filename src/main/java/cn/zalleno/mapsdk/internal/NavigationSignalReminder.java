/*
 * due() holds after 10 s of unbroken weakness, and again only 180 s after the last sent(). Twenty
 * seconds of healthy samples end the weak episode.
 */
package cn.zalleno.mapsdk.internal;

public final class NavigationSignalReminder {
    private long weakSince = -1, healthySince = -1, lastReminder = -1;

    public void observe(boolean weak, long now) {
        if (weak) { healthySince = -1; if (weakSince < 0) weakSince = now; }
        else { if (healthySince < 0) healthySince = now; if (now - healthySince >= 20_000) weakSince = -1; }
    }

    public boolean due(long now) {
        return healthySince < 0 && weakSince >= 0 && now - weakSince >= 10_000
                && (lastReminder < 0 || now - lastReminder >= 180_000);
    }

    public void sent(long now) { lastReminder = now; }
}
