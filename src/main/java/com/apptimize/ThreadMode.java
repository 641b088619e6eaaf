/*
 * Two targets for running a task: the main thread or a worker.
 */
package com.apptimize;

/** Where DataStore.post runs a task. */
public enum ThreadMode {
    MAIN, WORKER
}
