/*
 * A ConfigValue tagged with IntegerFlag.TYPE; getValue casts the stored value back to Integer.
 */
package com.apptimize;

/** An integer config value. */
public class IntegerConfigValue extends ConfigValue {
    IntegerConfigValue(long id, Integer value) {
        super(id, IntegerFlag.TYPE, value);
    }

    public Integer getValue() {
        return (Integer) value;
    }
}
