/*
 * Adapts one URL's answer to the fetch that asked for it: every outcome passes unchanged to the
 * callback ConfigManager gives for the task's URL hash.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** The answer of one of a UrlPostTask's URLs, handed to the callback of the fetch of those URLs. */
class ResponseCallback implements RequestCallback<JSONObject> {
    final UrlPostTask task;
    private final RequestCallback<JSONObject> fetch;

    ResponseCallback(UrlPostTask task) {
        this.task = task;
        // Looked up once here, so a callback registered for the hash later is not seen.
        this.fetch = ConfigManager.callbackFor(task.urlsHash);
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        fetch.onSuccess(result, connection);
    }

    @Override
    public void onFailure() {
        fetch.onFailure();
    }

    @Override
    public void onEmptySuccess() {
        fetch.onEmptySuccess();
    }

    @Override
    public void onCancelled() {
        fetch.onCancelled();
    }
}
