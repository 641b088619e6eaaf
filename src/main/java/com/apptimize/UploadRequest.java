/*
 * Holds one upload entry while it is built and renders it as JSON. A sender fills in the timing
 * and identity with setters and chains the with* calls. Each with* call returns the subtype B, so
 * a chain keeps access to its subtype's own methods. A subclass sets payload and may override
 * payloadJson. toJson then puts every field into one object and leaves out any key whose value is
 * null. Maps, sets and lists are copied on the way in, so later changes by the caller do not reach
 * the entry.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the results upload: its kind, when it was made (wall clock, time since boot and their offset), the
 * identity of the sender and what its kind carries. B is the kind's own type (for the with* calls), P the type of
 * the value only that kind carries. Serializable: a request may be handed to the process that keeps the database.
 */
abstract class UploadRequest<B extends UploadRequest<B, P>, P> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RequestType type;
    private long epochTime;
    private long elapsedTime;
    private long elapsedOffset;
    /**
     * Declared as HashMap, which is Serializable, and filled with a fresh copy by setIdentity.
     */
    private HashMap<String, Object> identity;
    private String name;
    private HashMap<String, Object> attributes;
    private HashSet<Long> recordIds;
    private ArrayList<EventRecord> records;
    /**
     * Set by subclasses; only a kind that carries a value fills it, and payloadJson decides how it
     * is written.
     */
    P payload;

    UploadRequest(RequestType type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    RequestType getType() {
        return type;
    }

    long getEpochTime() {
        return epochTime;
    }

    void setEpochTime(long epochTime) {
        this.epochTime = epochTime;
    }

    long getElapsedTime() {
        return elapsedTime;
    }

    void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    void setElapsedOffset(long elapsedOffset) {
        this.elapsedOffset = elapsedOffset;
    }

    void setIdentity(Map<String, Object> identity) {
        // The map is copied, so the argument must not be null, and later changes to the caller's
        // map do not show in the entry.
        this.identity = new HashMap<String, Object>(identity);
    }

    B withName(String name) {
        this.name = name;
        return self();
    }

    B withAttributes(Map<String, Object> attributes) {
        // Null is accepted here and leaves the attributes out of the JSON.
        this.attributes = attributes == null ? null : new HashMap<String, Object>(attributes);
        return self();
    }

    B withRecordIds(Set<Long> recordIds) {
        // Unlike withAttributes, null is not accepted here, because the HashSet copy constructor
        // needs a collection.
        this.recordIds = new HashSet<Long>(recordIds);
        return self();
    }

    B withRecords(List<EventRecord> records) {
        this.records = new ArrayList<EventRecord>(records);
        return self();
    }

    /** The JSON form of the payload; null when the kind carries none. */
    Object payloadJson() throws JSONException {
        // Returns the payload unchanged; a subclass whose payload is not already a JSON value
        // overrides this to convert it.
        return payload;
    }

    /**
     * Only a record's test id, variant id and cycle go into the upload.
     */
    static JSONObject toJson(EventRecord record) throws JSONException {
        return new JSONObject().put("testId", record.getTestId()).put("variantId", record.getVariantId())
                .put("cycle", record.getCycle());
    }

    /** The entry as it is stored and uploaded. */
    JSONObject toJson() throws JSONException {
        // Stays null when no records were set, so the key is omitted; an empty list gives an empty
        // array instead.
        JSONArray recordsJson = null;
        if (records != null) {
            recordsJson = new JSONArray();
            for (EventRecord record : records) {
                recordsJson.put(toJson(record));
            }
        }
        // org.json drops a key whose value is null, so an unset name, identity, attributes, record
        // ids or payload does not appear at all; the three time fields are always written, as 0 if
        // they were never set.
        return new JSONObject().put("type", type.name()).put("epochTime", epochTime).put("elapsedTime", elapsedTime)
                .put("elapsedOffset", elapsedOffset).put("identity", identity == null ? null : JsonUtil.toJsonObject(identity)).put("name", name)
                .put("attributes", attributes == null ? null : JsonUtil.toJsonObject(attributes))
                .put("recordIds", recordIds == null ? null : new JSONArray(recordIds)).put("records", recordsJson)
                .put("payload", payloadJson());
    }
}
