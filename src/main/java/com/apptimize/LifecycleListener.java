/*
 * Two hooks, each given an ImageBatch and a completion task; a hook with nothing to do runs done
 * at once, as LogTags does.
 */
package com.apptimize;

/**
 * Hook run before a config is applied (fetch) or when an older one is applied again (prefetch, from cache only);
 * each runs done once, when it is ready.
 */
interface LifecycleListener {
    void fetch(ImageBatch batch, BaseTask done);

    void prefetch(ImageBatch batch, BaseTask done);
}
