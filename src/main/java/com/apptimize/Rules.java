/*
 * Holds the conditions found under the rules key of a node's JSON, reusing Targeting's reading and
 * writing.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Targeting's twin under its own key: the rule conditions of a node. */
public class Rules extends Targeting {
    /**
     * A shared instance with an empty, immutable condition list.
     */
    public static final Rules DEFAULT = new Rules(Collections.<Condition>emptyList());

    Rules(List<Condition> conditions) {
        super("rules", conditions);
    }

    public static Rules fromJson(JSONObject parent, Environment dispatcher) throws JSONException {
        return new Rules(read(parent, "rules", dispatcher));
    }
}
