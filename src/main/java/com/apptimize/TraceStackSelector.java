/*
 * A set of thread ids built once, holding only the main looper's thread id.
 */
package com.apptimize;

import android.os.Looper;

import java.util.HashSet;

/** Threads whose stacks head a periodic trace sample: the main thread. */
class TraceStackSelector extends HashSet<Long> {
    TraceStackSelector(ExperimentPollThread watchdog) {
        add(Looper.getMainLooper().getThread().getId());
    }
}
