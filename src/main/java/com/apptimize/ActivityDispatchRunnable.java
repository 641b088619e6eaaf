/*
 * A Runnable bound to one activity; run asks ActivityTracker to run the work waiting for that
 * activity.
 */
package com.apptimize;

import android.app.Activity;

/** On the activity's UI thread: runs the work waiting for it. */
class ActivityDispatchRunnable implements Runnable {
    private final ActivityTracker tracker;
    private final Activity activity;

    ActivityDispatchRunnable(ActivityTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void run() {
        tracker.runForActivity(activity);
    }
}
