package com.apptimize;

/**
 * A saved document of named sections (one per JsonSource name) and the SDK's table beside it.
 */
public interface ConfigSource {
    Config getConfig();

    /** The saved document (a JSONObject of sections by name); null when nothing is saved. */
    Object load();

    /** Keeps the source, to be saved with the others, and applies its saved section now. */
    void register(JsonSource<?> source);

    /** Saves the sections of all registered sources. */
    void save();

    ConfigTable getTable();
}
