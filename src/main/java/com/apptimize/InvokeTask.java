/*
 * When run, asks the scheduler to run its tasks, so that call can be queued like any other task.
 */
package com.apptimize;

class InvokeTask extends BaseTask {
    final Scheduler scheduler;

    InvokeTask(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.runTasks();
    }
}
