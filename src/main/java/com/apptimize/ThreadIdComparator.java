package com.apptimize;

import java.util.Comparator;

final class ThreadIdComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread threadA, Thread threadB) {
        return ThreadRegistry.access$600(threadA).compareTo(ThreadRegistry.access$600(threadB));
    }
}
