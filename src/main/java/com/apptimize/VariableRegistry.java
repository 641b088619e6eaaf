/*
 * Keeps a process-wide record of declared variables, grouped by name and guarded by the class
 * lock. Names keep the order of their first registration, and each name's list keeps registration
 * order. Readers get a copy they can iterate without holding the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Every ApptimizeVar the app has declared, by name (a name may be declared more than once). */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    static synchronized void register(ApptimizeVar var) {
        String name = VariableAccessor.getName(var);
        // The first declaration of a name creates its list; for example, registering a, b, a gives
        // {a→[first a, second a], b→[b]}.
        if (!variables.containsKey(name)) {
            variables.put(name, new ArrayList<ApptimizeVar>());
        }
        variables.get(name).add(var);
    }

    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            // Each list is copied as well, so later registrations do not change a map that was
            // already returned.
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
