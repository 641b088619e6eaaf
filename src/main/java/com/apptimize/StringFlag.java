/*
 * A variable value tagged with TYPE "string"; every other argument passes unchanged to
 * VariableValue.
 */
package com.apptimize;

/** A string variable value. */
public class StringFlag extends VariableValue {
    static final String TYPE = "string";

    public StringFlag(String name, String value, boolean isDefault, Targeting targeting, Rules rules) {
        super(TYPE, name, value, isDefault, targeting, rules);
    }
}
