/*
 * A VariableValue under the "integer" type tag, which IntegerConfigValue shares; the other
 * arguments go to the superclass unchanged.
 */
package com.apptimize;

/** An integer variable value. */
public class IntegerFlag extends VariableValue {
    static final String TYPE = "integer";

    public IntegerFlag(String name, Integer value, boolean isDefault, Targeting targeting, Rules rules) {
        super(TYPE, name, value, isDefault, targeting, rules);
    }
}
