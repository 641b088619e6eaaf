/*
 * Adapts state observer callbacks onto an ExperimentManager. Changes are applied and then
 * notified, updates schedule the next update before announcing that experiments were processed,
 * and transitions trigger a state comparison only when the new state is null or active and the
 * transition is not silent.
 */
package com.apptimize;

class ListenerAdapter implements StateObserver {
    final ExperimentManager manager;

    ListenerAdapter(ExperimentManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onChanged(boolean changed, ExperimentResults results) {
        this.manager.applyStateAndNotify(changed, results);
    }

    @Override
    public void onUpdate() {
        this.manager.scheduleUpdate();
        this.manager.notifyExperimentsProcessed();
    }

    @Override
    public void onTransition(ExperimentState previous, ExperimentState current, TransitionReason source) {
        if((current == null) || (current.getConfig().isActive())) {
            if(source == TransitionReason.SILENT) {
            }
            else {
                this.manager.compareStates(previous, current);
            }
        }
    }
}
