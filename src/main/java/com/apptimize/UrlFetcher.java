/*
 * Posts an empty body to the task's URL through the given API client, and routes the response to
 * an adapter built around this fetcher. The task pairs the URL with the callback that wants the
 * result. Each callback method also receives the URL back.
 */
package com.apptimize;

import java.util.Set;

/** Fetches a URL whose answer is a set of strings (a JSON array) and tells the task's callback. */
class UrlFetcher {
    static final String TAG = UrlFetcher.class.getSimpleName();
    final Task task;

    UrlFetcher(Task task) {
        this.task = task;
    }

    void fetch(ApiClient apiClient) {
        apiClient.post(task.url, "", new UrlCallbackAdapter(this));
    }

    static final class Task {
        final String url;
        final Callback callback;

        Task(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }
    }

    interface Callback {
        void onSuccess(String url, Set<String> strings);

        void onFailure(String url);
    }
}
