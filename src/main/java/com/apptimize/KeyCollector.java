/*
 * A visitor that lets a Flags node through unless it is a VariableValue whose name is already in
 * the set. add records a name and tells whether it was new, so the first value given for a name
 * wins.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the variable names given a value; lets through no other flag for a name already collected. */
class KeyCollector extends Visitor {
    private final Set<String> keys = new HashSet<String>();

    /** False when the name was collected before. */
    boolean add(String key) {
        return keys.add(key);
    }

    @Override
    public boolean visitFlags(Flags flags) {
        // Flags that are not VariableValue always pass.
        return !(flags instanceof VariableValue && keys.contains(((VariableValue) flags).getName()));
    }
}
