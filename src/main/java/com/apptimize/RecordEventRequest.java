/*
 * Upload request of type RECORD_EVENT, built through create, withKey and withRecord; the key
 * becomes the request name and the EventRecord becomes its payload.
 */
package com.apptimize;

import org.json.JSONException;

/** The user took part in a test: the enrolment record (the payload) under its key (the name). */
final class RecordEventRequest extends UploadRequest<RecordEventRequest, EventRecord> {
    private static final long serialVersionUID = 1L;

    private RecordEventRequest() {
        super(RequestType.RECORD_EVENT);
    }

    /**
     * The constructor is private, so create is the only way to get an instance.
     */
    static RecordEventRequest create() {
        return new RecordEventRequest();
    }

    RecordEventRequest withKey(String key) {
        return withName(key);
    }

    RecordEventRequest withRecord(EventRecord record) {
        payload = record;
        return this;
    }

    @Override
    Object payloadJson() throws JSONException {
        // A request without a record sends a null payload.
        return payload == null ? null : toJson(payload);
    }
}
