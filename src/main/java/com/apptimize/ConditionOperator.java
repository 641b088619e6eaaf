/*
 * Lists the comparison, membership, logical and attribute-presence operators a condition can use,
 * with INVALID as the fallback for names it does not know.
 */
package com.apptimize;

/** Operator of a targeting condition; toString() is its name on the wire. */
enum ConditionOperator {
    EQUAL, NOT_EQUAL, MATCHES, NOT_MATCHES,
    GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, IS_TRUE,
    MAP_MATCH, IN, NOT_IN, INTERSECTS,
    AND, OR, NOT, UNDEFINED, DEFINED,
    ATTRIBUTE_NULL, ATTRIBUTE_NOT_NULL, ATTRIBUTE_PRESENT, ATTRIBUTE_ABSENT,
    VALID_OPERATOR, INVALID_OPERATOR,
    INVALID;

    /** The operator with this wire name; INVALID when there is none. */
    static ConditionOperator fromString(String name) {
        // Linear scan over all constants. The match is exact and case-sensitive, so "equal" and a
        // null name both give INVALID.
        for (ConditionOperator operator : values()) {
            if (operator.toString().equals(name)) {
                return operator;
            }
        }
        return INVALID;
    }
}
