/*
 * When run, calls notifyBackground on the stored foreground tracker.
 */
package com.apptimize;

class ReloadTask extends BaseTask {
    final ForegroundTracker tracker;

    ReloadTask(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.notifyBackground();
    }
}
