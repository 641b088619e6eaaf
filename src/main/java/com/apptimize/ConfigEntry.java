/*
 * Immutable name-value pair, the unit of a Config's entry list; both fields are set once in the
 * constructor.
 */
package com.apptimize;

/** A named value of a Config. */
public class ConfigEntry {
    private final String name;
    private final ConfigValue value;

    ConfigEntry(String name, ConfigValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ConfigValue getValue() {
        return value;
    }
}
