/*
 * An immutable record of the state measurements were taken in. toJson writes it out as one flat
 * JSONObject, with a fixed key for each field.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The state measurements sent to the dashboard were taken in: metadata, user, session, sequence and cause. */
class MeasurementSource {
    private final int metadataId;
    private final String userId;
    private final String customerId;
    private final Map<String, Object> attributes;
    private final int sessionId;
    private final long sequence;
    private final MeasurementKind kind;
    private final int index;

    MeasurementSource(int metadataId, String userId, String customerId, Map<String, Object> attributes,
                      int sessionId, long sequence, MeasurementKind kind, int index) {
        this.metadataId = metadataId;
        this.userId = userId;
        this.customerId = customerId;
        this.attributes = attributes;
        this.sessionId = sessionId;
        this.sequence = sequence;
        this.kind = kind;
        this.index = index;
    }

    JSONObject toJson() throws JSONException {
        // put returns the same object, so the calls chain. A null userId or customerId leaves its
        // key out, because put with null removes the key. kind.name() writes the constant's name,
        // for example "COMMAND", and a null kind throws NullPointerException.
        return new JSONObject().put("metadataId", metadataId).put("userId", userId).put("customerId", customerId)
                .put("attributes", new JSONObject(attributes)).put("sessionId", sessionId).put("sequence", sequence)
                .put("kind", kind.name()).put("index", index);
    }
}
