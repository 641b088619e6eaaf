/*
 * Holds the SDK's shared services: reporter, store, tracker and clock. begin() and finish() mark a
 * running section on the calling thread, and begin() throws if that thread is already inside one.
 * finish() ends the section and then runs the tasks queued with addPending.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class Environment {
    private WorkQueue reporter;
    private DataStore store;
    private Tracker tracker;
    private ResultCache clock;
    /**
     * One flag per thread, so a section open on one thread does not block begin() on another.
     */
    private ThreadLocal<Boolean> running = new ThreadLocal<Boolean>(){
        @Override protected Boolean initialValue() {
            return false;
        }};

    private List<BaseTask> pending = new ArrayList<BaseTask>();
    public static int depth = 0;
    private static final String reentryMessage;

    public Environment(WorkQueue reporter, DataStore store, Tracker tracker) {
        this(reporter, store, tracker, null);
    }

    public Environment(WorkQueue reporter, DataStore store, Tracker tracker, ResultCache clock) {
        this.reporter = reporter;
        this.store = store;
        this.tracker = tracker;
        // A null clock is replaced by a new ResultCache, so getClock never returns null.
        this.clock = clock != null ? clock : new ResultCache();
        if (BaseTask.toggle) depth ++;
    }

    public WorkQueue getReporter() {
        return reporter;
    }
    public DataStore getStore() {
        return store;
    }
    public Tracker getTracker() {
        return tracker;
    }
    public ResultCache getClock() {
        return clock;
    }


    public void begin() {
        // A second begin() on the same thread before finish() throws instead of nesting.
        if (running.get()) {
            throw new IllegalStateException(reentryMessage);
        }
        running.set(true);
    }

    public void finish() {
        int currentDepth = depth;
        running.set(false);
        // The queue is copied and cleared before any task runs, so a task that queues another
        // leaves it for the next finish() and the list is not changed while being iterated.
        List<BaseTask> ready = new ArrayList<BaseTask>(pending);
        pending.clear();
        for (BaseTask pend : ready) {
            pend.run();

            if (currentDepth != 0) break;
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    public void addPending(BaseTask pend) {
        pending.add(pend);
    }

    // Encoded string
    static {
        reentryMessage = decode("");
    }

    /**
     * Each char is XORed with one of five keys picked by its index modulo 5, so the pattern
     * repeats every five chars; the result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
