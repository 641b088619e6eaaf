/*
 * Wraps a task in an ActivityListener and hands it to ActivityTracker.runWithActivity. The task
 * runs at whatever time the tracker supplies an activity, and the activity itself is never passed
 * to the task.
 */
package com.apptimize;

import android.app.Activity;

/** Runs a task now if an activity is current, else holds it for the next activity shown. */
class ActiveActivityTask extends BaseTask {
    private final ActivityTracker tracker;
    private final BaseTask task;

    ActiveActivityTask(ActivityTracker tracker, BaseTask task) {
        this.tracker = tracker;
        this.task = task;
    }

    @Override
    public void run() {
        tracker.runWithActivity(new ActivityListener() {
            @Override
            public void onActivityChanged(Activity activity) {
                task.run();
            }
        });
    }
}
