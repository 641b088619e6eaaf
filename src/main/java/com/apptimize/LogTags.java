package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The variant groups (group name to members), saved in a ConfigSource.
 */
class LogTags {
    static final String TAG = LogTags.class.getSimpleName();
    Map<String, Set<String>> mappings = Collections.emptyMap();

    LogTags(ConfigSource storage) {
        storage.register(new LogTagsJsonSource(this));
    }

    Map<String, Set<String>> getVariantGroups() {
        return mappings;
    }
}
