/*
 * Does nothing when run; the experiment manager it stores is never read.
 */
package com.apptimize;

class NoOpTask extends BaseTask {
    final ExperimentManager experimentManager;

    NoOpTask(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
    }
}
