/*
 * Holds a payload with two groups of conditions and converts them to and from JSON. fromJson reads
 * the condition lists stored under "any" and "all" and requires a payload object. toJson writes
 * the payload and lets each group add its own key.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A payload applied when any of its conditions, or all of its others, hold. */
public class VariantRule {
    private final Targeting any;
    private final Targeting all;
    private final SessionPayload payload;

    VariantRule(Targeting any, Targeting all, SessionPayload payload) {
        this.any = any;
        this.all = all;
        this.payload = payload;
    }

    static VariantRule fromJson(JSONObject json, Environment dispatcher) throws JSONException {
        return new VariantRule(new Targeting("any", Targeting.read(json, "any", dispatcher)),
                new Targeting("all", Targeting.read(json, "all", dispatcher)),
                SessionPayload.fromJson(json.getJSONObject("payload")));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("payload", payload.toJson());
        any.addToJson(json);
        all.addToJson(json);
        return json;
    }

    public List<Condition> getAnyConditions() {
        return any.getConditions();
    }

    public List<Condition> getAllConditions() {
        return all.getConditions();
    }

    public SessionPayload getPayload() {
        return payload;
    }
}
