/*
 * Counts loads in flight: start adds one pending request and run removes it, so each start must be
 * matched by exactly one run.
 */
package com.apptimize;

/**
 * Told by the config loader when a load starts (start) and ends (run); the ExperimentManager
 * holds the processing of loaded state while loads are pending.
 */
class ConfigLoadCallback extends BaseTask {
    final ExperimentManager experimentManager;

    ConfigLoadCallback(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    void start() {
        experimentManager.addPendingRequests(1);
    }

    @Override
    public void run() {
        experimentManager.addPendingRequests(-1);
    }
}
