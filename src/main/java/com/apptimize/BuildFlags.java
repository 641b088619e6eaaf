/*
 * Groups static int and boolean switches in one place, where other classes read them as branch
 * conditions.
 */
package com.apptimize;

/** Opaque control-flow flags the code reads; always 0/false, never set. */
final class BuildFlags {
    static int flag = 0;
    static boolean alternate = false;
    static boolean earlyExit = false;
    static int mode = 0;
    static boolean debugMode = false;
    static boolean singlePass = false;
    static boolean value = false;
}
