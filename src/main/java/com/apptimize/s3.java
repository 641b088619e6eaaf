package com.apptimize;

/** Waits, at setup, for the first metadata as long as the options say (s4); reason marks where setup was called. */
final class s3 extends BaseTask {
    static final String TAG = s3.class.getSimpleName();
    final ApptimizeOptions options;
    final Throwable reason;

    s3(ApptimizeOptions options, Throwable reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        TaskScheduler.run(TAG, new s4(this));
    }
}
