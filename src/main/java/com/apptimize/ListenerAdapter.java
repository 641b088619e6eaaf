package com.apptimize;

class ListenerAdapter implements ExperimentListener {
    final ExperimentManager manager;

    ListenerAdapter(ExperimentManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onChanged(boolean changed, ExperimentResults results) {
        ExperimentManager.access$100(this.manager, changed, results);
    }

    @Override
    public void onUpdate() {
        this.manager.scheduleUpdate();
        this.manager.notifyExperimentsProcessed();
    }

    @Override
    public void onTransition(ExperimentState previous, ExperimentState current, TransitionSource source) {
        if((current == null) || (current.getConfig().isActive())) {
            if(source == TransitionSource.SILENT) {
            }
            else {
                ExperimentManager.access$400(this.manager, previous, current);
            }
        }
    }
}
