/*
 * ThreadLocal whose initialValue runs on a thread's first get, giving that thread a fresh
 * CallDepth.
 */
package com.apptimize;

/** Gives each thread of a ThreadCounter its own depth, starting at 0. */
class CounterInitializer extends ThreadLocal<CallDepth> {
    final ThreadCounter counter;

    CounterInitializer(ThreadCounter counter) {
        this.counter = counter;
    }

    @Override
    protected CallDepth initialValue() {
        return new CallDepth();
    }
}
