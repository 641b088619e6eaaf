/*
 * A config value of the string type; getValue casts the stored value back to String.
 */
package com.apptimize;

/** A string config value. */
public class StringConfigValue extends ConfigValue {
    StringConfigValue(long id, String value) {
        super(id, StringFlag.TYPE, value);
    }

    public String getValue() {
        return (String) value;
    }
}
