/*
 * Lazily created singleton HandlerThread named by the class's simple name. It is started once,
 * when getInstance is first called.
 */
package com.apptimize;

import android.os.HandlerThread;

/** The hub's own thread (ProcessMessageHub), started when first asked for. */
final class WorkerThread extends HandlerThread {
    static final String TAG = WorkerThread.class.getSimpleName();
    private static WorkerThread instance;

    private WorkerThread() {
        super(TAG);
    }

    /**
     * synchronized so that two first callers can't each create and start a thread.
     */
    static synchronized WorkerThread getInstance() {
        if (instance == null) {
            instance = new WorkerThread();
            instance.start();
        }
        return instance;
    }
}
