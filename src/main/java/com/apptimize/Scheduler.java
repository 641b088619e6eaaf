/*
 * Keeps the resumed activity in a weak reference guarded by this object's lock and reports changes
 * to the ActivityTracker. A resume is recorded at once but reported later from a task posted to
 * the main looper, while a pause clears the record and reports at once. The weak reference means a
 * collected activity reads as none resumed.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hands the app's activities to the ActivityTracker: a resumed activity becomes its current one once its onResume
 * has returned (InvokeTask), and stops being current when it starts anew or pauses.
 */
class Scheduler {
    static final String TAG = Scheduler.class.getSimpleName();
    /**
     * Weak keys let tracked activities be garbage-collected without being removed here.
     */
    final Set<Activity> trackedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final ActivityTracker tracker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> resumed = new WeakReference<Activity>(null);

    Scheduler(SdkManager sdkManager, ActivityTracker tracker) {
        this.tracker = tracker;
        sdkManager.addListener(new ActivityLifecycleTracker(this));
    }

    synchronized boolean isActive() {
        return resumed.get() != null;
    }

    synchronized void track(Activity activity) {
        trackedActivities.add(activity);
    }

    void clearActivity(Activity activity) {
        synchronized (this) {
            // Only the current activity is cleared, so a late pause of an older activity doesn't
            // drop a newer resume; the tracker hears of the pause either way.
            if (resumed.get() == activity) {
                resumed = new WeakReference<Activity>(null);
            }
        }
        tracker.onActivityPaused(activity);
    }

    void handleResume(Activity activity) {
        synchronized (this) {
            resumed = new WeakReference<Activity>(activity);
        }
        // Posted rather than run now, so the report comes after the current main-thread message
        // finishes.
        handler.post(new TaskRunnable(new InvokeTask(this)));
    }

    void runTasks() {
        Activity activity;
        synchronized (this) {
            // Read when the task runs: if the activity paused or was collected since, nothing is
            // reported.
            activity = resumed.get();
        }
        if (activity != null) {
            tracker.onActivityResumed(activity);
        }
    }

    /** The last activity was destroyed; idle when none is resumed either. */
    void shutdown(boolean idle) {
        if (idle) {
            ApptimizeLogger.debug(TAG, "No activity left");
        }
    }
}
