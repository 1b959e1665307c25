/*
 * Runs submitted tasks one at a time on a single background thread, keeping at most one waiting
 * task. A newer submission replaces a waiting one that has not started, so only the latest request
 * runs next.
 */
package cn.zalleno.mapsdk.navi;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LatestTaskRunner implements AutoCloseable {
  private final ThreadPoolExecutor worker;
  private Runnable pending;
  /**
   * True from scheduling a drain until that drain exits, so at most one drain is ever queued or
   * running.
   */
  private boolean draining;
  private boolean closed;

  LatestTaskRunner(String name) {
    // A one-slot queue suffices because the draining flag allows a single outstanding drain. The
    // idle thread ends after 10 s.
    worker = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(1), runnable -> new Thread(runnable, name));
    worker.allowCoreThreadTimeOut(true);
  }

  /**
   * Submitting A, B, C while A runs drops B, and C runs after A.
   */
  synchronized void submit(Runnable task) {
    if (closed) return;
    pending = task;
    if (!draining) {
      draining = true;
      worker.execute(this::drain);
    }
  }

  private void drain() {
    while (true) {
      Runnable next;
      synchronized (this) {
        next = pending;
        pending = null;
        if (closed || next == null) {
          // Resetting under the same lock that saw no pending task lets a later submit start a new
          // drain.
          draining = false;
          return;
        }
      }
      try {
        next.run();
      } catch (RuntimeException ignored) {
        // A failing task must not stop later tasks from running.
      }
    }
  }

  synchronized void clear() {
    pending = null;
  }

  /**
   * shutdownNow interrupts any running task, and later submits are ignored.
   */
  @Override public synchronized void close() {
    closed = true;
    pending = null;
    worker.shutdownNow();
  }
}
