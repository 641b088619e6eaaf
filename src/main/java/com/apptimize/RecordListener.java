/*
 * JSON persistence source named "records" for a ChecksumTracker. load snapshots the tracker's
 * timestamps and windows into "seen" and "runs" objects, and apply adds them back. Both do so
 * under the tracker's lock, so they do not interleave with other code that locks the tracker.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;

/**
 * Saves a ChecksumTracker's dates (first seen per test, first run per test and cycle) and loads them back.
 */
class RecordListener extends JsonSource<JSONObject> {
    private final ChecksumTracker tracker;

    RecordListener(ChecksumTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public String getName() {
        return "records";
    }

    @Override
    public JSONObject load() throws JSONException {
        synchronized (tracker) {
            return new JSONObject()
                    .put("seen", JsonUtil.toJsonObject(tracker.timestamps.getTimestamps()))
                    .put("runs", JsonUtil.toJsonObject(tracker.timestamps.getWindows()));
        }
    }

    @Override
    public void apply(JSONObject json) {
        // A null document restores nothing, and keys skips a missing "seen" or "runs" section.
        if (json == null) {
            return;
        }
        JSONObject seen = json.optJSONObject("seen");
        JSONObject runs = json.optJSONObject("runs");
        synchronized (tracker) {
            for (Iterator<String> ids = keys(seen); ids.hasNext(); ) {
                String id = ids.next();
                // Test IDs are JSON keys and must parse as longs; optLong gives 0 for a value that
                // is not a number.
                tracker.timestamps.add(Collections.singleton(Long.valueOf(id)), seen.optLong(id));
            }
            for (Iterator<String> ids = keys(runs); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject cycles = runs.optJSONObject(id);
                for (Iterator<String> it = keys(cycles); it.hasNext(); ) {
                    String cycle = it.next();
                    // runs has the form {"12": {"3": 500}}, so test 12, cycle 3 and time 500
                    // become addWindow(12, 3, 500).
                    tracker.timestamps.addWindow(Long.parseLong(id), Long.parseLong(cycle), cycles.optLong(cycle));
                }
            }
        }
    }

    private static Iterator<String> keys(JSONObject json) {
        // An empty iterator lets the loops treat a missing object like an empty one.
        return json == null ? Collections.<String>emptyIterator() : json.keys();
    }
}
