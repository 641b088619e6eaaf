/*
 * Reads the saved document's object under ConfigListener.NAME and builds an ExperimentState from
 * it. Only the stored state comes from the document; the value maps, id map, sets and payload list
 * all start empty. Missing, non-object or unparseable input yields null instead of an exception,
 * so callers must treat null as no saved state.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds the last saved experiment state from a saved document: its state record, with no test values.
 */
final class ExperimentStateFactory {
    static final String TAG = ExperimentStateFactory.class.getSimpleName();

    private ExperimentStateFactory() {
    }

    /** The saved state, or null when the document (ConfigSource.load()) holds none or an unreadable one. */
    static ExperimentState create(Object persisted, Environment settings) {
        // Anything other than a JSONObject, or an object with no object under that name, means
        // nothing was saved.
        JSONObject section = persisted instanceof JSONObject ? ((JSONObject) persisted).optJSONObject(ConfigListener.NAME) : null;
        if (section == null) {
            return null;
        }
        try {
            return new ExperimentState(StoredState.fromJson(section, settings), new HashMap<String, VariableValue>(),
                    new HashMap<String, VariableValue>(), new HashMap<String, Long>(), new HashSet<Long>(),
                    new HashSet<String>(), new ArrayList<SessionPayload>());
        } catch (JSONException e) {
            // Both failure kinds are only logged and fall through to the null return.
            ApptimizeLogger.warningTagged(TAG, "Saved state unreadable", e);
        } catch (InvalidStateException e) {
            ApptimizeLogger.warningTagged(TAG, "Saved state invalid", e);
        }
        return null;
    }
}
