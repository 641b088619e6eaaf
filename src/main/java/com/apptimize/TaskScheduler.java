/*
 * run and runSafely call the task on the current thread, and schedule hands it to
 * Workers.executor.
 */
package com.apptimize;

/** Runs tasks now or on the SDK worker, logging what they throw. */
final class TaskScheduler {

    static void run(String tag, BaseTask task) {
        runSafely(tag, task);
    }

    static void runSafely(String tag, BaseTask task) {
        try {
            task.run();
        } catch (Throwable t) {
            ApptimizeLogger.errorTagged(tag, "Task " + task.getName() + " failed", t);
        }
    }

    static void schedule(final String tag, final BaseTask task) {
        Workers.executor.submit(new Runnable() {
            @Override
            public void run() {
                runSafely(tag, task);
            }
        });
    }
}
