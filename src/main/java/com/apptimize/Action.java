package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A bucket range [start, end) of a Rules2 hash and the nodes that users in it get. */
public class Action implements ViewMatcher {
    private final int start;
    private final int end;
    private final List<ViewMatcher> children;

    Action(int start, int end, List<ViewMatcher> children) {
        this.start = start;
        this.end = end;
        this.children = Collections.unmodifiableList(children);
    }

    public static Action fromJson(JSONObject json, TaskDispatcher2 dispatcher) throws JSONException {
        return new Action(json.getInt("start"), json.getInt("end"),
                VariantStore.nodesFromJson(json.optJSONArray("children"), dispatcher));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("start", start).put("end", end).put("children", VariantStore.nodesToJson(children));
    }

    public boolean contains(int bucket) {
        return bucket >= start && bucket < end;
    }

    @Override
    public List<ViewMatcher> getChildren() {
        return children;
    }

    @Override
    public boolean matches(EventFilter filter) {
        return filter.matches(this);
    }
}
