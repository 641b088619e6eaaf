/*
 * Calls notifyListener on the experiment manager's listener items, reaching the manager through
 * the ScheduleNotifyTask that created this task.
 */
package com.apptimize;

class NotifyListenersTask extends BaseTask {
    final ScheduleNotifyTask scheduleNotifyTask;

    NotifyListenersTask(ScheduleNotifyTask scheduleNotifyTask) {
        this.scheduleNotifyTask = scheduleNotifyTask;
    }

    @Override
    public void run() {
        int safety = Strings.safety;
        for (ComponentItem experimentsListener : scheduleNotifyTask.experimentManager.experimentsListeners) {
            experimentsListener.notifyListener();
            // With a nonzero Strings.safety, only the first item is notified.
            if (safety != 0) {
                break;
            }
        }
    }
}
