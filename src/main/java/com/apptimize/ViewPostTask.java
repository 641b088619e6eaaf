/*
 * Wraps a task so that, when a view runs it, it goes through the tracker's runSafely instead of
 * being run bare.
 */
package com.apptimize;

/** Posted to a view: runs the task on the UI thread as the tracker's work. */
class ViewPostTask extends BaseTask {
    private final ActivityTracker tracker;
    private final BaseTask task;

    ViewPostTask(ActivityTracker tracker, BaseTask task) {
        this.tracker = tracker;
        this.task = task;
    }

    @Override
    public void run() {
        // Runs through the tracker so the work counts as the tracker's own (see
        // ActivityTrackerTest).
        tracker.runSafely(task);
    }
}
