package com.apptimize;

/** String helpers for log messages. */
final class Strings {
    // Opaque flags read by the code; always 0, never set.
    static int flag = 0;
    static int safety = 0;

    static String quote(String s) {
        return s == null ? "null" : "\"" + s + "\"";
    }
}
