/*
 * Handles the HTTP response for a batch of posted entries. It makes sure the uploader is started,
 * then hands the entries and the open connection to handleResponse.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

class UploadResponseTask extends BaseTask {
    final DefaultSendState eventUploader;
    final List postedEntries;
    final HttpURLConnection connection;

    UploadResponseTask(DefaultSendState eventUploader, List postedEntries, HttpURLConnection connection) {
        this.eventUploader = eventUploader;
        this.postedEntries = postedEntries;
        this.connection = connection;
    }

    @Override
    public void run() {
        DefaultSendState.ensureStarted(eventUploader);
        eventUploader.handleResponse(postedEntries, connection);
    }
}
