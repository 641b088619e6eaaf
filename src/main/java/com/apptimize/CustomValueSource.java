/*
 * Condition value source that looks the attribute up by name in the context's user attributes.
 */
package com.apptimize;

/** A custom attribute the app set for the user. */
class CustomValueSource extends ConditionValueSource {
    CustomValueSource(String name) {
        super(Condition.key(31), name);
    }

    @Override
    Object getValue(EvaluationContext context) {
        return context.getUserAttributes().get(name);
    }
}
