/*
 * Every method has an empty default, so an implementor overrides only the events it reacts to.
 * onActivityStartedFromCreate is a separate event from onActivityStarted.
 */
package com.apptimize;

import android.app.Activity;

/** An activity's lifecycle, as SdkManager hands it on; each implementor takes the events it needs. */
interface ActivityLifecycleListener {
    default void onActivityCreated(Activity activity) {
    }

    default void onActivityStarted(Activity activity) {
    }

    default void onActivityStartedFromCreate(Activity activity) {
    }

    default void onActivityResumed(Activity activity) {
    }

    default void onActivityPaused(Activity activity) {
    }

    default void onActivityStopped(Activity activity) {
    }

    default void onActivitySaveInstanceState(Activity activity) {
    }

    default void onActivityDestroyed(Activity activity) {
    }
}
