/*
 * Debounces runs of one task on a scheduled executor. Only the latest schedule() call takes
 * effect, and cancel() drops any run still pending.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Debounced runner of one task: each schedule() cancels the pending run and re-arms. */
class DelayScheduler {
    static final String TAG = DelayScheduler.class.getSimpleName();
    /**
     * Shared by schedule and cancel under this object's lock, so re-arming never leaves two runs
     * pending.
     */
    private final ScheduledExecutorService scheduler;
    private final BaseTask task;
    private ScheduledFuture<?> pending;

    DelayScheduler(ScheduledExecutorService scheduler, BaseTask task) {
        this.scheduler = scheduler;
        this.task = task;
    }

    synchronized void schedule(long delayMs) {
        // Cancelling first means calls at t=0 ms and t=400 ms with 1000 ms each give one run, at
        // about t=1400 ms.
        cancel();
        pending = scheduler.schedule(new TaskRunnable(task), delayMs, TimeUnit.MILLISECONDS);
    }

    synchronized void cancel() {
        if (pending != null) {
            // Passing false does not interrupt a run already in progress; it only stops one that
            // has not started.
            pending.cancel(false);
            pending = null;
        }
    }
}
