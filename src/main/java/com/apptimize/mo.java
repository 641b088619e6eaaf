package com.apptimize;

/** Whether the SDK runs in developer mode (the app's debug setting at setup). */
class mo {
    private final boolean debug;

    mo(boolean debug) {
        this.debug = debug;
    }

    boolean b() {
        return debug;
    }
}
