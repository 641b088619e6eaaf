/*
 * A task meant to be chained: it does its own step, then runs the next task directly on the same
 * thread.
 */
package com.apptimize;

/**
 * Ends the restore of a persisted state: tells the observers, then runs next.
 */
class RestoreCompleteTask extends BaseTask {
    static final String TAG = RestoreCompleteTask.class.getSimpleName();
    private final ExperimentStateManager manager;
    private final BaseTask next;

    RestoreCompleteTask(ExperimentStateManager manager, BaseTask next) {
        this.manager = manager;
        this.next = next;
    }

    @Override
    public void run() {
        // Observers hear of the restored state before next starts.
        manager.notifyChanged();
        next.run();
    }
}
