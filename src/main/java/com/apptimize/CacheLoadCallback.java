/*
 * Logs the end of one image load and does nothing else; it never touches the cache it holds.
 */
package com.apptimize;

/** Ends a load of one image asked for by another process: nothing waits on it. */
class CacheLoadCallback extends BaseTask {
    static final String TAG = CacheLoadCallback.class.getSimpleName();
    private final ImageCache cache;

    CacheLoadCallback(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        ApptimizeLogger.verbose(TAG, "Image loaded");
    }
}
