/*
 * An immutable snapshot: the constructor copies the given map and list and wraps the copies as
 * unmodifiable. The getters can therefore hand them out directly, and later edits to the caller's
 * collections do not show. The count and last-index helpers are derived from these copies.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Enrolment records of the tests the user is in, keyed by test id, the records of tests left since the last upload
 * (pending), and the event sequence they were made at (-1: none).
 */
class ExperimentResults {
    private final Map<Long, ExperimentRecord> records;
    private final List<ExperimentRecord> pending;
    private final long sequence;

    ExperimentResults(Map<Long, ExperimentRecord> records, List<ExperimentRecord> pending, long sequence) {
        // The copy before wrapping matters, because a wrapper alone would still reflect the
        // caller's later edits.
        this.records = Collections.unmodifiableMap(new HashMap<Long, ExperimentRecord>(records));
        this.pending = Collections.unmodifiableList(new ArrayList<ExperimentRecord>(pending));
        this.sequence = sequence;
    }

    Map<Long, ExperimentRecord> getRecords() {
        return records;
    }

    List<ExperimentRecord> getPending() {
        return pending;
    }

    long getSequence() {
        return sequence;
    }

    /** Number of tests the user is enrolled in. */
    int getCount() {
        return records.size();
    }

    /** Index of the last pending record, -1 when none is pending. */
    int getLastIndex() {
        // For example, three pending records give 2, and an empty list gives -1.
        return pending.size() - 1;
    }
}
