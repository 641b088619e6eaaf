/*
 * A task that, when run, only queues an UploadResultsTask on the shared scheduler and returns at
 * once.
 */
package com.apptimize;

/** Uploads the results now (UploadResultsTask), on the thread of the upload session's uploads, so that no two uploads send the same entries. */
final class SendResultsTask extends BaseTask {
    @Override
    public void run() {
        Workers.scheduler.execute(new TaskRunnable(new UploadResultsTask(this)));
    }
}
