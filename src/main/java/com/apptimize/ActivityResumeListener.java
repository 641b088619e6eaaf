/*
 * Relays each activity change to the owner of the wrapped image callback by passing the new
 * activity to its onActivity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeListener extends ActivityListener {
    final ImageListenerCallback callback;

    ActivityResumeListener(ImageListenerCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onActivityChanged(Activity activity) {
        this.callback.owner.onActivity(activity);
    }
}
