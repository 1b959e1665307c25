/*
 * Holds one shared single-thread executor, so corridor preparation tasks run one at a time in
 * submission order off the caller's thread; submit returns a Future to wait on or cancel, execute
 * does not.
 */
package cn.zalleno.mapsdk.navi.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs corridor preparation tasks one at a time on a daemon thread. */
public final class CorridorPreparationQueue {
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "navigation-corridor-preparation");
                thread.setDaemon(true);
                return thread;
            });

    private CorridorPreparationQueue() {}

    public static Future<?> submit(Runnable task) {
        return WORKER.submit(task);
    }

    public static void execute(Runnable task) {
        WORKER.execute(task);
    }
}
