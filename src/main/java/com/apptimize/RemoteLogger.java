package com.apptimize;

/** Forwards log lines to the live dashboard once enabled; the dashboard session wires it in. */
final class RemoteLogger {
    static volatile boolean enabled = false;

    static void enable() {
        enabled = true;
    }

    static void log(String levelTag, String tag, String message, Throwable t) {
        // Nothing to forward to until a dashboard session is connected.
    }
}
