/*
 * Builds upload requests of type ATTRIBUTE_EVENT; because the constructor is private, create() is
 * the only way to make one.
 */
package com.apptimize;

/** A named change of attributes. */
final class AttributeEventRequest extends UploadRequest<AttributeEventRequest, Void> {
    private static final long serialVersionUID = 1L;

    private AttributeEventRequest() {
        super(RequestType.ATTRIBUTE_EVENT);
    }

    static AttributeEventRequest create() {
        return new AttributeEventRequest();
    }
}
