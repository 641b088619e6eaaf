/*
 * Task that holds the arguments of one recordEvent call and forwards them to the ExperimentManager
 * when it runs.
 */
package com.apptimize;

/**
 * Records a loaded config on the ExperimentManager's serial queue.
 */
class QueueEventTask extends BaseTask {
    final ExperimentManager experimentManager;
    final VariantStore data;
    final String eventName;
    final String userId;
    final boolean tracksExperiment;

    QueueEventTask(ExperimentManager experimentManager, VariantStore data, String eventName, String userId, boolean tracksExperiment) {
        this.experimentManager = experimentManager;
        this.data = data;
        this.eventName = eventName;
        this.userId = userId;
        this.tracksExperiment = tracksExperiment;
    }

    @Override
    public void run() {
        // The arguments are fixed at construction; run passes them on unchanged.
        experimentManager.recordEvent(data, eventName, userId, tracksExperiment);
    }
}
