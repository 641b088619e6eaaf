/*
 * Callback interface with one method per request outcome; onSuccess also receives the connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;

/** The outcome of one ApiClient request: a body of type T, an empty answer, a failure or a cancelled request. */
interface RequestCallback<T> {
    void onSuccess(T result, HttpURLConnection connection);

    void onFailure();

    void onEmptySuccess();

    void onCancelled();
}
