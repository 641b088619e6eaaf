/*
 * Immutable triple of a variable's name, its ConfigValue and opaque result details.
 */
package com.apptimize;

/** A named config value with the details its result carries. */
public class ConfigVariable {
    final String name;
    final ConfigValue value;
    final Object details;

    ConfigVariable(String name, ConfigValue value, Object details) {
        this.name = name;
        this.value = value;
        this.details = details;
    }
}
