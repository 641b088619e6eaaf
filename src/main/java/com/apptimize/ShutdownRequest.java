/*
 * Builds the upload request of type SHUTDOWN. The constructor is private, so create is the only
 * way to obtain one.
 */
package com.apptimize;

/** Marks the session end in the upload. */
final class ShutdownRequest extends UploadRequest<ShutdownRequest, Void> {
    private static final long serialVersionUID = 1L;

    private ShutdownRequest() {
        super(RequestType.SHUTDOWN);
    }

    static ShutdownRequest create() {
        return new ShutdownRequest();
    }
}
