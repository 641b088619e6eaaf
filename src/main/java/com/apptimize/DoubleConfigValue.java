/*
 * Wraps a Double config value tagged with DoubleFlag's type; getValue casts it back.
 */
package com.apptimize;

/** A double config value. */
public class DoubleConfigValue extends ConfigValue {
    DoubleConfigValue(long id, Double value) {
        super(id, DoubleFlag.TYPE, value);
    }

    public Double getValue() {
        return (Double) value;
    }
}
