/*
 * Static text helpers for log messages.
 */
package com.apptimize;

/** String helpers for log messages. */
final class Strings {
    // Opaque flags read by the code; always 0, never set.
    static int flag = 0;
    static int safety = 0;

    static String quote(String s) {
        // quote(null) gives the bare word null and quote("x") gives "x" with its quotes, so a null
        // and the text null look different.
        return s == null ? "null" : "\"" + s + "\"";
    }

    /** The logical name of a code-block test or variable: the parts that are set, joined. */
    static String qualify(String prefix, String scope, String name) {
        // Null parts become empty: qualify(null, "s.", "n") gives "s.n".
        return (prefix == null ? "" : prefix) + (scope == null ? "" : scope) + name;
    }
}
