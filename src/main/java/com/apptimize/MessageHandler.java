package com.apptimize;

import android.content.Context;

/**
 * This process's client of the hub that keeps the app's processes in step.
 */
class MessageHandler {
    static final String TAG = MessageHandler.class.getSimpleName();
    final Context context;
    final WorkQueue scheduler;

    MessageHandler(Context context, WorkQueue scheduler) {
        this.context = context;
        this.scheduler = scheduler;
    }
}
