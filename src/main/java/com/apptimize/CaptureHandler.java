/*
 * Receives the metadata root, passes store.getParameters() to the callback, and returns false so
 * the walk stops there.
 */
package com.apptimize;

/** Finds the SDK parameters on the metadata's root and hands them to its callback; the tree below is not walked. */
class CaptureHandler extends Visitor {
    static final String TAG = CaptureHandler.class.getSimpleName();
    private final InterceptCallback callback;

    CaptureHandler(InterceptCallback callback) {
        this.callback = callback;
    }

    /**
     * Only this overload is overridden; every other node kind keeps Visitor's behaviour.
     */
    @Override
    public boolean matches(VariantStore store) {
        callback.found(store.getParameters());
        return false;
    }
}
