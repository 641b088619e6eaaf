/*
 * Forwards activity lifecycle callbacks to a shared Scheduler. A start tracks the activity and
 * clears it, a resume is handed to the scheduler, and a pause clears it. A destroy removes the
 * activity from the scheduler's tracked set and shuts the scheduler down once that set is empty;
 * create and save-state callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTracker implements ActivityLifecycleListener {
    final Scheduler scheduler;

    ActivityLifecycleTracker(Scheduler scheduler) {
        super();
        this.scheduler = scheduler;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.scheduler.track(activity);
        this.scheduler.clearActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.scheduler.handleResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.scheduler.clearActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStartedFromCreate(Activity activity) {
        // A start reached from create runs exactly the same path as a normal start.
        this.onActivityStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean empty;
        // The contains, remove and isEmpty steps run under the scheduler's lock so no other thread
        // can change the set between them; shutdown runs after the lock is released.
        synchronized(this.scheduler) {
            // Destroying an activity that was never tracked, or was already removed, leaves the
            // scheduler untouched.
            if(!this.scheduler.trackedActivities.contains(activity)) {
                return;
            }

            this.scheduler.trackedActivities.remove(activity);
            empty = this.scheduler.trackedActivities.isEmpty();
        }

        if(empty) {
            this.scheduler.shutdown(!this.scheduler.isActive());
        }
    }

    /**
     * The second argument is ignored; this constructor only delegates.
     */
    ActivityLifecycleTracker(Scheduler scheduler, InvokeTask tag) {
        this(scheduler);
    }
}
