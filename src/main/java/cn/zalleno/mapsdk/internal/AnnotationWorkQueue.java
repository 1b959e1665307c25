/*
 * Runs queued annotation steps one per frame through the supplied frame scheduler, with at most
 * one frame request pending. Each integer priority holds one step, and that step stays queued
 * until it returns true. The lowest priority always runs next, except while moving, when
 * priorities are visited in rising order and wrap back to the lowest.
 */
package cn.zalleno.mapsdk.internal;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** One prioritized, pausable, one-frame-per-step annotation work loop. */
final class AnnotationWorkQueue {
    private final Consumer<Runnable> scheduleFrame;
    private final TreeMap<Integer, BooleanSupplier> work = new TreeMap<>();
    private boolean paused;
    private boolean scheduled;
    private boolean closed;
    private boolean moving;
    private int lastPriority = -1;

    AnnotationWorkQueue(Consumer<Runnable> scheduleFrame) {
        this.scheduleFrame = scheduleFrame;
    }

    void submit(int priority, BooleanSupplier step) {
        if (closed) return;
        // A second submit at the same priority replaces the step still waiting there.
        work.put(priority, step);
        schedule();
    }

    void pause() { paused = true; }

    void resume() {
        paused = false;
        schedule();
    }

    void close() {
        closed = true;
        work.clear();
    }

    /** While moving, priorities are served round-robin instead of always the lowest one first. */
    void setMoving(boolean moving) {
        this.moving = moving;
        lastPriority = -1;
    }

    private void schedule() {
        if (closed || paused || scheduled || work.isEmpty()) return;
        scheduled = true;
        scheduleFrame.accept(this::frame);
    }

    private void frame() {
        scheduled = false;
        if (closed || paused || work.isEmpty()) return;
        Map.Entry<Integer, BooleanSupplier> entry = moving
                ? work.higherEntry(lastPriority)
                : work.firstEntry();
        if (entry == null) entry = work.firstEntry();
        lastPriority = entry.getKey();
        // Removes the entry only if the key still maps to this step, so a replacement submitted
        // while the step ran is kept.
        if (entry.getValue().getAsBoolean()) work.remove(entry.getKey(), entry.getValue());
        schedule();
    }
}
