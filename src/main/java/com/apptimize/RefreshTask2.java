package com.apptimize;

class RefreshTask2 extends BaseTask {
    final EventUploader2 eventUploader;

    RefreshTask2(EventUploader2 eventUploader) {
        this.eventUploader = eventUploader;
    }

    @Override
    public void run() {
        while (true) {
            EventUploader2.ensureStarted(eventUploader);
            EventUploader2.sendPending(eventUploader);
            break;
        }
    }
}
