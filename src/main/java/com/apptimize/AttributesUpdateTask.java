/*
 * Applies new experiment results to the experiment manager, then runs a follow-up task on the same
 * thread, so the follow-up sees the state already applied.
 */
package com.apptimize;

class AttributesUpdateTask extends BaseTask {
    final ExperimentManager experimentManager;
    final boolean needAttributesUpdateEntry;
    final ExperimentResults resultsV3;
    final BaseTask completionCallback;

    AttributesUpdateTask(ExperimentManager experimentManager, boolean needAttributesUpdateEntry, ExperimentResults resultsV3, BaseTask completionCallback) {
        this.experimentManager = experimentManager;
        this.needAttributesUpdateEntry = needAttributesUpdateEntry;
        this.resultsV3 = resultsV3;
        this.completionCallback = completionCallback;
    }

    @Override
    public void run() {
        experimentManager.applyState(needAttributesUpdateEntry, resultsV3);

        // This runs only after applyState returns; if applyState throws, the callback never runs.
        completionCallback.run();
    }
}
