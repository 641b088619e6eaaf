/*
 * Enqueues a StartTask on Apptimize.tasks and passes itself as that task's source.
 */
package com.apptimize;

final class QueueStartTask extends BaseTask {
    @Override
    public void run() {
        Apptimize.tasks.enqueue(new StartTask(this));
    }
}
