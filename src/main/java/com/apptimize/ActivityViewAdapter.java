/*
 * Passes a component's attach, view-destroyed, detach and view-created events to the Dispatcher.
 * Creation is ignored.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ActivityViewAdapter implements ComponentLifecycleListener {

    private final Dispatcher dispatcher;

    ActivityViewAdapter(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onAttach(Object self, Activity activity) {
        this.dispatcher.handleAttach(self, activity);
    }

    @Override
    public void onCreate(Object self) {
    }

    @Override
    public void onDestroyView(Object self) {
        this.dispatcher.handleDestroyView(self);
    }

    @Override
    public void onDetach(Object self) {
        this.dispatcher.handleDetach(self);
    }

    @Override
    public void onViewCreated(Object self, View view) {
        // A null view is never passed on. The registry index lookup for self is only computed when
        // a view exists, and it travels with the view.
        if (view != null) {
            this.dispatcher.handleViewCreated(self, view, this.dispatcher.registry.getIndex().lookup(self));
        }
    }
}
