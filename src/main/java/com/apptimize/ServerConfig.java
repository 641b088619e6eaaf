/*
 * Fixes the server addresses and timeouts once at construction and exposes them through read-only
 * getters.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where the SDK's servers are and how long to wait for them, as the SDK's Properties give them at setup
 * (the config metadata URLs, the results upload URL, the connect and read timeouts).
 */
class ServerConfig {
    static final String TAG = ServerConfig.class.getSimpleName();
    /**
     * Used for any timeout passed as null; a timeout of 0 is kept as given.
     */
    static final long DEFAULT_TIMEOUT = 15000;

    private final List<String> metadataUrls;
    private final String uploadUrl;
    private final long connectTimeout;
    private final long readTimeout;

    /** metadataUrls: tried for the metadata (null ones are left out); a null timeout takes the default. */
    ServerConfig(List<String> metadataUrls, String uploadUrl, Long connectTimeout, Long readTimeout) {
        // Nulls are dropped and order is kept, e.g. [a, null, b] gives [a, b]. The metadataUrls
        // list itself must not be null, since it is iterated.
        List<String> urls = new ArrayList<String>();
        for (String url : metadataUrls) {
            if (url != null) {
                urls.add(url);
            }
        }
        // The copy keeps later changes to the caller's list out, and the wrapper stops callers of
        // getMetadataUrls from changing it.
        this.metadataUrls = Collections.unmodifiableList(urls);
        this.uploadUrl = uploadUrl;
        this.connectTimeout = connectTimeout != null ? connectTimeout : DEFAULT_TIMEOUT;
        this.readTimeout = readTimeout != null ? readTimeout : DEFAULT_TIMEOUT;
    }

    List<String> getMetadataUrls() {
        return metadataUrls;
    }

    String getUploadUrl() {
        return uploadUrl;
    }

    long getConnectTimeout() {
        return connectTimeout;
    }

    long getReadTimeout() {
        return readTimeout;
    }
}
