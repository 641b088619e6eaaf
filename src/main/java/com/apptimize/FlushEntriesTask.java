/*
 * A task that makes sure the DefaultSendState uploader is started and then sends its pending
 * entries, in that order.
 */
package com.apptimize;

class FlushEntriesTask extends BaseTask {
    final DefaultSendState eventUploader;

    FlushEntriesTask(DefaultSendState eventUploader) {
        this.eventUploader = eventUploader;
    }

    @Override
    public void run() {
        while (true) {
            DefaultSendState.ensureStarted(eventUploader);
            DefaultSendState.sendPending(eventUploader);
            break;
        }
    }
}
