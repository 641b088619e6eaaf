package com.apptimize;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

class ExperimentPollThread extends Thread
{
    final ThreadStallWatchdog owner;
    private final int intervalMillis;
    private final Handler handler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
    private final BaseTask pollTask = new MainThreadHeartbeat(this);
    private final BaseTask backgroundTask = new BackgroundHeartbeat(this);
    private volatile int lastVersion = 0;
    private volatile int lastRevision = 0;
    private static final String[] STRINGS;
    
    private ExperimentPollThread(final ThreadStallWatchdog owner, final int intervalMillis) {
        this.owner = owner;
        this.intervalMillis = intervalMillis;
    }
    
    @Override
    public void run() {
        if (this.handler == null) {
            return;
        }
        Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[9]);
        while (!this.isInterrupted()) {
            final int oldVersion = this.lastVersion;
            final int oldRevision = this.lastRevision;
            Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[14]);
            this.handler.post(this.pollTask);
            TaskDispatcher.dispatch(this.backgroundTask);
            int remaining = this.intervalMillis;
            int nextWakeup = this.intervalMillis;
            if (EventTracer.current != null && EventTracer.counter > 0) {
                nextWakeup = EventTracer.counter;
            }
            // Sleep out the interval in steps, sampling the stack after each step while tracing is active
            while (remaining > 0 && !this.isInterrupted()) {
                try {
                    Thread.sleep(nextWakeup);
                }
                catch (InterruptedException error) {
                    break;
                }
                if (EventTracer.current != null && EventTracer.counter > 0) {
                    final StackDumpReport sample = ThreadStallWatchdog.captureStackDump(new TraceStackSelector(this));
                    EventTracer.record(sample.header + "" + sample.trace);
                }
                remaining -= nextWakeup;
            }
            if (this.isInterrupted()) {
                break;
            }
            if (Debug.isDebuggerConnected()) {
                break;
            }
            Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[12] + this.lastVersion + STRINGS[7] + oldVersion);
            Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[2] + this.lastRevision + STRINGS[10] + oldRevision);
            // Both values changed since the tasks were posted: poll again
            if (this.lastVersion != oldVersion && this.lastRevision != oldRevision) {
                continue;
            }
            final StackDumpReport report = ThreadStallWatchdog.captureStackDump(new StallStackSelector(this));
            String type;
            if (this.lastRevision == oldRevision) {
                type = STRINGS[6];
            }
            else {
                type = (report.header.contains(STRINGS[0]) ? STRINGS[13] : STRINGS[8]);
            }
            final String payload = report.header + "" + report.trace;
            ThreadStallWatchdog.sdkConfig.getReporter().report(UpdateReason.A, new StallReportTask(this, type, payload));
            Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[1] + type);
            Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[5] + payload);
            Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[3] + report.header);
            Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[11] + report.trace);
            break;
        }
        Logger.debugLocal(ThreadStallWatchdog.tag, STRINGS[4]);
    }
    
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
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
