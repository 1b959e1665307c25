/*
 * Keeps a deferred flag raised while a manual map gesture keeps moving, and lowers it once no
 * motion has been seen for 220 ms and no finger is down. move stamps the clock and arms a single
 * settle callback through the injected scheduler, and idle arms it for whatever quiet time is
 * left. settle re-arms itself until the full quiet period has passed. The listener hears only real
 * changes of the flag, and reset or a non-manual start cancels any pending settle and clears all
 * state.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Defers detail loading while a user map gesture is active and settles after a quiet period. */
public final class DetailLoadGate {
    private static final long QUIET_MILLIS = 220L;

    private final LongSupplier clock;
    private final BiConsumer<Runnable, Long> schedule;
    private final Consumer<Runnable> cancel;
    private final Consumer<Boolean> changed;
    private final Runnable settle = this::settle;

    private boolean deferred, gesture, scheduled, touching;
    private long lastMotion;

    public DetailLoadGate(LongSupplier clock, BiConsumer<Runnable, Long> schedule, Consumer<Runnable> cancel,
                          Consumer<Boolean> changed) {
        this.clock = clock;
        this.schedule = schedule;
        this.cancel = cancel;
        this.changed = changed;
    }

    public boolean isDeferred() { return deferred; }
    public boolean isTouching() { return touching; }

    public void touch(boolean value) {
        if (touching == value) return;
        touching = value;
        // Lifting the finger restarts the quiet period, because settle returns without re-arming
        // while touching and would otherwise leave the flag stuck.
        if (!value && deferred) move();
    }

    public void start(boolean manual) {
        gesture = manual;
        if (manual) move();
        else reset();
    }

    public void move() {
        if (!gesture) return;
        lastMotion = clock.getAsLong();
        setDeferred(true);
        if (!scheduled) {
            scheduled = true;
            schedule.accept(settle, QUIET_MILLIS);
        }
    }

    public void idle() {
        if (touching || !deferred) return;
        if (!scheduled) {
            scheduled = true;
            schedule.accept(settle, Math.max(0L, QUIET_MILLIS - (clock.getAsLong() - lastMotion)));
        }
    }

    private void settle() {
        scheduled = false;
        if (!gesture || touching) return;
        // Example: motion at 1000 and settle firing at 1150 gives 70, so it re-arms for 70 ms
        // instead of lowering the flag early.
        long remaining = QUIET_MILLIS - (clock.getAsLong() - lastMotion);
        if (remaining > 0L) {
            scheduled = true;
            schedule.accept(settle, remaining);
            return;
        }
        setDeferred(false);
    }

    public void reset() {
        cancel.accept(settle);
        scheduled = gesture = touching = false;
        setDeferred(false);
    }
    private void setDeferred(boolean value) { if (deferred != value) { deferred = value; changed.accept(value); } }
}
