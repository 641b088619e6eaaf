/*
 * Upload request of type CUSTOM_EVENT, built with create and withProperties; only the properties'
 * key is sent as its payload, or null when none were set.
 */
package com.apptimize;

/** A tracked event: its name, its kind (the payload) and the attributes it carries. */
final class CustomEventRequest extends UploadRequest<CustomEventRequest, EventProperties> {
    private static final long serialVersionUID = 1L;

    private CustomEventRequest() {
        super(RequestType.CUSTOM_EVENT);
    }

    static CustomEventRequest create() {
        return new CustomEventRequest();
    }

    CustomEventRequest withProperties(EventProperties properties) {
        // Replaces any earlier properties and returns this, so calls can be chained.
        payload = properties;
        return this;
    }

    @Override
    Object payloadJson() {
        return payload == null ? null : payload.getKey();
    }
}
