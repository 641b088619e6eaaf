/*
 * Flag variant that carries one SessionPayload. collectStyles adds it to the gathered styles, and
 * toJson writes it under type "payload" before addConditions appends the targeting and rules.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** An instant-update visual payload. */
public class PayloadFlag extends Flags {
    static final String TYPE = "payload";

    private final SessionPayload payload;

    public PayloadFlag(SessionPayload payload, Targeting targeting, Rules rules) {
        super(targeting, rules);
        this.payload = payload;
    }

    @Override
    void collectStyles(List styles) {
        styles.add(payload);
    }

    @Override
    public JSONObject toJson() {
        try {
            return addConditions(new JSONObject().put("type", TYPE).put("payload", payload.toJson()));
        } catch (JSONException e) {
            // Rethrown unchecked, so toJson needs no throws clause.
            throw new IllegalArgumentException(e);
        }
    }
}
