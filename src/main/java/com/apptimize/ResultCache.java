/*
 * Gives wall-clock milliseconds, which may jump when the clock is set, and milliseconds since
 * boot, which only grow.
 */
package com.apptimize;

import android.os.SystemClock;

/** The clocks Environment hands out (wall time and time since boot). */
class ResultCache {

    long getEpochTime() {
        return System.currentTimeMillis();
    }

    long getElapsedTime() {
        return SystemClock.elapsedRealtime();
    }
}
