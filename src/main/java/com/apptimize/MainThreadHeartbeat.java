/*
 * Each run adds one to the watchdog's mainBeats count.
 */
package com.apptimize;

/** Runs on the main looper: shows the watchdog that the main thread is alive. */
class MainThreadHeartbeat extends BaseTask {
    private final ExperimentPollThread watchdog;

    MainThreadHeartbeat(ExperimentPollThread watchdog) {
        this.watchdog = watchdog;
    }

    @Override
    public void run() {
        watchdog.mainBeats++;
    }
}
