/*
 * Holds the variant groups, which start as an empty immutable map, and registers a
 * LogTagsJsonSource with the given ConfigSource when constructed, so the groups are part of what
 * is saved and restored. Its lifecycle hooks finish at once. getGroups gives an SdkConfig that
 * reads the mappings field on every call, so a replacement map is seen without building a new
 * SdkConfig.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The variant groups (group name to members), saved in a ConfigSource.
 */
class LogTags {
    static final String TAG = LogTags.class.getSimpleName();
    /**
     * The initial map is immutable: putting into it throws UnsupportedOperationException, so it
     * must be replaced rather than filled.
     */
    Map<String, Set<String>> mappings = Collections.emptyMap();
    StateProvider provider;

    LogTags(ConfigSource storage) {
        // The source receives this object in the constructor; provider is still null until
        // register is called.
        storage.register(new LogTagsJsonSource(this));
    }

    Map<String, Set<String>> getVariantGroups() {
        return mappings;
    }

    /** The source of the context the groups are read in (the ExperimentManager's). */
    void register(StateProvider provider) {
        this.provider = provider;
    }

    /** Config-update hook: the groups need nothing before a config is applied. */
    LifecycleListener getSources() {
        return new LifecycleListener() {
            @Override
            public void fetch(ImageBatch batch, BaseTask done) {
                // done runs on the calling thread before fetch returns, so applying the config
                // waits on nothing here.
                done.run();
            }

            @Override
            public void prefetch(ImageBatch batch, BaseTask done) {
                done.run();
            }
        };
    }

    /** The groups targeting is evaluated with, read anew at each evaluation. */
    SdkConfig getGroups() {
        return new SdkConfig() {
            @Override
            Map<String, Set<String>> getValues() {
                return getVariantGroups();
            }
        };
    }
}
