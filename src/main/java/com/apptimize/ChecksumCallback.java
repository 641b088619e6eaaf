/*
 * Sends one CHECKSUM_MISMATCH report to the scheduler, naming this process, the replicated object
 * and both checksums.
 */
package com.apptimize;

/**
 * Reports a checksum mismatch of this process (processName) for upload.
 */
class ChecksumCallback extends BaseTask {
    private final ChecksumMismatchTask task;
    private final String processName;

    ChecksumCallback(ChecksumMismatchTask task, String processName) {
        this.task = task;
        this.processName = processName;
    }

    @Override
    public void run() {
        ChecksumTask check = task.checksumTask;
        // The text reads like "proc: config 12 != 34": the other process's checksum comes first,
        // then this process's own.
        check.messageHandler.scheduler.report(UpdateReason.CHECKSUM_MISMATCH,
                processName + ": " + check.name + " " + check.msgChecksum + " != " + check.myChecksum);
    }
}
