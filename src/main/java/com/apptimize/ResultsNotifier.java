/*
 * A task that pushes one results object to all observers registered on the manager in a single
 * pass.
 */
package com.apptimize;

/**
 * Hands new results to each observer of the manager; changed is true while a preview state is applied.
 */
class ResultsNotifier extends BaseTask {
    static final String TAG = ResultsNotifier.class.getSimpleName();
    private final ExperimentStateManager manager;
    private final ExperimentResults results;

    ResultsNotifier(ExperimentStateManager manager, ExperimentResults results) {
        this.manager = manager;
        this.results = results;
    }

    @Override
    public void run() {
        // Read once, so every observer in this pass gets the same flag even if the state changes
        // meanwhile.
        boolean changed = manager.isModified();
        for (StateObserver observer : manager.observers) {
            observer.onChanged(changed, results);
        }
    }
}
