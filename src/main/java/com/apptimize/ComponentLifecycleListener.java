/*
 * Receives a fragment's lifecycle steps; each hook passes the fragment as self, plus the activity
 * or the created view where there is one.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/** A fragment's lifecycle, as its hooks report it. */
interface ComponentLifecycleListener {
    void onAttach(Object self, Activity activity);

    void onCreate(Object self);

    void onDestroyView(Object self);

    void onDetach(Object self);

    void onViewCreated(Object self, View view);
}
