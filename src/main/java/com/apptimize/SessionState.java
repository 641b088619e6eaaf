/*
 * Holds the current ExperimentResults under one lock and raises their sequence on each tracked
 * change until close. setResults swaps in new records without touching that sequence. update
 * decides from two counters whether the new results differ. After an upload, commit records the
 * uploaded sequence and drops the pending records only if nothing new was queued since.
 */
package com.apptimize;

import java.util.Collections;

/**
 * The session's results: the enrolment records the experiment state produced last, stamped with a local sequence
 * that every tracked change raises, and the sequence of the last results uploaded. Metrics and participations reach
 * the server as events; here they only raise the sequence, so that an upload is asked for.
 */
class SessionState {
    static final String TAG = SessionState.class.getSimpleName();

    private ExperimentResults results = new ExperimentResults(
            Collections.<Long, ExperimentRecord>emptyMap(), Collections.<ExperimentRecord>emptyList(), 0L);
    private long eventSequence;
    private int count;
    /**
     * Starts at -1 with count 0, so a first update(0, -1) counts as no change.
     */
    private int lastIndex = -1;
    private boolean closed;

    synchronized ExperimentResults getResults() {
        return results;
    }

    synchronized long getEventSequence() {
        return eventSequence;
    }

    /** Takes the records of the experiment state's new results, keeping the local sequence. */
    synchronized void setResults(ExperimentResults next) {
        // For example, with a local sequence of 5 and next carrying 9, the stored results keep 5;
        // only changed() moves it.
        results = new ExperimentResults(next.getRecords(), next.getPending(), results.getSequence());
    }

    /** The number of enrolments and the last pending index of the new results; a change of either is a change. */
    synchronized void update(int count, int lastIndex) {
        if (count != this.count || lastIndex != this.lastIndex) {
            this.count = count;
            this.lastIndex = lastIndex;
            changed();
        }
    }

    synchronized void recordParticipation(long testId) {
        changed();
    }

    synchronized void addMetric(String name, double value) {
        changed();
    }

    synchronized void setMetric(String name, double value) {
        changed();
    }

    /** The given results were uploaded: their pending records are done with. */
    synchronized void commit(ExperimentResults uploaded) {
        // max keeps the mark from going backwards if an older upload is committed after a newer
        // one.
        eventSequence = Math.max(eventSequence, uploaded.getSequence());
        // Compared with equals, so if pending records were added after the upload began, the whole
        // list stays and goes out with the next upload.
        if (results.getPending().equals(uploaded.getPending())) {
            results = new ExperimentResults(results.getRecords(), Collections.<ExperimentRecord>emptyList(), results.getSequence());
        }
    }

    synchronized void close() {
        closed = true;
    }

    /**
     * Each call rebuilds the results with the sequence plus one. After close none does, while
     * setResults and commit still apply.
     */
    private void changed() {
        if (!closed) {
            results = new ExperimentResults(results.getRecords(), results.getPending(), results.getSequence() + 1);
        }
    }
}
