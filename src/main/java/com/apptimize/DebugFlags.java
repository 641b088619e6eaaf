/*
 * Holds static debug switches that start off and are only read elsewhere.
 */
package com.apptimize;

/** Static debug switches; all off in a release build and never set. */
final class DebugFlags {
    static boolean tracingEnabled = false;
    static boolean enabled = false;
    static boolean haltLoops = false;
}
