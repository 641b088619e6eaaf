/*
 * Holds the setup options and the Throwable created where setup was called. When run, it hands
 * itself to a MetadataWaitTask through TaskScheduler under this class's tag.
 */
package com.apptimize;

/** Waits, at setup, for the first metadata as long as the options say (MetadataWaitTask); reason marks where setup was called. */
final class WaitForMetadataTask extends BaseTask {
    static final String TAG = WaitForMetadataTask.class.getSimpleName();
    final ApptimizeOptions options;
    final Throwable reason;

    WaitForMetadataTask(ApptimizeOptions options, Throwable reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        // The wait runs as its own scheduled task, which reads the options and reason fields off
        // this object.
        TaskScheduler.run(TAG, new MetadataWaitTask(this));
    }
}
