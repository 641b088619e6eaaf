/*
 * Calls onUpdate on each of the manager's observers, in the order the observers collection yields
 * them.
 */
package com.apptimize;

/**
 * Tells each observer of the manager that the state changed.
 */
class ChangeNotifier extends BaseTask {
    static final String TAG = ChangeNotifier.class.getSimpleName();
    private final ExperimentStateManager manager;

    ChangeNotifier(ExperimentStateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (StateObserver observer : manager.observers) {
            observer.onUpdate();
        }
    }
}
