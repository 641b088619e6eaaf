/*
 * A task built per load generation: it removes that generation's callback list from the cache and
 * runs each callback on the current thread, in list order.
 */
package com.apptimize;

import java.util.List;

/** All images of a load are in: runs (once) the callbacks waiting on that load. */
class GenerationTask extends BaseTask {
    private final ImageCache cache;
    private final int generation;

    GenerationTask(ImageCache cache, int generation) {
        this.cache = cache;
        this.generation = generation;
    }

    @Override
    public void run() {
        // Removing instead of reading means a second run for the same generation finds nothing, so
        // the callbacks never run twice.
        List<BaseTask> callbacks = cache.callbacks.remove(generation);
        if (callbacks != null) {
            for (BaseTask callback : callbacks) {
                callback.run();
            }
        }
    }
}
