/*
 * Forwards Android's activity lifecycle to a ForegroundTracker. Started and resumed both count as
 * a start, paused and stopped both count as a stop, and create, save-state and destroy are
 * ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** The Application's activity callbacks, fed to an ForegroundTracker: a visible activity starts, a hidden one stops. */
class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    static final String TAG = ActivityCallbacks.class.getSimpleName();
    private final ForegroundTracker tracker;

    ActivityCallbacks(ForegroundTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each activity reaches the tracker twice on the way up (started, resumed) and twice on
        // the way down (paused, stopped). Repeated start and stop calls for the same activity are
        // therefore normal.
        tracker.trackActivityStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.trackActivityStart(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.trackActivityStop(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.trackActivityStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
