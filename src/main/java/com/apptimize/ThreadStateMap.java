/*
 * A map from thread id to TimedSample, tied to its EventTracer; it adds no locking of its own.
 */
package com.apptimize;

import java.util.HashMap;

/** Trace state of each thread by thread id; callers synchronize on it. */
class ThreadStateMap extends HashMap<Long, TimedSample> {
    final EventTracer owner;

    ThreadStateMap(EventTracer owner) {
        this.owner = owner;
    }
}
