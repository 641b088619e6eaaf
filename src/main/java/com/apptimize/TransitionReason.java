/*
 * The three causes an experiment-state transition can report to observers.
 */
package com.apptimize;

/**
 * Why the experiment state changed: computed in this process, replicated from another one, or silently.
 */
enum TransitionReason {
    LOCAL_UPDATE,
    SERVER_UPDATE,
    SILENT
}
