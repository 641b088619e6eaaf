/*
 * Upload request of type RECORDS with no payload; create builds it and withIdentity attaches the
 * identity map through the base class.
 */
package com.apptimize;

import java.util.Map;

/** The tests the user is enrolled in now, with their records and the identity they are enrolled under. */
final class RecordsRequest extends UploadRequest<RecordsRequest, Void> {
    private static final long serialVersionUID = 1L;

    private RecordsRequest() {
        super(RequestType.RECORDS);
    }

    static RecordsRequest create() {
        return new RecordsRequest();
    }

    RecordsRequest withIdentity(Map<String, Object> identity) {
        setIdentity(identity);
        return this;
    }
}
