/*
 * The three states a foreground tracker moves between while debouncing backgrounding.
 */
package com.apptimize;

/** ForegroundTracker's app state: foreground, background pending (debounce), background. */
enum TrackingState {
    STARTED, STOPPING, STOPPED
}
