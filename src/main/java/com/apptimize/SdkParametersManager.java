/*
 * Holds the latest SDK parameters as one immutable map that update swaps in whole and
 * getParameters hands out, and logs the selected variants at verbose level.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK parameters the server sends in the metadata (among them the templates of conditions, by name); logs the
 * variants each evaluation selected.
 */
class SdkParametersManager {
    static final String TAG = SdkParametersManager.class.getSimpleName();
    /**
     * Replaced, never changed in place: a reader sees either the previous map or the complete new
     * one. Empty until the first update.
     */
    private volatile Map<String, Object> parameters = Collections.emptyMap();

    SdkParametersManager(Environment settings, String params) {
    }

    /** Replaces the parameters with those found in new metadata (a map or JSON object; null: none). */
    void update(Object found) {
        Map<String, Object> values = new HashMap<String, Object>();
        if (found instanceof JSONObject) {
            // A JSONObject is first turned into a map by JsonUtil.toMap; anything that is then not
            // a Map, null included, leaves the parameters empty, so update(null) clears every
            // parameter.
            found = JsonUtil.toMap(found);
        }
        if (found instanceof Map) {
            values.putAll((Map<String, Object>) found);
        }
        parameters = Collections.unmodifiableMap(values);
    }

    void record(Map<Long, Long> selected) {
        ApptimizeLogger.verboseTagged(TAG, "Variants selected by test: " + selected);
    }

    Map<String, Object> getParameters() {
        return parameters;
    }
}
