package com.apptimize;

import android.app.Activity;

class ActivityResumeListener extends ActivityListener {
    final ImageListenerCallback outer;

    ActivityResumeListener(ImageListenerCallback outer) {
        super();
        this.outer = outer;
    }

    @Override
    public void onActivityChanged(Activity activity) {
        this.outer.owner.onActivity(activity);
    }
}
