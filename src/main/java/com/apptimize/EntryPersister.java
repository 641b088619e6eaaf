/*
 * Buffers upload entries in memory and writes them to the ConfigTable in one transaction. Each add
 * re-arms a one-second DelayScheduler, so a burst is written once, one second after its last add.
 * flush() cancels that timer and writes at once. All methods share this object's lock, so an add
 * made during a write waits for it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Write-behind buffer of upload entries: kept in memory and written to the ConfigTable in one go a moment later. */
class EntryPersister {
    static final String TAG = EntryPersister.class.getSimpleName();
    /**
     * The delay is in milliseconds, as DelayScheduler takes it.
     */
    static final long WRITE_DELAY = 1000;
    private final ConfigTable table;
    private final DelayScheduler writer;
    private final List<JSONObject> pending = new ArrayList<JSONObject>();

    EntryPersister(ConfigTable table, Environment env) {
        this.table = table;
        this.writer = new DelayScheduler(Workers.scheduler, new PersistTask(env, this));
    }

    synchronized void add(JSONObject entry) {
        pending.add(entry);
        // Re-arming on each add means adds at 0, 500 and 900 ms are written together at about 1900
        // ms.
        writer.schedule(WRITE_DELAY);
    }

    /** Writes the buffered entries now. */
    synchronized void flush() {
        // Cancelling first stops the timer from running a second, empty write later.
        writer.cancel();
        persist();
    }

    synchronized void persist() {
        // Nothing to write opens no connection.
        if (pending.isEmpty()) {
            return;
        }
        DatabaseConnection connection = table.open();
        try {
            for (JSONObject entry : pending) {
                connection.insert(entry);
            }
            connection.markSuccessful();
            // The buffer is cleared only after every insert succeeded. If an insert throws, end()
            // rolls the transaction back and every buffered entry is tried again on the next
            // write.
            pending.clear();
        } finally {
            connection.end();
        }
    }

    synchronized int pendingCount() {
        return pending.size();
    }
}
