/*
 * A static per-thread depth counter; isReentrant is true whenever the current thread's depth is
 * above zero.
 */
package com.apptimize;

/** Tracks whether the current thread is inside an SDK hook. */
final class HookManager {
    /** Name of the hook trampoline, left out of traces. */
    static final String label = HookManager.class.getName();
    static final ThreadCounter depth = new ThreadCounter();

    static boolean isReentrant() {
        return depth.depth() > 0;
    }
}
