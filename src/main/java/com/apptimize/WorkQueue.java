/*
 * Writes error reports and diagnostic events to the log at error level, and submits
 * report-building tasks to the shared worker pool. Every entry is counted per kind name in one
 * map, and the LIMIT check drops the eleventh and any later entry of the same kind. Names from
 * EventType and UpdateReason share that map, so equal names share a count.
 */
package com.apptimize;

import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Diagnostics reporter of Environment: writes each error report and diagnostic event (at most LIMIT of each kind)
 * to the SDK's log, at error level, and runs report tasks.
 */
class WorkQueue {
    static final String TAG = WorkQueue.class.getSimpleName();
    static final int LIMIT = 10;
    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    void report(EventType kind, Throwable error) {
        // The stack trace text becomes the report details.
        record(new ErrorMap(this, kind.name(), Log.getStackTraceString(error)));
    }

    /** details: its toString() is the report text. */
    void report(UpdateReason reason, Object details) {
        record(new ErrorMap(this, reason.name(), String.valueOf(details)));
    }

    /** Runs a task that builds and records a report, on the SDK worker. */
    void submit(UpdateReason reason, BaseTask task) {
        // A submitted task uses up one count of its reason before it runs, so the task's own
        // report of that reason takes a second count.
        if (allow(reason.name())) {
            Workers.executor.submit(new TaskRunnable(task));
        }
    }

    void recordEvent(EventType kind, Map<String, Object> data) {
        record(new ErrorMap(this, kind.name(), String.valueOf(data)));
    }

    void recordBareEvent(EventType kind) {
        recordEvent(kind, Collections.<String, Object>emptyMap());
    }

    private void record(ErrorMap report) {
        // The message is "kind: details" and is logged only while the kind is under the limit.
        if (allow(report.errorCode)) {
            ApptimizeLogger.errorTagged(TAG, report.errorCode + ": " + report.details);
        }
    }

    /**
     * synchronized because reports come from several threads and read, increment and store must
     * happen as one step.
     */
    private synchronized boolean allow(String kind) {
        Integer count = counts.get(kind);
        // The count grows even after the limit is passed, so with LIMIT 10 the first ten calls
        // return true and call 11 and every later one return false.
        int next = count == null ? 1 : count + 1;
        counts.put(kind, next);
        if (next > LIMIT) {
            ApptimizeLogger.verboseTaggedLocal(TAG, "Dropped " + kind + " report over the limit");
            return false;
        }
        return true;
    }
}
