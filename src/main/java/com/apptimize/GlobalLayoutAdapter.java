/*
 * Each global layout pass of the observed view tree refreshes the Dispatcher's layoutMonitor.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class GlobalLayoutAdapter implements ViewTreeObserver.OnGlobalLayoutListener {

    final Dispatcher dispatcher;

    GlobalLayoutAdapter(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onGlobalLayout() {
        this.dispatcher.layoutMonitor.refresh();
    }
}
