/*
 * Base for the sources a targeting condition draws its tested value from. Each subclass reads one
 * value out of an EvaluationContext and writes itself as one key-name pair.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Where a targeting condition reads the value it tests, written under its own key of the condition. */
abstract class ConditionValueSource {
    static final String TAG = ConditionValueSource.class.getSimpleName();

    private final String jsonKey;
    final String name;

    ConditionValueSource(String jsonKey, String name) {
        this.jsonKey = jsonKey;
        this.name = name;
    }

    /** The value in this context, or null when it has none. */
    abstract Object getValue(EvaluationContext context);

    void writeJson(JSONObject json) throws JSONException {
        // Writes {jsonKey: name} into the condition's object, replacing anything already under
        // that key.
        json.put(jsonKey, name);
    }

    /** Whether string values are compared as versions rather than as plain text. */
    boolean usesAlternateTemplateLookup(EvaluationContext context) {
        // Plain text by default; a subclass overrides this to switch to version comparison.
        return false;
    }

    void reportMissingValue() {
        ApptimizeLogger.verbose(TAG, "No value for " + getClass().getSimpleName() + " " + name);
    }
}
