/*
 * Compares a checksum sent by another process with this process's own and, only when they differ,
 * hands a ChecksumMismatchTask to TaskScheduler.
 */
package com.apptimize;

/**
 * The check of a checksum another process reported (name: the replicated object) against this process's own.
 */
class ChecksumTask extends BaseTask {
    final MessageHandler messageHandler;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumTask(MessageHandler messageHandler, String name, long msgChecksum, long myChecksum) {
        this.messageHandler = messageHandler;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        // Equal sums schedule nothing; 12 against 34 schedules the mismatch task under
        // MessageHandler's tag.
        if (msgChecksum != myChecksum) {
            TaskScheduler.run(MessageHandler.TAG, new ChecksumMismatchTask(this));
        }
    }
}
