/*
 * Keeps listeners per key and, in start(), registers those under CHANGED with the ConfigSource,
 * then records the owner's checksum as the saved baseline. Every later save path ends in save():
 * the scheduled SaveTask, request() and stop(). save() writes only when the tracker reports this
 * process as primary and the checksum differs from the baseline, and only then moves the baseline
 * forward. start() should run first, because the baseline is set only there.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves a replicated object through its listeners (JsonSources) in a ConfigSource: start() applies what was
 * saved, schedule() and request() save it again, when the object changed and this process keeps the state.
 */
class EventCache {
    static final String TAG = EventCache.class.getSimpleName();
    static final String CHANGED = "changed";
    private final ImageSource owner;
    private final ConfigSource storage;
    private final Environment env;
    private final DelayScheduler saver;
    /**
     * Listeners by key, guarded by this instance's lock; only the list under CHANGED is ever read,
     * by start().
     */
    private final Map<String, List<JsonSource<?>>> listeners = new HashMap<String, List<JsonSource<?>>>();
    private long savedChecksum;

    EventCache(ImageSource owner, ConfigSource storage, Environment env) {
        this.owner = owner;
        this.storage = storage;
        this.env = env;
        // The scheduler's task is a SaveTask, whose run calls save() on this cache.
        this.saver = env.getStore().createScheduler(new SaveTask(this));
    }

    synchronized void addListener(String key, JsonSource<?> listener) {
        if (!listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<JsonSource<?>>());
        }
        listeners.get(key).add(listener);
    }

    void start() {
        List<JsonSource<?>> changed;
        synchronized (this) {
            // The list is copied under the lock, so that registering with storage happens outside
            // it and a concurrent addListener cannot change the list mid-loop.
            changed = listeners.containsKey(CHANGED) ? new ArrayList<JsonSource<?>>(listeners.get(CHANGED))
                    : new ArrayList<JsonSource<?>>();
        }
        for (JsonSource<?> listener : changed) {
            storage.register(listener);
        }
        // The checksum is taken after registering, so the current state counts as already saved
        // and the first save() writes only after a later change.
        savedChecksum = owner.getChecksum();
    }

    /** Stops the pending save, saving now instead. */
    void stop() {
        saver.cancel();
        save();
    }

    void schedule(long delayMs) {
        saver.schedule(delayMs);
    }

    void request(String reason) {
        ApptimizeLogger.verbose(TAG, "Save requested: " + reason);
        // The pending scheduled save is cancelled first, so no delayed run follows this immediate
        // one.
        saver.cancel();
        save();
    }

    synchronized void save() {
        long checksum = owner.getChecksum();
        // Non-primary processes never write, and an unchanged checksum means nothing to save; for
        // example, with a baseline of 42 and a checksum still at 42, storage is not touched.
        if (!env.getTracker().isPrimary() || checksum == savedChecksum) {
            return;
        }
        storage.save();
        // The baseline moves only after storage.save() returns, so a save that throws leaves it as
        // it was and a later call tries again.
        savedChecksum = checksum;
    }

    private static class SaveTask extends BaseTask {
        private final EventCache cache;

        SaveTask(EventCache cache) {
            this.cache = cache;
        }

        @Override
        public void run() {
            cache.save();
        }
    }
}
