/*
 * Builds the upload request of type STARTUP. The constructor is private, so create is the only way
 * to obtain one.
 */
package com.apptimize;

/** Marks the session start in the upload. */
final class StartupRequest extends UploadRequest<StartupRequest, Void> {
    private static final long serialVersionUID = 1L;

    private StartupRequest() {
        super(RequestType.STARTUP);
    }

    static StartupRequest create() {
        return new StartupRequest();
    }
}
