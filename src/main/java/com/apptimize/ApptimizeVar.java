/*
 * Declares a typed dynamic variable with a default; creating one registers it, and reading it asks
 * Apptimize for the configured value.
 */
package com.apptimize;

/**
 * A dynamic variable the app declares: its name, default value, type and (for a list or map) element type.
 * Read through VariableAccessor. Each one is known to VariableRegistry.
 */
public class ApptimizeVar<T> {
    final String name;
    final T defaultValue;
    final String type;
    final String elementType;

    /**
     * The fields are assigned before register(this), so the object the registry receives already
     * holds its name, default and types.
     */
    ApptimizeVar(String name, T defaultValue, String type, String elementType) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
        this.elementType = elementType;
        VariableRegistry.register(this);
    }

    /** The value the config gives this variable, else its default. */
    public T value() {
        return Apptimize.value(this);
    }

    /**
     * The factories pass no element type, which applies only to lists and maps.
     */
    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, defaultValue, StringFlag.TYPE, null);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, defaultValue, IntegerFlag.TYPE, null);
    }
}
