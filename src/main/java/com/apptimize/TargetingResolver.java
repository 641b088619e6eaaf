/*
 * Keeps a map from condition keys to boolean results. resolve rebuilds it from scratch for one
 * targeting and context, getResult returns a copy, and getFlags returns the live map. All three
 * lock on this object.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Targeting results of the store's templated conditions, by the key (URL) each one resolves to in a context:
 * resolve keeps the results the context holds for the keys its targeting needs now.
 */
class TargetingResolver {
    static final String TAG = TargetingResolver.class.getSimpleName();

    private Map<String, Boolean> flags = new HashMap<String, Boolean>();

    synchronized void resolve(Targeting targeting, EvaluationContext context) {
        Map<String, Boolean> resolved = new HashMap<String, Boolean>();
        for (Condition condition : targeting.getConditions()) {
            try {
                for (String key : condition.getKeys(context)) {
                    // A key the context has no flag for is still stored, mapped to null.
                    resolved.put(key, context.getFlags().get(key));
                }
            } catch (Exception e) {
                // a condition whose template is missing has no key; it stays unknown
                ApptimizeLogger.warning(TAG, "No key for a targeting condition", e);
            }
        }
        // Keys from an earlier resolve are dropped. For example, if keys u1 and u2 are needed and
        // the context flags are {u1: true}, the result is {u1: true, u2: null}.
        flags = resolved;
    }

    synchronized Map<String, Boolean> getResult() {
        return new HashMap<String, Boolean>(flags);
    }

    synchronized Map<String, Boolean> getFlags() {
        return flags;
    }
}
