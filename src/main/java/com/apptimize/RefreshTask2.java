package com.apptimize;

class RefreshTask2 extends BaseTask {
    final DefaultSendState eventUploader;

    RefreshTask2(DefaultSendState eventUploader) {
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
