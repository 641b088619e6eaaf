/*
 * Holds a list of SessionPayloads inside a Content wrapper and converts it to and from a JSON
 * object with a single "payloads" array.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A group of visual payloads of a payload-list config value. */
public class PayloadGroup {
    final Content content;

    PayloadGroup(List<SessionPayload> payloads) {
        this.content = new Content(payloads);
    }

    static PayloadGroup fromJson(JSONObject json) throws JSONException {
        // getJSONArray throws JSONException when "payloads" is missing or is not an array.
        return new PayloadGroup(SessionPayload.listFromJson(json.getJSONArray("payloads")));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("payloads", SessionPayload.toJsonArray(content.payloads));
    }

    static class Content {
        final List<SessionPayload> payloads;

        Content(List<SessionPayload> payloads) {
            // An unmodifiable view: callers cannot change the list through Content, but changes to
            // the list passed in still show through.
            this.payloads = Collections.unmodifiableList(payloads);
        }
    }
}
