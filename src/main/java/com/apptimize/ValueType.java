/*
 * The operand shapes that condition operators are declared to take.
 */
package com.apptimize;

/** The kind of operand a condition operator takes (see Condition's operator table). */
enum ValueType {
    VALUE, LIST, SET, MAP, COMPOUND, ATTRIBUTE, NONE
}
