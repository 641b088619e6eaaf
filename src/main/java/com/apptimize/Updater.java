/*
 * Supplies the time stamp for stored experiment states, read from the wall clock.
 */
package com.apptimize;

/**
 * Stamp of a stored experiment state: the time it was made.
 */
final class Updater {
    static final String TAG = Updater.class.getSimpleName();

    private Updater() {
    }

    /**
     * Milliseconds since the epoch; this can jump if the device clock is changed.
     */
    static long current() {
        return System.currentTimeMillis();
    }
}
