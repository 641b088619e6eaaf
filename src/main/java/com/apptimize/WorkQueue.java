package com.apptimize;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diagnostics reporter of TaskDispatcher2: collects error reports and diagnostic events
 * (at most LIMIT of each kind until they are drained for upload) and runs report tasks.
 */
class WorkQueue {
    static final String TAG = WorkQueue.class.getSimpleName();
    static final int LIMIT = 10;
    private final List<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();
    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    void report(EventType kind, Throwable error) {
        record(kind.name(), new ErrorMap(this, kind.name(), Log.getStackTraceString(error)));
    }

    /** details: its toString() is the report text. */
    void report(UpdateReason reason, Object details) {
        record(reason.name(), new ErrorMap(this, reason.name(), String.valueOf(details)));
    }

    /** Runs a task that builds and records a report, on the SDK worker. */
    void submit(UpdateReason reason, BaseTask task) {
        if (allow(reason.name())) {
            Workers.executor.submit(new TaskRunnable(task));
        }
    }

    void recordEvent(EventType kind, Map<String, Object> data) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("event", kind.name());
        event.put("data", data);
        record(kind.name(), event);
    }

    void recordBareEvent(EventType kind) {
        recordEvent(kind, Collections.<String, Object>emptyMap());
    }

    /** Takes the collected reports and events, oldest first, for upload. */
    synchronized List<Map<String, Object>> drain() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(pending);
        pending.clear();
        counts.clear();
        return result;
    }

    private void record(String kind, Map<String, Object> entry) {
        if (allow(kind)) {
            synchronized (this) {
                pending.add(entry);
            }
        }
    }

    private synchronized boolean allow(String kind) {
        Integer count = counts.get(kind);
        int next = count == null ? 1 : count + 1;
        counts.put(kind, next);
        if (next > LIMIT) {
            ApptimizeLogger.verboseTaggedLocal(TAG, "Dropped " + kind + " report over the limit");
            return false;
        }
        return true;
    }
}
