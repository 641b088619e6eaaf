package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class UploadResponseTask extends BaseTask {
    final EventUploader2 eventUploader;
    final List postedEntries;
    final HttpURLConnection connection;

    UploadResponseTask(EventUploader2 eventUploader, List postedEntries, HttpURLConnection connection) {
        this.eventUploader = eventUploader;
        this.postedEntries = postedEntries;
        this.connection = connection;
    }

    @Override
    public void run() {
        EventUploader2.ensureStarted(eventUploader);
        eventUploader.handleResponse(postedEntries, connection);
    }
}
