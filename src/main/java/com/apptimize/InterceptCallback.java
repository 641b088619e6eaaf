/*
 * Records, through found, a located value in an AtomicReference shared with its creator, so the
 * creator reads it after the call; each found replaces the value set before.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Keeps the SDK parameters a RequestInterceptor's CaptureHandler found. */
class InterceptCallback {
    static final String TAG = InterceptCallback.class.getSimpleName();
    final RequestInterceptor interceptor;
    private final AtomicReference<Object> parameters;

    InterceptCallback(RequestInterceptor interceptor, AtomicReference<Object> parameters) {
        this.interceptor = interceptor;
        this.parameters = parameters;
    }

    void found(Object value) {
        parameters.set(value);
    }
}
