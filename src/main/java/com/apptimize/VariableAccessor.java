/*
 * Gives other classes in the package read access to an ApptimizeVar's name, type, element type and
 * default value, through static calls that read its fields directly.
 */
package com.apptimize;

/** Reads an ApptimizeVar's declaration. */
final class VariableAccessor {
    static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    /** The default value. */
    static Object getValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static String getElementType(ApptimizeVar<?> var) {
        return var.elementType;
    }
}
