/*
 * Five plain constants with no fields that name the kinds of trace entry.
 */
package com.apptimize;

/** Kinds of entry EventTracer writes (EventType of the tracer). */
enum TraceCategory {
    METHOD, INSTANCE, VALUE, RESULT, ACTION
}
