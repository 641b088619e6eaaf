/*
 * A variable value tagged "method". getMethodName returns its value cast to String and throws
 * ClassCastException if the value is not a String.
 */
package com.apptimize;

/** A code-block test's value: the name of the method to run. */
public class TestMethodSpec extends VariableValue {
    static final String TYPE = "method";

    public TestMethodSpec(String name, String value, boolean isDefault, Targeting targeting, Rules rules) {
        super(TYPE, name, value, isDefault, targeting, rules);
    }

    public String getMethodName() {
        return (String) getValue();
    }
}
