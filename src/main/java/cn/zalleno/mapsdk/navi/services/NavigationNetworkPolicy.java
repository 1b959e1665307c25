/*
 * Tracks whether navigation runs online, offline or still checking, and gates a periodic
 * connectivity check. reset and failed mark a check as required, and received starts a healthy
 * window. shouldCheck waits for 8 s of health and 30 s since the last check. begin hands out the
 * current revision as a ticket.
 */
package cn.zalleno.mapsdk.navi.services;

public final class NavigationNetworkPolicy {
    static final int CHECK_INTERVAL = 30_000;
    static final int HEALTHY_WINDOW = 8_000;

    public enum Mode {
        ONLINE,
        OFFLINE,
        CHECKING
    }

    private Mode mode=Mode.CHECKING;
    private long healthySince=-1;
    /**
     * Starting at minus the interval means the interval test passes as soon as now is zero or
     * more.
     */
    private long lastCheck=-CHECK_INTERVAL;
    private long revision;
    private boolean required=true;
    private boolean inFlight;

    public void reset(boolean cached) {
        mode=cached? Mode.CHECKING: Mode.ONLINE;
        healthySince=-1;
        lastCheck=-CHECK_INTERVAL;
        required=cached;
        inFlight=false;
        revision++;
    }

    public void failed() {
        mode=Mode.OFFLINE;
        healthySince=-1;
        required=true;
        revision++;
    }

    public void received(long now) {
        if(healthySince<0)healthySince=now;
        mode=required? Mode.CHECKING: Mode.ONLINE;
    }

    public void acceptedOnline(long now) {
        required=false;
        healthySince=now;
        mode=Mode.ONLINE;
        revision++;
    }

    public boolean shouldCheck(long now) {
        return required&&!inFlight&&mode==Mode.CHECKING&&healthySince>=0&&
                now-healthySince>=HEALTHY_WINDOW&&now-lastCheck>=CHECK_INTERVAL;
    }

    public long begin(long now) {
        inFlight=true;
        lastCheck=now;
        return revision;
    }

    /**
     * A ticket goes stale once reset, failed or acceptedOnline bumps the revision, or once finish
     * clears inFlight.
     */
    public boolean stillCurrent(long ticket) {
        return inFlight&&ticket==revision;
    }

    public void finish() {
        inFlight=false;
    }

    public Mode mode() {
        return mode;
    }
}
