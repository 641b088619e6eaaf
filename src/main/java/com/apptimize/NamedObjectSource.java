/*
 * Condition value source that resolves a name against the context's variant groups and falls back
 * to the stored events.
 */
package com.apptimize;

import java.util.Set;

/** A structured object: the user's variant group of that name (a set), else the stored events (a list of maps). */
class NamedObjectSource extends ConditionValueSource {
    NamedObjectSource(String name) {
        super(Condition.key(25), name);
    }

    @Override
    Object getValue(EvaluationContext context) {
        Set<String> group = context.getVariantGroups().get(name);
        // When no group has the name, the stored events are returned, whatever the name is.
        return group != null ? group : context.getStoredEvents();
    }
}
