package cn.zalleno.mapsdk.internal;

import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Coalescing draft writer. Every store for the same absolute path shares one State, so writes from
 * different instances merge. A single background thread performs all disk work in order.
 */
final class CollectionDraftStore {
    private static final Map<String, State> FILES = new HashMap<>();
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(
                    r -> new Thread(r, "ZallenoCollection-drafts"));
    private final State state;
    private boolean deleted;

    CollectionDraftStore(File file) {
        synchronized (FILES) {
            state = FILES.computeIfAbsent(file.getAbsolutePath(),
                    key -> new State(file));
        }
    }

    /**
     * While a write is pending or has failed, the newest snapshot is returned as a copy, and a pending delete
     * reads as FileNotFoundException. Otherwise the file itself is read.
     */
    byte[] readFully() throws IOException {
        synchronized (state) {
            if (!state.loaded) return state.file.readFully();
            if (state.latest == null) throw new FileNotFoundException("No collection draft");
            return state.latest.clone();
        }
    }

    void write(byte[] snapshot) {
        // Once this store has deleted its draft, later writes through it are ignored.
        if (!deleted) update(snapshot.clone());
    }

    void delete() {
        // Blocks only this instance; another store on the same path can still write.
        deleted = true;
        update(null);
    }

    /**
     * Every change bumps revision. At most one flush is queued per State at a time.
     */
    private void update(byte[] snapshot) {
        synchronized (state) {
            state.latest = snapshot;
            state.loaded = true;
            state.revision++;
            if (!state.scheduled) {
                state.scheduled = true;
                IO.execute(state::flush);
            }
        }
    }

    private static final class State {
        final AtomicFile file;
        byte[] latest;
        long revision;
        boolean loaded;
        boolean scheduled;

        State(File path) { file = new AtomicFile(path); }

        /**
         * Disk work happens outside the lock, so writers never wait on I/O. If revision moved
         * during a pass, it loops with the newer snapshot. When it settles, it drops the cached
         * snapshot so reads return to the file. A failed write is logged and its snapshot stays cached.
         */
        void flush() {
            while (true) {
                byte[] snapshot;
                long version;
                boolean written = true;
                synchronized (this) { snapshot = latest; version = revision; }
                if (snapshot == null) {
                    file.delete();
                } else {
                    FileOutputStream out = null;
                    try {
                        out = file.startWrite();
                        out.write(snapshot);
                        file.finishWrite(out);
                    } catch (Exception failure) {
                        written = false;
                        if (out != null) file.failWrite(out);
                        android.util.Log.w("ZallenoCollection",
                                "Draft write failed", failure);
                    }
                }
                synchronized (this) {
                    if (version != revision) continue;
                    scheduled = false;
                    if (!written) return;
                    loaded = false;
                    latest = null;
                    return;
                }
            }
        }
    }

}
