/*
 * A read-only view of a config payload: a version number, visual payloads and ids.
 */
package com.apptimize;

import java.util.List;

/** A config payload: its version, the visual payloads it may apply and the ids it carries. */
public interface ImageBatch {
    int getVersion();

    List<SessionPayload> getPayloads();

    List<Long> getIds();
}
