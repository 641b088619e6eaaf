/*
 * VariableValue that also records the type name of its elements; everything else, including
 * targeting and rules, goes to the base class.
 */
package com.apptimize;

/** A list or map variable's value; it also names the type of its elements. */
public class ContainerVariableValue extends VariableValue {
    private final String elementType;

    ContainerVariableValue(String type, String name, Object value, boolean isDefault, String elementType,
                           Targeting targeting, Rules rules) {
        super(type, name, value, isDefault, targeting, rules);
        this.elementType = elementType;
    }

    public String getElementType() {
        return elementType;
    }
}
