/*
 * Coalesces viewport detail updates. submit stores only the newest frame and its quick preview,
 * and one scheduled commit runs whatever is current when it fires. When the map is still, commits
 * wait 120 ms so bursts collapse into one. While the map moves, only the preview runs, spaced at
 * least 320 ms apart, and the full frame stays pending. The blocked check stops both scheduling
 * and committing; resume re-submits the held frame after it clears, and flush and clear cancel the
 * pending callback.
 */
package cn.zalleno.mapsdk.internal;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * 视口细节提交器：把连续提交合并为一次更新，移动期间按间隔只提交预览。
 */
public final class ViewportDetailCommit {
    private static final long MOVING_INTERVAL_MILLIS = 320;
    private final LongSupplier clock;
    private final BiConsumer<Runnable, Long> schedule;
    private final Consumer<Runnable> cancel;
    private final BooleanSupplier blocked;
    private final BooleanSupplier moving;
    /**
     * This is held as one instance so cancel receives the same Runnable object that schedule was
     * given.
     */
    private final Runnable commit = this::commit;
    private Runnable latest;
    private Runnable movingPreview;
    private boolean scheduled;
    private long nextMovingCommitAt;

    /** 同一层级（不低于 14 级）时，已绘制范围完全覆盖当前视口。 */
    public static boolean coversMovingView(double[] cached, int cachedZoom,
            double[] view, int viewZoom) {
        // Each array is read as min x, min y, max x, max y, and the cached box must contain the
        // view on all four sides.
        return cached != null && view != null && cachedZoom == viewZoom && viewZoom >= 14
                && cached[0] <= view[0] && cached[1] <= view[1]
                && cached[2] >= view[2] && cached[3] >= view[3];
    }

    /** 同一层级（不低于 14 级）时，已绘制范围与视口的重叠不少于视口面积的四分之三。 */
    public static boolean nearDrawnEdge(double[] cached, int cachedZoom,
            double[] view, int viewZoom) {
        if (cached == null || view == null || cachedZoom != viewZoom || viewZoom < 14) {
            return false;
        }
        // Example: a 10 by 10 view with the cache shifted 2 units right overlaps 8 by 10, or 80.
        // That meets 75 percent of 100, so the result is true. A zero-area view gives false.
        double area = (view[2] - view[0]) * (view[3] - view[1]);
        double common = Math.max(0, Math.min(view[2], cached[2]) - Math.max(view[0], cached[0]))
                * Math.max(0, Math.min(view[3], cached[3]) - Math.max(view[1], cached[1]));
        return area > 0 && common >= area * 0.75;
    }

    public ViewportDetailCommit(LongSupplier clock, BiConsumer<Runnable, Long> schedule,
            Consumer<Runnable> cancel, BooleanSupplier blocked, BooleanSupplier moving) {
        this.clock = clock;
        this.schedule = schedule;
        this.cancel = cancel;
        this.blocked = blocked;
        this.moving = moving;
    }

    public void submit(Runnable frame, Runnable fastPreview, boolean complete) {
        latest = frame;
        movingPreview = fastPreview;
        // A complete frame submitted while the map is still is committed at once instead of after
        // the delay.
        if (complete && !moving.getAsBoolean()) {
            flush();
            return;
        }
        // An already scheduled commit will pick up the frame just stored, so no second callback is
        // queued.
        if (scheduled || blocked.getAsBoolean()) {
            return;
        }
        scheduled = true;
        // Example: a moving commit at 1000 sets the next slot to 1320, so a submit at 1100 waits
        // 220 ms.
        long delay = moving.getAsBoolean()
                ? Math.max(0, nextMovingCommitAt - clock.getAsLong()) : 120;
        schedule.accept(commit, delay);
    }

    public void preview(Runnable geometry, Runnable roadPreview) {
        if (latest == null && !blocked.getAsBoolean()) {
            submit(geometry, roadPreview, false);
        }
    }

    public void flush() {
        cancel.accept(commit);
        commit();
    }

    public void resume() {
        if (latest != null && !scheduled && !blocked.getAsBoolean()) {
            submit(latest, movingPreview, false);
        }
    }

    private void commit() {
        scheduled = false;
        if (blocked.getAsBoolean() || latest == null) {
            return;
        }
        if (moving.getAsBoolean()) {
            // 移动期间只运行预览，完整帧留到停止移动后提交。
            if (movingPreview == null) {
                return;
            }
            Runnable frame = movingPreview;
            // With the preview cleared, a later submit must supply a new one before another moving
            // commit runs anything.
            movingPreview = null;
            nextMovingCommitAt = clock.getAsLong() + MOVING_INTERVAL_MILLIS;
            frame.run();
            return;
        }
        Runnable frame = latest;
        latest = null;
        movingPreview = null;
        nextMovingCommitAt = clock.getAsLong() + MOVING_INTERVAL_MILLIS;
        frame.run();
    }

    public void clear() {
        cancel.accept(commit);
        scheduled = false;
        latest = null;
        movingPreview = null;
        nextMovingCommitAt = 0;
    }
}
