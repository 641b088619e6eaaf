/*
 * Replays the creation and resume callbacks for one activity through the stored wrapper when run,
 * so an activity already on screen is seen as created and resumed.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends BaseTask {
    final SdkManager sdkManager;
    final ActivityCallbacks wrapper;
    final Activity activity;

    ActivityResumeTask(SdkManager sdkManager, ActivityCallbacks wrapper, Activity activity) {
        this.sdkManager = sdkManager;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null saved state is passed, as for a fresh creation.
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }
}
