/*
 * A config value of the method type; getValue returns the stored value cast to String.
 */
package com.apptimize;

/** A code-block config value: the name of the method to run. */
public class TestMethodConfigValue extends ConfigValue {
    TestMethodConfigValue(long id, String value) {
        super(id, TestMethodSpec.TYPE, value);
    }

    public String getValue() {
        return (String) value;
    }
}
