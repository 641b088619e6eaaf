/*
 * Defines a variable value of type "double", passing its name, value, default flag, targeting and
 * rules to VariableValue.
 */
package com.apptimize;

/** A double variable value. */
public class DoubleFlag extends VariableValue {
    /**
     * Shared with DoubleConfigValue as the type tag.
     */
    static final String TYPE = "double";

    public DoubleFlag(String name, Double value, boolean isDefault, Targeting targeting, Rules rules) {
        super(TYPE, name, value, isDefault, targeting, rules);
    }
}
