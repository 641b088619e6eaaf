package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class Environment {
    private WorkQueue config;
    private DataStore store;
    private Tracker clock;
    private ResultCache cache;
    private ThreadLocal<Boolean> running = new ThreadLocal<Boolean>(){
        @Override protected Boolean initialValue() {
            return false;
        }};

    private List<BaseTask> pending = new ArrayList<BaseTask>();
    public static int depth = 0;
    private static final String reentryMessage;

    public Environment(WorkQueue config, DataStore store, Tracker clock) {
        this(config, store, clock, null);
    }

    public Environment(WorkQueue config, DataStore store, Tracker clock, ResultCache cache) {
        this.config = config;
        this.store = store;
        this.clock = clock;
        this.cache = cache != null ? cache : new ResultCache();
        if (BaseTask.toggle) depth ++;
    }

    public WorkQueue getConfig() {
        return config;
    }
    public DataStore getStore() {
        return store;
    }
    public Tracker getClock() {
        return clock;
    }
    public ResultCache getCache() {
        return cache;
    }


    public void begin() {
        if (running.get()) {
            throw new IllegalStateException(reentryMessage);
        }
        running.set(true);
    }

    public void finish() {
        int currentDepth = depth;
        running.set(false);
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
