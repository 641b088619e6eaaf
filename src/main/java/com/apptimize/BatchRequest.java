/*
 * Builds upload requests of type BATCH whose Integer payload is the metadata version.
 */
package com.apptimize;

/** New metadata was processed: its version (the payload; -1 when processing was forced) and the enrolments. */
final class BatchRequest extends UploadRequest<BatchRequest, Integer> {
    private static final long serialVersionUID = 1L;

    private BatchRequest() {
        super(RequestType.BATCH);
    }

    static BatchRequest create() {
        return new BatchRequest();
    }

    /**
     * Sets the payload and returns this same request, which allows create().withVersion(7) in one
     * expression.
     */
    BatchRequest withVersion(int version) {
        payload = version;
        return this;
    }
}
