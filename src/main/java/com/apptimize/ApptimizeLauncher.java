/*
 * Starts the SDK by delegating to the static Apptimize.start().
 */
package com.apptimize;

public class ApptimizeLauncher {
    public static void start() {
        Apptimize.start();
    }
}
