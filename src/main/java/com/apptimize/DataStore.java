/*
 * Gives the SDK's process-level services: a random identity for this DataStore instance, posting
 * of tasks either to the main thread or to the worker executor, and creation of debounced
 * schedulers from the injected SchedulerFactory.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** Per-process services of Environment: this process's identity, posting, delayed runs. */
class DataStore {
    static final String TAG = DataStore.class.getSimpleName();
    private final SchedulerFactory schedulers;
    /**
     * A new random UUID is made for each DataStore instance, so every process start gets a
     * different identity.
     */
    private final String processIdentity = UUID.randomUUID().toString();
    /**
     * Bound to the main looper, so MAIN tasks run on the main thread whichever thread calls post.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DataStore(SchedulerFactory schedulers) {
        this.schedulers = schedulers;
    }

    /** Identity of this process instance, stored with the state it writes. */
    String getProcessIdentity() {
        return processIdentity;
    }

    void post(ThreadMode mode, BaseTask task) {
        // Every mode other than MAIN goes to the worker executor, including a null mode, because
        // the comparison is by reference.
        if (mode == ThreadMode.MAIN) {
            mainHandler.post(new TaskRunnable(task));
        } else {
            Workers.executor.submit(new TaskRunnable(task));
        }
    }

    DelayScheduler createScheduler(BaseTask task) {
        // Each call asks the factory for a new scheduler, so two calls for the same task give two
        // independent schedulers.
        return schedulers.createDelayScheduler(task);
    }
}
