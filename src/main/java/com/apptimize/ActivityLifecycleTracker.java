package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTracker implements ActivityLifecycleListener {
    final Scheduler scheduler;

    private ActivityLifecycleTracker(Scheduler scheduler) {
        super();
        this.scheduler = scheduler;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Scheduler.access$200(this.scheduler, activity);
        Scheduler.access$300(this.scheduler, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.scheduler.handleResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Scheduler.access$300(this.scheduler, activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityStartedFromCreate(Activity activity) {
        this.onActivityStarted(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean empty;
        synchronized(this.scheduler) {
            if(!this.scheduler.trackedActivities.contains(activity)) {
                return;
            }

            this.scheduler.trackedActivities.remove(activity);
            empty = this.scheduler.trackedActivities.isEmpty();
        }

        if(empty) {
            Scheduler.access$700(this.scheduler, !this.scheduler.isActive());
        }
    }

    ActivityLifecycleTracker(Scheduler scheduler, InvokeTask tag) {
        this(scheduler);
    }
}
