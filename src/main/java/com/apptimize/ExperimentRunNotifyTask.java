/*
 * Delivers one experiment-run event to a listener when run, passing the experiment name and
 * variant name taken from the AbVariant, plus the first-run flag.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends BaseTask {
    final ExperimentManager experimentManager;
    /**
     * This listener reference is fixed when the task is built, and run calls only this reference.
     */
    final Apptimize.OnExperimentRunListener onExperimentRunListenerCopy;
    final AbVariant abVariant;
    final boolean firstRun;

    ExperimentRunNotifyTask(ExperimentManager experimentManager, Apptimize.OnExperimentRunListener onExperimentRunListenerCopy, AbVariant abVariant, boolean firstRun) {
        this.experimentManager = experimentManager;
        this.onExperimentRunListenerCopy = onExperimentRunListenerCopy;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        onExperimentRunListenerCopy.onExperimentRun(abVariant.getExperimentName(), abVariant.getVariantName(), firstRun);
    }
}
