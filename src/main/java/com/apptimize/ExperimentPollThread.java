/*
 * Watches two paths for stalls, the main looper and tasks run through TaskScheduler. Each round it
 * snapshots two beat counters, posts a heartbeat task to each path, sleeps for the interval, and
 * then checks whether both counters moved. If both moved it starts another round. If either did
 * not, it captures thread dumps, classifies the stall, hands one StallReportTask to the configured
 * reporter and ends. An interrupt or an attached debugger ends it without a report.
 */
package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

class ExperimentPollThread extends Thread
{
    final ThreadStallWatchdog owner;
    private final int intervalMillis;
    /**
     * Null when there is no main looper; run then returns at once, before any log line or
     * heartbeat.
     */
    private final Handler handler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    private final BaseTask mainHeartbeat = new MainThreadHeartbeat(this);
    private final BaseTask workerHeartbeat = new BackgroundHeartbeat(this);
    /**
     * Volatile so writes from other threads are seen by the polling loop, which only compares
     * values before and after a round, never absolute counts.
     */
    volatile int mainBeats = 0;
    volatile int workerBeats = 0;
    volatile long workerThreadId;
    private static final String[] STRINGS;
    
    /**
     * intervalMillis is both the length of a round and the default sleep step; zero or a negative
     * value skips the sleep entirely, so the counters are compared right after the tasks are
     * posted.
     */
    ExperimentPollThread(final ThreadStallWatchdog owner, final int intervalMillis) {
        this.owner = owner;
        this.intervalMillis = intervalMillis;
    }
    
    @Override
    public void run() {
        if (this.handler == null) {
            return;
        }
        ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[9]);
        while (!this.isInterrupted()) {
            final int mainBeatsBefore = this.mainBeats;
            final int workerBeatsBefore = this.workerBeats;
            ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[14]);
            this.handler.post(this.mainHeartbeat);
            TaskScheduler.schedule(ThreadStallWatchdog.tag, this.workerHeartbeat);
            int remaining = this.intervalMillis;
            int nextWakeup = this.intervalMillis;
            // While tracing is active the step shrinks to EventTracer.counter: an interval of 5000
            // with a counter of 1000 gives five sleeps of 1000 ms, each followed by a stack
            // sample.
            if (EventTracer.current != null && EventTracer.counter > 0) {
                nextWakeup = EventTracer.counter;
            }
            // Sleep out the interval in steps, sampling the stack after each step while tracing is active
            while (remaining > 0 && !this.isInterrupted()) {
                try {
                    Thread.sleep(nextWakeup);
                }
                catch (InterruptedException error) {
                    interrupt(); // keep the stop request: a stop is no stall
                    break;
                }
                if (EventTracer.current != null && EventTracer.counter > 0) {
                    final StackDumpReport sample = ThreadStallWatchdog.captureThreadDumps(new TraceStackSelector(this));
                    EventTracer.logMessage(sample.header + "" + sample.trace);
                }
                // The total can pass the interval when the step does not divide it: an interval of
                // 5000 with steps of 3000 sleeps twice, for 6000 ms in all.
                remaining -= nextWakeup;
            }
            if (this.isInterrupted()) {
                break;
            }
            // Ends the thread without comparing counters, since a debugger can hold threads at
            // breakpoints past any interval.
            if (Debug.isDebuggerConnected()) {
                break;
            }
            ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[12] + this.mainBeats + STRINGS[7] + mainBeatsBefore);
            ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[2] + this.workerBeats + STRINGS[10] + workerBeatsBefore);
            // Both values changed since the tasks were posted: poll again
            if (this.mainBeats != mainBeatsBefore && this.workerBeats != workerBeatsBefore) {
                continue;
            }
            final StackDumpReport report = ThreadStallWatchdog.captureThreadDumps(new StallStackSelector(this));
            String type;
            // An unchanged worker counter decides the type even when the main counter is also
            // unchanged; only a main-only stall is split further, by whether the dump header
            // contains a given entry.
            if (this.workerBeats == workerBeatsBefore) {
                type = STRINGS[6];
            }
            else {
                type = (report.header.contains(STRINGS[0]) ? STRINGS[13] : STRINGS[8]);
            }
            final String payload = report.header + "" + report.trace;
            // This is the only report site, and the break after the logs ends the thread, so one
            // run reports at most one stall.
            ThreadStallWatchdog.sdkConfig.getReporter().report(UpdateReason.A, new StallReportTask(this, type, payload));
            ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[1] + type);
            ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[5] + payload);
            ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[3] + report.header);
            ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[11] + report.trace);
            break;
        }
        ApptimizeLogger.debugLocal(ThreadStallWatchdog.tag, STRINGS[4]);
    }
    
    /**
     * XORs each character with one of five masks chosen by its position modulo 5 and returns the
     * interned result; the early return keeps the do-while from touching index 0 of an empty
     * array.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int index = 0;
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 34;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
    
    static {
        STRINGS = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }
}
