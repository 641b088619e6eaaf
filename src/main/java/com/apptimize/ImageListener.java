/*
 * Collects the image URIs the cache asks for and sends each one as a dashboard request once an
 * activity is available. requestImage records a URI and runs the callback, which hands the tracker
 * an ActivityResumeListener. onActivity then empties the pending set under the lock and triggers
 * one request per URI outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The live dashboard as a source of images: the URIs the cache asks for go to the dashboard (through requests)
 * while an activity is shown; the dashboard's reply reaches ImageCache.onImageData.
 */
class ImageListener {
    final ActivityTracker tracker;
    private final EventSink requests;
    /**
     * Insertion-ordered and free of duplicates, so a URI asked for twice before an activity
     * appears is requested once, in first-asked order; guarded by this object's lock.
     */
    private final Set<URI> pending = new LinkedHashSet<URI>();
    private final ImageListenerCallback callback = new ImageListenerCallback(this);

    ImageListener(ActivityTracker tracker, EventSink requests) {
        this.tracker = tracker;
        this.requests = requests;
    }

    void requestImage(URI uri) {
        synchronized (this) {
            pending.add(uri);
        }
        callback.run();
    }

    void onActivity(Activity activity) {
        List<URI> uris;
        synchronized (this) {
            // The set is copied and cleared in one locked step, so a URI added during the loop
            // waits for the next activity and is never sent twice.
            uris = new ArrayList<URI>(pending);
            pending.clear();
        }
        for (URI uri : uris) {
            requests.trigger(uri.toString());
        }
    }
}
