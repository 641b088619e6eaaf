/*
 * Enqueues a ClearDataTask built from this task, which passes the setupAgain flag on to it.
 */
package com.apptimize;

final class QueueClearDataTask extends BaseTask {
    
    QueueClearDataTask(boolean setupAgain) {
        this.setupAgain = setupAgain;
    }
    
    @Override
    public void run() {
        // Only enqueues; the clearing happens when the queue runs ClearDataTask.
        Apptimize.tasks.enqueue(new ClearDataTask(this));
    }
    
    final boolean setupAgain;
}
