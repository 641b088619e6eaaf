/*
 * Wrapper placed on the tracker's queue so that the wrapped task runs through
 * ActivityTracker.runSafely rather than directly.
 */
package com.apptimize;

/** On the tracker's serial callback queue: runs the task as the tracker's work. */
class QueuedCallbackTask extends BaseTask {
    private final ActivityTracker tracker;
    private final BaseTask task;

    QueuedCallbackTask(ActivityTracker tracker, BaseTask task) {
        this.tracker = tracker;
        this.task = task;
    }

    @Override
    public void run() {
        tracker.runSafely(task);
    }
}
