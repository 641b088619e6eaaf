/*
 * Records first-seen times in two maps: one keyed by test id, one keyed by test id and then cycle.
 * Entries are only added, never overwritten, and the getters return copies, nested maps included,
 * so callers can't change the stored times. No method is synchronized.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The first time each test was seen and, per test, the first time of each of its runs (cycles).
 */
class TimestampStore {
    private final Map<Long, Long> timestamps = new HashMap<Long, Long>();
    private final Map<Long, Map<Long, Long>> windows = new HashMap<Long, Map<Long, Long>>();

    /** Keeps ts for the ids not seen before; true if any was new. */
    boolean add(Set<Long> ids, long ts) {
        boolean changed = false;
        if (ids != null) {
            for (Long id : ids) {
                // Example: add({1, 2}, 100) and then add({2, 3}, 200) keep 1→100, 2→100 and 3→200,
                // and both calls return true; a later add({1}, 300) returns false.
                if (!timestamps.containsKey(id)) {
                    timestamps.put(id, ts);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** True if this run of the test is new. */
    boolean addWindow(long id, long cycle, long ts) {
        Map<Long, Long> runs = windows.get(id);
        if (runs == null) {
            runs = new HashMap<Long, Long>();
            windows.put(id, runs);
        }
        if (runs.containsKey(cycle)) {
            return false;
        }
        runs.put(cycle, ts);
        return true;
    }

    /** Whether the test has run. */
    boolean contains(long id) {
        // Looks only at windows, so a test recorded by add alone reports false.
        return windows.containsKey(id);
    }

    Map<Long, Long> getTimestamps() {
        return new HashMap<Long, Long>(timestamps);
    }

    Map<Long, Map<Long, Long>> getWindows() {
        Map<Long, Map<Long, Long>> copy = new HashMap<Long, Map<Long, Long>>();
        for (Map.Entry<Long, Map<Long, Long>> entry : windows.entrySet()) {
            copy.put(entry.getKey(), new HashMap<Long, Long>(entry.getValue()));
        }
        return copy;
    }
}
