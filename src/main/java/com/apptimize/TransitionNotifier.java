/*
 * Delivers one experiment-state change to every observer the manager holds, as a task that can be
 * queued and run later. The previous state, new state and reason are fixed when the task is built,
 * so every observer sees the same transition even if the manager has moved on by the time it runs.
 */
package com.apptimize;

/**
 * Tells each observer of the manager that the experiment state went from one to another.
 */
class TransitionNotifier extends BaseTask {
    static final String TAG = TransitionNotifier.class.getSimpleName();
    private final ExperimentStateManager manager;
    private final ExperimentState previous;
    private final ExperimentState current;
    private final TransitionReason reason;

    TransitionNotifier(ExperimentStateManager manager, ExperimentState previous, ExperimentState current, TransitionReason reason) {
        this.manager = manager;
        this.previous = previous;
        this.current = current;
        this.reason = reason;
    }

    @Override
    public void run() {
        // Observers are called in the order the manager's collection yields them; an exception
        // from one ends the loop, so the observers after it are not told.
        for (StateObserver observer : manager.observers) {
            observer.onTransition(previous, current, reason);
        }
    }
}
