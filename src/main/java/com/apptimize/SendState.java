/*
 * Declares what an entry store offers its uploader: session changes, flushing, pausing and
 * resuming, a disabled check, writing events to a connection and sending requests.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/** Where an EventUploader keeps its entries until the server has them. */
interface SendState {
    void updateSession(String userId);

    void flush();

    void resume();

    void suspend();

    boolean isDisabled();

    void writeEvents(List<JSONObject> events, HttpURLConnection connection);

    void send(UploadRequest<?, ?> request, EntryStore mode);
}
