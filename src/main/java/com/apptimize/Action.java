/*
 * A bucket range of a RulesNode hash together with the child nodes for users whose bucket falls in
 * it. fromJson builds it, and toJson writes it back by copying the JSON it came from. contains
 * checks membership with start inclusive and end exclusive.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A bucket range [start, end) of a RulesNode hash and the nodes that users in it get; kept as the JSON it was read from. */
public class Action extends GroupNode {
    private final int start;
    private final int end;
    private final JSONObject json;

    Action(int start, int end, List<ViewMatcher> children, JSONObject json) {
        super(children);
        this.start = start;
        this.end = end;
        this.json = json;
    }

    public static Action fromJson(JSONObject json, Environment dispatcher) throws JSONException {
        return new Action(json.getInt("start"), json.getInt("end"),
                VariantStore.nodesFromJson(json.optJSONArray("children"), dispatcher), json);
    }

    /** The JSON read, with the seed part RulesNode read from the same object (both sit under one key). */
    public JSONObject toJson() throws JSONException {
        // Reparsing the string yields a separate object, so callers can change the result without
        // touching the stored JSON.
        return new JSONObject(json.toString());
    }

    public boolean contains(int bucket) {
        // With start 0 and end 50, bucket 49 is inside and 50 is not, so adjacent ranges 0–50 and
        // 50–100 never share a bucket.
        return bucket >= start && bucket < end;
    }

    @Override
    public boolean matches(EventFilter filter) {
        return filter.matches(this);
    }
}
