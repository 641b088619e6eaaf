/*
 * Holds the current dynamic-variable Config in a field and lists its entries as simple
 * name-to-value maps. Registering its own ConfigJsonSource with the storage ties the loading and
 * saving of that field to the shared source.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Keeps the dynamic-variable document (Config), saved in a ConfigSource.
 */
class ConfigStore {
    static final String TAG = ConfigStore.class.getSimpleName();
    // An empty document until one is loaded, so that a save always has one to write.
    Config config = new Config(new ConfigEntryList(new ArrayList<ConfigEntry>()));

    ConfigStore(ConfigSource storage) {
        storage.register(new ConfigJsonSource(this));
    }

    /** The document's entries, each a one-entry map (name to value); none before a document is loaded. */
    List<Map<String, Object>> getStoredEvents() {
        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        // Read once, so one call sees a single document even if the field is swapped meanwhile.
        Config current = config;
        if (current != null) {
            for (ConfigEntry entry : current.getRoot().getEntries()) {
                // Takes the raw stored value rather than the ConfigValue, so the id and type are
                // dropped.
                events.add(Collections.<String, Object>singletonMap(entry.getName(), entry.getValue().value));
            }
        }
        return events;
    }
}
