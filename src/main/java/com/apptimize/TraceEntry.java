/*
 * Mutable frame data; type, description and start time keep their defaults until assigned after
 * construction.
 */
package com.apptimize;

/** One open frame of a thread's trace stack. */
class TraceEntry {
    final EventTracer owner;
    TraceCategory eventType;
    String description;
    long startTime;

    TraceEntry(EventTracer owner) {
        this.owner = owner;
    }
}
