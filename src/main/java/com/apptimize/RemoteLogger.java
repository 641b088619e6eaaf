/*
 * Static switch and target for remote logging: enable turns it on, attach sets the dispatcher, and
 * log queues a JSON event only when both are set.
 */
package com.apptimize;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** Forwards log lines to the live dashboard session (DataDispatcher) once the dashboard turns it on. */
final class RemoteLogger {
    static volatile boolean enabled = false;
    private static volatile DataDispatcher dashboard;

    static void enable() {
        enabled = true;
    }

    /** The dashboard session the lines go to. */
    static void attach(DataDispatcher dispatcher) {
        dashboard = dispatcher;
    }

    static void log(String levelTag, String tag, String message, Throwable t) {
        // Reading the volatile field once keeps the null check and the call on the same
        // dispatcher, even if attach runs in between.
        DataDispatcher target = dashboard;
        if (!enabled || target == null) {
            return;
        }
        try {
            target.queueEvent(new JSONObject().put("level", levelTag).put("tag", tag).put("message", message)
                    .put("stack", t == null ? JSONObject.NULL : Log.getStackTraceString(t)));
        } catch (JSONException e) {
            // A string-only object: not thrown.
        }
    }
}
