/*
 * An immutable record of stored experiment state that round-trips through JSON: toJson writes
 * every field, and fromJson rebuilds one and rejects data without metadata. The with methods
 * return changed copies that keep every other field, so an update never alters a shared instance.
 * Participant ids are copied on the way in and on the way out, so neither the caller's set nor a
 * returned set can change this record.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored experiment state: the metadata applied to the user, the user and process it was made for, the tests
 * the user was put in by hand, when it was made, and whether it is applied (false: kept while a preview runs).
 */
class StoredState {
    static final String TAG = StoredState.class.getSimpleName();
    private final String appId;
    private final String eventName;
    private final String userId;
    private final String identity;
    private final ImageBatch payload;
    private final Set<Long> participantIds;
    private final long stamp;
    private final boolean active;

    StoredState(String appId, String eventName, String userId, String identity, ImageBatch payload,
            Set<Long> participantIds, long stamp, boolean active) {
        this.appId = appId;
        this.eventName = eventName;
        this.userId = userId;
        this.identity = identity;
        this.payload = payload;
        // participantIds must not be null. The copy is wrapped so the field itself can't be
        // changed.
        this.participantIds = Collections.unmodifiableSet(new HashSet<Long>(participantIds));
        this.stamp = stamp;
        this.active = active;
    }

    ImageBatch getPayload() {
        return payload;
    }

    String getEventName() {
        return eventName;
    }

    String getUserId() {
        return userId;
    }

    String getIdentity() {
        return identity;
    }

    /** A copy the caller may change (ExperimentManager enrols and unenrols in it, then stores it anew). */
    Set<Long> getParticipantIds() {
        return new HashSet<Long>(participantIds);
    }

    boolean isActive() {
        return active;
    }

    StoredState withParticipantIds(Set<Long> ids) {
        return new StoredState(appId, eventName, userId, identity, payload, ids, stamp, active);
    }

    StoredState withIdentity(String newIdentity) {
        return new StoredState(appId, eventName, userId, newIdentity, payload, participantIds, stamp, active);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // With org.json, putting a null value removes the key, so a null appId, userId or identity
        // is left out and optString later reads it back as null.
        json.put("appId", appId);
        json.put("eventName", eventName);
        json.put("userId", userId);
        json.put("identity", identity);
        // payload must be a VariantStore here, or the cast throws ClassCastException.
        json.put("payload", ((VariantStore) payload).toJson());
        // Sorting through a TreeSet keeps the output order stable: ids {9, 2, 5} are written as
        // [2, 5, 9].
        json.put("participantIds", new JSONArray(new TreeSet<Long>(participantIds)));
        json.put("stamp", stamp);
        json.put("active", active);
        return json;
    }

    static StoredState fromJson(JSONObject json, Environment settings) throws JSONException, InvalidStateException {
        // A missing or non-object payload raises InvalidStateException. A missing participantIds,
        // eventName, stamp or active throws JSONException from its getter.
        JSONObject store = json.optJSONObject("payload");
        if (store == null) {
            throw new InvalidStateException("State without metadata");
        }
        JSONArray ids = json.getJSONArray("participantIds");
        Set<Long> participantIds = new HashSet<Long>();
        for (int i = 0; i < ids.length(); i++) {
            participantIds.add(ids.getLong(i));
        }
        return new StoredState(optString(json, "appId"), json.getString("eventName"), optString(json, "userId"),
                optString(json, "identity"), VariantStore.fromJson(store, settings),
                participantIds, json.getLong("stamp"), json.getBoolean("active"));
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for JSON null, and either case yields null.
        return json.isNull(key) ? null : json.getString(key);
    }
}
