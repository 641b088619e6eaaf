package com.apptimize;

/** Uploads the results now (s9), on the SDK's task queue. */
final class sk extends BaseTask {
    @Override
    public void run() {
        Apptimize.tasks.enqueue(new s9(this));
    }
}
