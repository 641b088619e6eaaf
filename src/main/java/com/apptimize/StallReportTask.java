/*
 * Packages a stall's kind and stack text as a task. Running it passes the task itself to the
 * reporter with UpdateReason.A, and toString gives "type: payload".
 */
package com.apptimize;

/** A stall report (its kind and the stacks); its text is the report's details. */
class StallReportTask extends BaseTask {
    private final String type;
    private final String payload;

    StallReportTask(ExperimentPollThread watchdog, String type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    /** Records this report with the environment's reporter. */
    @Override
    public void run() {
        ThreadStallWatchdog.sdkConfig.getReporter().report(UpdateReason.A, this);
    }

    @Override
    public String toString() {
        return type + ": " + payload;
    }
}
