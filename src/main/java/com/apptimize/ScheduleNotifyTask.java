/*
 * When run, schedules a NotifyListenersTask under the ExperimentManager tag instead of notifying
 * directly; that task reaches the manager through this one.
 */
package com.apptimize;

class ScheduleNotifyTask extends BaseTask {
    final ExperimentManager experimentManager;

    ScheduleNotifyTask(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        TaskScheduler.schedule(ExperimentManager.TAG, new NotifyListenersTask(this));
    }
}
