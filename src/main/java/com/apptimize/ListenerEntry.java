/*
 * Wraps an ActivityCallback and forwards resume and background events only when gate.isActive() is
 * true at the moment of the event. Events that arrive while the gate is inactive are dropped, not
 * replayed later.
 */
package com.apptimize;

import android.app.Activity;

/** An ForegroundTracker listener, told only while the kill switch leaves the SDK active. */
class ListenerEntry implements ActivityCallback {
    static final String TAG = ListenerEntry.class.getSimpleName();
    private final ApptimizeConfigCache gate;
    private final ActivityCallback listener;

    ListenerEntry(ApptimizeConfigCache gate, ActivityCallback listener) {
        this.gate = gate;
        this.listener = listener;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The gate is checked on every event, so forwarding starts again as soon as it turns
        // active.
        if (gate.isActive()) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onAppBackground() {
        if (gate.isActive()) {
            listener.onAppBackground();
        }
    }
}
