package com.apptimize;

/** ActivityLifecycleTracker2's app state: foreground, background pending (debounce), background. */
enum TrackingState {
    STARTED, STOPPING, STOPPED
}
