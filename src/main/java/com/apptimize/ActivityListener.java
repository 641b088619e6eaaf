/*
 * Work run against an activity; getTag defaults to the runtime subclass's simple name for traces.
 */
package com.apptimize;

import android.app.Activity;

/** Work to run against the current activity; its tag names it in traces. */
abstract class ActivityListener {
    public abstract void onActivityChanged(Activity activity);

    String getTag() {
        return getClass().getSimpleName();
    }
}
