/*
 * Runs one listener against a fixed activity, bracketing the call with traceAction and traceEnd.
 */
package com.apptimize;

import android.app.Activity;

/** Runs one listener against the current activity, traced. */
class ActivityListenerTask extends BaseTask {
    private final ActivityTracker tracker;
    private final ActivityListener listener;
    private final Activity activity;

    ActivityListenerTask(ActivityTracker tracker, ActivityListener listener, Activity activity) {
        this.tracker = tracker;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Read once into a local, so the trace start and trace end go to the same tracer; the
        // finally block ends the trace even when the listener throws.
        EventTracer tracer = EventTracer.current;
        if (tracer != null) {
            tracer.traceAction(listener);
        }
        try {
            listener.onActivityChanged(activity);
        } finally {
            if (tracer != null) {
                tracer.traceEnd();
            }
        }
    }
}
