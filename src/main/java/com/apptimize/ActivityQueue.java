/*
 * Holds the current activity through a weak reference, which lets a destroyed activity be
 * collected, plus a FIFO queue of listeners waiting for it. Every method is synchronized on the
 * queue.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

/** ActivityTracker's current activity (held weakly) and the work waiting for it, first in first out. */
class ActivityQueue {
    static final String TAG = ActivityQueue.class.getSimpleName();
    private final ArrayDeque<ActivityListener> pending = new ArrayDeque<ActivityListener>();
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    synchronized void setActivity(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    synchronized void clearActivity(Activity activity) {
        // Clears only when the stopping activity is still the current one, so a late stop of an
        // old activity cannot wipe a newer one.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    synchronized Activity getActivity() {
        return current.get();
    }

    synchronized void enqueue(ActivityListener listener) {
        pending.add(listener);
    }

    /** The next waiting listener, while the given activity is still the current one; else null. */
    synchronized ActivityListener poll(Activity activity) {
        // Returns null once the current activity has changed or been collected, and leaves the
        // remaining listeners queued for the next activity.
        return current.get() == activity ? pending.poll() : null;
    }
}
