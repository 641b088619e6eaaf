/*
 * Schedules one run of a task when constructed; cancel() stops it only if it has not started, and
 * never interrupts a run in progress.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs a task once after a delay unless cancelled first. */
class DelayedTask {
    static final String TAG = DelayedTask.class.getSimpleName();
    private final ScheduledFuture<?> future;

    DelayedTask(ScheduledExecutorService scheduler, BaseTask task, Long delay) {
        // The Long delay is unboxed here, so a null delay throws before anything is scheduled.
        this.future = scheduler.schedule(new TaskRunnable(task), delay, TimeUnit.MILLISECONDS);
    }

    void cancel() {
        future.cancel(false);
    }
}
