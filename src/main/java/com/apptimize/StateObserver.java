/*
 * Callback with three hooks: onChanged gets the results and whether they changed, onUpdate carries
 * nothing, and onTransition gets both states and the reason.
 */
package com.apptimize;

/**
 * Told by ExperimentStateManager of new results, of a state change and of each state transition.
 */
interface StateObserver {
    void onChanged(boolean changed, ExperimentResults results);

    void onUpdate();

    void onTransition(ExperimentState previous, ExperimentState current, TransitionReason reason);
}
