/*
 * Holds two formatted stack texts, split by thread; both are set once and never change.
 */
package com.apptimize;

/** Formatted stacks: header holds the threads of interest, trace all the others. */
class StackDumpReport {
    final String header;
    final String trace;

    StackDumpReport(String header, String trace) {
        this.header = header;
        this.trace = trace;
    }
}
