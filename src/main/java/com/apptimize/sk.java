package com.apptimize;

/** Uploads the results now (s9). */
final class sk extends BaseTask {
    static final String TAG = sk.class.getSimpleName();

    @Override
    public void run() {
        TaskScheduler.run(TAG, new s9(this));
    }
}
