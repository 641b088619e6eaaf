/*
 * Logs, at verbose level, the override's name and the setter method that changed it.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Debug trace of the app's calls to the setters of changed view properties. */
final class CallRecorder {
    static final String TAG = CallRecorder.class.getSimpleName();

    static void record(OverrideKey<?, ?, ?> key, Method method) {
        ApptimizeLogger.verbose(TAG, key.getName() + " set by " + method);
    }
}
