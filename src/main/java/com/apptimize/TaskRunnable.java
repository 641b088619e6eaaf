/*
 * Adapts a BaseTask to Runnable by calling TaskScheduler.runSafely with this class's tag, so
 * anything the task throws is logged under that tag.
 */
package com.apptimize;

/** Runs a BaseTask where a Runnable is wanted; a failure is logged, not thrown. */
class TaskRunnable implements Runnable {
    static final String TAG = TaskRunnable.class.getSimpleName();
    private final BaseTask task;

    TaskRunnable(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        TaskScheduler.runSafely(TAG, task);
    }
}
