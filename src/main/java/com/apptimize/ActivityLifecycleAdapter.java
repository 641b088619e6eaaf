/*
 * Forwards activity creation, stop and destruction to the Dispatcher. The other lifecycle
 * callbacks, including save-instance-state, start, pause and resume, do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleAdapter implements ActivityLifecycleListener {

    private final Dispatcher dispatcher;

    /**
     * The dispatcher must not be null, because each forwarding callback calls it directly.
     */
    ActivityLifecycleAdapter(Dispatcher dispatcher) {

        this.dispatcher = dispatcher;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatcher.handleActivityDestroyed(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.dispatcher.handleActivityStopped(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
        dispatcher.handleActivityCreated(activity);
    }
}
