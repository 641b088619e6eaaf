/*
 * Orders threads by their ThreadStallWatchdog.describeThread text, and threads whose text is equal
 * by thread id.
 */
package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread threadA, Thread threadB) {
        int order = ThreadStallWatchdog.describeThread(threadA).compareTo(ThreadStallWatchdog.describeThread(threadB));
        return order != 0 ? order : Long.compare(threadA.getId(), threadB.getId());
    }
}
