/*
 * Accepts tasks from any thread and runs them one after another on the given executor, with at
 * most one drain started at a time.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/** Serial FIFO task queue: runs the enqueued tasks one at a time, in order, on an executor. */
class SettingsStore {
    static final String TAG = SettingsStore.class.getSimpleName();
    private final Executor executor;
    private final ArrayDeque<BaseTask> tasks = new ArrayDeque<BaseTask>();
    /**
     * Guarded by this; true from the moment a drain is handed to the executor until that drain
     * finds the queue empty.
     */
    private boolean running = false;

    SettingsStore(Executor executor) {
        this.executor = executor;
    }

    synchronized void enqueue(BaseTask task) {
        // ArrayDeque refuses null, so a null task throws here.
        tasks.add(task);
        if (!running) {
            running = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            });
        }
    }

    private void drain() {
        while (true) {
            BaseTask next;
            synchronized (this) {
                next = tasks.poll();
                // running is reset under the same lock as the empty poll, so an enqueue right
                // after either lands in this loop or starts a new drain, and no task is left
                // waiting.
                if (next == null) {
                    running = false;
                    return;
                }
            }
            // Runs outside the lock, so a task may enqueue more work without blocking; that work
            // runs after it, in this same loop.
            TaskScheduler.runSafely(TAG, next);
        }
    }
}
