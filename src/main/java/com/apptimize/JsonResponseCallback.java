/*
 * Forwards the outcome of a JSON-returning request to a ConfigManager and records, in an
 * AtomicBoolean shared with the caller, whether the request ended without failure. The flag is set
 * on success, on an empty success and on cancellation, but is left untouched on failure. This lets
 * whoever owns the flag tell a failed attempt apart from the other outcomes.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class JsonResponseCallback implements RequestCallback<JSONObject> {

    final ConfigManager configManager;
    final AtomicBoolean success;
    final String urlsHash;

    JsonResponseCallback(ConfigManager configManager,
                         AtomicBoolean success,
                         String urlsHash) {
        this.configManager = configManager;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject result, final HttpURLConnection connection) {
        success.set(true);
        configManager.handleResponse(result, connection, urlsHash);
    }

    @Override
    public void onFailure() {
        configManager.handleFailure();
    }

    @Override
    public void onEmptySuccess() {
        success.set(true);
        configManager.handleEmptyResponse();
    }

    @Override
    public void onCancelled() {
        success.set(true);
        configManager.handleCancelled();
    }
}
