package com.apptimize;

class ReloadTask extends BaseTask {
    final ActivityLifecycleTracker2 tracker;

    ReloadTask(ActivityLifecycleTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.notifyForeground();
    }
}
