package com.apptimize;

/** Uploads the results now (s9), on the thread of the upload session's uploads, so that no two uploads send the same entries. */
final class sk extends BaseTask {
    @Override
    public void run() {
        Workers.scheduler.execute(new TaskRunnable(new s9(this)));
    }
}
