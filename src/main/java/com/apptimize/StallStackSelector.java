/*
 * A set of thread ids built once: the main looper's thread and the watchdog's worker. If these are
 * the same thread, the set holds one id.
 */
package com.apptimize;

import android.os.Looper;

import java.util.HashSet;

/** Threads whose stacks head a stall report: the main thread and the SDK worker. */
class StallStackSelector extends HashSet<Long> {
    StallStackSelector(ExperimentPollThread watchdog) {
        add(Looper.getMainLooper().getThread().getId());
        add(watchdog.workerThreadId);
    }
}
