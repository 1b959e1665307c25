package cn.zalleno.mapsdk.maps;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/// Prepares map data on a background executor and delivers only the latest result on the main loop.
///
/// Superseded or cancelled prepared values are disposed. Close makes the instance reject all
/// further work; cancel only advances the generation.
///
/// @param <T> prepared data type
final class MapDataWork<T> {
    private final Executor worker;
    private final Consumer<Runnable> main;
    private final Consumer<T> discard;
    private long version;
    private boolean running, paused, closed;
    private Runnable pending, ready, discardReady;

    /// Creates a queue with no prepared-output disposal.
    MapDataWork(Executor worker, Consumer<Runnable> main) {
        this(worker, main, value -> {});
    }

    /// Creates a queue.
    ///
    /// @param worker background executor
    /// @param main main-loop handoff
    /// @param discard cleanup invoked for a superseded or cancelled prepared result
    MapDataWork(Executor worker, Consumer<Runnable> main, Consumer<T> discard) {
        this.worker = worker;
        this.main = main;
        this.discard = discard;
    }

    /// Starts one latest request and invalidates its predecessor.
    synchronized void submit(Callable<T> prepare, Consumer<T> accept, Consumer<Exception> reject) {
        if (closed) return;
        // Results carrying an older ticket are disposed in deliver, so only the newest request can
        // reach accept.
        long ticket = ++version;
        // A result held while paused is discarded as soon as a newer request arrives.
        clearReady();
        // There is a single slot: an unstarted job is replaced and never runs, so nothing was
        // prepared that would need disposing.
        pending = () -> {
            try {
                T result = prepare.call();
                main.accept(() -> deliver(ticket, () -> accept.accept(result), () -> discard.accept(result)));
            } catch (Exception error) {
                main.accept(() -> deliver(ticket, () -> reject.accept(error), () -> {}));
            }
        };
        // Only one drain chain exists at a time, so prepare calls never overlap even on a
        // multi-thread executor.
        if (!running) {
            running = true;
            worker.execute(this::drain);
        }
    }

    private void drain() {
        Runnable job;
        synchronized (this) {
            job = pending;
            pending = null;
            if (job == null) {
                running = false;
                return;
            }
        }
        try {
            // The job runs outside the lock so submit, cancel and delivery are not blocked during
            // prepare.
            job.run();
        } finally {
            synchronized (this) {
                // A job submitted during the run is handed back to the executor as a new task
                // rather than run in this loop.
                if (pending == null) running = false;
                else worker.execute(this::drain);
            }
        }
    }

    private synchronized void deliver(long ticket, Runnable action, Runnable dispose) {
        // Closed or stale results go to dispose. Errors have a no-op dispose.
        if (closed || ticket != version) {
            dispose.run();
            return;
        }
        if (paused) {
            clearReady();
            ready = action;
            discardReady = dispose;
        } else action.run();
    }

    /// Pauses or resumes delivery. A newer result replaces the held one.
    synchronized void pause(boolean value) {
        paused = value;
        if (!value && ready != null) {
            Runnable action = ready;
            ready = null;
            discardReady = null;
            // Resuming runs the held action directly on the caller's thread.
            action.run();
        }
    }

    private void clearReady() {
        if (discardReady != null) discardReady.run();
        ready = null;
        discardReady = null;
    }

    /// Invalidates pending work and held output while accepting future work.
    synchronized void cancel() {
        version++;
        pending = null;
        clearReady();
    }

    /// Cancels the generation and permanently rejects input, output and resumption.
    synchronized void close() {
        cancel();
        closed = true;
    }
}
