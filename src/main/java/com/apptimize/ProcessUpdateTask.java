/*
 * Task that carries a fetched config and its evaluation inputs. Under the manager's lock it
 * compares versions, stores the state and processes the response; it then runs the chained next
 * task outside the lock.
 */
package com.apptimize;

import java.util.Set;

/**
 * After the listeners are ready, stores and applies a new config unless a newer one was applied meanwhile, then runs next.
 * Applied, the config releases a setup waiting for the metadata (Apptimize.metadataApplied) at once, off the main thread.
 */
class ProcessUpdateTask extends BaseTask {
    static final String TAG = ProcessUpdateTask.class.getSimpleName();
    private final ExperimentStateManager manager;
    private final int version;
    private final StoredState state;
    private final VariantStore store;
    private final ExperimentResults results;
    private final Set<Long> previous;
    private final EvaluationContext context;
    private final BaseTask next;

    ProcessUpdateTask(ExperimentStateManager manager, int version, StoredState state, VariantStore store,
                      ExperimentResults results, Set<Long> previous, EvaluationContext context, BaseTask next) {
        this.manager = manager;
        this.version = version;
        this.state = state;
        this.store = store;
        this.results = results;
        this.previous = previous;
        this.context = context;
        this.next = next;
    }

    @Override
    public void run() {
        // The lock makes the version check and the store one step, so two updates cannot both pass
        // the check and apply out of order.
        synchronized (manager) {
            StoredState current = manager.getCurrentState();
            // Applies when nothing is stored yet or the stored version is not newer: with stored
            // version 5, versions 5 and 6 apply and 4 is skipped.
            if (current == null || current.getPayload() == null || current.getPayload().getVersion() <= version) {
                manager.currentState.setConfig(state);
                manager.processResponse(store, results, state, previous, context);
                // Reached only on apply, so a skipped older config does not release the latch.
                Apptimize.metadataApplied.countDown();
            }
        }
        // Runs whether or not the config applied, and outside the lock so that it does not hold
        // the manager.
        if (next != null) {
            next.run();
        }
    }
}
