/*
 * Marks one worker beat on the watchdog each time it runs.
 */
package com.apptimize;

/** Runs on the SDK worker: shows the watchdog that the worker is alive, and which thread it is. */
class BackgroundHeartbeat extends BaseTask {
    private final ExperimentPollThread watchdog;

    BackgroundHeartbeat(ExperimentPollThread watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public void run() {
        // Overwritten on every beat, so it names the last thread that ran one.
        watchdog.workerThreadId = Thread.currentThread().getId();
        watchdog.workerBeats++;
    }
}
