/*
 * Reports the debug flag given at construction as the developer-mode answer, without changing it.
 */
package com.apptimize;

/** Whether the SDK runs in developer mode (the app's debug setting at setup). */
class DeveloperModeChecker {
    private final boolean debug;

    DeveloperModeChecker(boolean debug) {
        this.debug = debug;
    }

    boolean isDeveloperMode() {
        return debug;
    }
}
