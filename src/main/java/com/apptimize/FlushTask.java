/*
 * Flushes while holding the writer object, the same one EventTracer writes through, and then
 * clears flushScheduled.
 */
package com.apptimize;

/** Flushes the trace file and lets the next write schedule another flush. */
class FlushTask extends BaseTask {
    static final String TAG = FlushTask.class.getSimpleName();
    private final EventTracer tracer;

    FlushTask(EventTracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void run() {
        synchronized (tracer.writer) {
            try {
                tracer.writer.flush();
            } catch (Exception e) {
                ApptimizeLogger.errorTagged(TAG, "Trace flush failed", e);
            }
            // The flag is cleared even when the flush throws, and inside the lock, so a concurrent
            // write sees a consistent flag.
            tracer.flushScheduled = false;
        }
    }
}
