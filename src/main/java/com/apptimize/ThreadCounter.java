package com.apptimize;

/**
 * Keeps a separate CallDepth per thread, created through CounterInitializer. increment and
 * decrement change only the calling thread's value, so they must be paired on the same thread.
 */
public class ThreadCounter {
    private ThreadLocal<CallDepth> threadDepth = new CounterInitializer(this);

    public void increment() {
        CallDepth depth = threadDepth.get();
        depth.value = depth.value + 1;
    }

    public void decrement() {
        CallDepth depth = threadDepth.get();
        depth.value = depth.value - 1;
    }

    public int depth()
    {
        return threadDepth.get().value;
    }
}
