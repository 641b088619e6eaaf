package com.apptimize;

/**
 * Keeps the dynamic-variable document (Config), saved in a ConfigSource.
 */
class ConfigStore {
    static final String TAG = ConfigStore.class.getSimpleName();
    Config config;

    ConfigStore(ConfigSource storage) {
        storage.register(new ConfigJsonSource(this));
    }
}
