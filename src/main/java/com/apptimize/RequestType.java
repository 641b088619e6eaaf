/*
 * Names the kinds an upload request can have; reordering the constants changes their ordinals.
 */
package com.apptimize;

/** Kind of an UploadRequest; SUSPEND stops the sending of screens until another kind comes. */
enum RequestType {
    STARTUP, SHUTDOWN, CUSTOM_EVENT, ATTRIBUTE_EVENT, RECORD_EVENT, RECORDS, BATCH, SCREENS, SUSPEND
}
