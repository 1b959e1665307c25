/*
 * Fans successful location fixes out to process-wide listeners. offer() snapshots the listener
 * list and queues one task on a single daemon thread whose queue holds eight tasks; when full, the
 * discard policy silently drops the new task. Closing a registration clears its active flag, so
 * tasks holding an older snapshot skip it.
 */
package cn.zalleno.mapsdk.location;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delivers successful location observations to registered listeners on a process-wide serial
 * worker; tasks beyond the queue capacity are dropped.
 */
public final class ZallenoLocationObservations {
  public enum Purpose { APP, LOCATION, NAVIGATION, COLLECTION }

  /** Must be thread-safe; it runs on the shared non-main observation worker. */
  public interface Listener {
    void onObservation(ZallenoLocation location, Purpose purpose, long receivedElapsedMillis);
  }

  public interface Registration extends AutoCloseable {
    /** Idempotent; once close() returns, this listener cannot receive new queued tasks. */
    @Override
    void close();
  }

  private static final CopyOnWriteArrayList<Entry> listeners = new CopyOnWriteArrayList<>();
  private static final ExecutorService worker = new ThreadPoolExecutor(
      1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(8),
      r -> {
        Thread thread = new Thread(r, "zalleno-location-observers");
        thread.setDaemon(true);
        return thread;
      }, new ThreadPoolExecutor.DiscardPolicy());

  private ZallenoLocationObservations() {}

  public static Registration addListener(Listener listener) {
    Entry entry = new Entry(Objects.requireNonNull(listener));
    listeners.add(entry);
    return () -> {
      // Cleared before removal so queued tasks that already hold this entry in their snapshot skip
      // it.
      entry.active.set(false);
      listeners.remove(entry);
    };
  }

  private static final class Entry {
    final Listener listener;
    final AtomicBoolean active = new AtomicBoolean(true);
    Entry(Listener listener) { this.listener = listener; }
  }

  static void offer(ZallenoLocation fix, Purpose purpose, long receivedElapsedMillis) {
    // Errors, null fixes and an empty listener list return before anything is queued.
    if (fix == null || fix.getErrorCode() != 0 || listeners.isEmpty()) return;
    // The snapshot fixes which listeners this task may reach.
    Entry[] targets = listeners.toArray(new Entry[0]);
    worker.execute(() -> {
      for (Entry entry : targets) {
        if (!entry.active.get()) continue;
        // A throwing listener is ignored so the remaining listeners still run and the worker
        // survives.
        try {
          entry.listener.onObservation(fix, purpose, receivedElapsedMillis);
        } catch (RuntimeException ignored) {
        }
      }
    });
  }
}
