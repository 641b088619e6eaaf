/*
 * A single-constant enum whose name() MeasurementSource writes as "kind".
 */
package com.apptimize;

/** What led to measurements sent to the dashboard: a dashboard command. */
enum MeasurementKind {
    COMMAND
}
