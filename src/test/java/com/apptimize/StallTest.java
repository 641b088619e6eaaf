/*
 * Exercises ThreadStallWatchdog through ExperimentPollThread. Blocking the Robolectric main thread
 * must produce exactly one error report that contains the blocked stack, and keeping its looper
 * idle must produce none. captureThreadDumps must move the selected threads into its header.
 * reports scans the shadow log for ERROR lines that start with a kind and a colon, and
 * ProcessHubTest reuses it.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StallTest {
    private final WorkQueue reporter = new WorkQueue();

    /** The error lines WorkQueue logged for the reports of one kind. */
    static List<String> reports(String kind) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The colon after the kind keeps prefixes apart: kind A matches "A: ..." but not "AB:
            // ...".
            if (item.type == Log.ERROR && item.msg.startsWith(kind + ": ")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    // The watchdog as setup starts it with no lifecycle tracker (5 s), stopped again by going to
    // the background; then one with a short interval. The test thread is the main thread.
    private ExperimentPollThread startWatchdog() {
        // the watchdogs that other test classes' setups left running would report into this test's log
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ExperimentPollThread) thread.interrupt();
        }
        ThreadStallWatchdog watchdog = new ThreadStallWatchdog(new Environment(reporter, null, null), null);
        watchdog.onAppBackground();
        // A 250 ms interval, so a stall is caught well within the 2 s join below.
        ExperimentPollThread poll = new ExperimentPollThread(watchdog, 250);
        poll.start();
        return poll;
    }

    @Test
    public void blockedMainThreadGivesOneReportWithItsStack() throws Exception {
        ExperimentPollThread poll = startWatchdog();
        poll.join(2000); // the main thread is blocked here: its heartbeat never runs
        // The poll thread ends after reporting, so it must no longer be alive, and exactly one
        // report is allowed.
        assertFalse(poll.isAlive());
        List<String> reports = reports("A");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).contains("blockedMainThreadGivesOneReportWithItsStack"));
    }

    @Test
    public void healthyMainThreadGivesNoReport() throws Exception {
        ExperimentPollThread poll = startWatchdog();
        // Idles the main looper every 5 ms for 800 ms, which is more than three 250 ms intervals,
        // so each heartbeat gets to run.
        for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(poll.isAlive());
        poll.interrupt();
        poll.join(1000);
        Thread.sleep(200); // the stopped 5 s watchdog, too, has ended without a report
        assertTrue(reports("A").isEmpty());
    }

    @Test
    public void dumpHeadsWithTheSelectedThreadsAndKeepsThreadsOfOneNameAndState() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        Thread[] twins = new Thread[2];
        for (int i = 0; i < 2; i++) {
            twins[i] = new Thread(new Runnable() {
                public void run() {
                    try { release.await(); } catch (InterruptedException e) { }
                }
            }, "twin");
            // Each twin is started and waited on until it blocks WAITING on the latch, so both
            // show the same name and state in the dump.
            twins[i].start();
            while (twins[i].getState() != Thread.State.WAITING) Thread.sleep(5);
        }
        try {
            // With no ids selected, the header is empty and the trace holds both twins, so threads
            // of one name and state are not merged.
            StackDumpReport all = ThreadStallWatchdog.captureThreadDumps(Collections.<Long>emptySet());
            assertEquals("", all.header);
            assertEquals(2, all.trace.split("twin WAITING", -1).length - 1);
            // Selecting one twin puts exactly one "twin WAITING" in the header and leaves one in
            // the trace instead of two, so the selected thread moves into the header.
            StackDumpReport one = ThreadStallWatchdog.captureThreadDumps(Collections.singleton(twins[0].getId()));
            assertTrue(one.header.startsWith("twin WAITING"));
            assertEquals(1, one.header.split("twin WAITING", -1).length - 1);
            assertEquals(1, one.trace.split("twin WAITING", -1).length - 1);
        } finally {
            // Releases both twins even if an assert fails, so no waiting threads outlive the test.
            release.countDown();
        }
    }
}
