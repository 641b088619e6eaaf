/*
 * Forwards every Application activity callback to a list of ActivityLifecycleListeners and weakly
 * remembers the activity that is currently resumed. Listeners and extra ActivityLifecycleCallbacks
 * can join at any time after construction. When an activity is already resumed, the late joiner is
 * brought up to date on the main thread, so it does not miss the screen being shown. The resumed
 * reference is set in onActivityResumed and cleared in onActivityPaused, and it is the state
 * shared between the callback thread and callers of registerCallbacks and addListener.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Application, taken on the main thread at setup: it keeps the resumed activity so that callbacks
 * registered later (the SDK starts late) are first told of the activity already shown, and hands the activity
 * lifecycle on to the SDK's ActivityLifecycleListeners.
 */
class SdkManager implements Application.ActivityLifecycleCallbacks {
    static final String TAG = SdkManager.class.getSimpleName();
    private final Application application;
    /**
     * Copy-on-write: each dispatch loop iterates a snapshot, so addListener from another thread
     * during a callback neither throws nor alters the loop in progress. A listener added meanwhile
     * first hears of the following event.
     */
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();
    /**
     * Weak, so remembering the shown activity never keeps a finished one alive. Volatile, so
     * addListener and registerCallbacks see the latest write. An empty reference means no activity
     * is resumed.
     */
    private volatile WeakReference<Activity> resumed = new WeakReference<Activity>(null);

    SdkManager(Application application, ClassLoader classLoader) {
        this.application = application;
        // Registered in the constructor, so every lifecycle event after construction reaches the
        // listeners; activities resumed before it are never recorded.
        application.registerActivityLifecycleCallbacks(this);
    }

    void registerCallbacks(ActivityCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
        // Only the resume is replayed, through ActivityResumeTask, for an activity shown before
        // these callbacks were registered; with none resumed, the callbacks simply wait for the
        // next events.
        Activity shown = resumed.get();
        if (shown != null) {
            AppDeviceUtils.runOnMainThread(new ActivityResumeTask(this, callbacks, shown));
        }
    }

    void addListener(final ActivityLifecycleListener listener) {
        listeners.add(listener);
        final Activity shown = resumed.get();
        if (shown != null) {
            // The late listener is told created and then resumed, in that order, on the main
            // thread; started is not replayed. The captured activity is held strongly until the
            // task runs.
            AppDeviceUtils.runOnMainThread(new BaseTask() {
                @Override
                public void run() {
                    listener.onActivityCreated(shown);
                    listener.onActivityResumed(shown);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = new WeakReference<Activity>(activity);
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused activity is the remembered one, so a pause arriving after
        // another activity has resumed does not forget the newer one.
        if (resumed.get() == activity) {
            resumed = new WeakReference<Activity>(null);
        }
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
